/*
 * Turns a screen tap into a camera focus request. calculateTapArea maps the tap's raw screen
 * position, according to display rotation, into the camera's -1000..1000 area space. focusArea
 * then applies a focus area and a larger metering area and starts autofocus. mCurrentRect holds
 * the tap's square in screen pixels and is shared with the autofocus callback, which passes it to
 * the AreaFocusCallback on success or passes null on failure. setCamera must be called before
 * focusArea does anything.
 */
package com.netease.LSMediaRecord;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 区域聚焦
 */

public class lsAreaFocus {
    private String TAG = "lsAreaFocus";
    private SurfaceView mView;
    private Camera mCamera;
    private Rect mCurrentRect;

    private Camera.AutoFocusCallback mAutoFocusCallback;

    public interface AreaFocusCallback {
        void FocusArea(Rect rect);
    }
    private AreaFocusCallback mCallback;

    public lsAreaFocus(SurfaceView view){
        mView = view;
        mAutoFocusCallback = new Camera.AutoFocusCallback() {

            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                lsLogUtil.instance().i(TAG, "Camera AreaFocus success:" + success + " Rect: " + mCurrentRect);

                if(mCallback != null) {
                    mCallback.FocusArea(success ? mCurrentRect : null);
                }
            }
        };
    }

    /**
     * Returns the area for a tap; the coefficient scales a 200-unit side, so 1 gives 200 and 1.5
     * gives 300.
     */
    private Rect calculateTapArea(float x, float y, float coefficient) {
        if(mView == null) {
            return null;
        }

        float focusAreaSize = 200.0F;
        int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();

        int rotation = getRotation();
        int centerX = 0;
        int centerY = 0;
        PointF pointF = new PointF();
        int width = mView.getResources().getDisplayMetrics().widthPixels;
        int height = mView.getResources().getDisplayMetrics().heightPixels;
        // This 200-pixel screen square ignores the coefficient, so both calls store the same
        // rectangle.
        mCurrentRect = new Rect(Math.round(x - focusAreaSize / 2), Math.round(y - focusAreaSize / 2),
                Math.round(x + focusAreaSize / 2), Math.round(y + focusAreaSize / 2));
        // At rotation 0 on a 1080x1920 display, a tap at (540, 960) maps to (0, 0); rotation 1
        // mirrors both axes, and rotation 3 mirrors only x.
        if (rotation == 0) {
            pointF.x = x / width * 2000.0f - 1000.0f;
            pointF.y = y / height * 2000.0f - 1000.0f;
        } else if (rotation == 1) {
            pointF.x = -x / width * 2000.0f + 1000.0f;
            pointF.y = -y / height * 2000.0f + 1000.0f;

        } else if (rotation == 2) {
            pointF.x = x / width * 2000.0f - 1000.0f;
            pointF.y = y / height * 2000.0f - 1000.0f;

        } else if (rotation == 3) {
            pointF.x = -x / width * 2000.0f + 1000.0f;
            pointF.y = y / height * 2000.0f - 1000.0f;

        }
        centerX = (int) pointF.x;
        centerY = (int) pointF.y;

        // Left is taken from the vertical value and top from the horizontal one. Only left and top
        // are clamped, and right and bottom are cut separately, so the area shrinks near an edge:
        // a centerY of 950 gives left 850 and right 1000, a width of 150.
        int left = clamp(centerY - areaSize / 2, -1000, 1000);
        int top = clamp(centerX - areaSize / 2, -1000, 1000);
        float right = left + areaSize;
        if (right > 1000) {
            right = 1000;
        } else if (right < -1000) {
            right = -1000;
        }

        float bottom = top + areaSize;
        if (bottom > 1000) {
            bottom = 1000;
        } else if (bottom < -1000) {
            bottom = -1000;
        }

        RectF rectF = new RectF(left , top , right , bottom);
        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right),
                Math.round(rectF.bottom));

    }

    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    private int getRotation() {
        if(mView == null) {
            return 0;
        }

        // Returns the display's Surface rotation constant, from 0 to 3.
        return ((WindowManager) (mView.getContext().getSystemService(Context.WINDOW_SERVICE)))
                .getDefaultDisplay().getRotation();
    }

    /**
     * After this, focusArea returns at once and calculateTapArea returns null.
     */
    public void destory(){
        mView = null;
        mCamera = null;
        mAutoFocusCallback = null;
        mCallback = null;
    }

    public void focusArea(MotionEvent event){
        if(mCamera == null || mAutoFocusCallback == null){
            return;
        }

        mCamera.cancelAutoFocus();
        Rect focusRect = calculateTapArea(event.getRawX(), event.getRawY(), 1f);
        Rect meteringRect = calculateTapArea(event.getRawX(), event.getRawY(), 1.5f);
        Camera.Parameters mParameters = mCamera.getParameters();
        mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

        // Without focus area support this returns before setParameters, so the focus mode change
        // is not applied either.
        if (mParameters.getMaxNumFocusAreas() <= 0) {
            return;
        }

        List<Camera.Area> focusAreas = new ArrayList<>();
        // A weight of 1000 is the highest that Camera.Area allows.
        focusAreas.add(new Camera.Area(focusRect, 1000));
        mParameters.setFocusAreas(focusAreas);
        if (mParameters.getMaxNumMeteringAreas() > 0) {
            List<Camera.Area> meteringAreas = new ArrayList<>();
            meteringAreas.add(new Camera.Area(meteringRect, 1000));
            mParameters.setMeteringAreas(meteringAreas);
        }

        // A rejected parameter set is only logged, and autofocus still starts with the camera's
        // current parameters.
        try {
            mCamera.setParameters(mParameters);
        }
        catch (Exception ex){
            lsLogUtil.instance().e(TAG, "focusArea failed", ex);
        }
        mCamera.autoFocus(mAutoFocusCallback);
    }

    public void setCamera(Camera camera){
        mCamera = camera;
    }

    public void setFocusCallback(AreaFocusCallback callback){
        mCallback = callback;
    }

}
