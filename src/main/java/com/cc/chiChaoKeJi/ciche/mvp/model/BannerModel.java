/*
 * Fetches banner data through the shared HttpData singleton and passes the single result or the
 * error to the caller's listener. Completion is only logged, and the subscription handle is not
 * kept.
 */
package com.cc.chiChaoKeJi.ciche.mvp.model;

import android.util.Log;

import com.cc.chiChaoKeJi.ciche.mvp.entity.BannerResult;
import com.cc.chiChaoKeJi.ciche.mvp.model.Interface.IOnLoadDataListListener;
import com.cc.chiChaoKeJi.ciche.utils.HttpData;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class BannerModel {
    public BannerModel() {

    }

    /**
     * isUseCache is passed straight to HttpData.getBannerInfo. The listener is raw-typed, so
     * onSuccess receives the BannerResult unchecked.
     */
    public void loadData(final IOnLoadDataListListener listener,boolean isUseCache) {
        HttpData.getInstance().getBannerInfo(new Observer<BannerResult>() {
            @Override
            public void onComplete() {
                Log.d("getData","1");
            }

            @Override
            public void onError(Throwable e) {
                listener.onFailure(e);
            }

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BannerResult bannerResult) {
                listener.onSuccess(bannerResult);
            }
        },isUseCache);
    }
}
