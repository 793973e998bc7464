package com.netease.LSMediaRecord;

/**
 * Start and stop of AudioEncodeThread.
 */
interface PreviewStateListener {
    void onAudioPreparing();

    void onAudioPrepared();
}
