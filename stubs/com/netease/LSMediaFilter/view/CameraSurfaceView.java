// Stand-in for the GL camera view with its filters and hardware video encoder, a renderer that
// can't be had here. Given the camera manager it does, on the main looper's next turn, what its
// renderer does once its surface exists: hands the manager a SurfaceTexture and starts the
// hardware preview. Its encoder keeps the settings it was started with, adds the video track to
// the MP4 muxer while sending and counts the frames the texture delivers. Filter and mux settings
// are accepted and not used.
package com.netease.LSMediaFilter.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.netease.LSMediaFilter.filter.helper.MagicFilterType;
import com.netease.LSMediaFilter.video.EncoderConfig;
import com.netease.LSMediaRecord.LiveStreamRecorder;
import com.netease.LSMediaRecord.MediaMuxerWrapper;
import com.netease.LSMediaRecord.VideoCameraManager;

public class CameraSurfaceView extends SurfaceView {
    private final VideoEncoder encoder = new VideoEncoder();
    private WindowManager windowManager;
    private int previewWidth, previewHeight, previewFrameRate;
    private MediaMuxerWrapper muxer;
    private boolean muxerStarted;
    private volatile boolean sending, sendPaused;

    public CameraSurfaceView(Context context) {
        super(context);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class VideoEncoder {
        private EncoderConfig config;
        private volatile int frames;

        public void start(EncoderConfig config) {
            this.config = config;
            frames = 0;
        }

        /** Frames encoded since the last call, and the bitrate it was started with. */
        public void getVideoEncodePara(int[] values) {
            values[0] = frames;
            values[1] = config == null ? 0 : config.bitRate;
            frames = 0;
        }
    }

    public VideoEncoder getVideoEncoder() {
        return encoder;
    }

    public void setWindowManager(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    public void setMediaCapturePara(LiveStreamRecorder recorder) {
    }

    public void setVideoPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void setPreviewFrameRate(int frameRate) {
        previewFrameRate = frameRate;
    }

    public void setVideoCameraManager(VideoCameraManager cameraManager) {
        new Handler(Looper.getMainLooper()).post(() -> {
            SurfaceTexture texture = new SurfaceTexture(0);
            texture.setOnFrameAvailableListener(t -> {
                if (sending && !sendPaused) {
                    encoder.frames++;
                }
            });
            cameraManager.surfaceTexture = texture;
            cameraManager.surfaceTextureReady = true;
            int rotation = windowManager == null ? 0 : windowManager.getDefaultDisplay().getRotation();
            // the first call opens the camera, the second configures it and starts the preview
            cameraManager.setupCameraAndStartPreview(previewWidth, previewHeight, rotation, previewFrameRate);
            cameraManager.setupCameraAndStartPreview(previewWidth, previewHeight, rotation, previewFrameRate);
        });
    }

    public void setFilter(MagicFilterType filter) {
    }

    public void setEncodeFrameRate(int frameRate) {
    }

    public void setEncodeMuxType(int type) {
    }

    public void setEncodeMuxFilePath(String path) {
    }

    public void setMediaMuxerWrapper(MediaMuxerWrapper muxer) {
        this.muxer = muxer;
    }

    public void queueEvent(Runnable event) {
        event.run();
    }

    public void setStartSend() {
        sending = true;
        if (muxer != null && !muxerStarted) {
            EncoderConfig config = encoder.config;
            muxer.addTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    config == null ? previewWidth : config.width, config == null ? previewHeight : config.height));
            muxer.start();
            muxerStarted = true;
        }
    }

    public void setStopSend() {
        sending = false;
        if (muxer != null && muxerStarted) {
            muxer.stop();
            muxerStarted = false;
        }
    }

    public void setPauseSend() {
        sendPaused = true;
    }

    public void setResumeSend() {
        sendPaused = false;
    }
}
