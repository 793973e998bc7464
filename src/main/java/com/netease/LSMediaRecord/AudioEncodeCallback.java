package com.netease.LSMediaRecord;

/**
 * Start and stop of AudioEncodeThread.
 */
interface AudioEncodeCallback {
    void onAudioEncodeStart();

    void onAudioEncodeStop();
}
