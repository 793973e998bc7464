/*
 * Retrofit request definitions. One fetches banner data from a path under the base URL; the other
 * downloads a file by full URL as a raw body.
 */
package com.cc.chiChaoKeJi.ciche.mvp.model.Interface;

import com.cc.chiChaoKeJi.ciche.mvp.entity.BannerResult;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface IBannerService {
    /**
     * 获取服务器get请求上的数据  get请求如果有多个参数  需要在参数变量前添加@Query
     */
    @GET("sendCarouselOfAppLogin.do")
    Observable<BannerResult> getDataResults(@Query("orgId") String orgId, @Query("appKey") String appKey);

    @GET
    Observable<ResponseBody> downLoadFile(@Url String fileUrl);
}
