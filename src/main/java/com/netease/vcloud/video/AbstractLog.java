package com.netease.vcloud.video;

import android.util.Log;

/**
 * Log for the video capture helpers.
 */
public class AbstractLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	/**
	 * tr may be null; android.util.Log then writes the message alone.
	 */
	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
