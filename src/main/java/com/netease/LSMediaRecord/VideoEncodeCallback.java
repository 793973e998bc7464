package com.netease.LSMediaRecord;

/**
 * Start and stop of VideoEncodeThread.
 */
interface VideoEncodeCallback {
    /**
     * Package-private interface, so only classes in this package can implement it.
     */
    void onVideoEncodeStart();

    void onVideoEncodeStop();
}
