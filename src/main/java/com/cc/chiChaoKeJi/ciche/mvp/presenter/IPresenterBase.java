/*
 * Contract for binding a presenter to a Context-typed view and releasing it.
 */
package com.cc.chiChaoKeJi.ciche.mvp.presenter;

import android.content.Context;

public interface IPresenterBase<V extends Context> {
    void attachView(V view);

    void detachView();
}
