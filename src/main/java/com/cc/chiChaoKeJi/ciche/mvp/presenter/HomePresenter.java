/*
 * Connects the welcome view to BannerModel. A request shows progress, and the model's callback
 * either delivers the banner data or reports failure, hiding progress in both cases.
 */
package com.cc.chiChaoKeJi.ciche.mvp.presenter;

import android.util.Log;

import com.cc.chiChaoKeJi.ciche.mvp.entity.BannerResult;
import com.cc.chiChaoKeJi.ciche.mvp.model.BannerModel;
import com.cc.chiChaoKeJi.ciche.mvp.model.Interface.IOnLoadDataListListener;
import com.cc.chiChaoKeJi.ciche.mvp.model.Interface.IWelcomePage;

public class HomePresenter extends PresenterBase implements IOnLoadDataListListener<BannerResult> {
    private IWelcomePage mView;
    private BannerModel mModel;

    public HomePresenter(IWelcomePage view) {
        mView = view;
        mModel = new BannerModel();
    }

    /**
     * Results are delivered through observeOn(main thread). So when this runs on the main thread,
     * showProgress still happens before either callback.
     */
    public void getDataResults(boolean isUseCache) {
        mModel.loadData(this,isUseCache);
        mView.showProgress();
    }

    @Override
    public void onSuccess(BannerResult data) {
        mView.newDatas(data);
        mView.hideProgress();
    }

    @Override
    public void onFailure(Throwable e) {
        Log.e("onFailure",e.toString());
        mView.hideProgress();
        mView.showLoadFailMsg();
    }
}
