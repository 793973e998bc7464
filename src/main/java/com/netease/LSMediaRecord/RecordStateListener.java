package com.netease.LSMediaRecord;

/**
 * Audio capture events from AudioRecorder.
 */
interface RecordStateListener {
    void onAudioError(int code);

    void onAudioStopping();

    /**
     * AudioRecorder passes its loop count here, paused and empty reads included.
     */
    void onAudioStopFinished(int frameIndex);

    void onAudioCaptureStarted();

    void onAudioCaptureStopped();

    /** Audio start finished. */
    void onAudioStartFinished();
}
