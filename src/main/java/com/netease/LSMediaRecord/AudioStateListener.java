package com.netease.LSMediaRecord;

/**
 * AudioWriteThread: its start and stop, and one FLV audio write per loop.
 */
interface AudioStateListener {
    void onAudioPaused();

    void writeAudioFlv();

    void onAudioResumed();
}
