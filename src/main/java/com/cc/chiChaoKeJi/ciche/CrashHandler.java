/*
 * init installs the one shared instance as the process-wide handler and keeps the previous default
 * so crashes can be passed on to it.
 */
package com.cc.chiChaoKeJi.ciche;

import android.content.Context;
import android.util.Log;

import com.cc.chiChaoKeJi.chichaolibrary.GlobleConstant;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes an uncaught exception with its stack trace into a file under GlobleConstant.LogPath,
 * then hands it on to the default handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final CrashHandler INSTANCE = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context;
		// Skips saving when this handler is already the default, so calling init again never makes
		// it pass crashes on to itself and recurse.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
		// The file name carries the time down to the second, so each crash gets its own file;
		// append only matters when two crashes fall in the same second.
		File file = new File(GlobleConstant.LogPath, "crash-" + time + ".log");
		try (PrintWriter writer = new PrintWriter(new FileWriter(file, true))) {
			writer.println(time + " " + thread.getName());
			ex.printStackTrace(writer);
		} catch (Exception e) {
			Log.e(GlobleConstant.TAG, "crash log", e);
		}
		// When there was no earlier handler, the crash is only written to the file and nothing
		// else handles it here.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
