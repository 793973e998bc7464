/*
 * Tests a shake detector and a tap-to-focus manager under Robolectric, using a shadow
 * accelerometer and a shadow camera. The shake test feeds readings straight into
 * `onSensorChanged`. The focus test taps the screen centre, checks the areas set on the camera,
 * and then checks the rectangle reported after auto focus succeeds.
 */
package com.netease.vcloud.video.capture.focus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FocusTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void shakeIsReportedOnceAfterAJoltAndAStillPeriod() throws Exception {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        ShakeDetector detector = new ShakeDetector(context);
        int[] shakes = new int[1];
        detector.setListener(() -> shakes[0]++);
        detector.start();
        // A jolt of 6 on x between still readings of gravity on z gives no report yet.
        float[][] readings = {{0, 0, 9}, {6, 0, 9}, {0, 0, 9}, {0, 0, 9}};
        for (float[] values : readings) {
            detector.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, values).build());
        }
        assertEquals(0, shakes[0]);
        // After 600 ms, two still readings bring exactly one report.
        Thread.sleep(600);
        detector.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9}).build());
        detector.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9}).build());
        assertEquals(1, shakes[0]);
    }

    @Test
    public void aTapSetsTheFocusAreaAndReportsTheTouchedRectangle() {
        Camera camera = Camera.open();
        Camera.Parameters params = camera.getParameters();
        shadowOf(params).setMaxNumFocusAreas(1);
        shadowOf(params).setMaxNumMeteringAreas(1);
        camera.setParameters(params);
        AreaFocusManager manager = new AreaFocusManager(context);
        manager.setCamera(camera);
        List<Rect> reported = new ArrayList<>();
        manager.setFocusCallback(reported::add);

        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        float x = screen.widthPixels / 2f, y = screen.heightPixels / 2f;
        // Camera areas use -1000 to 1000 on each axis, so the screen centre maps to 0. A size of
        // 100 gives a focus area of ±50, and the metering area is 1.5 times larger, at ±75.
        manager.focusAt(x, y, 100);
        assertEquals(new Rect(-50, -50, 50, 50), camera.getParameters().getFocusAreas().get(0).rect);
        assertEquals(new Rect(-75, -75, 75, 75), camera.getParameters().getMeteringAreas().get(0).rect);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());

        // A successful auto focus reports the 100-pixel square around the tap in screen pixels.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(new Rect(Math.round(x - 50), Math.round(y - 50), Math.round(x + 50), Math.round(y + 50)), reported.get(0));
        camera.release();
    }
}
