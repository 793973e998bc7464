/*
 * Builds Retrofit instances for subclasses. Each getRetrofit call makes a new Retrofit for the
 * given base URL, with a lenient Gson converter and an RxJava2 call adapter. Every instance shares
 * one OkHttpClient that is created on first use.
 */
package com.cc.chiChaoKeJi.ciche.utils.retrofitUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class RetrofitUtils {
    private static Retrofit mRetrofit;
    private static OkHttpClient mOkHttpClient;

    protected static Retrofit getRetrofit(String baseurl) {
        // The client is made once and reused by every later Retrofit, whatever base URL is passed.
        if (mOkHttpClient == null)
            mOkHttpClient = OkHttp3Utils.getOkHttpClient();
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();
        mRetrofit = new Retrofit.Builder()
                .baseUrl(baseurl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                //返回支持RxJava的Retrofit对象
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(mOkHttpClient)
                .build();
        return mRetrofit;
    }
}
