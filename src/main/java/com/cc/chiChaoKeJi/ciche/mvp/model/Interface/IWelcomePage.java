/*
 * View contract the presenters drive: it delivers banner data or a bitmap, toggles a progress
 * indicator and reports a load failure.
 */
package com.cc.chiChaoKeJi.ciche.mvp.model.Interface;

import android.graphics.Bitmap;

import com.cc.chiChaoKeJi.ciche.mvp.entity.BannerResult;

public interface IWelcomePage {
    void newDatas(BannerResult mWelComePageBean);
    void newBitmap(Bitmap bitmap);
    void showProgress();
    void hideProgress();
    void showLoadFailMsg();
}
