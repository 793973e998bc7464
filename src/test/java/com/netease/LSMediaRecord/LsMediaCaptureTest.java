/*
 * Drives the public capture class end to end under Robolectric: preview and camera controls,
 * recording start, pause, resume and stop, background encoding, background music and teardown.
 * Tests reach the capture's LiveStreamRecorder by reflection through its mMediaCapturePara field
 * and read outcomes from the codes a recording handler collects, from the camera and media player
 * shadows, and from the files written. initRecord is refused by the licence check here. passGate
 * therefore sets up on the recorder what a passed check would, flips the static verified flag and
 * marks mInitRecordStarted so startRecord proceeds.
 */
package com.netease.LSMediaRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;

import com.netease.LSMediaFilter.filter.helper.MagicFilterType;
import com.netease.LSMediaFilter.video.EncoderConfig;
import com.netease.LSMediaFilter.view.CameraSurfaceView;
import com.netease.auth.app.key.AppKeyVerifier;

import com.cc.chiChaoKeJi.ciche.AppTestSupport;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LsMediaCaptureTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingSupport app = new RecordingSupport();

    @After
    public void closeGate() {
        // verified is static, so without this reset a test that ran passGate would leave later
        // tests past the check.
        AppKeyVerifier.verified = false;
    }

    /**
     * Preview at 640x480 and 15 fps, INFO logging and the recording handler; building the capture
     * alone opens the log file, as the first test checks.
     */
    private lsMediaCapture capture() {
        lsMediaCapture.LsMediaCapturePara para = new lsMediaCapture.LsMediaCapturePara();
        para.Context = context;
        para.lsMessageHandler = app.handler;
        para.videoPreviewWidth = 640;
        para.videoPreviewHeight = 480;
        para.videoPreviewFrameRate = 15;
        para.logLevel = lsLogUtil.LogLevel.INFO;
        return new lsMediaCapture(para);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the owner's own class, so the field has to be declared
        // there and not inherited.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static LiveStreamRecorder recorder(lsMediaCapture capture) throws Exception {
        // The capture keeps its recorder in this field.
        return (LiveStreamRecorder) field(capture, "mMediaCapturePara");
    }

    /** An MP4 recording's parameters, as a caller fills them; stream type 0 is audio only, 2 audio and video. */
    private static lsMediaCapture.LSRecordParaCtx mp4(lsMediaCapture capture, String path, int streamType) {
        // Inner classes are created through an outer instance, so each nested context is built
        // with new on its owner.
        lsMediaCapture.LSRecordParaCtx ctx = capture.new LSRecordParaCtx();
        ctx.sLSAudioParaCtx = ctx.new LSAudioParaCtx();
        ctx.sLSAudioParaCtx.samplerate = 44100;
        // This 64000 audio bitrate becomes the recorder's audioBufferSize in passGate.
        ctx.sLSAudioParaCtx.bitrate = 64000;
        ctx.sLSAudioParaCtx.channelConfig = 1;
        ctx.sLSAudioParaCtx.codec = ctx.sLSAudioParaCtx.new LSAudioCodecType();
        ctx.sLSAudioParaCtx.codec.audioCODECType = MediaRecorder.AudioSource.MIC;
        ctx.sLSVideoParaCtx = ctx.new LSVideoParaCtx();
        // Video at 368x640 and 12 fps, used only when the stream type carries video.
        ctx.sLSVideoParaCtx.width = 368;
        ctx.sLSVideoParaCtx.height = 640;
        ctx.sLSVideoParaCtx.fps = 12;
        ctx.sLSVideoParaCtx.bitrate = 400000;
        ctx.eOutFormatType = ctx.new OutputFormatType();
        // Format type 1 with the file name given produces an MP4 at that path.
        ctx.eOutFormatType.outputFormatType = 1;
        ctx.eOutFormatType.outputFormatFileName = path;
        ctx.eOutStreamType = ctx.new OutputStreamType();
        ctx.eOutStreamType.outputStreamType = streamType;
        return ctx;
    }

    private static lsMediaCapture.LSRecordParaCtx audioMp4(lsMediaCapture capture, String path) {
        return mp4(capture, path, 0);
    }

    /**
     * What initRecord does behind the licence check for an MP4 recording, with what a passed check
     * would have set.
     */
    private static LiveStreamRecorder passGate(lsMediaCapture capture, lsMediaCapture.LSRecordParaCtx ctx) throws Exception {
        AppKeyVerifier.verified = true;
        LiveStreamRecorder recorder = recorder(capture);
        recorder.totalReleased = false;
        // The stop codes are static, so codes left by an earlier take are cleared before this one.
        LiveStreamRecorder.videoStopCode = 0;
        LiveStreamRecorder.audioStopCode = 0;
        recorder.mediaType = ctx.eOutFormatType.outputFormatType;
        recorder.outputUrl = ctx.eOutFormatType.outputFormatFileName;
        recorder.recordMode = ctx.eOutStreamType.outputStreamType;
        recorder.audioBufferSize = ctx.sLSAudioParaCtx.bitrate;
        recorder.audioSampleRate = ctx.sLSAudioParaCtx.samplerate;
        recorder.audioChannels = ctx.sLSAudioParaCtx.channelConfig;
        recorder.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        recorder.audioSource = ctx.sLSAudioParaCtx.codec.audioCODECType;
        // One muxer track for audio-only mode 0, two for mode 2, which carries audio and video.
        recorder.mediaMuxer = new MediaMuxerWrapper(recorder.outputUrl, recorder.recordMode == 2 ? 2 : 1);
        if (recorder.recordMode != 0) {
            // a take with video gives the view its encoder settings and the muxer
            recorder.encoderConfig = new EncoderConfig(ctx.sLSVideoParaCtx.height, ctx.sLSVideoParaCtx.width,
                    ctx.sLSVideoParaCtx.bitrate, ctx.sLSVideoParaCtx.fps);
            // The encoder start is queued on the view's GL thread, and the view gets the same
            // muxer the audio uses.
            recorder.glSurfaceView.queueEvent(new LiveStreamRecorder.EncoderStartTask(recorder));
            recorder.glSurfaceView.setMediaMuxerWrapper(recorder.mediaMuxer);
        }
        assertEquals(0, lsMediaNative.InitOutMedia(recorder.mediaType, recorder.outputUrl, recorder.recordMode, 0));
        recorder.outputOpened = true;
        // Marks init as started so startRecord goes ahead; the field is private, hence reflection.
        Field started = lsMediaCapture.class.getDeclaredField("mInitRecordStarted");
        started.setAccessible(true);
        started.set(capture, true);
        return recorder;
    }

    @Test
    public void creationOpensTheLogFile() {
        // The log file lives on external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        capture();
        File dir = new File(Environment.getExternalStorageDirectory(), "Netease/livelog/" + context.getPackageName().replace('.', '/'));
        // Building the capture alone leaves exactly one non-empty log file.
        assertEquals(1, dir.listFiles().length);
        assertTrue(dir.listFiles()[0].length() > 0);
    }

    @Test
    public void previewStartsOnTheCameraFocusesOnATapAndSwitches() throws Exception {
        lsMediaCapture capture = capture();
        capture.startVideoPreview(new CameraSurfaceView(context), 0);
        // startVideoPreview posts work to the main looper, and idling runs it so the camera is
        // open and previewing.
        shadowOf(Looper.getMainLooper()).idle();
        VideoCameraManager camera = recorder(capture).videoCameraManager;
        assertTrue(shadowOf(camera.camera).isPreviewing());
        assertEquals(640, camera.camera.getParameters().getPreviewSize().width);
        AppTestSupport.runUntil(() -> app.received(14));

        Camera.Parameters params = camera.camera.getParameters();
        // Allowing one focus area and one metering area lets the tap at (100, 100) set exactly one
        // of each.
        shadowOf(params).setMaxNumFocusAreas(1);
        shadowOf(params).setMaxNumMeteringAreas(1);
        camera.camera.setParameters(params);
        capture.setCameraFocus(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertEquals(1, camera.camera.getParameters().getFocusAreas().size());
        assertEquals(1, camera.camera.getParameters().getMeteringAreas().size());
        capture.switchCamera();
        assertEquals(1, VideoCameraManager.cameraId);
        assertTrue(shadowOf(camera.camera).isPreviewing());
        // Stopping the preview releases the camera; destroying it then drops the focus view.
        capture.stopVideoPreview();
        assertNull(camera.camera);
        capture.destroyVideoPreview();
        assertNull(camera.focusView);
    }

    @Test
    public void initRecordIsRefusedByTheLicenceCheck() throws Exception {
        lsMediaCapture capture = capture();
        // The token is refused, so initRecord returns false and the first code is -1.
        assertFalse(capture.initRecord(audioMp4(capture, folder.newFile("a.mp4").getPath()), "any-token"));
        assertEquals(Integer.valueOf(-1), app.codes.get(0));
        // startRecord after a refused init sends exactly one more code and starts no audio.
        capture.startRecord();
        assertEquals(2, app.codes.size());
        assertNull(recorder(capture).audioRecorder);
    }

    @Test
    public void anAudioRecordingProducesAnMp4AndEndsWith16() throws Exception {
        lsMediaCapture capture = capture();
        String path = new File(folder.getRoot(), "a.mp4").getPath();
        lsMediaCapture.LSRecordParaCtx ctx = audioMp4(capture, path);
        // The real init is refused, and passGate then sets up what a passed check would.
        assertFalse(capture.initRecord(ctx, "any-token"));
        LiveStreamRecorder recorder = passGate(capture, ctx);
        capture.startRecord();
        // Waits for code 15 and for bytes in the file, so the take is running before the pause.
        AppTestSupport.runUntil(() -> app.received(15) && new File(path).length() > 0);
        AudioRecorder audio = recorder.audioRecorder;
        capture.pauseRecord();
        // Pausing marks the audio thread paused and blocks sending, and resuming clears both.
        assertTrue(audio.paused && recorder.sendBlocked);
        capture.resumeRecord();
        assertFalse(audio.paused || recorder.sendBlocked);

        capture.stopRecord();
        AppTestSupport.runUntil(() -> app.received(16));
        // Code 15 must come before 16 in the order the handler received them.
        assertTrue(app.codes.indexOf(15) < app.codes.indexOf(16));
        assertFalse(audio.isAlive());
        // Stopping also unregisters the battery receiver.
        assertFalse(recorder.batteryReceiverRegistered);
        assertTrue(new File(path).length() > 0);
    }

    @Test
    public void aTakeWithVideoAfterAShortAudioTakeWritesItsAudio() throws Exception {
        lsMediaCapture capture = capture();
        // The preview runs through both takes; the video take's passGate queues work on
        // recorder.glSurfaceView.
        capture.startVideoPreview(new CameraSurfaceView(context), 0);
        shadowOf(Looper.getMainLooper()).idle();
        passGate(capture, audioMp4(capture, new File(folder.getRoot(), "a.mp4").getPath()));
        capture.startRecord();
        // Stopping at once keeps the first take as short as it can be.
        capture.stopRecord();
        AppTestSupport.runUntil(() -> app.received(16));
        // Cleared so the wait for 16 below sees the second take's stop and not the first's.
        app.codes.clear();

        String path = new File(folder.getRoot(), "av.mp4").getPath();
        LiveStreamRecorder recorder = passGate(capture, mp4(capture, path, 2));
        capture.startRecord();
        // Bytes in the file show the video take writes data after the short audio take.
        AppTestSupport.runUntil(() -> new File(path).length() > 0);
        AudioRecorder audio = recorder.audioRecorder;
        capture.stopRecord();
        AppTestSupport.runUntil(() -> app.received(16));
        assertFalse(audio.isAlive());
        assertTrue(new File(path).length() > 0);
    }

    @Test
    public void backgroundEncodePausesAudioAndKeepsVideoFramesFlowing() throws Exception {
        lsMediaCapture capture = capture();
        capture.startVideoPreview(new CameraSurfaceView(context), 0);
        shadowOf(Looper.getMainLooper()).idle();
        LiveStreamRecorder recorder = passGate(capture, audioMp4(capture, new File(folder.getRoot(), "a.mp4").getPath()));
        capture.startRecord();
        // The audio recorder appears only some time after startRecord, so the test waits for it.
        AppTestSupport.runUntil(() -> recorder.audioRecorder != null);
        capture.backgroundAudioEncode();
        assertTrue(recorder.audioRecorder.paused);
        capture.resumeAudioEncode();
        assertFalse(recorder.audioRecorder.paused);

        // Hardware encoding is turned off by reflection and the video stream is marked live, the
        // state in which the test expects backgroundVideoEncode to start its thread.
        Field hardware = lsMediaCapture.class.getDeclaredField("mHardWareEncEnable");
        hardware.setAccessible(true);
        hardware.set(capture, false);
        recorder.videoLiveActive = true;
        VideoCameraManager camera = recorder.videoCameraManager;
        // A stored 640x480 NV21 frame, 460800 bytes, for the background thread to work from.
        camera.lastFrame = new byte[640 * 480 * 3 / 2];
        capture.backgroundVideoEncode();
        BackgroundPreviewThread thread = camera.backgroundThread;
        assertTrue(thread.isAlive());
        // Resuming drops the thread, and it has ended by the time resumeVideoEncode returns.
        capture.resumeVideoEncode();
        assertNull(camera.backgroundThread);
        assertFalse(thread.isAlive());
        capture.stopRecord();
        AppTestSupport.runUntil(() -> app.received(16));
    }

    @Test
    public void backgroundMusicPlaysAndItsEndGives23() throws Exception {
        lsMediaCapture capture = capture();
        String music = folder.newFile("music.mp3").getPath();
        // The shadow player is told the file lasts 500 ms and has no preparation delay, so an
        // empty file can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music), new ShadowMediaPlayer.MediaInfo(500, 0));
        assertTrue(capture.startPlayMusic(music, false));
        // A second start while the music plays is refused.
        assertFalse(capture.startPlayMusic(music, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recorder(capture).audioPlayer.mediaPlayer.isPlaying());
        assertTrue(capture.pausePlayMusic());
        assertTrue(capture.resumePlayMusic());
        // Advancing the main looper one second passes the 500 ms end, which brings code 23.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppTestSupport.runUntil(() -> app.received(23));
        assertTrue(capture.stopPlayMusic());
        // Stopping drops the player.
        assertNull(recorder(capture).audioPlayer);

        // a player that fails before it plays is built once more; a second failure ends the music
        assertTrue(capture.startPlayMusic(music, false));
        MediaPlayer first = recorder(capture).audioPlayer.mediaPlayer;
        // The first error builds a new MediaPlayer; the second leaves none, yet stopPlayMusic
        // still returns true.
        shadowOf(first).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        MediaPlayer second = recorder(capture).audioPlayer.mediaPlayer;
        assertNotNull(second);
        assertFalse(second == first);
        shadowOf(second).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertNull(recorder(capture).audioPlayer.mediaPlayer);
        assertTrue(capture.stopPlayMusic());
    }

    @Test
    public void cameraControlsClampAndReport() throws Exception {
        lsMediaCapture capture = capture();
        capture.startVideoPreview(new CameraSurfaceView(context), 0);
        shadowOf(Looper.getMainLooper()).idle();
        VideoCameraManager camera = recorder(capture).videoCameraManager;
        Camera.Parameters params = camera.camera.getParameters();
        // Raw parameter strings make the shadow report zoom support, a maximum zoom of 30 and an
        // exposure range of -12 to 12.
        params.set("zoom-supported", "true");
        params.set("max-zoom", "30");
        params.set("max-exposure-compensation", "12");
        params.set("min-exposure-compensation", "-12");
        camera.camera.setParameters(params);

        // 45 is above the maximum and is clamped to 30; the exposure of 20 below likewise becomes
        // 12.
        capture.setCameraZoomValue(45);
        assertEquals(30, capture.getCameraZoomValue());
        assertEquals(30, capture.getCameraMaxZoomValue());
        assertEquals(30, camera.camera.getParameters().getZoom());
        capture.setCameraExposureCompensation(20);
        assertEquals(12, capture.getCameraExposureCompensation());
        assertEquals(-12, capture.getCameraMinExposureCompensation());
        // Turning the flash on is reported with code 20.
        capture.setCameraFlashPara(true);
        AppTestSupport.runUntil(() -> app.received(20));
        // Enabling auto focus sets the manager's sensorEnabled flag.
        capture.setCameraAutoFocus(true);
        assertTrue(camera.sensorEnabled);
        capture.setAreaFocusCallback(rect -> { });
        assertNotNull(camera.areaFocus);
        // This call has no assertion; it only has to return without an exception.
        capture.setFilterType(MagicFilterType.NONE);
    }

    @Test
    public void uninitTearsDownAtOnceOnlyWhenAskedTo() throws Exception {
        lsMediaCapture later = capture();
        LiveStreamRecorder kept = recorder(later);
        // Without the immediate flag, uninit only marks the request, and the handler thread keeps
        // running.
        later.uninitLsMediaCapture(false);
        assertTrue(kept.uninitRequested);
        assertTrue(kept.handlerThread.isAlive());

        lsMediaCapture now = capture();
        LiveStreamRecorder dropped = recorder(now);
        // With the flag, the handler thread ends, the static messageHandler is cleared and the
        // capture's recorder field becomes null.
        now.uninitLsMediaCapture(true);
        assertFalse(dropped.handlerThread.isAlive());
        assertNull(LiveStreamRecorder.messageHandler);
        assertNull(recorder(now));
    }
}
