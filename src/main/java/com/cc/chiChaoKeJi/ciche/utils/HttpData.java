/*
 * Builds the app's network calls and routes them through an on-disk RxCache layer. A single
 * instance holds the Retrofit service, and the cache providers are shared statically. Each public
 * method wraps a Retrofit observable in a provider under a fixed key and unwraps the Reply to its
 * data. It then subscribes the caller's observer so the work runs in the background and results
 * arrive on the main thread.
 */
package com.cc.chiChaoKeJi.ciche.utils;

import com.cc.chiChaoKeJi.chichaolibrary.FileUtils;
import com.cc.chiChaoKeJi.chichaolibrary.GlobleConstant;
import com.cc.chiChaoKeJi.ciche.mvp.entity.BannerResult;
import com.cc.chiChaoKeJi.ciche.mvp.model.Interface.IBannerService;
import com.cc.chiChaoKeJi.ciche.mvp.model.Interface.ICacheProviders;
import com.cc.chiChaoKeJi.ciche.utils.retrofitUtils.RetrofitUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.rx_cache2.DynamicKey;
import io.rx_cache2.EvictDynamicKey;
import io.rx_cache2.Reply;
import io.rx_cache2.internal.RxCache;
import io.victoralbertos.jolyglot.GsonSpeaker;

import java.io.File;

import okhttp3.ResponseBody;

/**
 * 网络请求
 */
public class HttpData extends RetrofitUtils {

    /**
     * Both requests use this one service. Downloads pass a full URL, which replaces the
     * BannerInfoUrl base.
     */
    protected IBannerService bannerService = getRetrofit(GlobleConstant.BannerInfoUrl).create(IBannerService.class);
    private static File cacheDirectory = FileUtils.getcacheDirectory();
    /**
     * useExpiredDataIfLoaderNotAvailable lets RxCache emit a stored record past its lifetime when
     * the network loader fails.
     */
    private static final ICacheProviders providers = new RxCache.Builder()
            .useExpiredDataIfLoaderNotAvailable(true)
            .persistence(cacheDirectory, new GsonSpeaker()).using(ICacheProviders.class);

    /**
     * The holder class delays creating the instance until the first getInstance call, and class
     * initialisation makes that creation happen once.
     */
    private static class SingletonHolder{
        private static final HttpData INSTANCE = new HttpData();
    }
    public static HttpData getInstance(){
        return SingletonHolder.INSTANCE;
    }

    /**
     * The banner request carries the configured org id and app key, and RxCache keeps its result
     * under the key "bannerInfor".
     */
    public void getBannerInfo(Observer<BannerResult> observer, boolean isUseCache) {
        Observable<BannerResult> observable = bannerService.getDataResults(
                GlobleConstant.OrgId,
                GlobleConstant.APPID);
        Observable observableCache = providers.getTestTypes(observable, new DynamicKey("bannerInfor"), new EvictDynamicKey(true))
                .map(new HttpResultFuncCache<BannerResult>());
        setSubscribe(observableCache, observer);
    }
    public void getRemoteImage(Observer<ResponseBody> observer, String imageUrl) {
        Observable<ResponseBody> observable = bannerService.downLoadFile(imageUrl);
        Observable observableCache = providers.getImageCacheypes(observable, new DynamicKey("bannerImage"), new EvictDynamicKey(true))
                .map(new HttpResultFuncCache<ResponseBody>());
        setSubscribe(observableCache, observer);
    }

    /**
     * Network and cache work run off the main thread, and the observer's callbacks run on the
     * Android main thread, so the models' listeners can update views directly.
     */
    public static <T>void setSubscribe(Observable<T> observable, Observer<T> observer){
        observable.subscribeOn(Schedulers.io()).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    /**
     * 从缓存结果中取出数据
     */
    private class HttpResultFuncCache<T> implements Function<Reply<T>, T> {
        @Override
        public T apply(Reply<T> tReply) throws Exception {
            return tReply.getData();
        }
    }
}
