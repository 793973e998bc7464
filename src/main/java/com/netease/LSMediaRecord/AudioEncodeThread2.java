package com.netease.LSMediaRecord;

import android.os.SystemClock;

public final class AudioEncodeThread2 extends Thread {

    private AudioEncodeCallback callback;

    volatile boolean running = false;

    public AudioEncodeThread2(AudioEncodeCallback callback) {
        this.callback = callback;
    }

    /**
     * The loop also ends when callback is null. The callback is cleared after onThreadStop, so
     * this thread object cannot be run again with it.
     */
    public final void run() {
        if (callback != null) {
            callback.onVideoPaused();
        }

        while (running && callback != null) {
            callback.writeVideoFlv();
            SystemClock.sleep(5);
        }

        if (callback != null) {
            callback.onVideoResumed();
            callback = null;
        }
    }
}
