/*
 * Exercises the recorder and its camera manager under Robolectric and judges each outcome by the
 * message codes a recording handler collects, by the camera shadow and by the files written. Every
 * test starts from the recorder helper. The helper initialises the native layer, wires a
 * VideoCameraManager with a preview view into a new LiveStreamRecorder, fixes audio and 320x240
 * video settings, and opens the native output before marking it open. Tests then drive preview
 * setup, preview frames, timer tasks, audio start and stop or accelerometer events, and wait for
 * the asynchronous codes with AppTestSupport.runUntil. The two shadows declared here make the
 * camera preview or AudioRecord fail to start on demand.
 */
package com.netease.LSMediaRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.WindowManager;

import com.netease.LSMediaRecord.view.CameraPreviewView;

import com.cc.chiChaoKeJi.ciche.AppTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Timer;

@RunWith(RobolectricTestRunner.class)
public class LiveStreamRecorderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects each code sent to its handler, in arrival order and with its payload, so tests can
     * wait on a code and read what came with it.
     */
    private final RecordingSupport app = new RecordingSupport();

    /** The recorder and its camera manager, joined as lsMediaCapture joins them (behind the gate). */
    private LiveStreamRecorder recorder(boolean surfaceMode, int mediaType, int recordMode, String output) {
        // Initialises the native layer before anything below opens native output.
        lsMediaNative.InitAll();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LiveStreamRecorder recorder = new LiveStreamRecorder(app.handler, windowManager, context, true, surfaceMode);
        // The manager starts on camera 0 and gets a plain CameraPreviewView here, since these
        // tests never go through startVideoPreview.
        recorder.videoCameraManager = new VideoCameraManager(0, recorder, context);
        recorder.videoCameraManager.cameraView = new CameraPreviewView(context);
        recorder.mediaType = mediaType;
        recorder.recordMode = recordMode;
        recorder.outputUrl = output;
        // Mono 16-bit PCM at 44100 Hz from the microphone; the audio error test changes source and
        // rate on top of these.
        recorder.audioSampleRate = 44100;
        recorder.audioChannels = 1;
        recorder.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        recorder.audioBufferSize = 64000;
        recorder.audioSource = MediaRecorder.AudioSource.MIC;
        // 320x240 at 15 fps and 500000 bit/s, the size the frame tests feed, with the same surface
        // mode the constructor got.
        recorder.configureVideoEncode(320, 240, 500000, 15, surfaceMode);
        // Opens the native output for the chosen type, target and mode; setting outputOpened
        // afterwards lets the stop paths treat it as open.
        assertEquals(0, lsMediaNative.InitOutMedia(mediaType, output, recordMode, 0));
        recorder.outputOpened = true;
        return recorder;
    }

    /**
     * An all-zero NV21 frame is a full luma plane plus half as many chroma bytes, so 320x240 gives
     * 115200 bytes.
     */
    private static byte[] nv21(int width, int height) {
        return new byte[width * height * 3 / 2];
    }

    @Test
    public void previewOpensAtTheAskedSizeOrFallsBackWithCode13() throws Exception {
        LiveStreamRecorder recorder = recorder(false, 0, 1, folder.newFile("a.flv").getPath());
        VideoCameraManager camera = recorder.videoCameraManager;
        camera.useFilter = false;
        camera.openCamera();
        // 640x480 is accepted, so the preview runs at that size and code 14 arrives without code
        // 13.
        camera.setupCameraAndStartPreview(640, 480, 0, 15);
        assertTrue(recorder.previewReady);
        assertEquals(640, camera.camera.getParameters().getPreviewSize().width);
        assertTrue(shadowOf(camera.camera).isPreviewing());
        AppTestSupport.runUntil(() -> app.received(14));
        assertFalse(app.received(13));

        // 1234x567 cannot be used, so the preview stays 480 high and code 13 is sent.
        camera.setupCameraAndStartPreview(1234, 567, 0, 15);
        assertEquals(480, camera.camera.getParameters().getPreviewSize().height);
        AppTestSupport.runUntil(() -> app.received(13));

        // cameraId is static and outlives the test; code 19 carries the new id, 1, and switching
        // back restores camera 0 for whatever runs next.
        camera.switchCamera();
        assertEquals(1, VideoCameraManager.cameraId);
        AppTestSupport.runUntil(() -> app.received(19));
        assertEquals(1, app.payload(19));
        camera.switchCamera();
        assertEquals(0, VideoCameraManager.cameraId);
        camera.releaseCamera();
    }

    @Test
    public void previewFramesReachTheNativeEncoderAndStatisticsCountThem() throws Exception {
        File output = folder.newFile("a.flv");
        LiveStreamRecorder recorder = recorder(false, 0, 1, output.getPath());
        VideoCameraManager camera = recorder.videoCameraManager;
        camera.useFilter = false;
        camera.openCamera();
        camera.setupCameraAndStartPreview(320, 240, 0, 15);
        assertTrue(recorder.startVideoLiveStream());
        // an earlier take's frames and counts end with its output
        camera.onPreviewFrame(nv21(320, 240), camera.camera);
        camera.onPreviewFrame(nv21(320, 240), camera.camera);
        assertEquals(0, lsMediaNative.UnInitOutMedia(false));
        assertEquals(0, lsMediaNative.InitOutMedia(0, output.getPath(), 1, 0));
        // Five frames after the reopen: the statistics expect a rate of 5 and the file 5 x 115200
        // bytes.
        for (int i = 0; i < 5; i++) {
            camera.onPreviewFrame(nv21(320, 240), camera.camera);
        }
        // Gives the task a zeroed value array and a new Statistics to fill; code 21 then carries
        // that Statistics as its payload.
        recorder.statisticsValues = new int[23];
        recorder.statistics = new Statistics();
        Timer timer = new Timer();
        // The first run comes after one second and then every second; the timer is cancelled once
        // a report arrives so it stops firing.
        timer.schedule(recorder.new StatisticsTask(timer), 1000, 1000);
        AppTestSupport.runUntil(() -> app.received(21));
        timer.cancel();
        assertEquals(5, ((Statistics) app.payload(21)).videoEncodeFrameRate);
        assertEquals(320, ((Statistics) app.payload(21)).videoEncodeHeight);
        assertTrue(app.received(15));

        recorder.stopVideoLiveStream();
        assertEquals(0, lsMediaNative.UnInitOutMedia(false));
        // The file holds exactly the five frames: 5 x 320 x 240 x 3 / 2 = 576000 bytes.
        assertEquals(5L * 320 * 240 * 3 / 2, output.length());

        // a target rate of 0 turns the frame dropper off
        camera.fpsTarget = 0;
        assertEquals(0, lsMediaNative.InitOutMedia(0, output.getPath(), 1, 0));
        assertTrue(recorder.startVideoLiveStream());
        camera.onPreviewFrame(nv21(320, 240), camera.camera);
        // With the dropper off, the single frame is written and the file reaches 115200 bytes.
        AppTestSupport.runUntil(() -> output.length() == 320 * 240 * 3 / 2);
        recorder.stopVideoLiveStream();
        assertEquals(0, lsMediaNative.UnInitOutMedia(false));
        camera.releaseCamera();
    }

    /** A camera whose preview fails to start the first time. */
    @Implements(Camera.class)
    public static class PreviewFailsOnceCamera extends ShadowCamera {
        /**
         * Static because Robolectric builds the shadow itself; the first startPreview clears the
         * flag, so only that one call throws.
         */
        static boolean fail;

        @Implementation
        protected void startPreview() {
            if (fail) {
                fail = false;
                throw new RuntimeException("startPreview failed");
            }
            super.startPreview();
        }
    }

    @Test
    @Config(shadows = PreviewFailsOnceCamera.class)
    public void aPreviewThatFailedToStartOpensTheCameraAgainOnTheNextSetup() throws Exception {
        // Armed before the recorder is built so that the first preview start throws.
        PreviewFailsOnceCamera.fail = true;
        LiveStreamRecorder recorder = recorder(false, 0, 1, folder.newFile("a.flv").getPath());
        VideoCameraManager camera = recorder.videoCameraManager;
        camera.useFilter = false;
        camera.openCamera();
        camera.setupCameraAndStartPreview(320, 240, 0, 15);
        // The failed start leaves no camera behind.
        assertNull(camera.camera);
        // The next setups open the camera again, and after them the preview is running.
        camera.setupCameraAndStartPreview(320, 240, 0, 15);
        camera.setupCameraAndStartPreview(320, 240, 0, 15);
        assertTrue(shadowOf(camera.camera).isPreviewing());
        camera.releaseCamera();
    }

    @Test
    public void aRestartWhoseUrlIsRefusedReports24AndStartsNothing() throws Exception {
        // the earlier take opened its output; the restart's URL is refused
        LiveStreamRecorder recorder = recorder(false, 0, 0, folder.newFile("a.flv").getPath());
        // Statistics are set because handling message 3 starts the statistics timer, which is
        // cancelled below.
        recorder.statistics = new Statistics();
        recorder.outputUrl = "rtmp://localhost/live";
        // These two flags give message 3 the state of a restart after a full release, the case the
        // test name describes.
        recorder.restartRequested = true;
        recorder.totalReleased = true;
        // Posted through the recorder's static handler; code 24 reports that the rtmp URL was
        // refused.
        LiveStreamRecorder.sendMessage(3, null);
        AppTestSupport.runUntil(() -> app.received(24));
        recorder.statisticsTimer.cancel();
        // Read before the stop so the assertion shows the restart created no audio recorder.
        AudioRecorder started = recorder.audioRecorder;
        recorder.stopAudioLiveStream();
        // The stop closes the output that the earlier take opened.
        assertFalse(recorder.outputOpened);
        assertNull(started);
    }

    @Test
    public void mp4AudioPassesThroughTheCodecIntoTheMuxerAndStopEndsWith16() throws Exception {
        String path = new File(folder.getRoot(), "a.mp4").getPath();
        // Type 1 with mode 0 gives an audio-only MP4, written through the one-track muxer set
        // below.
        LiveStreamRecorder recorder = recorder(true, 1, 0, path);
        recorder.mediaMuxer = new MediaMuxerWrapper(path, 1);
        assertTrue(recorder.startAudioLiveStream());
        // Waits for code 15 and for muxed bytes on disk before stopping.
        AppTestSupport.runUntil(() -> app.received(15) && new File(path).length() > 0);
        AudioRecorder audio = recorder.audioRecorder;

        Timer timer = new Timer();
        // The stop task runs on the timer thread while stopAudioLiveStream runs here, so the two
        // stop paths overlap; code 16 arriving shows both finish.
        timer.schedule(recorder.new StopRecordTask(timer), 0);
        recorder.stopAudioLiveStream();
        AppTestSupport.runUntil(() -> app.received(16));
        assertFalse(audio.isAlive());
        assertTrue(app.received(18));
        assertTrue(Files.size(new File(path).toPath()) > 0);
        // The codec sits in a static field, read with get(null), and the stop must leave it null.
        Field codec = lsAudioMediaCodec.class.getDeclaredField("mAudioMediaCodec");
        codec.setAccessible(true);
        assertNull(codec.get(null));

        // a muxer for two tracks of which only one started is released at that track's stop
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(new File(folder.getRoot(), "b.mp4").getPath(), 2);
        // start returns false here because not every track of the two has started.
        assertFalse(muxer.start());
        // stop runs on its own thread with a two-second join, so a stop that blocks fails the test
        // instead of hanging it.
        Thread stop = new Thread(muxer::stop);
        stop.start();
        stop.join(2000);
        assertFalse(stop.isAlive());
    }

    /** A device whose AudioRecord never starts recording. */
    @Implements(AudioRecord.class)
    public static class UnstartableAudioRecord {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int format) {
            return 4096;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return AudioRecord.ERROR;
        }
    }

    @Test
    @Config(shadows = UnstartableAudioRecord.class)
    public void audioErrorsReachTheListenerWithTheirCodes() throws Exception {
        LiveStreamRecorder recorder = recorder(false, 0, 0, folder.newFile("a.flv").getPath());
        // With start failing, code 12 arrives.
        recorder.startAudioLiveStream();
        AppTestSupport.runUntil(() -> app.received(12));
        recorder.stopAudioLiveStream();

        // An invalid source gives code 11; it stays invalid, so the rate case below runs with both
        // fields changed.
        recorder.audioSource = -12345;
        recorder.startAudioLiveStream();
        AppTestSupport.runUntil(() -> app.received(11));
        recorder.stopAudioLiveStream();

        // A 1000 Hz rate gives code 9.
        recorder.audioSampleRate = 1000;
        recorder.startAudioLiveStream();
        AppTestSupport.runUntil(() -> app.received(9));
        recorder.stopAudioLiveStream();
    }

    /** Answers a pending autofocus request; false when none is pending. */
    private static boolean focusRequested(VideoCameraManager camera) {
        // Robolectric throws IllegalStateException when no autoFocus call is pending; answering
        // one clears it, so a second call in a row returns false.
        try {
            shadowOf(camera.camera).invokeAutoFocusCallback(true, camera.camera);
            return true;
        } catch (IllegalStateException none) {
            return false;
        }
    }

    @Test
    public void aShakeAfterAJoltFocusesOnce() throws Exception {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        LiveStreamRecorder recorder = recorder(false, 0, 1, folder.newFile("a.flv").getPath());
        VideoCameraManager camera = recorder.videoCameraManager;
        camera.useFilter = false;
        camera.sensorEnabled = true;
        camera.openCamera();
        camera.setupCameraAndStartPreview(320, 240, 0, 15);
        // Setting up the preview with the sensor on requests one focus.
        assertTrue(focusRequested(camera));
        // Steady gravity on z, one jolt of 6 on x, then two steady readings.
        float[][] readings = {{0, 0, 9}, {6, 0, 9}, {0, 0, 9}, {0, 0, 9}};
        for (float[] values : readings) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
        }
        // Neither the jolt nor the readings right after it request focus.
        assertFalse(focusRequested(camera));
        // After 600 ms with no readings, one more steady reading requests focus exactly once.
        Thread.sleep(600);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9}).build());
        assertTrue(focusRequested(camera));
        assertFalse(focusRequested(camera));
        camera.releaseCamera();
    }

    @Test
    public void logLinesAreFilteredByLevelIntoTheLogFile() throws Exception {
        // The log file goes under external storage, so storage is reported mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        lsLogUtil log = lsLogUtil.instance();
        log.initLogFile(context, lsLogUtil.LogLevel.INFO);
        log.i("test", "an info line");
        log.d("test", "a debug line");
        // The directory path is built from the package name with dots turned into path separators.
        File dir = new File(Environment.getExternalStorageDirectory(), "Netease/livelog/" + context.getPackageName().replace('.', '/'));
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        // Besides the logged lines, the file holds a vendor line.
        assertTrue(text.contains("vendor = "));
        assertTrue(text.contains("an info line"));
        // At INFO level, i is kept and d is dropped.
        assertFalse(text.contains("a debug line"));
        // Sets the level again after the checks, so later logging uses WARN.
        log.changeLogLevel(lsLogUtil.LogLevel.WARN, false);
    }
}
