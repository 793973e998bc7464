/*
 * Worker thread that calls the native video encoder about every 10 ms while running is true, with
 * start and stop callbacks around the loop. Logging is throttled: an entry is written only when
 * the result switches between success and failure, and at most 10 entries are written for the life
 * of the thread.
 */
package com.netease.LSMediaRecord;

import android.os.SystemClock;

public final class VideoEncodeThread extends Thread {
    private final String threadName = "lsVideoEncodeThread";

    private VideoEncodeCallback callback;
    private int lastLogState = 0;
    private int logCount = 0;//最多打10条编码日志

    /**
     * Written from another thread, hence volatile; it must be true before start(), or the loop is
     * skipped and only the two callbacks fire.
     */
    volatile boolean running = false;

    public VideoEncodeThread(VideoEncodeCallback callback) {
        this.callback = callback;
    }

    public final void run() {

        if (callback != null) {
            callback.onVideoEncodeStart();
        }

        while (running) {
            int rc = lsMediaNative.VideoEncode();
           if (rc == 0) {
               // Example: success, success, failure, success logs three entries, because repeats
               // of the last state are skipped.
               if ((lastLogState != 1) && logCount < 10 ) {
                   lsLogUtil.instance().i(threadName, "lsMediaNative.VideoEncode  success");
                   lastLogState = 1;
                   logCount++;
               }
           } else {
               if ((lastLogState != 2) && logCount < 10 ) {
                   lsLogUtil.instance().e(threadName, "lsMediaNative.VideoEncode  failed code: "
                           + rc);
                   lastLogState = 2;
                   logCount++;
               }
           }
            SystemClock.sleep(10);
        }

        if (callback != null) {
            callback.onVideoEncodeStop();
        }
   }
}
