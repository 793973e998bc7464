/*
 * Callback pair a model uses to return one loaded result or an error.
 */
package com.cc.chiChaoKeJi.ciche.mvp.model.Interface;

public interface IOnLoadDataListListener<T> {
    void onSuccess(T data);
    void onFailure(Throwable e);
}
