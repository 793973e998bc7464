package com.netease.LSMediaRecord;

/**
 * AudioWriteThread: its start and stop, and one FLV audio write per loop.
 */
interface AudioWriteCallback {
    void onAudioWriteStart();

    void writeAudioFlv();

    void onAudioWriteStop();
}
