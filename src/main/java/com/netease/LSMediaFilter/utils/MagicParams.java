package com.netease.LSMediaFilter.utils;

import android.content.Context;

/**
 * Shared state of the filter library.
 */
public class MagicParams {
    /**
     * Static, so there is one context for the whole process, set by whoever writes it last.
     */
    public static Context context;
}
