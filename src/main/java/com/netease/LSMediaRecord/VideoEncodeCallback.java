package com.netease.LSMediaRecord;

/**
 * Start and stop of VideoEncodeThread.
 */
interface VideoEncodeCallback {
    void onPreviewStarted();

    void onPreviewStopped();
}
