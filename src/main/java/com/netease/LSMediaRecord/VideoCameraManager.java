/*
 * Drives an Android camera through the legacy Camera API to feed a live video encoder. openCamera
 * opens the device on a dedicated looper thread and blocks until the attempt ends.
 * setupCameraAndStartPreview then configures size, NV21 format, focus, frame rate and flash, and
 * starts preview either to a SurfaceView with frame callbacks or to a SurfaceTexture. Each
 * callback frame goes through onPreviewFrame, which measures rates, thins frames toward fpsTarget,
 * initializes the native encoder while the static frameIndex is 0, and passes the frame to
 * processFrame for rotation-coded native capture or MediaCodec encoding. Camera id, screen
 * orientation, listener, frame counter and encode size are static, so every instance shares them.
 */
package com.netease.LSMediaRecord;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.netease.LSMediaRecord.view.CameraPreviewView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Semaphore;

public final class VideoCameraManager implements Camera.OnZoomChangeListener, Camera.PreviewCallback {
    /**
     * Index handed to Camera.open; processFrame only has branches for 0 and 1, and reOpenCamera
     * advances it cyclically over cameraCount.
     */
    public static int cameraId;
    /**
     * Display rotation 0..3 captured once in the constructor; it selects the processFrame branch
     * and whether InitVideo receives landscape (1, 3) or portrait (0, 2) dimensions.
     */
    private static int screenOrientation;
    /**
     * Single listener shared by all instances; every call site checks it for null, so leaving it
     * null silences all events and error codes.
     */
    static CameraEventListener eventCallback;
    /**
     * Count of frames passed to processFrame; onPreviewFrame treats the value 0 as "encoder not
     * initialized yet" and calls InitVideo before that frame.
     */
    static int frameIndex = 0;
    static byte[] sBuffer;
    /**
     * Encode size used to size the hardware buffers and to index the chroma plane in processFrame;
     * a YUV 4:2:0 frame takes width*height*3/2 bytes, e.g. 640x480 gives 460800.
     */
    static int encodeWidth;
    static int encodeHeight;
    /**
     * Thread created by openCamera; its Looper (cameraLooper) receives the camera's callbacks and
     * is quit whenever the camera is released.
     */
    protected Thread cameraThread;
    int bitrate;
    SurfaceView cameraView;
    CameraPreviewView previewView;
    BackgroundPreviewThread backgroundThread;
    boolean previewStarted = false;
    protected Looper cameraLooper;
    private int previewWidth;
    private int previewHeight;
    private int frameRate;
    private boolean autoFocusSupported = false;
    /**
     * Set only while scanning supported sizes in setupCameraAndStartPreview and cleared again at
     * the end of that scan, so each setup call matches afresh.
     */
    private boolean previewSizeMatched = false;
    boolean hardwareEncode = false;
    /**
     * Target delivered frame rate for the dropper in onPreviewFrame and the frame rate given to
     * InitVideo; 0 disables dropping.
     */
    int fpsTarget;
    lsAreaFocus areaFocus;
    SurfaceView focusView;
    /**
     * Frames kept by the dropper in the current one-second window; its rate is stored in
     * previewFps.
     */
    int encodeFrameCount = 0;
    int previewFrameCount = 0;
    /**
     * Window start for counting every frame received while sending; starting at 0 makes the very
     * first window produce a rate of 0.
     */
    long fpsWindowStart = 0L;
    /**
     * Rate of all frames received while sending, measured before dropping; this is what the
     * dropper compares with fpsTarget.
     */
    int encodeFps = 0;
    /**
     * Carry-over of excess frames between drop cycles: a non-negative remainder after a dense drop
     * run, or a small negative correction after a sparse drop.
     */
    int dropRemainder = 0;
    /**
     * Consecutive frames dropped in the current dense run.
     */
    int dropStreak = 0;
    /**
     * Frames kept since the last drop in sparse mode.
     */
    int skipCount = 0;
    long lastFpsTime = 0L;
    /**
     * Measured rate of frames that survived the dropper.
     */
    int previewFps = 0;
    public SurfaceTexture surfaceTexture;
    /**
     * Reference to the latest frame array received while sending; the array is not copied.
     */
    public byte[] lastFrame;
    /**
     * When true, unlockCamera calls reconnect before any release or switch.
     */
    protected boolean cameraLocked = false;
    /**
     * True whenever no open camera is held; setupCameraAndStartPreview only reopens the camera
     * when this is true.
     */
    public boolean cameraReleased = true;
    boolean sensorEnabled = false;
    public boolean surfaceTextureReady = false;
    /**
     * Gate for onPreviewFrame: frames arriving while it is false are ignored entirely; volatile so
     * a change made on another thread is seen by the camera callback thread.
     */
    volatile boolean sending = false;
    /**
     * Passed to InitVideo together with hasExtra and the slice fields; resetEncodeState allocates
     * it if it is still null when the first frame arrives.
     */
    public byte[] extraBuffer;
    private int displayOrientation;
    private int cameraCount;
    private ShakeSensor shakeSensor;
    /**
     * hasExtra and the slice rectangle are forwarded unchanged to InitVideo; resetEncodeState sets
     * them to false and -1.
     */
    private boolean hasExtra;
    private int sliceX;
    private int sliceY;
    private int sliceWidth;
    private int sliceHeight;
    private lsVideoMediaCodec mediaCodec;
    int zoomLevel = 0;
    int maxZoom = 0;
    int maxExposureCompensation = 0;
    int minExposureCompensation = 0;
    int exposureCompensation = 0;
    boolean useFilter = false;
    private boolean videoMirror = false;
    /**
     * Any asynchronous camera error is reported as onCameraFailed and logged with the error code.
     */
    private Camera.ErrorCallback errorCallback = new Camera.ErrorCallback() {
        @Override
        public void onError(int error, Camera camera) {
            if (VideoCameraManager.eventCallback != null) {
                VideoCameraManager.eventCallback.onCameraFailed();
            }

            lsLogUtil.instance().e("lsVideoCameraManager", "open camera failed: " + error);
        }
    };
    /**
     * Limits the detailed parameter logging in processFrame to the first processed frame.
     */
    private boolean firstFrame = true;
    private StreamConfig videoCallback;
    /**
     * Output buffer for the hardware encoder, allocated on the first hardware frame at
     * width*height*3/2 bytes.
     */
    private byte[] encodeOutput = null;
    Camera camera;
    /**
     * Holds the interleaved chroma plane (width*height/2 bytes) while processFrame splits it into
     * separate U and V planes.
     */
    private byte[] swapBuffer = null;
    Context context;
    private Camera.AutoFocusCallback autoFocusCallback;
    /**
     * Timestamps and totals for the interval between kept frames after the first; totalEncodeTime
     * / encodedCount gives the mean interval in ms.
     */
    private long lastEncodeTime = 0L;
    private long frameStartTime = 0L;
    private int totalEncodeTime = 0;
    private int encodedCount = 0;

