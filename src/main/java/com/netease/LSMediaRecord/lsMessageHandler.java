package com.netease.LSMediaRecord;

/**
 * The app's receiver of recording messages: a listener code and its payload (a Statistics for
 * code 21, the camera id for 19, otherwise a text or null).
 */
public interface lsMessageHandler {
    /**
     * The type of object depends on msg, so a handler must check the code before it casts.
     */
    void handleMessage(int msg, Object object);
}
