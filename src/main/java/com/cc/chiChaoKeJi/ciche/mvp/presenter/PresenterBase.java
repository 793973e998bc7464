/*
 * Keeps one view reference from attachView until detachView clears it; getMyView returns null
 * outside that span.
 */
package com.cc.chiChaoKeJi.ciche.mvp.presenter;

import android.content.Context;

/**
 * Holds the attached view between attachView and detachView.
 */
public class PresenterBase<V extends Context> implements IPresenterBase<V> {
    private V mMyView;

    @Override
    public void attachView(V view) {
        mMyView = view;
    }

    @Override
    public void detachView() {
        mMyView = null;
    }

    public V getMyView() {
        return mMyView;
    }
}
