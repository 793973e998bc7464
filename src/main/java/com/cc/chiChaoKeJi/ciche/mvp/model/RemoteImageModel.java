/*
 * Downloads an image as a raw response body through the HttpData singleton and passes the body or
 * the error to the listener. Completion is only logged.
 */
package com.cc.chiChaoKeJi.ciche.mvp.model;

import android.util.Log;

import com.cc.chiChaoKeJi.ciche.mvp.model.Interface.IOnLoadDataListListener;
import com.cc.chiChaoKeJi.ciche.utils.HttpData;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import okhttp3.ResponseBody;

public class RemoteImageModel {

    public RemoteImageModel() {

    }

    /**
     * imageUrl is a full URL handed to HttpData.getRemoteImage. The body reaches onSuccess unread,
     * so the listener must consume it, as RemoteImagePresenter does by streaming it to a file.
     */
    public void loadData(final IOnLoadDataListListener listener, String imageUrl) {
        HttpData.getInstance().getRemoteImage(new Observer<ResponseBody>() {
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
            public void onNext(ResponseBody body) {
                listener.onSuccess(body);
            }
        },imageUrl);
    }
}
