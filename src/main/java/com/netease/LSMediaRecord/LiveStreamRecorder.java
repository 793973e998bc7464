/*
 * Drives a live audio and video capture session. It starts and stops the audio capture, encode and
 * FLV write threads, receives their state and error callbacks, and turns them into integer codes
 * posted to a static RecordHandler, which passes them to the lsMessageHandler listener under its
 * own code numbers. StopRecordTask polls the volatile busy flags set by those callbacks and posts
 * code 3 once the pipeline is idle. Code 3 runs a two-pass release: the first pass frees the
 * native output through releaseMedia, which posts 3 again, and the second pass restarts, only
 * notifies, or tears the recorder down. StatisticsTask samples native counters, traffic and
 * battery on a Timer and posts them as code 37.
 */
package com.netease.LSMediaRecord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.WindowManager;

import com.netease.LSMediaFilter.video.EncoderConfig;
import com.netease.LSMediaFilter.view.CameraSurfaceView;
import com.netease.LSMediaRecord.util.sys.AndroidDeviceUtil;

import java.util.Timer;
import java.util.TimerTask;

public final class LiveStreamRecorder
  implements RecordStateListener, AudioEncodeCallback, AudioWriteCallback, CameraEventListener, VideoEncodeCallback, VideoWriteCallback
{
  /**
   * Index of the last audio frame reported by onAudioStopFinished; the restart path resets it to
   * 0. It is static, so all recorder instances share it.
   */
  static int audioStopCode = 0;
  private static int sessionCounter = 0;
  /**
   * Index of the last processed video frame from onFrameProcessed. startVideoLiveStream copies it
   * into VideoCameraManager.frameIndex, so frame numbering carries on after a stop. The restart
   * path resets it to 0.
   */
  static int videoStopCode = 0;
  int cameraPosition;
  int previewFramerate;
  int videoWidth;
  int videoHeight;
  int videoBitrate;
  int videoFps;
  /**
   * 0 streams audio only, 1 video only and 2 both, as the restart branch of the handler shows.
   * Modes 1 and 2 also need a ready camera preview before video can start.
   */
  int recordMode;
  /**
   * Compared with lsAudioMediaCodec.FLV and MP4. FLV adds the separate write threads and the
   * busy-wait in StopRecordTask.
   */
  int mediaType;
  String outputUrl;
  int audioSampleRate;
  int audioChannels;
  int audioFormat;
  int audioSource;
  int audioBufferSize;
  IntentFilter batteryFilter;
  BatteryReceiver batteryReceiver;
  private StreamConfig streamConfig;
  private AudioConfig audioConfig;
  long totalUidTxDelta;
  long uidRxDelta;
  long totalTxDelta;
  CameraSurfaceView glSurfaceView;
  /**
   * Holds 23 ints. Slots 0 to 18 are filled by GetStaticsData; slots 18 to 20 are then replaced by
   * traffic deltas, slot 21 by battery percent and slot 22 by the write frame time.
   */
  int[] statisticsValues;
  Timer statisticsTimer;
  private AudioEncodeThread audioEncodeThread;
  private VideoEncodeThread videoEncodeThread;
  private VideoWriteThread videoWriteThread;
  private AudioWriteThread audioWriteThread;
  /**
   * Cleared by releaseVideoCapture.
   */
  protected boolean recording;
  VideoCameraManager videoCameraManager;
  AudioRecorder audioRecorder;
  AudioPlayer audioPlayer;
  lsAudioMediaCodec audioMediaCodec;
  MediaMuxerWrapper mediaMuxer;
  EncoderConfig encoderConfig;
  /**
   * Together with uninitRequested, picks the branch the second pass of handler code 3 takes. When
   * this flag is set, that pass does nothing.
   */
  boolean uninitImmediately = false;
  boolean uninitRequested = false;
  /**
   * These volatile flags are written by the worker callbacks and read by StopRecordTask on its
   * timer thread. For FLV output it waits until every one of them is false.
   */
  private volatile boolean frameProcessing = false;
  private volatile boolean audioEncodeRunning = false;
  private volatile boolean audioWriteRunning = false;
  private volatile boolean videoEncodeRunning = false;
  private volatile boolean videoWriteRunning = false;
  private volatile boolean audioCapturing = false;
  private volatile boolean audioStopping = false;
  /**
   * Both flags must be true before releaseMedia calls the native uninit. releaseMedia clears them
   * again, so the native release runs once per pair.
   */
  boolean videoReleased = false;
  boolean audioReleased = false;
  /**
   * Set once the native output has been uninitialised. The handler's code 3 tests it to choose
   * between releasing and the listener branches.
   */
  volatile boolean totalReleased = false;
  /**
   * While true, the start paths skip glSurfaceView.setStartSend. The restart path clears it.
   */
  volatile boolean sendBlocked = false;
  boolean audioRecording = false;
  boolean videoLiveActive = false;
  boolean statisticsReady = true;
  /**
   * Passed to UnInitOutMedia. In handler code 3 it selects the restart branch, and it is cleared
   * when that restart is done.
   */
  boolean restartRequested = false;
  boolean stopPending = false;
  /**
   * True only when the latest InitOutMedia call in the restart path returned 0. The streams are
   * restarted only then.
   */
  boolean outputOpened = false;
  int previewWidth = 640;
  int previewHeight = 480;
  /**
   * Set by onEncodeInit and cleared by stopVideoLiveStream. In mode 2, onAudioStartFinished
   * reports a start only while it is set.
   */
  private volatile boolean recordStarted = false;
  private volatile boolean audioStartFinished = false;
  boolean statsReset = false;
  boolean batteryReceiverRegistered = false;
  /**
   * When true, the next statistics sample records the byte counter baseline and reports 0 instead
   * of a delta. Restart sets it again.
   */
  boolean firstStatsSample = true;
  /**
   * Previous TrafficStats readings, used to turn cumulative counters into per-interval deltas.
   */
  long uidRxBytesPrev = 0L;
  long uidTxBytesPrev = 0L;
  long totalTxBytesPrev = 0L;
  Statistics statistics = null;
  boolean statisticsStarted = false;
  int statisticsIntervalSec = 1;
  boolean sessionStarted = false;
  private boolean videoStartRequested = false;
  private boolean audioStartRequested = false;
  /**
   * Latest battery level in percent, written by BatteryReceiver and copied into each statistics
   * sample.
   */
  int batteryPercent = 0;
  boolean previewReady = false;
  /**
   * These two flags make the preview error and preview finished reports one-shot for the life of
   * the recorder. Nothing shown resets them after the constructor.
   */
  private boolean previewErrorReported = false;
  private boolean previewFinishedReported = false;
  boolean mixAudio = false;
  private final int statisticsLength = 23;
  private final int defaultFps = 60;
  /**
   * Static, so the handler of the last constructed recorder receives every sendMessage call.
   * Teardown sets it to null, after which sendMessage drops messages.
   */
  static RecordHandler messageHandler;
  HandlerThread handlerThread;
  boolean surfaceMode;
  int sampleCounter = 0;
  private int videoStreamState = 0;
  /**
   * 0 at first, 1 after the last write succeeded and 2 after it failed. The write callbacks log
   * and report only when this changes, so a run of identical results gives one log line.
   */
  private int videoWriteState = 0;
  private int audioStreamState = 0;
  private int audioWriteState = 0;
  Context context;
  lsMessageHandler listener;
  WindowManager windowManager;
  AndroidDeviceUtil deviceUtil;
  ApplicationInfo applicationInfo;

  /**
   * Starts a background-priority HandlerThread and creates the static message handler. mixAudio is
   * later handed to AudioRecorder, and surfaceMode chooses between the view encoder path and the
   * encode-thread path.
   */
  public LiveStreamRecorder(lsMessageHandler listener, WindowManager windowManager, Context context, boolean mixAudio, boolean surfaceMode) {
	  this.windowManager = windowManager;
	  this.applicationInfo = context.getApplicationInfo();
	  this.listener = listener;
	  this.context = context;
	  this.deviceUtil = new AndroidDeviceUtil(this.context);
	  this.handlerThread = new HandlerThread("Native_callback_thread", Process.THREAD_PRIORITY_BACKGROUND);
	  this.handlerThread.start();
	  this.handlerThread.getLooper();
	  // Replaces any handler made by an earlier recorder, because messageHandler is static.
	  messageHandler = new RecordHandler();
	  this.mixAudio = mixAudio;
	  this.surfaceMode = surfaceMode;
	  this.previewErrorReported = false;
	  this.previewFinishedReported = false;
  }

  /**
   * Reads the static field once into a local, so the null check and the send use the same handler
   * even if teardown clears the field in between. Messages are dropped when no handler exists.
   */
  static void sendMessage(int what, Object obj) {
	  RecordHandler handler = messageHandler;
	  if (handler != null) {
		  handler.sendMessage(handler.obtainMessage(what, obj));
	  }
  }

  /**
   * Runs only after both video and audio are marked released. The flags are cleared before the
   * native call so a repeated call does not uninit twice, and totalReleased is set whatever the
   * result. A nonzero result posts 8 (listener 4); success posts 3, which drives the second pass
   * of the handler's code 3.
   */
  private void releaseMedia() {
	  lsLogUtil.instance().i("lsMediaCapturePara", "releaseMedia  mVideoRelease: " + this.videoReleased + " mAudioRelease: " + this.audioReleased);
	  if ((this.videoReleased) && (this.audioReleased)) {
		  this.videoReleased = false;
		  this.audioReleased = false;
		  lsLogUtil.instance().i("lsMediaCapturePara", "releaseMedia call lsMediaNative.UnInitOutMedia()");
		  int result = lsMediaNative.UnInitOutMedia(this.restartRequested);
		  this.totalReleased = true;
		  if (result != 0) {
			  sendMessage(8, "stop Record errorr");
			  return;
		  }
		  sendMessage(3, "stop Record finished");
	  }
  }

  @Override
  public void onAudioStopping()
  {
	  this.audioStopping = true;
  }

  /**
   * Maps audio error codes to message codes; for example, -7 posts 41, which the handler passes to
   * the listener as 8. Code -2 falls out of the switch to the final send of 24, and any code not
   * listed is dropped.
   */
  @Override
  public void onAudioError(int code)
  {
    switch (code)
    {
    default:
      return;
    case -1:
      sendMessage(6, "InitRecord Audio Error");
      return;
    case -8:
      sendMessage(9, "AudioProcess Error");
      return;
    case -7:
      sendMessage(41, "Audio startRecord permission denied");
      return;
    case -5:
      sendMessage(27, "Audio startRecording failed");
      return;
    case -4:
      sendMessage(26, "Audio new AudioRecord Instance failed");
      return;
    case -3:
      sendMessage(25, "Audio parameters are not supported by the hardware");
      return;
    case -2:
    }
    sendMessage(24, "Audio sampleRate not support");
  }

  /**
   * Does nothing when no camera manager exists. Encode width and height are static on
   * VideoCameraManager, and the shared buffer holds four bytes per pixel, so 640 by 480 gives
   * 1,228,800 bytes. The restart path calls this with surfaceMode as the hardware flag.
   */
  public final void configureVideoEncode(int width, int height, int bitrate, int fps, boolean hardware)
  {
	if (videoCameraManager != null) {
		VideoCameraManager.encodeWidth = width;
		VideoCameraManager.encodeHeight = height;
		videoCameraManager.bitrate = bitrate;
		videoCameraManager.fpsTarget = fps;
		videoCameraManager.hardwareEncode = hardware;
		VideoCameraManager.sBuffer = new byte[VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight * 4];
	}
  }

  @Override
  public void onAudioEncodeStart() {
	  this.audioEncodeRunning = true;
  }

  @Override
  public void onAudioStopFinished(int frameIndex) {
	  audioStopCode = frameIndex;
	  sendMessage(31, "Stop Audio Capture Finished");
	  this.audioStopping = false;
  }

  @Override
  public void onAudioEncodeStop()
  {
	  this.audioEncodeRunning = false;
  }

  @Override
  public void onFrameProcessed(int frameIndex)
  {
	  // Kept so the next startVideoLiveStream can continue frame numbering from this index.
	  videoStopCode = frameIndex;
	  this.frameProcessing = false;
  }

  /**
   * In mode 2, start is reported only when both onAudioStartFinished and onEncodeInit
   * have fired. Whichever arrives second posts code 21. Mode 0 reports here directly.
   */
  @Override
  public void onAudioStartFinished() {
	  this.audioStartFinished = true;
	  if (this.recordMode == 0) {
		  sendMessage(21, "Start Record Finished");
	  } else if ((this.recordMode == 2) && (this.recordStarted)) {
		  sendMessage(21, "Start Record Finished");
		  // Sending on the view is skipped while sendBlocked is set. Exceptions are swallowed
		  // because glSurfaceView may be absent in this mode.
		  try {
		      if (!(this.sendBlocked))
		        this.glSurfaceView.setStartSend();
		    }
		    catch (Exception ignored)
		    {
		    }
	  }
  }

  /**
   * Maps video error codes to message codes. Code -1 falls out of the switch to the final send of
   * 10, which the handler passes on only once per handler. Codes -2, -3, -4 and any unlisted code
   * are dropped.
   */
  @Override
  public void onError(int code)
  {
    switch (code)
    {
    case -2:
    case -3:
    case -4:
    default:
      return;
    case -11:
      sendMessage(42, "Set Camera ID Error");
      return;
    case -10:
      sendMessage(20, "Camera Preview Size Not Support");
      return;
    case -9:
      sendMessage(19, "WaterMark Para Illegal Error");
      return;
    case -8:
      sendMessage(18, "WaterMark Pic Out Of Video Error");
      return;
    case -7:
      sendMessage(17, "WaterMark Init Error");
      return;
    case -6:
      sendMessage(7, "StartRecord Error");
      return;
    case -5:
      sendMessage(5, "InitRecord Video Error");
      return;
    case -1:
    }
    sendMessage(10, "VideoProcess Error");
  }

  @Override
  public void onVideoEncodeStart() {
	  this.videoEncodeRunning = true;
  }

  @Override
  public void onCameraSwitched(int cameraId) {
	  // The camera id is boxed as the message object, and the handler passes it to the listener as
	  // code 19.
	  sendMessage(15, cameraId);
  }

  @Override
  public void onVideoEncodeStop() {
	  this.videoEncodeRunning = false;
  }

  @Override
  public void onAudioCaptureStarted() {
	  this.audioCapturing = true;
  }

  @Override
  public void onAudioCaptureStopped() {
	  this.audioCapturing = false;
  }

  /**
   * Writes audio FLV data natively and tracks the outcome in audioWriteState. Only a change of
   * state is logged. A -1 failure posts 9, so a run of -1 results posts once until a success
   * resets the state; other nonzero codes are only logged.
   */
  @Override
  public void writeAudioFlv() {

	  int audioWriteFlv = lsMediaNative.AudioWriteFLV();
	  if (audioWriteFlv == 0) {
		  if (audioWriteState != 1) {
			  audioWriteState = 1;
			  lsLogUtil.instance().i("lsMediaCapturePara", "lsMediaNative.audioWriteFLV  success");
		  }
	  } else {
		  if (audioWriteState != 2) {
			  audioWriteState = 2;
			  lsLogUtil.instance().e("lsMediaCapturePara", "lsMediaNative.audioWriteFLV  failed code: " + audioWriteFlv);
			  if (audioWriteFlv == -1) {
					sendMessage(9, "AudioWriteFLV Error");
			  }
		  }
	  }
  }

  /**
   * Returns false when mode 1 or 2 has no ready preview. It posts 7 and returns false when no
   * camera manager exists. Threads are created only when their field is null, so a repeated call
   * does not start duplicates.
   */
  final boolean startVideoLiveStream()
  {
    lsLogUtil.instance().i("lsMediaCapturePara", "startVideoLiveStream");
    boolean needsCamera = (this.recordMode == 2) || (this.recordMode == 1);
    if ((needsCamera) && (!(this.previewReady)))
    {
      lsLogUtil.instance().e("lsMediaCapturePara", "camera not opened so cancel startVideoLiveStream");
      return false;
    }
    // These flags are set before the camera manager check, so they stay true on the failure path.
    this.videoLiveActive = true;
    this.videoStartRequested = true;
    if (this.videoCameraManager != null)
    {
      this.videoCameraManager.setVideoCallback(this.streamConfig);
      // With hardware encoding or without a filter, the camera manager resumes frame numbering
      // from videoStopCode and sends directly. Otherwise the encoder state is reset only when no
      // extra buffer exists yet.
      if ((this.videoCameraManager.hardwareEncode) || (!(this.videoCameraManager.useFilter)))
      {
        VideoCameraManager.frameIndex = videoStopCode;
        this.videoCameraManager.sending = true;
      }
      else
      {
        if (this.videoCameraManager.extraBuffer == null)
          this.videoCameraManager.resetEncodeState();
      }
      // Surface mode encodes through the view, so only the other mode needs the encode thread.
      if ((!(this.surfaceMode)) && (this.videoEncodeThread == null))
      {
        lsLogUtil.instance().i("lsMediaCapturePara", "start VideoEncodeThread");
        this.videoEncodeThread = new VideoEncodeThread(this);
        this.videoEncodeThread.running = true;
        this.videoEncodeThread.start();
      }
      // FLV output writes video from its own thread; other media types do not start one.
      if ((this.mediaType == lsAudioMediaCodec.FLV) && (this.videoWriteThread == null))
      {
        lsLogUtil.instance().i("lsMediaCapturePara", "start VideoWriteFLVThread");
        this.videoWriteThread = new VideoWriteThread(this);
        this.videoWriteThread.running = true;
        this.videoWriteThread.start();
      }
      // In surface mode, the preview is started if needed and onEncodeInit is called directly, so
      // in mode 1 the start report is posted from here.
      if (this.surfaceMode)
      {
        if (!(this.videoCameraManager.previewStarted))
        {
          this.videoCameraManager.startCameraPreview(true);
        }
        this.videoLiveActive = true;
        onEncodeInit();
        VideoCameraManager.initPreprocess();
      }
      return true;
    }
    sendMessage(7, "StartRecord Error");
    return false;
  }

  /**
   * Stops the background music, then the FLV write thread before the encode thread, joining each
   * for up to 2000 ms. After the wait the reference is dropped even if the thread is still
   * running. Clearing recordStarted means that in mode 2, onAudioStartFinished will not report a
   * start until encoding is initialised again.
   */
  final void stopVideoLiveStream()
  {
    lsLogUtil.instance().i("lsMediaCapturePara", "stopVideoLiveStream");
    this.streamConfig = null;
    this.videoStreamState = 0;
    stopBgmPlayer();
    if ((this.mediaType == lsAudioMediaCodec.FLV) && (this.videoWriteThread != null))
    {
      lsLogUtil.instance().i("lsMediaCapturePara", "stop VideoWriteFLVThread");
      this.videoWriteThread.running = false;
      try
      {
        this.videoWriteThread.join(2000L, 0);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      this.videoWriteThread = null;
    }
    if ((!(this.surfaceMode)) && (this.videoEncodeThread != null))
    {
      lsLogUtil.instance().i("lsMediaCapturePara", "stop VideoEncodeThread");
      this.videoEncodeThread.running = false;
      try
      {
        this.videoEncodeThread.join(2000L, 0);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      this.videoEncodeThread = null;
    }
    this.recordStarted = false;
    if (this.videoLiveActive)
      this.videoLiveActive = false;
    if (this.videoCameraManager != null)
    {
      this.videoCameraManager.setVideoCallback(null);
    }
    // glSurfaceView must be set in surface mode, since unlike the start paths this call catches no
    // exception.
    if (this.surfaceMode)
      this.glSurfaceView.setStopSend();
  }

  /**
   * Succeeds only when no AudioRecorder exists; otherwise it logs, posts 7 (listener 3) and
   * returns false. The recorder gets every setting before start(), so its thread begins with the
   * final configuration. The encode and FLV write threads are started only if absent.
   */
  final boolean startAudioLiveStream()
  {
    lsLogUtil.instance().i("lsMediaCapturePara", "startAudioLiveStream");
    if (this.audioRecorder == null)
    {
      this.audioStartRequested = true;
      this.audioRecorder = new AudioRecorder(this);
      // A MediaCodec audio encoder is created only for surface mode with MP4 output;
      // StatisticsTask later reads its bitrate.
      if ((this.surfaceMode) && (this.mediaType == lsAudioMediaCodec.MP4))
        this.audioMediaCodec = new lsAudioMediaCodec();
      this.audioRecorder.setAudioConfig(this.audioConfig);
      this.audioRecorder.sampleRate = this.audioSampleRate;
      this.audioRecorder.channelCount = this.audioChannels;
      this.audioRecorder.bitDepth = this.audioFormat;
      this.audioRecorder.audioSource = this.audioSource;
      this.audioRecorder.bufferSize = this.audioBufferSize;
      this.audioRecorder.muxer = this.mediaMuxer;
      this.audioRecorder.surfaceMode = this.surfaceMode;
      this.audioRecorder.mixAudio = this.mixAudio;
      this.audioRecorder.mediaType = this.mediaType;
      this.audioRecorder.mediaCodec = this.audioMediaCodec;
      // FLV output always takes the non-surface audio path, whatever surfaceMode the recorder has.
      if (this.audioRecorder.mediaType == lsAudioMediaCodec.FLV)
        this.audioRecorder.surfaceMode = false;
      this.audioRecorder.setRecording(true);
      this.audioRecorder.start();
      this.audioRecording = true;
      if (this.audioEncodeThread == null)
      {
        lsLogUtil.instance().i("lsMediaCapturePara", "start AudioEncodeThread");
        this.audioEncodeThread = new AudioEncodeThread(this);
        this.audioEncodeThread.running = true;
        this.audioEncodeThread.start();
      }
      if ((this.mediaType == lsAudioMediaCodec.FLV) && (this.audioWriteThread == null))
      {
        lsLogUtil.instance().i("lsMediaCapturePara", "start AudioWriteFLVThread");
        this.audioWriteThread = new AudioWriteThread(this);
        this.audioWriteThread.running = true;
        this.audioWriteThread.start();
      }
      return true;
    }
    lsLogUtil.instance().e("lsMediaCapturePara", "AudioRecorder is exist so error to startAudioLiveStream");
    sendMessage(7, "StartRecord Error");
    return false;
  }

  /**
   * Tear-down runs in the same order as video: writer, then encoder, then capture. Clearing
   * audioStartFinished means a later mode-2 start must see audio start finish again before it
   * reports.
   */
  final void stopAudioLiveStream()
  {
    lsLogUtil.instance().i("lsMediaCapturePara", "stopAudioLiveStream");
    this.audioConfig = null;
    this.audioStreamState = 0;
    this.audioStartFinished = false;
    if ((this.mediaType == lsAudioMediaCodec.FLV) && (this.audioWriteThread != null))
    {
      lsLogUtil.instance().i("lsMediaCapturePara", "stop AudioWriteFLVThread");
      this.audioWriteThread.running = false;
      try
      {
        this.audioWriteThread.join(2000L, 0);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      this.audioWriteThread = null;
    }
    if (this.audioEncodeThread != null)
    {
      lsLogUtil.instance().i("lsMediaCapturePara", "stop AudioEncodeThread");
      this.audioEncodeThread.running = false;
      try
      {
        this.audioEncodeThread.join(2000L, 0);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      this.audioEncodeThread = null;
    }
    // The capture thread is stopped last, after the write and encode threads, and only when
    // startAudioLiveStream marked it as recording. Its join is limited to 2000 ms.
    if ((this.audioRecorder != null) && (this.audioRecording))
    {
      lsLogUtil.instance().i("lsMediaCapturePara", "stop AudioRecorder");
      this.audioRecorder.setAudioConfig(null);
      this.audioRecorder.setRecording(false);
      this.audioRecorder.stopRequested = true;
      try
      {
        this.audioRecorder.join(2000L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      this.audioRecorder = null;
      this.audioRecording = false;
    }
  }

  /**
   * Returns true whenever a player was present. The MediaPlayer is stopped if it is playing, and
   * released in any state.
   */
  public final boolean stopBgmPlayer()
  {
    boolean stopped = false;
    if (this.audioPlayer != null)
    {
      if (this.audioPlayer.mediaPlayer != null)
      {
        if (this.audioPlayer.mediaPlayer.isPlaying())
          this.audioPlayer.mediaPlayer.stop();
        this.audioPlayer.mediaPlayer.release();
        this.audioPlayer.completionListener = null;
        this.audioPlayer.mediaPlayer = null;
      }
      this.audioPlayer = null;
      stopped = true;
    }
    return stopped;
  }

  /**
   * Stops the preview before releasing the camera. With no camera manager, it only clears the
   * recording flag.
   */
  public final void releaseVideoCapture()
  {
    if (this.videoCameraManager != null)
    {
      this.videoCameraManager.stopCameraPreview();
      this.videoCameraManager.releaseCamera();
    }
    this.recording = false;
  }

  @Override
  public void onFrameStart() {
	  this.frameProcessing = true;
  }

  @Override
  public void onFlashNotSupported() {

	  sendMessage(36, "Camera Not Support Flash");
  }

  /**
   * previewReady gates the video start in modes 1 and 2. Code 14 is posted only the first time and
   * reaches the listener as 14.
   */
  @Override
  public void onCameraOpened() {

	  this.previewReady = true;
	  if (!(this.previewFinishedReported)) {
		  sendMessage(14, "Video Preview Finished");
		  this.previewFinishedReported = true;
	  }
  }

  /**
   * Clearing previewReady makes startVideoLiveStream refuse to start in modes 1 and 2. Code 40
   * reaches the listener as 7, once per recorder.
   */
  @Override
  public void onCameraFailed() {

	  this.previewReady = false;
	  if (!(this.previewErrorReported)) {
		  sendMessage(40, "Video Preview Error");
		  this.previewErrorReported = true;
	  }
  }

  /**
   * The video counterpart of writeAudioFlv, with its own state. A -1 failure posts the same code
   * 9, so its listener report shares the handler's one-shot flag with audio write failures.
   */
  @Override
  public void writeVideoFlv()
  {
    int result = lsMediaNative.VideoWriteFLV();
    if (result == 0)
    {
      if (videoWriteState != 1)
      {
        videoWriteState = 1;
        lsLogUtil.instance().i("lsMediaCapturePara", "lsMediaNative.VideoWriteFLV  success");
      }
    }
    else
      if (videoWriteState != 2)
      {
        videoWriteState = 2;
        lsLogUtil.instance().e("lsMediaCapturePara", "lsMediaNative.VideoWriteFLV  failed code: " + result);
        if (result == -1)
        {
          sendMessage(9, "VideoWriteFLV Error");
        }
      }
  }

  /**
   * Mode 1 reports start here. In mode 2 it waits for audioStartFinished; if audio start has not
   * finished yet, onAudioStartFinished reports instead.
   */
  @Override
  public void onEncodeInit() {
	  this.recordStarted = true;
	  if (this.recordMode == 1) {
		  sendMessage(21, "Start record Finished");
		  try {
			  	if (!(this.sendBlocked))
					this.glSurfaceView.setStartSend();
		  }
		  catch (Exception ignored) {
		  }
	  } else if ((this.recordMode == 2) && (this.audioStartFinished)){
		  try {
		      if (!(this.sendBlocked))
		        this.glSurfaceView.setStartSend();
		    }
		    catch (Exception ignored)
		    {
		    }
		    sendMessage(21, "Start record Finished");
	  }
  }

  @Override
  public void onAudioWriteStart() {
	  this.audioWriteRunning = true;
  }

  @Override
  public void onAudioWriteStop() {
	  this.audioWriteRunning = false;
  }

  @Override
  public void onVideoWriteStart() {
	  this.videoWriteRunning = true;
  }

  @Override
  public void onVideoWriteStop() {
	  this.videoWriteRunning = false;
  }

  /**
   * Computes the battery percent as level*100/scale in integer arithmetic; for example, level 37
   * of scale 50 gives 74. Missing extras default to level 0 and scale 100.
   */
  public final class BatteryReceiver extends BroadcastReceiver
  {
    @Override
    public final void  onReceive(Context context, Intent intent) {
      if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
        int level = intent.getIntExtra("level", 0);
        int scale = intent.getIntExtra("scale", 100);
        LiveStreamRecorder.this.batteryPercent = (level * 100 / scale);
      }
    }
  }

  /**
   * Passes internal codes to the listener under different numbers; for example, 21 becomes 15 and
   * 37 becomes 21. Codes without a case go only to the base Handler.
   */
  final class RecordHandler extends Handler
  {
    /**
     * One-shot gates: codes 9 and 10 reach the listener only the first time, for the life of this
     * handler.
     */
    private boolean audioErrorReported = true;
    private boolean videoErrorReported = true;

    public RecordHandler()  {
    }

    @Override
    public final void handleMessage(Message msg) {
      switch (msg.what) {
	      // Codes 1 and 2 release the native output once both sides are marked released and it has
	      // not already been released.
	      case 2:
	        lsLogUtil.instance().i("lsMediaCapturePara", "handleMessage......case RELEASE_ADUIO.");
	        if (videoReleased && audioReleased && !totalReleased) {
	          releaseMedia();
	        }
	        break;
	      case 1:
	        lsLogUtil.instance().i("lsMediaCapturePara", "handleMessage......case RELEASE_VIDEO.");
	        if (videoReleased && audioReleased && !totalReleased) {
	          releaseMedia();
	        }
	        break;
	      // If native output is not yet released, both sides are marked released and released now;
	      // releaseMedia posts code 3 again. A second pass then takes a listener branch: restart,
	      // notify-only when no uninit was asked, or full teardown.
	      case 3:
	        lsLogUtil.instance().i("lsMediaCapturePara", "handleMessage......case STOP_RECORD_FINISHED. mTotalRelease: " + totalReleased);
	        if (!(totalReleased)) {
	        	videoReleased = true;
	            audioReleased = true;
	            releaseMedia();
	        } else if (listener != null) {
	        	if (restartRequested)
	            {
	              listener.handleMessage(16, null);
	              totalReleased = false;
	              videoStopCode = 0;
	              audioStopCode = 0;
	              firstStatsSample = true;
	              configureVideoEncode(videoWidth, videoHeight, videoBitrate, videoFps, surfaceMode);
	              deviceUtil.getSessionID();
	              LiveStreamRecorder.this.sessionStarted = true;
	              // InitOutMedia result: -2 posts 16 (listener 24), -1 posts 4 (listener 0), any
	              // other nonzero value posts 5 (listener 1), and only 0 opens the output.
	              int result = lsMediaNative.InitOutMedia(mediaType, outputUrl, recordMode, 0);
	              outputOpened = false;
	              if (result != -2)
	              {
	                if (result == -1)
	                {
	                  LiveStreamRecorder.sendMessage(4, "InitRecord Outfile Error");
	                }
	                else
	                {
	                  if (result == 0) {
	                    outputOpened = true;
	                  }
	                  if (result != 0) {
		                LiveStreamRecorder.sendMessage(5, "InitRecord Video Error");
		              }
	                }
	              }
	              else
	              {
	                LiveStreamRecorder.sendMessage(16, "URL Not Authenticated");
	              }
	                // Streams restart only when this InitOutMedia opened the output.
	                sendBlocked = false;
	                if ((recordMode == 1) && (outputOpened)) {
	                	startVideoLiveStream();
	                }
	                else if ((recordMode == 0) && (outputOpened)) {
	                	startAudioLiveStream();
	                }
	                else if ((recordMode == 2) && (outputOpened)) {
	                  startVideoLiveStream();
	                  startAudioLiveStream();
	                }
	              // The new Timer runs statistics first after 1000 ms and then every 1000 times
	              // statisticsIntervalSec ms, so the default of 1 gives one sample per second.
	              int statisticsInterval = 1000;
	              statisticsValues = new int[statisticsLength];
	              Timer timer = new Timer();
	              long initialDelay = 1000;
	              long period = statisticsInterval * statisticsIntervalSec;
	              timer.schedule(new StatisticsTask(timer), initialDelay, period);
	              statisticsStarted = true;
	              lsLogUtil.instance().i("lsMediaCapturePara", "start statics task");
	              restartRequested = false;
	            } else if ((!(uninitRequested)) && (!(uninitImmediately))) {
	              listener.handleMessage(16, null);
	            } else if (!(uninitImmediately)) {
	            	if (messageHandler != null) {
		                messageHandler.removeCallbacksAndMessages(null);
		                messageHandler = null;
		            }
	              if (!(handlerThread.isInterrupted())) {
		                try{
	                      handlerThread.quit();
		                  handlerThread.join(2000L);
		                }
		                catch (Exception e)
		                {
		                  e.printStackTrace();
		                }
		              }
	              // Given how this branch is reached, this condition holds here, so the native
	              // UnInitAll and log shutdown run on every teardown.
	              if (uninitRequested) {
	                lsLogUtil.instance().i("lsMediaCapturePara", "call lsMediaNative.UnInitAll()");
	                lsMediaNative.UnInitAll();
	                lsLogUtil.instance().unInit();
	              }
	              // The last notification is sent before the listener and context are cleared;
	              // after this, no handler case can reach a listener.
	              listener.handleMessage(16, null);
	              listener = null;
	              context = null;
	            }  
	        }
	        break;
	      // Message code 16 from the restart path reaches the listener as 24, while the listener's
	      // own code 16 means the stop finished.
	      case 16:
	        lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case URL_NOT_AUTHENTICATED.");
	        if (listener != null) {
		          listener.handleMessage(24, msg.obj);
	        }
	        break;
	      case 4:
	        lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case INITRECORD_OUTFILE_ERROR.");
	        if (listener != null) {
		          listener.handleMessage(0, null);
	        }
	        break;
	      case 5:
	        lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case INITRECORD_VIDEO_ERROR.");
	        if (listener != null) {
		        listener.handleMessage(1, null);
	      }
	        break;
	      case 6:
	    	  lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case INITRECORD_AUDIO_ERROR.");
		      if (listener != null) {
		    	  listener.handleMessage(2, null);
		      }
		      break;
	      case 7:
	        lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case STARTRECORD_ERROR.");
	        if (listener != null) {
	          listener.handleMessage(3, null);
	        }
	        break;
	      case 8:
	        lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case STOPRECORD_ERROR.");
	        if (listener != null)	      {
		          listener.handleMessage(4, null);
		        }
	        break;
	      case 9:
	        if (audioErrorReported) {
	          lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case AUDIOPROCESS_ERROR.");
	          if (listener != null) {
	        	  listener.handleMessage(5, null);
	  	        }           
	          audioErrorReported = false;
	        }
	        break;
	      case 10:
	        if (videoErrorReported) {
	          lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case VIDEOPROCESS_ERROR.");
	          if (listener != null) {
	        	  listener.handleMessage(6, null);
		  	      }        
	          videoErrorReported = false;
	        }
	        break;
	      case 14:
	        lsLogUtil.instance().i("lsMediaCapturePara", "handleMessage......case VIDEO_PREVIEW_FINISHED.");
	        if (listener != null) {
	          listener.handleMessage(14, null);
	        }
	        break;
	      case 15:
	        lsLogUtil.instance().i("lsMediaCapturePara", "handleMessage......case Switch Camera Finished");
	        if (listener != null) {
	        	listener.handleMessage(19, msg.obj);
	        }
	        break;
	      case 29:
	        lsLogUtil.instance().i("lsMediaCapturePara", "handleMessage......case Stop Video Capture Finished");
	        if (listener != null) {
	        	listener.handleMessage(17, msg.obj);
	        }
	        break;
	      case 21:
	        lsLogUtil.instance().i("lsMediaCapturePara", "handleMessage......case Start record Finished");
	        if (listener != null) {
	        	listener.handleMessage(15, msg.obj);
	        }
	        break;
	      case 20:
	        lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case Camera Preview Size Not Support Error");
	        if (listener != null) {
	        	listener.handleMessage(13, msg.obj);
	        }
	        break;
	      case 36:
	        lsLogUtil.instance().i("lsMediaCapturePara", "handleMessage......case Camera Not Support Flash");
	        if (listener != null) {
	        	listener.handleMessage(20, msg.obj);
	        }
	        break;
	      case 31:
	        lsLogUtil.instance().i("lsMediaCapturePara", "handleMessage......case Stop Audio Capture Finished");
	        if (listener != null) {
	        	listener.handleMessage(18, msg.obj);
	        }
	        break;
	      case 37:
	        if (listener != null) {
	        	listener.handleMessage(21, msg.obj);
	        }
	        break;
	      case 41:
	        lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case Audio Record Error, Permission Denied");
	        if (listener != null) {
	        	listener.handleMessage(8, msg.obj);
	        }
	        break;
	      case 44:
	        lsLogUtil.instance().i("lsMediaCapturePara", "handleMessage......case Mix Audio Finished");
	        if (listener != null) {
	        	listener.handleMessage(23, msg.obj);
	        }
	        break;
	      case 42:
	        lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case Set Camera ID Error");
	        if (listener != null) {
	        	listener.handleMessage(22, msg.obj);
	        }
	        break;
	      case 40:
	        lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case Video Preview Error");
	        if (listener != null) {
	        	listener.handleMessage(7, msg.obj);
	        }
	        break;
	      case 24:
	    	 lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case Audio sampleRate not support");
		     if (listener != null) {
		    	 listener.handleMessage(9, msg.obj);
		    }
		     break;
	      case 25:
	    	  lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case Audio parameters are not supported by the hardware");
			  if (listener != null) {
				  listener.handleMessage(10, msg.obj);
			    }
			  break;
		  case 26:
			  	lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case Audio new AudioRecord Instance failed");
				if (listener != null) {
				listener.handleMessage(11, msg.obj);
				}
				break;
		  case 27:
			  	lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case Audio startRecording failed");
				if (listener != null) {
					listener.handleMessage(12, msg.obj);
				}
				break;
      }
      // Every message, handled or not, is also passed to Handler.handleMessage.
      super.handleMessage(msg);
    }
  }

  /**
   * Fills the shared statistics object from native counters, traffic counters and the battery
   * level, then posts it as code 37 (listener 21). The constructor stores its Timer in
   * statisticsTimer.
   */
  final class StatisticsTask extends TimerTask
  {
    public StatisticsTask(Timer timer)
    {
      LiveStreamRecorder.this.statisticsTimer = timer;
    }

    @Override
    public final void run()
    {
      boolean success = false;
      // With no statistics object, it logs and still posts 37, carrying null.
      if (LiveStreamRecorder.this.statistics == null)
      {
        success = false;
        lsLogUtil.instance().e("lsMediaCapturePara", "staticsData is null");
      }
      else {
        // Fills statisticsValues in place, so the array must already be allocated, as the restart
        // path does before scheduling.
        lsMediaNative.GetStaticsData(LiveStreamRecorder.this.statisticsValues);
       // In surface mode, the native values are copied first. Frame rate and bitrate are then
       // replaced with what the view's encoder writes into the same array, and for MP4 the audio
       // bitrate comes from the MediaCodec wrapper.
       if (LiveStreamRecorder.this.surfaceMode) {
            LiveStreamRecorder.this.statistics.videoEncodeFrameRate = LiveStreamRecorder.this.statisticsValues[0];
            LiveStreamRecorder.this.statistics.videoEncodeBitRate = LiveStreamRecorder.this.statisticsValues[1];
            LiveStreamRecorder.this.statistics.videoEncodeWidth = LiveStreamRecorder.this.statisticsValues[2];
            LiveStreamRecorder.this.statistics.videoEncodeHeight = LiveStreamRecorder.this.statisticsValues[3];
            LiveStreamRecorder.this.statistics.videoSetFrameRate = LiveStreamRecorder.this.statisticsValues[4];
            LiveStreamRecorder.this.statistics.videoSetBitRate = LiveStreamRecorder.this.statisticsValues[5];
            LiveStreamRecorder.this.statistics.videoSetWidth = LiveStreamRecorder.this.statisticsValues[6];
            LiveStreamRecorder.this.statistics.videoSetHeight = LiveStreamRecorder.this.statisticsValues[7];
            LiveStreamRecorder.this.statistics.audioEncodeBitRate = LiveStreamRecorder.this.statisticsValues[8];
            LiveStreamRecorder.this.statistics.videoRealSendBitRate = LiveStreamRecorder.this.statisticsValues[9];
            LiveStreamRecorder.this.statistics.audioRealSendBitRate = LiveStreamRecorder.this.statisticsValues[10];
            LiveStreamRecorder.this.statistics.totalRealSendBitRate = LiveStreamRecorder.this.statisticsValues[11];
            LiveStreamRecorder.this.statistics.videoPreProcessTime = LiveStreamRecorder.this.statisticsValues[12];
            LiveStreamRecorder.this.statistics.videoEncodeTime = LiveStreamRecorder.this.statisticsValues[13];
            LiveStreamRecorder.this.statistics.videoMuxAndSendTime = LiveStreamRecorder.this.statisticsValues[14];
            LiveStreamRecorder.this.statistics.audioPreProcessTime = LiveStreamRecorder.this.statisticsValues[15];
            LiveStreamRecorder.this.statistics.audioEncodeTime = LiveStreamRecorder.this.statisticsValues[16];
            LiveStreamRecorder.this.statistics.audioMuxAndSendTime = LiveStreamRecorder.this.statisticsValues[17];
            LiveStreamRecorder.this.statistics.writeFrameTime = LiveStreamRecorder.this.statisticsValues[18];
            if (LiveStreamRecorder.this.glSurfaceView != null)
            {
              LiveStreamRecorder.this.glSurfaceView.getVideoEncoder().getVideoEncodePara(LiveStreamRecorder.this.statisticsValues);
            }
            LiveStreamRecorder.this.statistics.videoEncodeFrameRate = LiveStreamRecorder.this.statisticsValues[0];
            LiveStreamRecorder.this.statistics.videoEncodeBitRate = LiveStreamRecorder.this.statisticsValues[1];
            if ((LiveStreamRecorder.this.mediaType == lsAudioMediaCodec.MP4) && (LiveStreamRecorder.this.audioMediaCodec != null))
            {
              LiveStreamRecorder.this.statistics.audioEncodeBitRate = LiveStreamRecorder.this.audioMediaCodec.getAudioEncodeBitrate();
            }

		  }       
          else
          {
              LiveStreamRecorder.this.statistics.videoEncodeFrameRate = LiveStreamRecorder.this.statisticsValues[0];
              LiveStreamRecorder.this.statistics.videoEncodeBitRate = LiveStreamRecorder.this.statisticsValues[1];
              LiveStreamRecorder.this.statistics.videoEncodeWidth = LiveStreamRecorder.this.statisticsValues[2];
              LiveStreamRecorder.this.statistics.videoEncodeHeight = LiveStreamRecorder.this.statisticsValues[3];
              LiveStreamRecorder.this.statistics.videoSetFrameRate = LiveStreamRecorder.this.statisticsValues[4];
              LiveStreamRecorder.this.statistics.videoSetBitRate = LiveStreamRecorder.this.statisticsValues[5];
              LiveStreamRecorder.this.statistics.videoSetWidth = LiveStreamRecorder.this.statisticsValues[6];
              LiveStreamRecorder.this.statistics.videoSetHeight = LiveStreamRecorder.this.statisticsValues[7];
              LiveStreamRecorder.this.statistics.audioEncodeBitRate = LiveStreamRecorder.this.statisticsValues[8];
              LiveStreamRecorder.this.statistics.videoRealSendBitRate = LiveStreamRecorder.this.statisticsValues[9];
              LiveStreamRecorder.this.statistics.audioRealSendBitRate = LiveStreamRecorder.this.statisticsValues[10];
              LiveStreamRecorder.this.statistics.totalRealSendBitRate = LiveStreamRecorder.this.statisticsValues[11];
              LiveStreamRecorder.this.statistics.videoPreProcessTime = LiveStreamRecorder.this.statisticsValues[12];
              LiveStreamRecorder.this.statistics.videoEncodeTime = LiveStreamRecorder.this.statisticsValues[13];
              LiveStreamRecorder.this.statistics.videoMuxAndSendTime = LiveStreamRecorder.this.statisticsValues[14];
              LiveStreamRecorder.this.statistics.audioPreProcessTime = LiveStreamRecorder.this.statisticsValues[15];
              LiveStreamRecorder.this.statistics.audioEncodeTime = LiveStreamRecorder.this.statisticsValues[16];
              LiveStreamRecorder.this.statistics.audioMuxAndSendTime = LiveStreamRecorder.this.statisticsValues[17];
              LiveStreamRecorder.this.statistics.writeFrameTime = LiveStreamRecorder.this.statisticsValues[18];
          }
          // Slot 22 receives the write frame time here because slot 18, which held it, is
          // overwritten with the transmit delta below.
          LiveStreamRecorder.this.statisticsValues[22] = LiveStreamRecorder.this.statistics.writeFrameTime;
          LiveStreamRecorder.this.statisticsReady = true;
          LiveStreamRecorder.this.sampleCounter = 0;

          /* 系统流量数据统计 */
          long uidTxBytes = 0;
          long uidRxBytes = 0;
          // Without application info, the per-uid counters stay 0 and are treated as supported.
          if (LiveStreamRecorder.this.applicationInfo != null)
          {
              uidRxBytes = TrafficStats.getUidRxBytes(LiveStreamRecorder.this.applicationInfo.uid);
              uidTxBytes = TrafficStats.getUidTxBytes(LiveStreamRecorder.this.applicationInfo.uid);
          }
          // TrafficStats reports -1 when a counter is unsupported; such counters are published as
          // -1 instead of a delta.
          long totalTxBytes = TrafficStats.getTotalTxBytes();
          // The first sample only records the baseline and reports 0 for each supported counter.
          if (LiveStreamRecorder.this.firstStatsSample)
          {
            if (uidTxBytes != -1L)
            {
              LiveStreamRecorder.this.statisticsValues[18] = 0;
              LiveStreamRecorder.this.statistics.UidTxBytes = 0;
            }
            else
            {
              LiveStreamRecorder.this.statisticsValues[18] = -1;
              LiveStreamRecorder.this.statistics.UidTxBytes = -1;
            }
            if (uidRxBytes != -1L)
            {
              LiveStreamRecorder.this.statisticsValues[19] = 0;
              LiveStreamRecorder.this.statistics.UidRxBytes = 0;
            }
            else
            {
              LiveStreamRecorder.this.statisticsValues[19] = -1;
              LiveStreamRecorder.this.statistics.UidRxBytes = -1;
            }
            if (totalTxBytes != -1L)
            {
              LiveStreamRecorder.this.statisticsValues[20] = 0;
              LiveStreamRecorder.this.statistics.TotalTxBytes = 0;
            }
            else
            {
              LiveStreamRecorder.this.statisticsValues[20] = -1;
              LiveStreamRecorder.this.statistics.TotalTxBytes = -1;
            }
            LiveStreamRecorder.this.uidTxBytesPrev = uidTxBytes;
            LiveStreamRecorder.this.uidRxBytesPrev = uidRxBytes;
            LiveStreamRecorder.this.totalTxBytesPrev = totalTxBytes;
            LiveStreamRecorder.this.firstStatsSample = false;
          }
          else
          {
        	  long delta;
            if (uidTxBytes != -1L)
            {
              // Bytes sent since the last sample; for example, 1,250,000 now minus 1,000,000
              // before gives 250,000. The value is narrowed to int for the array and the
              // statistics fields.
              delta = uidTxBytes - LiveStreamRecorder.this.uidTxBytesPrev;
              LiveStreamRecorder.this.totalUidTxDelta = delta;
              LiveStreamRecorder.this.statisticsValues[18] = (int)LiveStreamRecorder.this.totalUidTxDelta;
              LiveStreamRecorder.this.statistics.UidTxBytes = (int)LiveStreamRecorder.this.totalUidTxDelta;
            }
            else
            {
              LiveStreamRecorder.this.statisticsValues[18] = -1;
              LiveStreamRecorder.this.statistics.UidTxBytes = -1;
            }
            if (uidRxBytes != -1L)
            {
              delta = uidRxBytes - LiveStreamRecorder.this.uidRxBytesPrev;
              LiveStreamRecorder.this.uidRxDelta = delta;
              LiveStreamRecorder.this.statisticsValues[19] = (int)LiveStreamRecorder.this.uidRxDelta;
              LiveStreamRecorder.this.statistics.UidRxBytes = (int)LiveStreamRecorder.this.uidRxDelta;
            }
            else
            {
              LiveStreamRecorder.this.statisticsValues[19] = -1;
              LiveStreamRecorder.this.statistics.UidRxBytes = -1;
            }
            if (totalTxBytes != -1L)
            {
              delta = totalTxBytes - LiveStreamRecorder.this.totalTxBytesPrev;
              LiveStreamRecorder.this.totalTxDelta = delta;
              LiveStreamRecorder.this.statisticsValues[20] = (int)LiveStreamRecorder.this.totalTxDelta;
              LiveStreamRecorder.this.statistics.TotalTxBytes = (int)LiveStreamRecorder.this.totalTxDelta;
            }
            else
            {
              LiveStreamRecorder.this.statisticsValues[20] = -1;
              LiveStreamRecorder.this.statistics.TotalTxBytes = -1;
            }
            // The baseline moves forward on each sample, so every value covers the traffic of one
            // interval.
            LiveStreamRecorder.this.uidTxBytesPrev = uidTxBytes;
            LiveStreamRecorder.this.uidRxBytesPrev = uidRxBytes;
            LiveStreamRecorder.this.totalTxBytesPrev = totalTxBytes;
        }
        // The latest battery reading goes into slot 21 and the statistics object.
        int percent = LiveStreamRecorder.this.batteryPercent;
        LiveStreamRecorder.this.statisticsValues[21] = percent;
          LiveStreamRecorder.this.statistics.percent = percent;
          success = true;
      }
      if (!(success))
        lsLogUtil.instance().e("lsMediaCapturePara", "getStaticsData error");
      // Posted whether or not sampling succeeded.
      LiveStreamRecorder.sendMessage(37, LiveStreamRecorder.this.statistics);
    }
  }

  /**
   * Queued on the view's GL thread by initRecord: starts the view's video encoder with the
   * recorder's encoder settings.
   */
  static final class EncoderStartTask implements Runnable
  {
    private final LiveStreamRecorder recorder;

    EncoderStartTask(LiveStreamRecorder recorder)
    {
      this.recorder = recorder;
    }

    @Override
    public final void run()
    {
      // glSurfaceView and encoderConfig must be set before this runs; the recorder's config object
      // is passed as is.
      recorder.glSurfaceView.getVideoEncoder().start(recorder.encoderConfig);
    }
  }

  /**
   * Runs once: after the optional FLV wait, it posts 3 to begin the release sequence and cancels
   * its own Timer. For other media types, it posts at once.
   */
  final class StopRecordTask extends TimerTask
  {
    private Timer timer;

    public StopRecordTask(Timer timer)
    {
         this.timer=timer;
    }

    @Override
    public final void run()
    {
      if (mediaType == lsAudioMediaCodec.FLV) {
          // For FLV output, this polls every 100 ms until no frame, encode, write, audio stop
          // or capture flag is set. There is no time limit, so a flag that stays set
          // blocks this forever.
          while ((frameProcessing) || (audioEncodeRunning) || (audioStopping) || (videoWriteRunning) || (audioCapturing) || (audioWriteRunning) || (videoEncodeRunning)) {
            try {
              Thread.sleep(100L);
            }
            catch (InterruptedException e) {
              Log.e("lsMediaCapturePara", "error : ", e);
            }
          }
      }
      // With totalReleased false, code 3 makes the handler mark both sides released and call
      // releaseMedia.
      LiveStreamRecorder.sendMessage(3, null);
      // Cancels the Timer it was given, so its thread ends after this single run.
      timer.cancel();
    }
  }
}
