/*
 * Watches the accelerometer and reports a shake once the device comes to rest after moving. Each
 * reading is truncated to whole units and compared with the previous one; state 0 means no
 * previous reading, 1 still and 2 moving. The listener fires once per movement, on the first still
 * reading more than 500 ms after the motion settled. start resets the state and registers for
 * sensor events; stop unregisters.
 */
package com.netease.vcloud.video.capture.focus;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Calendar;

public class ShakeDetector implements SensorEventListener {

	Calendar calendar;
	private SensorManager sensorManager;

	private Sensor sensor;
	private static final int MOVE_ACCUMULATION_TIMEOUT = 500;
	private long stillSince = 0;
	private boolean disabled = false;
	private boolean pendingShake = false;
	private boolean listening = false;

	private int state = 0;
	private int lastX, lastY, lastZ;
	private ShakeListener listener;
	private int sensorStep = 1;

	public void setListener(ShakeListener listener) {
		this.listener = listener;
	}

	public ShakeDetector(Context context) {
		this.sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		this.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	private void resetState() {
		state = 0;
		pendingShake = false;
		lastX = lastY = lastZ = 0;
	}

	public void start() {
		resetState();
		listening = true;
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void stop() {
		sensorManager.unregisterListener(this, sensor);
		listening = false;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor == null) {
			return;
		}

		if (disabled) {
			resetState();
			return;
		}

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			int x = (int) event.values[0];
			int y = (int) event.values[1];
			int z = (int) event.values[2];

			calendar = Calendar.getInstance();
			long more = calendar.getTimeInMillis();

			if (state != 0) {
				int changeX = Math.abs(lastX - x);
				int changeY = Math.abs(lastY - y);
				int changeZ = Math.abs(lastZ - z);
				// Distance between successive truncated readings: a change of (1,1,1) gives about
				// 1.73 and counts as still, while (2,0,0) gives 2 and counts as moving.
				double changed = Math.sqrt(changeX * changeX + changeY
						* changeY + changeZ * changeZ);
				if (changed > 1.8f) {
					state = 2;
				} else {
					// movement has settled: report once the device stayed still long enough
					if (state == 2) {
						// The still period is timed from the first still reading after motion;
						// moving again restarts it at the next settle.
						stillSince = more;
						pendingShake = true;
					}

					if (pendingShake
							&& ((more - stillSince) > MOVE_ACCUMULATION_TIMEOUT)
							&& !disabled) {
						pendingShake = false;
						if (listener != null) {
							listener.onShake();
						}
					}
					state = 1;
				}
			} else {
				// The first reading only sets the baseline for later comparisons.
				stillSince = more;
				state = 1;
			}

			lastX = x;
			lastY = y;
			lastZ = z;
		}

	}

	public interface ShakeListener {
		void onShake();
	}
}
