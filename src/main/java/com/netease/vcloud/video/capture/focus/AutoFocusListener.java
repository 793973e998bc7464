/*
 * Receives the camera's autofocus result for AreaFocusManager, logs it, and passes the owner's
 * screen-space focusRect to the focus callback on success, or null on failure.
 */
package com.netease.vcloud.video.capture.focus;

import android.hardware.Camera;

import com.netease.vcloud.video.AbstractLog;

class AutoFocusListener implements Camera.AutoFocusCallback {
	final AreaFocusManager owner;

	AutoFocusListener(AreaFocusManager owner) {
		this.owner = owner;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		AbstractLog.i(owner.TAG, "Camera AreaFocus success:" + success
				+ " Rect: " + owner.focusRect);
		if (owner.focusCallback != null) {
			owner.focusCallback
					.FocusArea(success == true ? owner.focusRect : null);
		}
	}
}
