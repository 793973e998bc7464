/*
 * Keeps one log file per day under GlobleConstant.LogPath, named from the current date.
 * InitLogFile creates that file ahead of time. LogWrite echoes the error to logcat, then appends a
 * timestamp line and the stack trace to the same file.
 */
package com.cc.chiChaoKeJi.chichaolibrary;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 
 * @描述说明 日志管理：按天写入 GlobleConstant.LogPath 下的日志文件
 * 
 */
public class CustomLogManager {

	/**
	 * 建立当天的日志文件
	 */
	public static void InitLogFile() {
		File logFile = getLogFile();
		try {
			// Missing parent folders are created first, because createNewFile throws when the
			// directory is absent; an existing file is left as it is.
			logFile.getParentFile().mkdirs();
			logFile.createNewFile();
		} catch (IOException e) {
			Log.e(GlobleConstant.TAG, "InitLogFile", e);
		}
	}

	/**
	 * 把捕获的异常及其堆栈追加到当天的日志文件
	 */
	public static void LogWrite(Throwable exp) {
		Log.e(GlobleConstant.TAG, "LogWrite", exp);
		// Append mode keeps the day's earlier entries; the path is computed again on each call, so
		// writes after midnight go to the new day's file.
		try (PrintWriter writer = new PrintWriter(new FileWriter(getLogFile(), true))) {
			writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
			exp.printStackTrace(writer);
		} catch (IOException e) {
			Log.e(GlobleConstant.TAG, "LogWrite", e);
		}
	}

	private static File getLogFile() {
		return new File(GlobleConstant.LogPath,
				new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".log");
	}
}
