package com.netease.LSMediaRecord;

/**
 * The FLV video write thread (AudioEncodeThread2): its start and stop, and one write per loop.
 */
interface AudioEncodeCallback {
    void onVideoPaused();

    void writeVideoFlv();

    void onVideoResumed();
}
