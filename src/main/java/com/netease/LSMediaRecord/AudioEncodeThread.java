/*
 * Runs the native audio encoder in a loop: it calls lsMediaNative.AudioEncode about every 10 ms
 * while running is true, with the listener's start and stop callbacks around the loop.
 */
package com.netease.LSMediaRecord;

import android.os.SystemClock;

/**
 * 音频编码线程
 */
public final class AudioEncodeThread extends Thread {

    private final String threadName = "lsAudioEncodeThread";
    private AudioEncodeCallback listener;
    private int lastState = 0;//0初始状态，1成功，2失败
    private int errorCount = 0;//日志输出次数

    /**
     * The loop runs only while this is true; it is volatile so that a write from another thread is
     * seen here.
     */
    volatile boolean running = false;

    public AudioEncodeThread(AudioEncodeCallback listener){
        this.listener = listener;
    }

    @Override
    public final void run() {
        if(listener != null) {
            listener.onAudioEncodeStart();
        }

        while (running) {
            int retCode = lsMediaNative.AudioEncode();

            if (retCode == 0) {
                // Logs only when the result flips between success and failure, and at most 10 such
                // messages over the thread's life, because errorCount counts both kinds.
                if (lastState != 1 && errorCount < 10) {
                    lsLogUtil.instance().i(threadName, "lsMediaNative.AudioEncode  success");
                    lastState = 1;
                    errorCount++;
                }
            } else {
                if (lastState != 2 && errorCount < 10) {
                    lsLogUtil.instance().e(threadName, "lsMediaNative.AudioEncode  failed code: " + retCode);
                    lastState = 2;
                    errorCount++;
                }
            }

            SystemClock.sleep(10);
        }

        if(listener != null) {
            listener.onAudioEncodeStop();
        }
    }
}
