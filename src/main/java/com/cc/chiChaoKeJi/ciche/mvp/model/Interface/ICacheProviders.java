/*
 * RxCache provider declarations. Each method wraps a loader observable, stores its result on disk
 * under the given DynamicKey, and emits a Reply that carries the data. The EvictDynamicKey
 * argument controls whether the stored entry for that key is dropped.
 */
package com.cc.chiChaoKeJi.ciche.mvp.model.Interface;

import com.cc.chiChaoKeJi.ciche.mvp.entity.BannerResult;

import io.reactivex.Observable;
import io.rx_cache2.DynamicKey;
import io.rx_cache2.EvictDynamicKey;
import io.rx_cache2.LifeCache;
import io.rx_cache2.Reply;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

public interface ICacheProviders {
    /**
     * LifeCache makes each stored record expire seven days after it is written.
     */
    @LifeCache(duration = 7, timeUnit = TimeUnit.DAYS)
    Observable<Reply<List<Integer>>> getHomeTypes(Observable<List<Integer>> oLastRetroObservable, DynamicKey dynamicKey, EvictDynamicKey evictDynamicKey);
    @LifeCache(duration = 7, timeUnit = TimeUnit.DAYS)
    Observable<Reply<BannerResult>> getTestTypes(Observable<BannerResult> oLastRetroObservable, DynamicKey dynamicKey, EvictDynamicKey evictDynamicKey);
    @LifeCache(duration = 7, timeUnit = TimeUnit.DAYS)
    Observable<Reply<ResponseBody>> getImageCacheypes(Observable<ResponseBody> oLastRetroObservable, DynamicKey dynamicKey, EvictDynamicKey evictDynamicKey);
}
