/*
 * Wraps a Map so it can travel as a Serializable Intent extra; MainActivity.wxShare fills it with
 * key and url.
 */
package com.cc.chiChaoKeJi.ciche.wxapi;

import java.io.Serializable;
import java.util.Map;

/**
 * 可放入Intent的Map，传给TransparentActivity
 */
public class SerializableMap implements Serializable {
    private Map<Object, Object> map;

    public Map<Object, Object> getMap() {
        return map;
    }

    public void setMap(Map<Object, Object> map) {
        this.map = map;
    }
}
