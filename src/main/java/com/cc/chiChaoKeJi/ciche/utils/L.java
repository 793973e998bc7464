package com.cc.chiChaoKeJi.ciche.utils;

import android.util.Log;

import com.cc.chiChaoKeJi.ciche.BuildConfig;

/**
 * Debug log, written only in debug builds.
 */
public class L {
    /**
     * One tag for all messages; filter logcat by appLog.
     */
    private static final String TAG = "appLog";

    public static void d(String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
