/*
 * Builds one OkHttpClient on first use, with a 10-second connect timeout and a 20-second read
 * timeout, and returns that same client on later calls.
 */
package com.cc.chiChaoKeJi.ciche.utils.retrofitUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class OkHttp3Utils {
    private static OkHttpClient mOkHttpClient;

    public static OkHttpClient getOkHttpClient() {
        if (mOkHttpClient == null) {
            mOkHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();
        }
        return mOkHttpClient;
    }
}
