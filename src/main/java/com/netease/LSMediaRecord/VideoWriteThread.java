/*
 * Worker thread that calls writeVideoFlv about every 5 ms while running is true, between start and
 * stop notifications.
 */
package com.netease.LSMediaRecord;

import android.os.SystemClock;

public final class VideoWriteThread extends Thread {

    private VideoWriteCallback callback;

    volatile boolean running = false;

    public VideoWriteThread(VideoWriteCallback callback) {
        this.callback = callback;
    }

    public final void run() {
        if (callback != null) {
            callback.onVideoWriteStart();
        }

        while (running && callback != null) {
            callback.writeVideoFlv();
            SystemClock.sleep(5);
        }

        if (callback != null) {
            callback.onVideoWriteStop();
            // Dropping the callback means a later run of this object skips all callbacks.
            callback = null;
        }
    }
}
