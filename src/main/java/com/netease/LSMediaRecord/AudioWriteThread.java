/*
 * Calls the callback's writeAudioFlv about every 5 ms while running is true, with start and stop
 * notices around the loop; a null callback ends the loop at once.
 */
package com.netease.LSMediaRecord;

import android.os.SystemClock;

/**
 * 每5毫秒循环回调一次的线程
 */
public final class AudioWriteThread extends Thread {

    private AudioWriteCallback callback;
    volatile boolean running = false;

    public AudioWriteThread(AudioWriteCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {

        if (this.callback != null) {
            this.callback.onAudioWriteStart();
        }

        while (running) {
            if (callback != null) {
                callback.writeAudioFlv();
            } else {
                break;
            }

            SystemClock.sleep(5);
        }

        if (callback != null) {
            callback.onAudioWriteStop();
        }

        // Dropped after the stop notice so the finished thread keeps no reference to the callback.
        callback = null;
    }
}
