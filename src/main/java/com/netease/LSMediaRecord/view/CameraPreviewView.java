/*
 * A SurfaceView with the two inflation constructors and a public VideoCameraManager field for
 * callers to set; the view itself never reads that field.
 */
package com.netease.LSMediaRecord.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.netease.LSMediaRecord.VideoCameraManager;

/**
 * Camera preview surface of the software path.
 */
public class CameraPreviewView extends SurfaceView {
    public VideoCameraManager cameraManager;

    public CameraPreviewView(Context context) {
        super(context);
    }

    public CameraPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
