/*
 * Process-wide logger singleton that passes formatted lines to native code through lsMediaNative
 * and can mirror them to Android logcat. initLogFile chooses a timestamped file under external
 * storage, creates it, points the native logger at it with the current level and writes a
 * device-info header. Each level method compares mLogLevel with its own level, formats through
 * printLog, and echoes to logcat when debug is set. One JSONObject is shared by setPushUrl and
 * collectDeviceInfo. changeLogLevel updates the Java threshold and the native level without
 * touching the file.
 */
package com.netease.LSMediaRecord;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.netease.LSMediaRecord.util.sys.AndroidDeviceUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class lsLogUtil {
    private static final String TAG = "NeteaseLiveStream";

    // level codes understood by the native logger
    private int NATIVE_LOG_ERROR = 1;
    private int NATIVE_LOG_WARNING = 2;
    private int NATIVE_LOG_INFO = 4;
    private int NATIVE_LOG_DEBUG = 8;
    private int NATIVE_LOG_DETAIL = 16;

    /**
     * A fixed locale keeps file names and timestamps in ASCII digits whatever the device locale
     * is.
     */
    private DateFormat formatter_file_name = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINA);
    private DateFormat formatter_log = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);

    /**
     * The declaration order is the filter: a message is kept when mLogLevel.ordinal() is at least
     * its level's ordinal. For example, with INFO (2), e, w and i are kept, while d (3) and v (4)
     * are dropped.
     */
    public enum LogLevel
    {
        ERROR,  //0
        WARN,   //1
        INFO,   //2
        DEBUG,  //3
        DETAIL, //4
    }

    /**
     * WARN applies until initLogFile is given a level or changeLogLevel is called.
     */
    private LogLevel mLogLevel = LogLevel.WARN;
    private String mCurrentFileName;
    private int mCurrentSqlId = -1;
    private Context mContext;

    /**
     * Static, so it applies to every caller; it gates logcat output for every level method except
     * the three-argument i.
     */
    public static boolean debug = true;

    private lsLogUtil() {

    }

    /**
     * Holder idiom: the instance is built on the first call to instance(), and JVM class
     * initialization makes that thread-safe.
     */
    private static final class InstanceHolder {
        public static lsLogUtil instance = new lsLogUtil();
    }

    public static lsLogUtil instance() {
        return InstanceHolder.instance;
    }

    public void unInit() {
    }

    /**
     * With a null file_name only the native level changes; otherwise the file is set along with
     * it.
     */
    private void setNativeLogLevel(LogLevel level, String file_name) {
        int nativeLevel = NATIVE_LOG_WARNING;

        switch (level) {
            case ERROR:
                nativeLevel = NATIVE_LOG_ERROR;
                break;
            case WARN:
                nativeLevel = NATIVE_LOG_WARNING;
                break;
            case INFO:
                nativeLevel = NATIVE_LOG_INFO;
                break;
            case DEBUG:
                nativeLevel = NATIVE_LOG_DEBUG;
                break;
            case DETAIL:
                nativeLevel = NATIVE_LOG_DETAIL;
                break;
        }
        if (file_name == null) {
            lsMediaNative.changeLogLevel(nativeLevel);
        } else {
            lsMediaNative.SetLogLevel(nativeLevel, file_name);
        }
    }

    private JSONObject jsonObject = new JSONObject();

    /**
     * Overwrites any earlier url in the shared JSON object.
     */
    public void setPushUrl(String url)
    {
        try {
            jsonObject.put("url", url);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns a text header and fills JSON fields as it goes; an exception is swallowed, so the
     * header holds whatever was appended before the failure.
     */
    private String collectDeviceInfo(Context ctx) {
        Date t = new Date();
        StringBuilder sb = new StringBuilder();
        String str;
        try {
            jsonObject.put("type", 0);
            jsonObject.put("platform", 0);

            AndroidDeviceUtil deviceUtil = new AndroidDeviceUtil(ctx);

            sb.append("create_time = " + formatter_log.format(t) + "\n");
            jsonObject.put("create_time", System.currentTimeMillis());

            sb.append("vendor = " + Build.MANUFACTURER + "\n");
            jsonObject.put("manufacturer", Build.MANUFACTURER);

            sb.append("model = " + Build.MODEL + "\n");

            sb.append("cpuABI = " + Build.CPU_ABI + "\n");

            sb.append("osVersion = " + Build.VERSION.RELEASE + "\n");

            str = deviceUtil.getDeviceID();
            sb.append("device_id = " + str
                    + "\n");
            jsonObject.put("device_id", str);

            str = deviceUtil.getOperators();
            sb.append("isp = " + str
                    + "\n");
            // The operator name is left out of the JSON when it is null or the literal text
            // "null".
            if (str != null && !"null".equals(str)) {
                jsonObject.put("isp", str);
            }

            sb.append("sdk_version = " + lsMediaCapture.SDK_VERSION + "\n");
            // Only the JSON copy gets the "-and" suffix.
            jsonObject.put("sdk_version", lsMediaCapture.SDK_VERSION + "-and");

            sb.append("\r\n");
        }
        catch (Exception e) {
        }

        return sb.toString();
    }

    /**
     * A null logLevel keeps the current level. The directory mirrors the package name, so package
     * a.b.c gives .../Netease/livelog/a/b/c/, and the file is log_android_push_ followed by the
     * second-resolution timestamp and .log.
     */
    public void initLogFile(Context ctx, LogLevel logLevel) {
        if (logLevel != null) {
            mLogLevel =logLevel;
        }
        mContext = ctx;
        String new_file_name = formatter_file_name.format(new Date());

        String dir = Environment.getExternalStorageDirectory().getPath() + "/Netease/livelog/";
        dir += ctx.getPackageName().replace(".", "/") + "/";

        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        new_file_name = new_file_name + ".log";
        new_file_name = "log_android_push_"  + new_file_name;
        mCurrentFileName = dir + new_file_name;

        try {
            File logFile = new File(mCurrentFileName);
            // The native level, file and header are set up only when this call creates the file.
            // If a file with the same name already exists, or creation fails, the native side is
            // not pointed at it.
            if (!logFile.exists()) {
                if(logFile.createNewFile()) {
                    setNativeLogLevel(mLogLevel, mCurrentFileName);
                    lsMediaNative.writeLog(collectDeviceInfo(ctx));
                }
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }

    }


    /**
     * Synchronized, so calls through here never use formatter_log and native writeLog at the same
     * time.
     */
    private synchronized void printLog(String str, String level, Throwable e, String tag) {

        // Without mounted external storage the line is dropped, and no logcat fallback is made
        // here.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            System.out.println("writeLogToFile not ready");
            return;
        }

        // Example line: "[info] <timestamp> 12/lsVideoEncodeThread: msg", where 12 is the calling
        // thread's id.
        String line = "[" + level + "] " + formatter_log.format(new Date()) + " " +
                String.valueOf(Thread.currentThread().getId()) + "/" +tag + ": " + str + "\n";
        // with a throwable only the message and its stack trace are written
        if (e != null) {
            line = str + "\n" + Log.getStackTraceString(e) + "\n";
        }

        try {
            // If the native call throws, the line goes to logcat instead.
            lsMediaNative.writeLog(line);
        } catch (Exception exception) {
            Log.d(TAG, line);
        }
    }


    /**
     * ERROR has ordinal 0, so this check always passes.
     */
    public void e(String logTag, String log) {
        if (mLogLevel.ordinal() >= LogLevel.ERROR.ordinal()) {
            printLog(log, "error", null, logTag);
        }
        if (debug) {
            Log.e(TAG + "_" + logTag, log);
        }
    }

    public void i(String logTag, String log) {
        if (mLogLevel.ordinal() >= LogLevel.INFO.ordinal()) {
            printLog(log, "info", null, logTag);
        }
        if (debug) {
            Log.i(TAG + "_" + logTag, log);
        }
    }


    /**
     * Same as i(logTag, log) but framed with dashes, and logcat output follows toLogcat instead of the
     * debug flag.
     */
    public void i(String logTag, String log, boolean toLogcat) {
        log = "------------ " + log + " ------------";
        if (mLogLevel.ordinal() >= LogLevel.INFO.ordinal()) {
            printLog(log, "info", null, logTag);
        }
        if (toLogcat) {
            Log.i(TAG + "_" + logTag, log);
        }
    }


    public void d(String logTag, String log) {
        if (mLogLevel.ordinal() >= LogLevel.DEBUG.ordinal()) {
            printLog(log, "debug", null, logTag);
        }
        if (debug) {
            Log.d(TAG + "_" + logTag, log);
        }
    }

    public void v(String logTag, String log) {
        if (mLogLevel.ordinal() >= LogLevel.DETAIL.ordinal()) {
            printLog(log, "detail", null, logTag);
        }
        if (debug) {
            Log.v(TAG + "_" + logTag, log);
        }
    }

    public void w(String logTag, String log) {
        if (mLogLevel.ordinal() >= LogLevel.WARN.ordinal()) {
            printLog(log, "warning", null, logTag);
        }
        if (debug) {
            Log.w(TAG + "_" + logTag, log);
        }
    }

    public void w(String logTag, String log, Throwable e) {
        if (mLogLevel.ordinal() >= LogLevel.WARN.ordinal()) {
            printLog(log, "warning", e, logTag);
        }
        if (debug) {
            Log.w(TAG + "_" + logTag, log, e);
        }
    }

    public void e(String logTag, String log, Throwable e) {
        if (mLogLevel.ordinal() >= LogLevel.ERROR.ordinal()) {
            printLog(log, "error", e, logTag);
        }
        if (debug) {
            Log.e(TAG + "_" + logTag, log, e);
        }
    }

    /**
     * Does nothing for null or an unchanged level. The change message is logged at WARN under the
     * old threshold, before the new one takes effect.
     */
    public void changeLogLevel(LogLevel level, boolean force) {
        if (level != null && level != mLogLevel) {
            w(TAG, "changeLogLevel from " + mLogLevel + " to " + level);
            mLogLevel = level;
            setNativeLogLevel(level, null);
        }
    }
}
