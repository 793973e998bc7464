/*
 * Detects the end of a movement from accelerometer samples and calls the listener's onShake once
 * the device has been still for more than 500 ms after moving. Each sample is compared with the
 * previous one. state is 0 before any sample, 2 while moving and 1 while still.
 */
package com.netease.LSMediaRecord;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Calendar;

/**
 * 加速度传感器检测类
 */
public final class ShakeSensor implements SensorEventListener {

    SensorManager sensorManager;
    Sensor accelerometer;
    Calendar calendar;
    FocusTask listener;

    private int lastX;
    private int lastY;
    private int lastZ;
    private long shakeStartTime = 0L;
    private boolean suspended = false;
    private boolean pendingShake = false;

    boolean enabled = false;
    private int state = 0;
    private int defaultState = 1;

    public ShakeSensor(Context context) {
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);//参数指定了传感器类型
    }

    /**
     * Forgets the last sample and any pending notice, so the next event starts over as a first
     * sample.
     */
    final void reset() {
        this.state = 0;
        this.pendingShake = false;
        this.lastX = 0;
        this.lastY = 0;
        this.lastZ = 0;
    }

    public interface FocusTask {
        void onShake();
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent sensorEvent) {
        if(sensorEvent.sensor == null) {
            return;
        }

        // While suspended, samples are ignored and the state is cleared.
        if(this.suspended) {
            this.reset();
            return;
        }

        if(sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Readings are truncated to whole units, so 9.8 and 9.1 compare equal.
            int x = (int)sensorEvent.values[0];
            int y = (int)sensorEvent.values[1];
            int z = (int)sensorEvent.values[2];
            this.calendar = Calendar.getInstance();
            long curTime = this.calendar.getTimeInMillis();
            if(this.state != 0) {
                int deltaX = Math.abs(this.lastX - x);
                int deltaY = Math.abs(this.lastY - y);
                int deltaZ = Math.abs(this.lastZ - z);
                double delta = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
                // For example, (0,9,3) followed by (2,9,4) gives deltas of 2, 0 and 1 and a
                // distance of about 2.24, which counts as movement.
                if(delta > 1.8F) {
                    this.state = 2;
                } else {
                    // The first still sample after movement starts the 500 ms timer, and any
                    // further movement restarts it at the next still sample.
                    if(this.state == 2) {
                        this.shakeStartTime = curTime;
                        this.pendingShake = true;
                    }

                    if(this.pendingShake && (curTime - this.shakeStartTime) > 500L && !this.suspended) {
                        this.pendingShake = false;
                        if(this.listener != null) {
                            this.listener.onShake();
                        }
                    }

                    this.state = 1;
                }
            } else {
                // The first sample only stores a baseline.
                this.shakeStartTime = curTime;
                this.state = 1;
            }

            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
        }

    }
}
