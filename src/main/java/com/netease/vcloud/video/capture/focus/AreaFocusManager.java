/*
 * Turns a touch on the screen into camera focus and metering areas, then starts an autofocus pass
 * through the legacy Camera API. focusAt maps the touch through the display rotation into the
 * camera's area coordinates, applies the areas and passes AutoFocusListener to autoFocus; that
 * listener reports the screen-space focusRect kept here to focusCallback. setCamera must be called
 * first; after reset, focusAt does nothing.
 */
package com.netease.vcloud.video.capture.focus;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import com.netease.vcloud.video.AbstractLog;
import com.netease.vcloud.video.capture.CameraVideoCapturer;

import java.util.ArrayList;
import java.util.List;

public class AreaFocusManager {

	String TAG = "AreaFocus";

	private Context context;
	private Camera camera;
	private Camera.AutoFocusCallback autoFocusListener;
	/**
	 * Touched square in screen pixels from the latest computeFocusRect call; AutoFocusListener
	 * reads it when focusing completes.
	 */
	Rect focusRect;

	CameraVideoCapturer.AreaFocusCallback focusCallback;

	AreaFocusManager(Context context) {
		this.context = context;
		autoFocusListener = new AutoFocusListener(this);
	}

	void reset() {
		context = null;
		camera = null;
		autoFocusListener = null;
		focusCallback = null;
	}

	private int clamp(int value, int min, int max) {
		int result = value;
		if (value > max) {
			result = max;
		} else if (value < min) {
			result = min;
		}
		return result;
	}

	private int getDisplayRotation() {
		int rotation = Surface.ROTATION_0;
		// Without a context, the rotation is taken as ROTATION_0.
		if (context == null) {
			return rotation;
		}

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		rotation = wm.getDefaultDisplay().getRotation();
		return rotation;
	}

	// Maps a screen point to the camera's -1000..1000 area coordinates;
	// focusRect keeps the touched area in screen coordinates.
	private Rect computeFocusRect(float x, float y, float coefficient,
			int focusSize) {

		if (context == null) {
			return null;
		}
		// Side length in area units is focusSize scaled by coefficient and truncated; the screen
		// square in focusRect uses focusSize alone, halved by integer division.
		int touchFocusDimension = Float.valueOf(focusSize * coefficient)
				.intValue();
		float halfTouchWidth = focusSize / 2;
		int rotation = getDisplayRotation();

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		int wmWidth = wm.getDefaultDisplay().getWidth();
		int wmHeight = wm.getDefaultDisplay().getHeight();

		focusRect = new Rect(Math.round(x - halfTouchWidth), Math.round(y
				- halfTouchWidth), Math.round(x + halfTouchWidth),
				Math.round(y + halfTouchWidth));

		int centerX = 0;
		int centerY = 0;

		// Example for ROTATION_0 on a 1080x1920 display: touch (540, 960) gives centerX =
		// 960/1920*2000-1000 = 0 and centerY = 540/1080*2000-1000 = 0, so focusSize 200 at
		// coefficient 1 yields (-100,-100)-(100,100); screen y drives the area's x.
		switch (rotation) {
		case Surface.ROTATION_0:
			centerX = (int) (y / wmHeight * 2000f - 1000f);
			centerY = (int) (x / wmWidth * 2000f - 1000f);
			break;
		case Surface.ROTATION_90:
			centerX = (int) (-y / wmHeight * 2000f + 1000f);
			centerY = (int) (-x / wmWidth * 2000f + 1000f);
			break;
		case Surface.ROTATION_180:
			// A half turn from ROTATION_0: both axes are reversed.
			centerX = (int) (-y / wmHeight * 2000f + 1000f);
			centerY = (int) (-x / wmWidth * 2000f + 1000f);
			break;
		case Surface.ROTATION_270:
			centerX = (int) (y / wmHeight * 2000f - 1000f);
			centerY = (int) (-x / wmWidth * 2000f + 1000f);
			break;
		default:
			break;
		}

		// The left and top edges are clamped first and the far edges afterwards, so near a border
		// the area shrinks instead of shifting: centerX 950 with size 200 gives left 850 and right
		// 1000.
		int left_off = clamp(
				centerX - touchFocusDimension / 2, -1000,
				1000);
		int top_off = clamp(
				centerY - touchFocusDimension / 2, -1000,
				1000);

		int right_off = left_off + touchFocusDimension;
		right_off = right_off > 1000 ? 1000 : (right_off < -1000 ? -1000
				: right_off);

		int bottom_off = top_off + touchFocusDimension;
		bottom_off = bottom_off > 1000 ? 1000 : (bottom_off < -1000 ? -1000
				: bottom_off);

		RectF newRect = new RectF(left_off, top_off, right_off, bottom_off);

		return new Rect(Math.round(newRect.left), Math.round(newRect.top),
				Math.round(newRect.right), Math.round(newRect.bottom));
	}

	void focusAt(float x, float y, int focusSize) {
		if (camera == null || autoFocusListener == null)
			return;

		// Any autofocus in progress is cancelled before the new areas are set.
		camera.cancelAutoFocus();
		Rect focusRect = computeFocusRect(x, y, 1f, focusSize);
		// The metering area is 1.5 times the focus area around the same center, and both get
		// weight 1000, the top of the Camera.Area range.
		Rect meteringRect = computeFocusRect(x, y, 1.5f, focusSize);
		Camera.Parameters params = camera.getParameters();
		params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

		// On cameras without focus-area support, nothing is applied and no autofocus starts.
		if (params.getMaxNumFocusAreas() > 0) {
			List<Camera.Area> focusArea = new ArrayList<Camera.Area>();
			focusArea.add(new Camera.Area(focusRect, 1000));
			params.setFocusAreas(focusArea);

			if (params.getMaxNumMeteringAreas() > 0) {
				List<Camera.Area> meteringArea = new ArrayList<Camera.Area>();
				meteringArea.add(new Camera.Area(meteringRect, 1000));
				params.setMeteringAreas(meteringArea);
			}
			// A rejected parameter set is only logged; autofocus still starts with the camera's
			// current parameters.
			try {
				camera.setParameters(params);
			} catch (Exception ef) {
				AbstractLog.e(TAG, "focusArea failed", ef);
			}
			camera.autoFocus(autoFocusListener);
		}
	}

	void setCamera(Camera camera) {
		this.camera = camera;
	}

	void setFocusCallback(CameraVideoCapturer.AreaFocusCallback cb) {
		focusCallback = cb;
	}

}