    /**
     * Defaults to hardware encode with filter, so setup starts preview into surfaceTexture unless
     * these flags are changed. Records the display rotation, wires shake-triggered autofocus, and
     * stores the listener and the requested camera index in the shared static fields.
     */
    public VideoCameraManager(int index, CameraEventListener eventCallback, Context context) {
        this.useFilter = true;
        this.hardwareEncode = true;
        this.context = context;
        // getRotation returns 0..3 for 0/90/180/270 degrees; any other value leaves the static
        // screenOrientation at its previous value.
        int rotOri = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        switch (rotOri) {
            case 0:
                screenOrientation = 0;
                lsLogUtil.instance().i("lsVideoCameraManager", "VideoCameraManager init screenPosition: CameraOrientationPortrait");
                break;
            case 1:
                screenOrientation = 1;
                lsLogUtil.instance().i("lsVideoCameraManager", "VideoCameraManager init screenPosition: CameraOrientationLandscape");
                break;
            case 2:
                screenOrientation = 2;
                lsLogUtil.instance().i("lsVideoCameraManager", "VideoCameraManager init screenPosition: CameraOrientationPortraitUpSideDown");
                break;
            case 3:
                screenOrientation = 3;
                lsLogUtil.instance().i("lsVideoCameraManager", "VideoCameraManager init screenPosition: CameraOrientationLandscapeLeftSideRight");
        }

        // A shake calls autoFocus on the current camera; if no camera is open, the resulting
        // exception is caught and logged instead of escaping the sensor callback.
        this.shakeSensor = new ShakeSensor(context);
        this.shakeSensor.listener = new ShakeSensor.FocusTask() {
            @Override
            public void onShake() {
                try {
                    VideoCameraManager.this.camera.autoFocus(VideoCameraManager.this.autoFocusCallback);
                } catch (Exception e) {
                    lsLogUtil.instance().e("lsVideoCameraManager", "Set Camera Focus fail", e);
                    e.printStackTrace();
                }

            }
        };
        VideoCameraManager.eventCallback = eventCallback;
        // Camera count is read once here; reOpenCamera and findCameraInfo rely on it, so cameras
        // added later are not seen.
        this.cameraCount = Camera.getNumberOfCameras();
        cameraId = index;
        // Focus results are only logged; a failed focus changes no state.
        this.autoFocusCallback = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                if (!success) {
                    lsLogUtil.instance().w("lsVideoCameraManager", "Camera mAutoFocusCallBack success:" + success);
                }

            }
        };
    }

    /**
     * Returns the clockwise rotation for setDisplayOrientation, or -1 when applying it to a
     * non-null camera throws; with a null camera it only computes the value. Callers treat -1 as a
     * camera failure.
     */
    private int computeDisplayOrientation(int cameraId, Camera camera, int displayRotation) {
        int degrees = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        boolean found = this.findCameraInfo(info, cameraId);
        // An id that is not found is logged; for id 1 the rest of this call falls back to camera 0
        // and reports -11, while the static cameraId is left unchanged.
        if (!found) {
            lsLogUtil.instance().e("lsVideoCameraManager", "check camera failed, cameraId is " + cameraId);
            if (cameraId == 1) {
                lsLogUtil.instance().e("lsVideoCameraManager", "check camera failed, change cameraId to 0");
                cameraId = 0;
                if (eventCallback != null) {
                    eventCallback.onError(-11);
                }
            }
        }

        Camera.getCameraInfo(cameraId, info);
        switch (displayRotation) {
            case 0:
                degrees = 0;
                break;
            case 1:
                degrees = 90;
                break;
            case 2:
                degrees = 180;
                break;
            case 3:
                degrees = 270;
        }

        int result;
        // Front cameras are mirrored, so the sum is negated. Example: front sensor 270, rotation 1
        // (90 degrees): (270+90)%360=0, then (360-0)%360=0. Back sensor 90, rotation 0:
        // (90-0+360)%360=90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }

        if (camera != null) {
            try {
                camera.setDisplayOrientation(result);
            } catch (Exception e) {
                lsLogUtil.instance().e("lsVideoCameraManager", "an error occured while setDisplayOrientation, e is ", e);
                result = -1;
            }
        }

        return result;
    }

    /**
     * Synchronized so that frames cannot interleave in the shared buffers and frame counter. The
     * screen orientation and camera id choose a rotation code passed to native VideoCapture, with
     * alternate codes for specific device models, or, in landscape with hardware encode, an NV21
     * to I420 conversion and MediaCodec encoding. A non-zero native result is forwarded as an
     * error code.
     */
    private synchronized void processFrame(byte[] data) {
        // The buffers are allocated once and sized by the encode dimensions, so the preview frame
        // is assumed to have those same dimensions.
        if (this.hardwareEncode && this.encodeOutput == null) {
            this.encodeOutput = new byte[encodeWidth * encodeHeight * 3 / 2];
            this.swapBuffer = new byte[encodeWidth * encodeHeight / 2];
        }

        if (eventCallback != null) {
            eventCallback.onFrameStart();
        }
        lsLogUtil.instance().i("lsVideoCameraManager", "in java onResumeVideoEncodeKeyProcess 1 ", true);
        int result = 0;
        // Landscape (1) with the back camera: the rotation code is 0, or 4 for one device model;
        // in hardware mode the result is forced to 0 so no error is reported.
        if (screenOrientation == 1 && cameraId == 0) {
            result = 0;
            if ("Nexus 5X".equals(Build.MODEL)) {
                result = 4;
            }

            if (this.firstFrame) {
                lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.VideoCapture CameraOrientationLandscape backCamera stride: " + this.previewWidth + " previewWidth: " + this.previewWidth + " previewHeight: " + this.previewHeight + " encodeWidth: " + encodeWidth + " encodeHeight: " + encodeHeight + " cameraId: " + result + " videoMirror: " + this.videoMirror);
            }

            if (!this.hardwareEncode) {
                result = lsMediaNative.VideoCapture(data, this.previewWidth, this.previewWidth, this.previewHeight, encodeWidth, encodeHeight, -1, -1, result, frameIndex, this.videoMirror);
            } else {
                // NV21 -> I420: split the interleaved VU plane into U and V planes
                System.arraycopy(data, encodeWidth * encodeHeight, this.swapBuffer, 0, encodeWidth * encodeHeight / 2);

                // Example for a 4x4 frame: the chroma bytes sit at data[16..23] as V0 U0 V1 U1
                // ...; afterwards data[16..19] holds U0..U3 and data[20..23] holds V0..V3.
                for (int i = 0; i < encodeWidth * encodeHeight / 4; ++i) {
                    data[encodeWidth * encodeHeight + i] = this.swapBuffer[i * 2 + 1];
                    data[encodeWidth * encodeHeight + encodeWidth * encodeHeight / 4 + i] = this.swapBuffer[i * 2];
                }

                // Input size and length are both width*height*3/2; the returned byte count limits
                // what VideoDataPacket sends from encodeOutput.
                int encodedLength = this.mediaCodec.EncodeMediaCODECVideoEncoder(encodeWidth * encodeHeight * 3 / 2, encodeWidth * encodeHeight * 3 / 2, data, this.encodeOutput);
                lsMediaNative.VideoDataPacket(this.encodeOutput, encodedLength);
                result = 0;
            }
        } else if (screenOrientation == 1 && cameraId == 1) {
            result = 1;
            if (Build.MODEL.contains("Nexus 6")) {
                result = 5;
            }

            if (this.firstFrame) {
                lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.VideoCapture CameraOrientationLandscape frontCamera stride: " + this.previewWidth + " previewWidth: " + this.previewWidth + " previewHeight: " + this.previewHeight + " encodeWidth: " + encodeWidth + " encodeHeight: " + encodeHeight + " cameraId: " + result + " videoMirror: " + this.videoMirror);
            }

            if (!this.hardwareEncode) {
                result = lsMediaNative.VideoCapture(data, this.previewWidth, this.previewWidth, this.previewHeight, encodeWidth, encodeHeight, -1, -1, result, frameIndex, this.videoMirror);
            } else {
                System.arraycopy(data, encodeWidth * encodeHeight, this.swapBuffer, 0, encodeWidth * encodeHeight / 2);

                for (int i = 0; i < encodeWidth * encodeHeight / 4; ++i) {
                    data[encodeWidth * encodeHeight + i] = this.swapBuffer[i * 2 + 1];
                    data[encodeWidth * encodeHeight + encodeWidth * encodeHeight / 4 + i] = this.swapBuffer[i * 2];
                }

                int encodedLength = this.mediaCodec.EncodeMediaCODECVideoEncoder(encodeWidth * encodeHeight * 3 / 2, encodeWidth * encodeHeight * 3 / 2, data, this.encodeOutput);
                lsMediaNative.VideoDataPacket(this.encodeOutput, encodedLength);
                result = 0;
            }
        }

        // Orientation 3 starts a separate if-chain; because screenOrientation has one value, at
        // most one branch of the two chains runs. Here the back camera uses code 4, and in
        // hardware mode result keeps its initial 0.
        if (screenOrientation == 3 && cameraId == 0) {
            if (this.firstFrame) {
                lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.VideoCapture CameraOrientationLandscapeLeftSideRight backCamera stride: " + this.previewWidth + " previewWidth: " + this.previewWidth + " previewHeight: " + this.previewHeight + " encodeWidth: " + encodeWidth + " encodeHeight: " + encodeHeight + " cameraId: " + 4 + " videoMirror: " + this.videoMirror);
            }

            if (this.hardwareEncode) {
                System.arraycopy(data, encodeWidth * encodeHeight, this.swapBuffer, 0, encodeWidth * encodeHeight / 2);

                for (int i = 0; i < encodeWidth * encodeHeight / 4; ++i) {
                    data[encodeWidth * encodeHeight + i] = this.swapBuffer[i * 2 + 1];
                    data[encodeWidth * encodeHeight + encodeWidth * encodeHeight / 4 + i] = this.swapBuffer[i * 2];
                }

                int encodedLength = this.mediaCodec.EncodeMediaCODECVideoEncoder(encodeWidth * encodeHeight * 3 / 2, encodeWidth * encodeHeight * 3 / 2, data, this.encodeOutput);
                lsMediaNative.VideoDataPacket(this.encodeOutput, encodedLength);
            } else {
                result = lsMediaNative.VideoCapture(data, this.previewWidth, this.previewWidth, this.previewHeight, encodeWidth, encodeHeight, -1, -1, 4, frameIndex, this.videoMirror);
            }
        } else if (screenOrientation == 3 && cameraId == 1) {
            if (this.firstFrame) {
                lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.VideoProcess CameraOrientationLandscapeLeftSideRight frontCamera stride: " + this.previewWidth + " previewWidth: " + this.previewWidth + " previewHeight: " + this.previewHeight + " encodeWidth: " + encodeWidth + " encodeHeight: " + encodeHeight + " cameraId: " + 5 + " videoMirror: " + this.videoMirror);
            }

            result = lsMediaNative.VideoCapture(data, this.previewWidth, this.previewWidth, this.previewHeight, encodeWidth, encodeHeight, -1, -1, 5, frameIndex, this.videoMirror);
        } else if (screenOrientation == 0 && cameraId == 0) {
            result = 2;
            if ("Nexus 5X".equals(Build.MODEL)) {
                result = 6;
            }

            if (this.firstFrame) {
                lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.VideoProcess CameraOrientationPortrait backCamera stride: " + this.previewWidth + " previewWidth: " + this.previewWidth + " previewHeight: " + this.previewHeight + " encodeWidth: " + encodeWidth + " encodeHeight: " + encodeHeight + " cameraId: " + result + " videoMirror: " + this.videoMirror);
            }

            result = lsMediaNative.VideoCapture(data, this.previewWidth, this.previewWidth, this.previewHeight, encodeWidth, encodeHeight, -1, -1, result, frameIndex, this.videoMirror);
        } else if (screenOrientation == 0 && cameraId == 1) {
            result = 3;
            if (Build.MODEL.contains("Nexus 6")) {
                result = 7;
            }

            if (this.firstFrame) {
                lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.VideoProcess CameraOrientationPortrait frontCamera stride: " + this.previewWidth + " previewWidth: " + this.previewWidth + " previewHeight: " + this.previewHeight + " encodeWidth: " + encodeWidth + " encodeHeight: " + encodeHeight + " cameraId: " + result + " videoMirror: " + this.videoMirror);
            }

            result = lsMediaNative.VideoCapture(data, this.previewWidth, this.previewWidth, this.previewHeight, encodeWidth, encodeHeight, -1, -1, result, frameIndex, this.videoMirror);
        } else if (screenOrientation == 2 && cameraId == 0) {
            if (this.firstFrame) {
                lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.VideoProcess CameraOrientationPortraitUpSideDown backCamera stride: " + this.previewWidth + " previewWidth: " + this.previewWidth + " previewHeight: " + this.previewHeight + " encodeWidth: " + encodeWidth + " encodeHeight: " + encodeHeight + " cameraId: " + 6 + " videoMirror: " + this.videoMirror);
            }

            result = lsMediaNative.VideoCapture(data, this.previewWidth, this.previewWidth, this.previewHeight, encodeWidth, encodeHeight, -1, -1, 6, frameIndex, this.videoMirror);
        } else if (screenOrientation == 2 && cameraId == 1) {
            if (this.firstFrame) {
                lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.VideoProcess CameraOrientationPortraitUpSideDown frontCamera stride: " + this.previewWidth + " previewWidth: " + this.previewWidth + " previewHeight: " + this.previewHeight + " encodeWidth: " + encodeWidth + " encodeHeight: " + encodeHeight + " cameraId: " + 7 + " videoMirror: " + this.videoMirror);
            }

            result = lsMediaNative.VideoCapture(data, this.previewWidth, this.previewWidth, this.previewHeight, encodeWidth, encodeHeight, -1, -1, 7, frameIndex, this.videoMirror);
        }

        // Incremented after capture, so the listener sees 1 for the first frame and onPreviewFrame
        // does not initialize the encoder again.
        ++frameIndex;
        if (eventCallback != null) {
            eventCallback.onFrameProcessed(frameIndex);
        }

        if (this.firstFrame) {
            lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.VideoProcess ret: " + result);
            this.firstFrame = false;
        }

        // Any non-zero result, native or otherwise, is forwarded unchanged as the error code.
        if (result != 0 && eventCallback != null) {
            eventCallback.onError(result);
        }

    }

    /**
     * Fills cameraInfo for each id in turn and stops at findCameraId, so on true it holds that
     * camera's info. It returns false for a negative id or for one at or above cameraCount; the
     * info then holds the last camera's data, or stays untouched if there is no camera.
     */
    private boolean findCameraInfo(Camera.CameraInfo cameraInfo, int findCameraId) {
        for (int i = 0; i < this.cameraCount; ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (i == findCameraId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only an IOException is turned into false; setupCameraAndStartPreview starts the preview only
     * on true.
     */
    private boolean setPreviewDisplay(SurfaceHolder holder) {
        try {
            lsLogUtil.instance().i("lsVideoCameraManager", "camera setPreviewDisplay");
            this.camera.setPreviewDisplay(holder);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        lsLogUtil.instance().i("lsVideoCameraManager", "in dealYUVData, mStartSend is " + this.sending, true);
        if (this.sending) {
            this.lastFrame = data;
            long checkTime = System.currentTimeMillis();
            ++this.previewFrameCount;
            // Example: 31 frames over 1033 ms gives 31*1000/1033 = 30. On the first frame the
            // window start is 0, so the rate comes out 0 and the frame is always kept.
            if (checkTime - this.fpsWindowStart >= 1000L) {
                this.encodeFps = (int)(this.previewFrameCount * 1000 / (checkTime - this.fpsWindowStart));
                this.fpsWindowStart = checkTime;
                this.previewFrameCount = 0;
            }

            // drop frames so the delivered rate stays near fpsTarget
            // A fpsTarget of 0 turns the dropper off, so every frame is encoded.
            boolean needSkip = this.fpsTarget != 0;
            if (this.fpsTarget != 0) {
                // encodeFps is already an int, so adding 0.5 and truncating leaves it unchanged.
                int delta = (int)(this.encodeFps + 0.5D);
                if (delta > this.fpsTarget) {
                    int diff = delta - this.fpsTarget;
                    int ideaNext = this.dropRemainder + diff;
                    // A negative carry larger than the excess is clamped to 0, which falls into
                    // the dense branch below and keeps the frame.
                    if (ideaNext < 0) {
                        this.dropRemainder = 0;
                        ideaNext = 0;
                    }

                    // Dense case, where the excess is at least half the rate: drop runs of
                    // ideaNext/fpsTarget frames, then keep one. Example: rate 30, target 10:
                    // ideaNext 20, 40 >= 30, needNum 2, so drop, drop, keep, which gives 10 fps,
                    // and the remainder 20%10 = 0 carries over.
                    if (ideaNext == 0 || ideaNext * 2 >= delta) {
                        this.skipCount = 0;
                        int needNum = ideaNext / this.fpsTarget;
                        if (this.dropStreak < needNum) {
                            ++this.dropStreak;
                        } else {
                            int remainder = ideaNext % this.fpsTarget;
                            this.dropRemainder = remainder;
                            needSkip = false;
                            this.dropStreak = 0;
                        }
                    } else {
                        // When switching from a dense run to the sparse case, this frame is
                        // dropped and the run counter is cleared.
                        if (this.dropStreak != 0) {
                            this.dropStreak = 0;
                        } else {
                            // Sparse case: keep delta/ideaNext frames, then drop one. Example:
                            // rate 30, target 25: ideaNext 5, needNum 6, so six frames are kept,
                            // one is dropped, and skipCount restarts at 1. Afterwards five are
                            // kept per drop, about 25 fps.
                            int needNum = delta / ideaNext;
                            if (this.skipCount >= needNum) {
                                int dropDist = delta % ideaNext;
                                // Unary minus binds first, so this is (-dropDist)/3 truncated
                                // toward zero. Example: 30 % 8 = 6 gives -2, which reduces the
                                // next ideaNext by 2; a dropDist below 3 gives 0.
                                this.dropRemainder = -dropDist / 3;
                                this.skipCount = 1;
                            } else {
                                ++this.skipCount;
                                needSkip = false;
                            }
                        }
                    }
                } else {
                    needSkip = false;
                }
            }

            if (!needSkip) {
                checkTime = System.currentTimeMillis();
                ++this.encodeFrameCount;
                if (checkTime - this.lastFpsTime >= 1000L) {
                    this.previewFps = (int)(this.encodeFrameCount * 1000 / (checkTime - this.lastFpsTime));
                    this.lastFpsTime = checkTime;
                    this.encodeFrameCount = 0;
                }

                // The first kept frame initializes the encoder. Portrait passes the encode size
                // swapped with orientation flag 0, so 640x360 becomes 360x640; landscape passes it
                // unchanged with flag 1.
                if (frameIndex == 0) {
                    if (this.extraBuffer == null) {
                        this.resetEncodeState();
                    }

                    this.frameStartTime = System.currentTimeMillis();
                    int initResult = 0;
                    switch (screenOrientation) {
                        case 1:
                        case 3:
                            lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.InitVideo  width: " + this.previewWidth + " height: " + this.previewHeight + " encodeWidth: " + encodeWidth + " encodeHeight: " + encodeHeight + " bitrate: " + this.bitrate + " framerate: " + this.fpsTarget + " videoPosition: OrientationLandscape");
                            initResult = lsMediaNative.InitVideo(this.previewWidth, this.previewHeight, encodeWidth, encodeHeight, this.bitrate, this.fpsTarget, 1, this.videoMirror, this.hasExtra, this.extraBuffer, this.sliceX, this.sliceY, this.sliceWidth, this.sliceHeight, false, this.hardwareEncode);
                            lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.InitVideo  ret: " + initResult);
                            if (eventCallback != null) {
                                eventCallback.onEncodeInit();
                            }
                            break;
                        case 0:
                        case 2:
                            lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.InitVideo  width: " + this.previewWidth + " height: " + this.previewHeight + " encodeWidth: " + encodeHeight + " encodeHeight: " + encodeWidth + " bitrate: " + this.bitrate + " framerate: " + this.fpsTarget + " videoPosition: OrientationPortrait");
                            initResult = lsMediaNative.InitVideo(this.previewWidth, this.previewHeight, encodeHeight, encodeWidth, this.bitrate, this.fpsTarget, 0, this.videoMirror, this.hasExtra, this.extraBuffer, this.sliceX, this.sliceY, this.sliceWidth, this.sliceHeight, false, this.hardwareEncode);
                            lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.InitVideo  ret: " + initResult);
                            if (eventCallback != null) {
                                eventCallback.onEncodeInit();
                            }
                            break;
                    }

                    // Init codes map to listener errors: -2 to -7, -3 to -8, -4 to -9, and any
                    // other non-zero value to -5. The frame is still passed to processFrame
                    // afterwards.
                    if (initResult == -2) {
                        if (eventCallback != null) {
                            eventCallback.onError(-7);
                        }
                    } else if (initResult == -3) {
                        if (eventCallback != null) {
                            eventCallback.onError(-8);
                        }
                    } else if (initResult == -4) {
                        if (eventCallback != null) {
                            eventCallback.onError(-9);
                        }
                    } else if (initResult != 0) {
                        if (eventCallback != null) {
                            eventCallback.onError(-5);
                        }
                    }
                } else {
                    // Later kept frames add the interval since the previous kept frame to the
                    // running total.
                    this.lastEncodeTime = System.currentTimeMillis();
                    this.totalEncodeTime = (int)(this.totalEncodeTime + (this.lastEncodeTime - this.frameStartTime));
                    ++this.encodedCount;
                    this.frameStartTime = this.lastEncodeTime;
                }

                this.processFrame(data);
            }
        }

    }

    public static int getCameraId() {
        return cameraId;
    }

    /**
     * Forwards to native preprocessing initialization; it holds no camera state.
     */
    public static void initPreprocess() {
        lsMediaNative.InitVideoPreprocess();
    }

    /**
     * Calls reconnect to regain the camera after it was marked locked. The flag is cleared whether
     * or not reconnect succeeds, so a failure is not retried.
     */
    private void unlockCamera() {
        if (this.cameraLocked) {
            try {
                this.camera.reconnect();
                lsLogUtil.instance().i("lsVideoCameraManager", "lock camera success");
            } catch (Exception e) {
                lsLogUtil.instance().e("lsVideoCameraManager", "lock camera failed", e);
            }

            this.cameraLocked = false;
        }
    }

    /**
     * Tears the current camera down in order (reconnect, stop preview, release, quit its looper)
     * and then opens the next id cyclically. With two cameras, 0 becomes 1 and 1 becomes 0. The id
     * advances even if the release throws, and the new id is returned.
     */
    private int reOpenCamera() {
        lsLogUtil.instance().i("lsVideoCameraManager", "reOpenCamera");
        this.unlockCamera();
        if (this.previewStarted) {
            this.stopCameraPreview();
        }

        try {
            if (this.camera != null) {
                this.camera.release();
                this.camera = null;
                this.cameraLooper.quit();
                this.cameraReleased = true;
            }
        } catch (Exception e) {
            lsLogUtil.instance().e("lsVideoCameraManager", "switch camera fail:", e);
            e.printStackTrace();
        }

        this.cameraLocked = false;
        cameraId = (cameraId + 1) % this.cameraCount;
        this.openCamera();
        return cameraId;
    }

    /**
     * Created lazily and only when focusView is set; otherwise it returns null and openCamera
     * skips binding the camera.
     */
    final lsAreaFocus getAreaFocus() {
        if (this.areaFocus == null && this.focusView != null) {
            this.areaFocus = new lsAreaFocus(this.focusView);
        }

        return this.areaFocus;
    }

    /**
     * Software encode needs cameraView for its SurfaceHolder. If no camera is open, this call only
     * opens one (when released) and returns, so a second call is needed to configure and start the
     * preview. A -1 orientation reports onCameraFailed instead.
     */
    public final void setupCameraAndStartPreview(int width, int height, int displayRotation, int framerate) {
        lsLogUtil.instance().i("lsVideoCameraManager", "setupCameraAndStartPreview width: " + width + " height: " + height + " displayRotation: " + displayRotation + " framerate: " + framerate);
        if (!this.hardwareEncode && this.cameraView == null) {
            lsLogUtil.instance().e("lsVideoCameraManager", "setupCameraAndStartPreview error : mCameraView == null");
        } else {
            SurfaceHolder surfaceHolder = null;
            if (!this.hardwareEncode) {
                surfaceHolder = this.cameraView.getHolder();
            }

            if (!this.useFilter && this.previewStarted) {
                this.stopCameraPreview();
            }

            this.displayOrientation = this.computeDisplayOrientation(cameraId, this.camera, displayRotation);

            try {
                if (this.camera == null || this.displayOrientation == -1) {
                    if (this.displayOrientation != -1) {
                        if (this.cameraReleased) {
                            this.openCamera();
                        }
                    } else if (eventCallback != null) {
                        eventCallback.onCameraFailed();
                    }

                    return;
                }

                Camera.Parameters parameters = this.camera.getParameters();
                this.frameRate = framerate;
                List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
                if (supportedPreviewSizes != null && supportedPreviewSizes.size() != 0) {

                    // Only an exact width/height match is accepted; there is no nearest-size
                    // search.
                    for (Camera.Size size : supportedPreviewSizes) {
                        if (width == size.width && height == size.height) {
                            width = size.width;
                            this.previewWidth = width;
                            height = size.height;
                            this.previewHeight = height;
                            this.previewSizeMatched = true;
                        }
                    }
                }

                // Without a match the preview falls back to 640x480 and error -10 is reported.
                if (!this.previewSizeMatched) {
                    lsLogUtil.instance().e("lsVideoCameraManager", "Not Support Set Camera Preview Size so use default: 640*480");
                    width = 640;
                    this.previewWidth = 640;
                    height = 480;
                    this.previewHeight = 480;
                    if (eventCallback != null) {
                        eventCallback.onError(-10);
                    }
                }

                this.previewSizeMatched = false;
                parameters.setPreviewSize(width, height);
                parameters.setPreviewFormat(ImageFormat.NV21);

                parameters.setPreviewFormat(ImageFormat.NV21);

                parameters.getPreferredPreviewSizeForVideo();

                List<String> focusModes = parameters.getSupportedFocusModes();
                this.autoFocusSupported = false;
                if (focusModes != null) {
                    if (focusModes.contains("auto")) {
                        parameters.setFocusMode("auto");
                        this.autoFocusSupported = true;
                        lsLogUtil.instance().i("lsVideoCameraManager", "supported autofocus");
                    } else {
                        lsLogUtil.instance().w("lsVideoCameraManager", "not supported autofocus");
                    }
                }

                List<Integer> supportedPreviewFpsRange = this.camera.getParameters().getSupportedPreviewFrameRates();
                // Each requested rate tries a fixed preference order among supported rates; for
                // example, 30 unsupported but 25 supported sets 25. A rate outside 10/15/20/25/30
                // leaves the camera's default.
                if (framerate == 30) {
                    if (supportedPreviewFpsRange.contains(30)) {
                        parameters.setPreviewFrameRate(30);
                    } else if (supportedPreviewFpsRange.contains(25)) {
                        parameters.setPreviewFrameRate(25);
                    } else if (supportedPreviewFpsRange.contains(20)) {
                        parameters.setPreviewFrameRate(20);
                    } else if (supportedPreviewFpsRange.contains(15)) {
                        parameters.setPreviewFrameRate(15);
                    }
                }

                if (framerate == 25) {
                    if (supportedPreviewFpsRange.contains(25)) {
                        parameters.setPreviewFrameRate(25);
                    } else if (supportedPreviewFpsRange.contains(30)) {
                        parameters.setPreviewFrameRate(30);
                    } else if (supportedPreviewFpsRange.contains(20)) {
                        parameters.setPreviewFrameRate(20);
                    } else if (supportedPreviewFpsRange.contains(15)) {
                        parameters.setPreviewFrameRate(15);
                    }
                }

                if (framerate == 20) {
                    if (supportedPreviewFpsRange.contains(20)) {
                        parameters.setPreviewFrameRate(20);
                    } else if (supportedPreviewFpsRange.contains(30)) {
                        parameters.setPreviewFrameRate(30);
                    } else if (supportedPreviewFpsRange.contains(25)) {
                        parameters.setPreviewFrameRate(25);
                    } else if (supportedPreviewFpsRange.contains(15)) {
                        parameters.setPreviewFrameRate(15);
                    }
                } else if (framerate == 15) {
                    if (supportedPreviewFpsRange.contains(15)) {
                        parameters.setPreviewFrameRate(15);
                    } else if (supportedPreviewFpsRange.contains(20)) {
                        parameters.setPreviewFrameRate(20);
                    } else if (supportedPreviewFpsRange.contains(30)) {
                        parameters.setPreviewFrameRate(30);
                    }
                } else if (framerate == 10) {
                    if (supportedPreviewFpsRange.contains(10)) {
                        parameters.setPreviewFrameRate(10);
                    } else if (supportedPreviewFpsRange.contains(15)) {
                        parameters.setPreviewFrameRate(15);
                    } else if (supportedPreviewFpsRange.contains(20)) {
                        parameters.setPreviewFrameRate(20);
                    } else if (supportedPreviewFpsRange.contains(30)) {
                        parameters.setPreviewFrameRate(30);
                    }
                }

                List<String> flashModes = parameters.getSupportedFlashModes();
                if (flashModes != null) {
                    // On torch-capable cameras the flash is explicitly set off.
                    if (flashModes.contains("torch")) {
                        parameters.setFlashMode("off");
                        lsLogUtil.instance().i("lsVideoCameraManager", "supported torchflash");
                    } else {
                        lsLogUtil.instance().w("lsVideoCameraManager", "not supported torchflash");
                    }
                }

                // A rejected parameter set is only logged; the preview still starts with the
                // camera's previous parameters.
                try {
                    parameters.setRecordingHint(true);
                    this.camera.setParameters(parameters);
                } catch (Exception e) {
                    lsLogUtil.instance().e("lsVideoCameraManager", "Camera setParameters Fail:", e);
                    e.printStackTrace();
                }

                lsLogUtil.instance().i("lsVideoCameraManager", "setupCameraAndStartPreview  mHardWareEncEnable: " + this.hardwareEncode + " mUseFilter: " + this.useFilter);
                // Only two combinations start the preview here: software encode without filter
                // uses the SurfaceHolder and frame callbacks, and hardware encode with filter uses
                // the texture once surfaceTextureReady is true. Other combinations configure the
                // camera without starting it.
                if (!this.hardwareEncode && !this.useFilter) {
                    if (this.setPreviewDisplay(surfaceHolder)) {
                        this.startCameraPreview(false);
                    }
                } else if (this.hardwareEncode && this.useFilter) {
                    lsLogUtil.instance().i("lsVideoCameraManager", "setupCameraAndStartPreview  mSurfaceTexInit: " + this.surfaceTextureReady);
                    if (this.surfaceTextureReady) {
                        this.startCameraPreview(true);
                    }
                }

                if (this.previewStarted && this.autoFocusSupported) {
                    try {
                        this.camera.autoFocus(this.autoFocusCallback);
                    } catch (Exception e) {
                        lsLogUtil.instance().e("lsVideoCameraManager", "Camera Focus Fail:", e);
                        e.printStackTrace();
                    }
                }

                return;
            } catch (Exception e) {
                lsLogUtil.instance().e("lsVideoCameraManager", "Setup Camera And Start Preview Fail:", e);
                e.printStackTrace();
            }
        }

    }

    public final void setVideoCallback(StreamConfig videoCallback) {
        lsLogUtil.instance().i("lsVideoCameraManager", "setVideoCallback ");
        this.videoCallback = videoCallback;
    }

    /**
     * Does nothing if preview is already running or no camera is open. With startCodec true,
     * frames go to surfaceTexture and onPreviewFrame is not registered; with false, this object
     * receives every frame. The shake sensor is armed only when sensorEnabled is set.
     */
    public final void startCameraPreview(boolean startCodec) {
        lsLogUtil.instance().i("lsVideoCameraManager", "startCameraPreview mediaCODECon: " + startCodec + " isPreviewStarted: " + this.previewStarted + "mCamera: " + this.camera);
        if (!this.previewStarted && this.camera != null) {
            try {
                if (startCodec) {
                    this.camera.setPreviewTexture(this.surfaceTexture);
                    lsLogUtil.instance().i("lsVideoCameraManager", "mCamera.setPreviewTexture");
                } else {
                    this.camera.setPreviewCallback(this);
                }

                this.camera.startPreview();
                lsLogUtil.instance().i("lsVideoCameraManager", "mCamera.startPreview()");
                this.previewStarted = true;
                if (this.shakeSensor != null && this.sensorEnabled) {
                    ShakeSensor monitor = this.shakeSensor;
                    monitor.reset();
                    monitor.enabled = true;
                    monitor.sensorManager.registerListener(monitor, monitor.accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                }
            } catch (Exception e) {
                // A start failure releases the camera, ends its looper thread and reports -6; the
                // next setup opens the camera again.
                try {
                    e.printStackTrace();
                    this.camera.release();
                    this.camera = null;
                    this.cameraLooper.quit();
                    this.cameraReleased = true;
                    if (eventCallback != null) {
                        eventCallback.onError(-6);
                    }
                } catch (Exception e1) {
                    lsLogUtil.instance().e("lsVideoCameraManager", "Start Camera Preview Fail:", e1);
                    e1.printStackTrace();
                }
            }
        }

    }

    /**
     * Opens camera cameraId on a new thread that prepares a Looper first; Android then delivers
     * the camera's callbacks on that looper. The semaphore is released in finally, before the loop
     * starts, so the caller blocks until the open attempt finishes, whether it succeeded or
     * failed.
     */
    public final void openCamera() {
        final Semaphore semaphore = new Semaphore(0);
        final RuntimeException[] exceptions = new RuntimeException[1];
        this.cameraThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                VideoCameraManager.this.cameraLooper = Looper.myLooper();

                try {
                    // cameraId is read on the new thread, so the static value at the time the
                    // thread runs decides which camera opens.
                    VideoCameraManager.this.camera = Camera.open(VideoCameraManager.cameraId);
                    VideoCameraManager.this.getAreaFocus();
                    if (VideoCameraManager.this.areaFocus != null) {
                        VideoCameraManager.this.areaFocus.setCamera(VideoCameraManager.this.camera);
                    }

                    VideoCameraManager.this.cameraReleased = false;
                    if (VideoCameraManager.eventCallback != null) {
                        VideoCameraManager.eventCallback.onCameraOpened();
                    }

                    VideoCameraManager.this.camera.setErrorCallback(VideoCameraManager.this.errorCallback);
                } catch (RuntimeException e) {
                    if (VideoCameraManager.eventCallback != null) {
                        VideoCameraManager.eventCallback.onCameraFailed();
                    }

                    lsLogUtil.instance().e("lsVideoCameraManager", "open camera failed: ", e);
                    exceptions[0] = e;
                    // No camera to release later, so the looper ends with this thread.
                    VideoCameraManager.this.cameraLooper.quit();
                } finally {
                    semaphore.release();
                    Looper.loop();
                }

            }
        });
        this.cameraThread.start();
        semaphore.acquireUninterruptibly();
    }

    /**
     * Release order: reconnect if locked, detach callbacks, stop preview, release, then quit the
     * looper and interrupt its thread. With no camera open, it only clears sBuffer.
     */
    public final void releaseCamera() {
        try {
            lsLogUtil.instance().i("lsVideoCameraManager", "releaseCamera" + cameraId);
            if (sBuffer != null) {
                sBuffer = null;
            }

            if (this.camera == null) {
                return;
            }

            this.unlockCamera();
            this.camera.setErrorCallback(null);
            this.camera.setPreviewCallback(null);
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
            this.cameraLocked = false;
            this.cameraLooper.quit();
            this.cameraReleased = true;
            if (!this.cameraThread.isInterrupted()) {
                try {
                    this.cameraThread.interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            lsLogUtil.instance().i("lsVideoCameraManager", "release camera success");
        } catch (Exception e) {
            lsLogUtil.instance().e("lsVideoCameraManager", "release camera fail", e);
            e.printStackTrace();
        }

    }

    /**
     * Defaults for the next InitVideo: a zeroed 100-byte buffer, no extra data, and -1 for every
     * slice value.
     */
    final void resetEncodeState() {
        this.extraBuffer = ByteBuffer.allocate(100).array();
        this.sliceWidth = -1;
        this.sliceHeight = -1;
        this.hasExtra = false;
        this.sliceX = -1;
        this.sliceY = -1;
    }

    @Override
    public final void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
    }

    /**
     * Returns the cached value, initially 0, when no camera is open, zoom is unsupported, or
     * reading parameters throws.
     */
    public final int getMaxZoom() {
        try {
            if (this.camera != null) {
                Camera.Parameters parameters = this.camera.getParameters();
                if (parameters.isZoomSupported() && parameters.isSmoothZoomSupported()) {
                    this.maxZoom = parameters.getMaxZoom();
                } else if (parameters.isZoomSupported()) {
                    this.maxZoom = parameters.getMaxZoom();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this.maxZoom;
    }

    /**
     * Needs at least two cameras; otherwise nothing happens and no event is sent. Only software
     * encode reconfigures at once, using the last preview size and the current rotation; in
     * hardware mode the caller must run setup again.
     */
    public final void switchCamera() {
        boolean hasCamera;
        if (this.cameraCount <= 1) {
            hasCamera = false;
        } else {
            hasCamera = true;
        }

        if (hasCamera) {
            this.reOpenCamera();
            if (!this.hardwareEncode) {
                int rot = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                this.setupCameraAndStartPreview(this.previewWidth, this.previewHeight, rot, this.frameRate);
            }

            if (eventCallback != null) {
                eventCallback.onCameraSwitched(cameraId);
            }
        }

    }

    /**
     * videoCallback is dropped even when no preview is running. With filter on and hardware encode
     * off, only the flag, sensor and error callback are cleared; the camera preview itself keeps
     * running.
     */
    public final void stopCameraPreview() {
        try {
            if (this.videoCallback != null) {
                lsLogUtil.instance().i("lsVideoCameraManager", "release mVideoCallback");
                this.videoCallback = null;
            }

            lsLogUtil.instance().i("lsVideoCameraManager", "stopCameraPreview");
            if (!this.previewStarted || this.camera == null) {
                return;
            }

            this.previewStarted = false;
            this.unregisterSensor();
            this.camera.setErrorCallback(null);
            if (this.useFilter && !this.hardwareEncode) {
                return;
            }

            this.camera.setPreviewCallback(null);
            this.camera.stopPreview();
        } catch (Exception e) {
            lsLogUtil.instance().e("lsVideoCameraManager", "Stop Camera Preview Fail:", e);
            e.printStackTrace();
        }

    }

    /**
     * Undoes the sensor registration made in startCameraPreview, under the same sensorEnabled
     * condition.
     */
    public final void unregisterSensor() {
        ShakeSensor monitor = this.shakeSensor;
        if (monitor != null && this.sensorEnabled) {
            monitor.sensorManager.unregisterListener(monitor, monitor.accelerometer);
            monitor.enabled = false;
        }

    }
}
