package com.netease.LSMediaRecord;

/**
 * Camera events from VideoCameraManager and lsMediaCapture.
 */
interface CameraEventListener {
    /** A preview frame begins processing. */
    void onFrameStart();

    /** A preview frame was processed; frameIndex is the next frame's index. */
    void onFrameProcessed(int frameIndex);

    void onError(int code);

    void onCameraOpened();

    void onCameraFailed();

    void onCameraSwitched(int cameraId);

    /** The native video encoder was initialised on the first frame. */
    void onEncodeInit();

    void onFlashNotSupported();
}
