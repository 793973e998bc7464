package com.netease.LSMediaRecord;

/**
 * The FLV video write thread (VideoWriteThread): its start and stop, and one write per loop.
 */
interface VideoWriteCallback {
    void onVideoWriteStart();

    /**
     * Called over and over by VideoWriteThread's loop, with a 5 ms sleep after each call.
     */
    void writeVideoFlv();

    void onVideoWriteStop();
}
