package com.netease.vcloud.video.capture;

import android.graphics.Rect;

/**
 * Camera capture callbacks.
 */
public interface CameraVideoCapturer {

	/**
	 * Result of an area focus: the touched screen rectangle, or null when focusing failed.
	 */
	interface AreaFocusCallback {
		/**
		 * Implementations must use this exact capitalised name to override it.
		 */
		void FocusArea(Rect rect);
	}
}
