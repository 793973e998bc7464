/*
 * Wraps a LiveStreamRecorder behind a public recording API. The constructor builds the recorder
 * and starts logging and the native library, and every later call reads or writes fields on that
 * recorder or on its camera manager, audio recorder and preview surface view. A session runs
 * startVideoPreview (needed for output with video), then initRecord, which checks the app token,
 * copies the parameters and opens the output through lsMediaNative, then startRecord, which starts
 * the streams and a statistics timer, and finally stopRecord. Two flags kept here enforce that
 * order: mVideoPreviewStarted lets initRecord accept video output, and mInitRecordStarted lets
 * startRecord proceed. Pause, background and resume calls toggle the recorder's sendBlocked flag,
 * the audio recorder's paused flag and a background preview thread, while the rest drive
 * background music, filters, focus, exposure, flash and zoom.
 */
package com.netease.LSMediaRecord;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.netease.LSMediaFilter.filter.helper.MagicFilterType;
import com.netease.LSMediaFilter.utils.MagicParams;
import com.netease.LSMediaFilter.video.EncoderConfig;
import com.netease.LSMediaFilter.view.CameraSurfaceView;
import com.netease.LSMediaRecord.util.sys.AndroidDeviceUtil;
import com.netease.auth.app.key.AppKeyVerifier;

import java.util.List;
import java.util.Timer;

//MediaCapture SDK封装类，使用者不需要关心底层实现
public class lsMediaCapture {

    /**
     * Static, so it can be filled in before any lsMediaCapture exists; the constructor reads its
     * context, handler, preview size, frame rate and log level once and keeps no reference to the
     * object itself.
     */
    public static class LsMediaCapturePara
    {
        //需要给LSMediaCaputre设置应用上下文
        public Context Context;
        //设置ls的消息回调
        public lsMessageHandler lsMessageHandler;
        //视频预览宽度和高度
        public int videoPreviewWidth;
        public int videoPreviewHeight;
        //预览帧率
        public int videoPreviewFrameRate;

        /**
         * Defaults to WARN when the caller leaves it unset; the constructor hands it to the log
         * file setup.
         */
        public lsLogUtil.LogLevel logLevel = lsLogUtil.LogLevel.WARN;
    }

    /**
     * A non-static inner class, as are the classes nested in it, so each must be created through
     * an enclosing instance (capture.new LSRecordParaCtx(), then ctx.new LSAudioParaCtx() and so
     * on). initRecord dereferences the audio, video, audio codec, format and stream objects
     * whatever stream type is chosen, so all of them must be set.
     */
    public class LSRecordParaCtx
    {
        //需要设置音频的相关参数
        public LSAudioParaCtx sLSAudioParaCtx;
        //需要设置视频的相关参数
        public LSVideoParaCtx sLSVideoParaCtx;
        //需要设置文件相关属性
        public OutputFormatType eOutFormatType;
        //设置流的属性
        public OutputStreamType eOutStreamType;

        public class LSAudioParaCtx
        {
            //采样率
            public int samplerate;

            //比特率
            public int bitrate;

            //音频声道配置
            public int channelConfig;

            public int audioEncoding;

            //编码的方式
            public LSAudioCodecType codec;

            //采样大小
            public int frameSize;

            /**
             * initRecord copies audioCODECType into the recorder's audioSource field.
             */
            public class LSAudioCodecType
            {
                //音频编解码方式枚举类型
                public int audioCODECType;
            }
        }

        /**
         * initRecord reads width, height, fps and bitrate from here even for audio-only output.
         */
        public class LSVideoParaCtx
        {
            //视频宽
            public int  width;

            //视频高
            public int  height;

            //视频帧率
            public int  fps;

            //比特率
            public int  bitrate;

            //摄像头位置
            public CameraPosition cameraPosition;

            //摄像头的方向
            public CameraOrientation interfaceOrientation;

            //编码的方式
            public LSVideoCodecType codec;

            public class CameraPosition
            {
                //摄像头位置枚举类型
                public int cameraPosition;
            }

            public class CameraOrientation
            {
                //摄像头方向枚举类型
                public int interfaceOrientation;
            }

            public class LSVideoCodecType
            {
                //视频编解码方式枚举类型
                public int videoCODECType;
            }
        }
        //输出的文件属性
        public class OutputFormatType{
            //导出的文件类型
            public int outputFormatType;
            //导出的文件路径
            public String outputFormatFileName;
        }
        //输出的流属性类型
        public class OutputStreamType
        {
            //输出流类型：0音频，1视频，2音视频
            public int outputStreamType;
        }
    }

    private final String TAG = "lsMediaCapture";
    public static final String SDK_VERSION = "v1.1.0";

    /**
     * The recorder that every method drives; created in the constructor and nulled by
     * uninitLsMediaCapture, which is why each method checks it first.
     */
    private LiveStreamRecorder mMediaCapturePara;
    private CameraSurfaceView mCameraSurfaceView;
    private WindowManager mWindowManager;
    /**
     * Set only by startVideoPreview; initRecord refuses video or audio-video output until it is
     * true.
     */
    private boolean mVideoPreviewStarted = false;
    /**
     * Result of the last initRecord that reached InitOutMedia; startRecord does nothing unless it
     * is true.
     */
    private boolean mInitRecordStarted = false;
    private AndroidDeviceUtil mDeviceUtil;

    /**
     * These match the outputStreamType values 0, 1 and 2 and are compared with recordMode
     * throughout.
     */
    private final int HAVE_AUDIO = 0;
    private final int HAVE_VIDEO = 1;
    private final int HAVE_AV = 2;
    private lsMessageHandler mLsMessageHandler;

    //预览宽度和高度
    private int mVideoPreviewWidth;
    private int mVideoPreviewHeight;
    //预览帧率
    private int mVideoPreviewFrameRate;

    /**
     * Both flags go to the recorder once, in the constructor; backgroundVideoEncode and
     * resumeVideoEncode read mHardWareEncEnable again and act only when it is false.
     */
    private boolean mUseFilter = true;
    private boolean mHardWareEncEnable = true;//默认使用硬编

    //传入需要的上下文和预览参数
    public lsMediaCapture(LsMediaCapturePara pPara)
    {
        mVideoPreviewWidth = pPara.videoPreviewWidth;
        mVideoPreviewHeight = pPara.videoPreviewHeight;
        mVideoPreviewFrameRate = pPara.videoPreviewFrameRate;
        Context context = pPara.Context;
        // Kept in a static field, which initRecord later passes to AppKeyVerifier.init.
        MagicParams.context = context;

        mDeviceUtil = new AndroidDeviceUtil(context);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        mLsMessageHandler = pPara.lsMessageHandler;
        // The recorder takes the handler, window manager and context here, and both feature flags
        // at their field values, true for each.
        mMediaCapturePara = new LiveStreamRecorder(mLsMessageHandler, mWindowManager, context, mUseFilter, mHardWareEncEnable);

        lsLogUtil.instance().initLogFile(context, pPara.logLevel);
        lsLogUtil.instance().i(TAG, "new lsMediaCapture()", true);

        //本地库初始化，生命周期与lsMediaCapture一致
        lsMediaNative.InitAll();
    }

    public String getSDKVersion()
    {
        return SDK_VERSION;
    }

    //设置音视频和文件、流相关属性，返回当前状态
    public boolean initRecord(LSRecordParaCtx rLSRecordParaCtx, String appToken)
    {
        //验证appToken是否合法
        AppKeyVerifier.init(MagicParams.context);
        // The token is checked on every call; on failure the handler gets code -1 with no payload
        // and the recorder is not touched.
        if(false == AppKeyVerifier.verify(appToken))
        {
            mLsMessageHandler.handleMessage(-1, null);
            return false;
        }

        // Stays false when the condition below fails, for example video output requested before
        // startVideoPreview; the false result is then logged and returned.
        boolean bRet = false;
        //含视频的流要先调用startVideoPreview
        if(mMediaCapturePara != null && ((rLSRecordParaCtx.eOutStreamType.outputStreamType == HAVE_AV || rLSRecordParaCtx.eOutStreamType.outputStreamType == HAVE_VIDEO) && mVideoPreviewStarted
                || rLSRecordParaCtx.eOutStreamType.outputStreamType == HAVE_AUDIO))
        {
            // Audio-only output resets a stream left initialised by an earlier session, so that no
            // video encoder setup below is applied; a take with video always sets it.
            mMediaCapturePara.statisticsReady = rLSRecordParaCtx.eOutStreamType.outputStreamType != HAVE_AUDIO;

            // Clears per-session state left by an earlier take: the released flag and the two stop
            // codes, which are static on LiveStreamRecorder.
            mMediaCapturePara.totalReleased = false;
            LiveStreamRecorder.videoStopCode = 0;
            LiveStreamRecorder.audioStopCode = 0;

            //参数
            mMediaCapturePara.mediaType = rLSRecordParaCtx.eOutFormatType.outputFormatType;
            mMediaCapturePara.outputUrl = rLSRecordParaCtx.eOutFormatType.outputFormatFileName;
            mMediaCapturePara.recordMode = rLSRecordParaCtx.eOutStreamType.outputStreamType;

            // Video settings are copied even for audio-only output, and the encoder config below
            // is built from them in every case.
            mMediaCapturePara.videoWidth = rLSRecordParaCtx.sLSVideoParaCtx.width;
            mMediaCapturePara.videoHeight = rLSRecordParaCtx.sLSVideoParaCtx.height;
            mMediaCapturePara.videoBitrate = rLSRecordParaCtx.sLSVideoParaCtx.bitrate;
            mMediaCapturePara.videoFps = rLSRecordParaCtx.sLSVideoParaCtx.fps;

            mMediaCapturePara.audioBufferSize = rLSRecordParaCtx.sLSAudioParaCtx.bitrate;
            mMediaCapturePara.audioSampleRate = rLSRecordParaCtx.sLSAudioParaCtx.samplerate;
            mMediaCapturePara.audioChannels = rLSRecordParaCtx.sLSAudioParaCtx.channelConfig;
            // Fixed at 16-bit PCM for every session.
            mMediaCapturePara.audioFormat = AudioFormat.ENCODING_PCM_16BIT;

            mMediaCapturePara.audioSource = rLSRecordParaCtx.sLSAudioParaCtx.codec.audioCODECType;
            mMediaCapturePara.firstStatsSample = true;

            mMediaCapturePara.encoderConfig = new EncoderConfig(mMediaCapturePara.videoHeight, mMediaCapturePara.videoWidth, mMediaCapturePara.videoBitrate, mMediaCapturePara.videoFps);

            // The encoder start is queued on the surface view with queueEvent rather than run on
            // this thread. glSurfaceView is non-null here because video output only gets this far
            // after the mVideoPreviewStarted check.
            if(mMediaCapturePara.surfaceMode && (mMediaCapturePara.recordMode == HAVE_AV || mMediaCapturePara.recordMode == HAVE_VIDEO))
            {
                mMediaCapturePara.glSurfaceView.queueEvent(new LiveStreamRecorder.EncoderStartTask(mMediaCapturePara));
            }

            // Called for every stream type, audio-only included.
            mMediaCapturePara.configureVideoEncode(mMediaCapturePara.videoWidth, mMediaCapturePara.videoHeight, mMediaCapturePara.videoBitrate, mMediaCapturePara.videoFps, mMediaCapturePara.surfaceMode);
            // The surface view learns the frame rate, container type and output path only when
            // statisticsReady is true, which the assignment at the top makes true for any output
            // with video.
            if(mMediaCapturePara.surfaceMode && mMediaCapturePara.statisticsReady && (mMediaCapturePara.recordMode == HAVE_AV || mMediaCapturePara.recordMode == HAVE_VIDEO))
            {
                mMediaCapturePara.glSurfaceView.setEncodeFrameRate(mMediaCapturePara.videoFps);
                mMediaCapturePara.glSurfaceView.setEncodeMuxType(mMediaCapturePara.mediaType);
                mMediaCapturePara.glSurfaceView.setEncodeMuxFilePath(mMediaCapturePara.outputUrl);
            }

            // An MP4 in surface mode gets its muxer here, even for audio-only output. Its track
            // count is 2 for audio-video and 1 otherwise; for example recordMode 1 (video) gives 1
            // track.
            if(mMediaCapturePara.surfaceMode && mMediaCapturePara.mediaType == lsAudioMediaCodec.MP4)
            {
                mMediaCapturePara.mediaMuxer = new MediaMuxerWrapper(mMediaCapturePara.outputUrl, mMediaCapturePara.recordMode == HAVE_AV ? 2 : 1);
            }

            // Only video output hands the muxer to the surface view; an audio-only MP4 leaves it
            // on the recorder alone.
            if(mMediaCapturePara.surfaceMode && mMediaCapturePara.statisticsReady && mMediaCapturePara.mediaType == lsAudioMediaCodec.MP4 && (mMediaCapturePara.recordMode == HAVE_AV || mMediaCapturePara.recordMode == HAVE_VIDEO))
            {
                mMediaCapturePara.glSurfaceView.setMediaMuxerWrapper(mMediaCapturePara.mediaMuxer);
            }

            // Set before InitOutMedia runs, so it is true even when opening the output fails;
            // stopRecord clears it.
            mMediaCapturePara.sessionStarted = true; // 是否进行了initMedia

            // Result handling: -2 and -1 each send their own message, 0 opens the output, and any
            // other value sends the video error. For example res 3 leaves outputOpened false,
            // sends code 5 and makes initRecord return false.
            int res = lsMediaNative.InitOutMedia(mMediaCapturePara.mediaType, mMediaCapturePara.outputUrl, mMediaCapturePara.recordMode, 0);

            if(res == -2){
                LiveStreamRecorder.sendMessage(16, "URL Not Authenticated");
            }
            else if(res == -1){
                LiveStreamRecorder.sendMessage(4, "InitRecord Outfile Error");
            }
            else
            {
                // Only a 0 result counts as success, and this is the one place that sets
                // outputOpened, which startRecord needs for every mode.
                if(res == 0)
                    mMediaCapturePara.outputOpened = true;

                if(res != 0)
                    LiveStreamRecorder.sendMessage(5, "InitRecord Video Error");
            }

            bRet = (res==0?true:false);
            mInitRecordStarted = bRet;
        }

        lsLogUtil.instance().i(TAG, "initRecord return : " + bRet, true);
        return bRet;
    }

    //打开视频相机显示预览
    public void startVideoPreview(CameraSurfaceView cameraSurfaceView, int nCameraId)
    {
        lsLogUtil.instance().i(TAG, "startVideoPreview cameraPosition : " + nCameraId, true);
        // Kept for setFilterType, which works on this view directly.
        mCameraSurfaceView = cameraSurfaceView;
        if(mCameraSurfaceView!=null)
            mCameraSurfaceView.setWindowManager(mWindowManager);

        // After uninitLsMediaCapture the recorder is gone, so the preview is marked not started
        // and initRecord will refuse video output.
        if(mMediaCapturePara == null) {
            mVideoPreviewStarted = false;
            return;
        }

        mMediaCapturePara.cameraPosition = nCameraId;
        // A new camera manager is built on every call, replacing any earlier one on the recorder.
        mMediaCapturePara.videoCameraManager = new VideoCameraManager(nCameraId,mMediaCapturePara,mMediaCapturePara.context);

        mMediaCapturePara.previewWidth = mVideoPreviewWidth;
        mMediaCapturePara.previewHeight = mVideoPreviewHeight;
        mMediaCapturePara.previewFramerate = mVideoPreviewFrameRate;

        // From here the view is used without a null check, so a view must be passed; its preview
        // size and rate come from the constructor's parameters.
        mMediaCapturePara.glSurfaceView = cameraSurfaceView;
        mMediaCapturePara.glSurfaceView.setMediaCapturePara(mMediaCapturePara);
        mMediaCapturePara.glSurfaceView.setWindowManager(mMediaCapturePara.windowManager);
        mMediaCapturePara.glSurfaceView.setVideoPreviewSize(mMediaCapturePara.previewWidth, mMediaCapturePara.previewHeight);
        mMediaCapturePara.glSurfaceView.setPreviewFrameRate(mMediaCapturePara.previewFramerate);
        mMediaCapturePara.glSurfaceView.setVideoCameraManager(mMediaCapturePara.videoCameraManager);
        // This wires the manager to the view; destroyVideoPreview clears the manager's side again.
        mMediaCapturePara.videoCameraManager.focusView = cameraSurfaceView;

        mVideoPreviewStarted = true;
    }

    /**
     * Acts only with software encoding (mHardWareEncEnable false) and once the video stream has
     * started. It hides the preview view and starts a BackgroundPreviewThread.
     */
    public void backgroundVideoEncode() {
        lsLogUtil.instance().i(TAG, "backgroundVideoEncode", true);
        if(mHardWareEncEnable == false) {
            if (mMediaCapturePara != null) {
                lsLogUtil.instance().i("lsMediaCapturePara", "backgroundVideoEncode  hide View: " + true);
                if (mMediaCapturePara.videoLiveActive == false) {
                    lsLogUtil.instance().w("lsMediaCapturePara", "backgroundVideoEncode but not called startVideoLiveStream so cancel");
                    return;
                }

                // 停止camera preview响应
                if (mMediaCapturePara.videoCameraManager != null) {
                    VideoCameraManager videoCameraManager = mMediaCapturePara.videoCameraManager;
                    if (videoCameraManager.previewView != null) {
                        videoCameraManager.previewView.setVisibility(View.INVISIBLE);
                    }
                    // The null check keeps repeated calls to a single thread; resumeVideoEncode
                    // stops that thread and clears the field.
                    if (videoCameraManager.backgroundThread == null) {
                        videoCameraManager.backgroundThread = new BackgroundPreviewThread();
                        videoCameraManager.backgroundThread.cameraManager = videoCameraManager;
                        // cameraManager and running are set before start(), so the new thread sees
                        // both.
                        videoCameraManager.backgroundThread.running = true;
                        videoCameraManager.backgroundThread.start();
                    }
                }
            }
        }
    }

    /**
     * Mirror of backgroundVideoEncode under the same software-encoding condition: it shows the
     * preview view again and stops the background thread.
     */
    public void resumeVideoEncode(){
        lsLogUtil.instance().i(TAG, "resumeVideoEncode", true);
        if(mHardWareEncEnable == false) {
            if (mMediaCapturePara != null) {
                lsLogUtil.instance().i("lsMediaCapturePara", "resumeVideoEncode  hide View: " + true);

                // 恢复camera preview响应
                if (mMediaCapturePara.videoCameraManager != null) {
                    VideoCameraManager videoCameraManager = mMediaCapturePara.videoCameraManager;
                    if (videoCameraManager.previewView != null) {
                        videoCameraManager.previewView.setVisibility(View.VISIBLE);
                    }
                    if (videoCameraManager.backgroundThread != null) {
                        // running is cleared before join, which waits for the thread to finish.
                        // The field is nulled even if that wait is interrupted, so a later
                        // backgroundVideoEncode can start a new thread.
                        videoCameraManager.backgroundThread.running = false;
                        try {
                            videoCameraManager.backgroundThread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        videoCameraManager.backgroundThread = null;
                    }
                }
            }
        }
    }

    /**
     * Pauses only the audio recorder, and only when audio is recording and pauseRecord has not
     * blocked sending; while sendBlocked is set the call changes nothing. resumeAudioEncode clears
     * the pause.
     */
    public void backgroundAudioEncode() {
        lsLogUtil.instance().i(TAG, "backgroundAudioEncode", true);
        if(mMediaCapturePara != null) {
            lsLogUtil.instance().i("lsMediaCapturePara", "backgroundAudioEncode");
            // if audio not enabled
            if(mMediaCapturePara.audioRecording == false) {
                return;
            }

            // if liveStream paused
            if (mMediaCapturePara.sendBlocked == true) {
                return;
            }

            if(mMediaCapturePara.audioRecorder != null) {
                mMediaCapturePara.audioRecorder.paused = true;
            }
        }
    }

    /**
     * Clears the pause without checking audioRecording or sendBlocked, so it also undoes a
     * pause made by pauseRecord.
     */
    public void resumeAudioEncode() {
        lsLogUtil.instance().i(TAG, "resumeAudioEncode", true);
        if(mMediaCapturePara != null) {
            lsLogUtil.instance().i("lsMediaCapturePara", "resumeAudioEncode");
            if (mMediaCapturePara.audioRecorder != null) {
                mMediaCapturePara.audioRecorder.paused = false;
            }
        }
    }
    //开始录制
    public void startRecord()
    {
        lsLogUtil.instance().i(TAG, "startRecord", true);
        // Reads the verifier's static verified flag; if it is false the handler gets -1 and
        // nothing starts.
        if(!AppKeyVerifier.verified)
        {
            lsLogUtil.instance().e(TAG, "startVideoPreview but not verify : ");
            mLsMessageHandler.handleMessage(-1, null);
            return;
        }

        // Also returns quietly, with no message, when initRecord has not succeeded.
        if(mMediaCapturePara == null || !mInitRecordStarted)
        {
            return;
        }

        Statistics statistics = new Statistics();
        //register battery
        mMediaCapturePara.batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // The battery receiver is registered before the mode checks, so it is registered even when
        // no stream starts. batteryReceiverRegistered lets stopRecord unregister it only once.
        mMediaCapturePara.batteryReceiver = mMediaCapturePara.new BatteryReceiver();
        mMediaCapturePara.context.registerReceiver(mMediaCapturePara.batteryReceiver, mMediaCapturePara.batteryFilter);
        mMediaCapturePara.batteryReceiverRegistered = true;

        // Video streams also require previewReady. Audio-only output needs only
        // outputOpened.
        if(mMediaCapturePara.recordMode == HAVE_VIDEO && mMediaCapturePara.outputOpened && mMediaCapturePara.previewReady)
            mMediaCapturePara.startVideoLiveStream();
        else if(mMediaCapturePara.recordMode == HAVE_AUDIO && mMediaCapturePara.outputOpened)
            mMediaCapturePara.startAudioLiveStream();
        else if(mMediaCapturePara.recordMode == HAVE_AV && mMediaCapturePara.outputOpened && mMediaCapturePara.previewReady)
        {
            // Video is started before audio here, and stopRecord stops audio first.
            mMediaCapturePara.startVideoLiveStream();
            mMediaCapturePara.startAudioLiveStream();
        }

        // Same conditions as the start branches above, so statistics are scheduled only when a
        // stream was started.
        if(mMediaCapturePara.outputOpened && ((mMediaCapturePara.recordMode == HAVE_AV || mMediaCapturePara.recordMode == HAVE_VIDEO) && mMediaCapturePara.previewReady || mMediaCapturePara.recordMode == HAVE_AUDIO))
        {
            mMediaCapturePara.statisticsValues = new int[23];
            mMediaCapturePara.statistics = statistics;

            final Timer statTimer = new Timer();
            // The first run comes 1 s after scheduling, then one run every statisticsIntervalSec
            // seconds; an interval of 5 gives runs at 1 s, 6 s, 11 s and so on. The task is given
            // its Timer as well.
            statTimer.schedule(mMediaCapturePara.new StatisticsTask(statTimer), 1 * 1000, mMediaCapturePara.statisticsIntervalSec * 1000);
            // Tells stopRecord there is a statistics timer to cancel.
            mMediaCapturePara.statisticsStarted = true;
            lsLogUtil.instance().i("lsMediaCapturePara", "start statics task");
        }
    }

    //停止录制
    public void stopRecord()
    {
        lsLogUtil.instance().i(TAG, "stopRecord", true);
        if(mMediaCapturePara != null)
        {
            // stopPending is raised before anything below is torn down.
            mMediaCapturePara.stopPending = true;

            lsLogUtil.instance().i("lsMediaCapturePara", "stop send heartbeat task");

            // Cancelled only when startRecord has scheduled statistics.
            if(mMediaCapturePara.statisticsStarted)
            {
                mMediaCapturePara.statisticsTimer.cancel();
                mMediaCapturePara.statisticsStarted = false;
            }

            lsLogUtil.instance().i("lsMediaCapturePara", "stop send statics task");

            // unregisterReceiver throws for a receiver that is not registered; this flag keeps
            // stopRecord from calling it when startRecord never ran or it has already been
            // unregistered.
            if(mMediaCapturePara.batteryReceiverRegistered)
            {
                mMediaCapturePara.context.unregisterReceiver(mMediaCapturePara.batteryReceiver);
                mMediaCapturePara.batteryReceiverRegistered = false;
            }

            // StopRecordTask runs at once on the new Timer's own thread, so it can overlap the
            // flag changes and stream stops that follow on this thread; it receives that Timer
            // too.
            Timer timer = new Timer();
            timer.schedule(mMediaCapturePara.new StopRecordTask(timer), 0);

            mMediaCapturePara.recording = false;
            mMediaCapturePara.sessionStarted = false;

            // Audio-video stops audio before video, the reverse of the order in startRecord.
            if(mMediaCapturePara.recordMode == HAVE_VIDEO)
                mMediaCapturePara.stopVideoLiveStream();
            else if(mMediaCapturePara.recordMode == HAVE_AUDIO)
                mMediaCapturePara.stopAudioLiveStream();
            else if(mMediaCapturePara.recordMode == HAVE_AV)
            {
                mMediaCapturePara.stopAudioLiveStream();
                mMediaCapturePara.stopVideoLiveStream();
            }
        }
    }

    /**
     * Holds sending until resumeRecord: in surface mode the view stops sending, sendBlocked is
     * set, and the audio recorder pauses if audio is recording. While sendBlocked is set,
     * backgroundAudioEncode does nothing.
     */
    public void pauseRecord() {
        lsLogUtil.instance().i(TAG, "pauseRecord", true);
        if (mMediaCapturePara != null) {
            lsLogUtil.instance().i("lsMediaCapturePara", "pauseVideoLiveStream");

            if (mMediaCapturePara.surfaceMode && mMediaCapturePara.glSurfaceView != null){
                mMediaCapturePara.glSurfaceView.setPauseSend();
            }

            mMediaCapturePara.sendBlocked = true;
            lsLogUtil.instance().i("lsMediaCapturePara", "pauseAudioLiveStream");

            if (mMediaCapturePara.audioRecorder != null && mMediaCapturePara.audioRecording) {
                lsLogUtil.instance().i("lsMediaCapturePara", "pause AudioRecorder");
                mMediaCapturePara.audioRecorder.paused = true;
            }
        }
    }

    /**
     * Mirror of pauseRecord; when audio is recording it also clears a pause made by
     * backgroundAudioEncode.
     */
    public void resumeRecord() {
        lsLogUtil.instance().i(TAG, "resumeRecord", true);
        if (mMediaCapturePara != null) {
            lsLogUtil.instance().i("lsMediaCapturePara", "resumeVideoLiveStream");

            if (mMediaCapturePara.surfaceMode && mMediaCapturePara.glSurfaceView != null){
                mMediaCapturePara.glSurfaceView.setResumeSend();
            }

            mMediaCapturePara.sendBlocked = false;
            lsLogUtil.instance().i("lsMediaCapturePara", "resumeAudioLiveStream");

            if (mMediaCapturePara.audioRecorder != null && mMediaCapturePara.audioRecording) {
                lsLogUtil.instance().i("lsMediaCapturePara", "resume AudioRecorder");
                mMediaCapturePara.audioRecorder.paused = false;
            }
        }
    }

    /**
     * Hands release of video capture to the recorder; after uninit it only logs.
     */
    public void stopVideoPreview()
    {
        lsLogUtil.instance().i(TAG, "stopVideoPreview", true);
        if(mMediaCapturePara != null)
        {
            mMediaCapturePara.releaseVideoCapture();
        }
        lsLogUtil.instance().i(TAG, "stopVideoPreview", true);
    }

    //销毁相机界面
    public void destroyVideoPreview()
    {
        lsLogUtil.instance().i(TAG, "destroyVideoPreview", true);
        // Destroys the area-focus helper and clears the camera manager's links to its views; the
        // manager itself stays on the recorder.
        if(mMediaCapturePara == null || mMediaCapturePara.videoCameraManager == null)
            return;
        VideoCameraManager videoCameraManager = mMediaCapturePara.videoCameraManager;
        if (videoCameraManager.areaFocus != null) {
            videoCameraManager.areaFocus.destory();
        }
        lsLogUtil.instance().i("lsVideoCameraManager", "destoryCameraView");
        if (videoCameraManager.previewView != null) {
            // Both directions of the preview view link are cleared.
            videoCameraManager.previewView.cameraManager = null;
            videoCameraManager.previewView = null;
        }
        videoCameraManager.focusView = null;
        videoCameraManager.cameraView = null;
    }

    /**
     * Both modes switch the camera; in surface mode the preview is also set up again with the
     * stored preview size, the stored frame rate and the display's current rotation.
     */
    public void switchCamera()
    {
        lsLogUtil.instance().i(TAG, "switchCamera", true);
        if(mMediaCapturePara != null)
        {
            if(!mMediaCapturePara.surfaceMode && mMediaCapturePara.videoCameraManager != null) {
                mMediaCapturePara.videoCameraManager.switchCamera();
            }
            else if(mMediaCapturePara.surfaceMode && mMediaCapturePara.videoCameraManager != null) {
                mMediaCapturePara.videoCameraManager.switchCamera();
                mMediaCapturePara.videoCameraManager.setupCameraAndStartPreview(mMediaCapturePara.previewWidth, mMediaCapturePara.previewHeight,
                        mMediaCapturePara.windowManager.getDefaultDisplay().getRotation(), mMediaCapturePara.previewFramerate);
            }
        }
    }

    //开始播放背景音乐。
    public boolean startPlayMusic(String musicPath, boolean loop)
    {
        lsLogUtil.instance().i(TAG, "startPlayMusic : " + musicPath + " loop: " + loop, true);
        // Only one player at a time: while audioPlayer is set, another call returns false without
        // playing. The completion listener is attached before playback starts, and the method
        // returns startPlayback's result.
        if(mMediaCapturePara != null && mMediaCapturePara.audioPlayer == null)
        {
            mMediaCapturePara.audioPlayer = new AudioPlayer(musicPath, loop);
            AudioPlayer audioPlayer = mMediaCapturePara.audioPlayer;
            audioPlayer.completionListener = new MixAudioCompletionListener(mMediaCapturePara);
            return audioPlayer.startPlayback();
        }
        else
            return false;
    }

    //暂停播放背景音乐。
    public boolean pausePlayMusic()
    {
        lsLogUtil.instance().i(TAG, "pausePlayMusic", true);
        if(mMediaCapturePara != null && mMediaCapturePara.audioPlayer != null)
        {
            AudioPlayer audioPlayer = mMediaCapturePara.audioPlayer;
            if(audioPlayer.mediaPlayer != null && audioPlayer.mediaPlayer.isPlaying())
                audioPlayer.mediaPlayer.pause();
            // Returns true whenever a player exists, even if it was not playing and nothing
            // changed.
            return true;
        }
        else
            return false;
    }

    //继续播放背景音乐。
    public boolean resumePlayMusic()
    {
        lsLogUtil.instance().i(TAG, "resumePlayMusic", true);
        if(mMediaCapturePara != null && mMediaCapturePara.audioPlayer != null)
        {
            AudioPlayer audioPlayer = mMediaCapturePara.audioPlayer;
            if(audioPlayer.mediaPlayer != null && !audioPlayer.mediaPlayer.isPlaying())
                audioPlayer.mediaPlayer.start();
            // As with pausing, true only means a player exists, not that playback restarted.
            return true;
        }
        else
            return false;
    }

    //停止播放背景音乐。
    public boolean stopPlayMusic()
    {
        lsLogUtil.instance().i(TAG, "stopPlayMusic", true);
        // The result comes from the recorder's stopBgmPlayer; false after uninit.
        if(mMediaCapturePara!=null)
            return mMediaCapturePara.stopBgmPlayer();
        else
            return false;
    }

    //切换滤镜
    public void setFilterType(MagicFilterType magicFilterType)
    {
        lsLogUtil.instance().i(TAG, "grafika mode, setFilterType: " + magicFilterType, true);
        // Works on the view stored by startVideoPreview and does nothing before that call. It does
        // not check the recorder, so it still reaches that view after uninit.
        if (mCameraSurfaceView != null) {
            mCameraSurfaceView.setFilter(magicFilterType);
        }
    }

    //设置相机focus模式
    public void setCameraAutoFocus(boolean enable)
    {
        lsLogUtil.instance().i(TAG, "setCameraAutoFocus: " + enable, true);
        // Only stores the flag on the camera manager; nothing here applies it to the camera.
        if(mMediaCapturePara!=null && mMediaCapturePara.videoCameraManager != null)
            mMediaCapturePara.videoCameraManager.sensorEnabled = enable;
    }

    //焦点模式
    public void setCameraFocus(MotionEvent event)
    {
        if(mMediaCapturePara!=null && mMediaCapturePara.videoCameraManager != null) {
            VideoCameraManager videoCameraManager = mMediaCapturePara.videoCameraManager;
            // getAreaFocus is called first so that areaFocus can be populated. Any Throwable,
            // focus errors included, is swallowed and the touch is ignored.
            try {
                videoCameraManager.getAreaFocus();
                if (videoCameraManager.areaFocus != null) {
                    videoCameraManager.areaFocus.focusArea(event);
                }
            }catch (Throwable e)
            {
                return;
            }
        }
    }

    public void setAreaFocusCallback(lsAreaFocus.AreaFocusCallback callback)
    {
        if(mMediaCapturePara!=null && mMediaCapturePara.videoCameraManager != null) {
            VideoCameraManager videoCameraManager = mMediaCapturePara.videoCameraManager;
            // Same lookup as setCameraFocus but without the catch, so errors from getAreaFocus
            // reach the caller.
            videoCameraManager.getAreaFocus();
            if (videoCameraManager.areaFocus != null)
                videoCameraManager.areaFocus.setFocusCallback(callback);
        }
    }

    //曝光模式
    public void setCameraExposureCompensation(int nValue)
    {
        if(mMediaCapturePara!=null && mMediaCapturePara.videoCameraManager != null) {
            VideoCameraManager videoCameraManager = mMediaCapturePara.videoCameraManager;
            if (videoCameraManager.camera != null) {
                Camera.Parameters parameters = videoCameraManager.camera.getParameters();
                // The range is read from the camera on each call and cached, and the request is
                // clamped into it; with a range of -12..12, 20 becomes 12 and -30 becomes -12. The
                // clamped value is cached before setParameters, so it stays even when that call
                // fails and is only logged. Nothing happens while no camera is open.
                videoCameraManager.maxExposureCompensation = parameters.getMaxExposureCompensation();
                videoCameraManager.minExposureCompensation = parameters.getMinExposureCompensation();
                if (nValue > videoCameraManager.maxExposureCompensation) {
                    nValue = videoCameraManager.maxExposureCompensation;
                } else if (nValue < videoCameraManager.minExposureCompensation) {
                    nValue = videoCameraManager.minExposureCompensation;
                }
                videoCameraManager.exposureCompensation = nValue;
                parameters.setExposureCompensation(videoCameraManager.exposureCompensation);
                try {
                    videoCameraManager.camera.setParameters(parameters);
                } catch (Exception e) {
                    lsLogUtil.instance().e("lsVideoCameraManager", "Camera setParameters Fail", e);
                    e.printStackTrace();
                }
            }
        }
    }

    public int getCameraMaxExposureCompensation()
    {
        int maxCompensation = 0;
        // Refreshes the cache from the open camera; with no camera it returns the last cached
        // value, and 0 when there is no camera manager.
        if(mMediaCapturePara!=null && mMediaCapturePara.videoCameraManager != null)
        {
            VideoCameraManager videoCameraManager = mMediaCapturePara.videoCameraManager;
            if (videoCameraManager.camera != null) {
                videoCameraManager.maxExposureCompensation = videoCameraManager.camera.getParameters().getMaxExposureCompensation();
            }
            maxCompensation = videoCameraManager.maxExposureCompensation;
        }

        lsLogUtil.instance().i(TAG, "getCameraMaxExposureCompensation: " + maxCompensation, true);
        return maxCompensation;
    }

    public int getCameraMinExposureCompensation()
    {
        int minCompensation = 0;
        // Same pattern as the maximum: refreshed from an open camera, cached value otherwise, 0
        // without a manager.
        if(mMediaCapturePara!=null && mMediaCapturePara.videoCameraManager != null)
        {
            VideoCameraManager videoCameraManager = mMediaCapturePara.videoCameraManager;
            if (videoCameraManager.camera != null) {
                videoCameraManager.minExposureCompensation = videoCameraManager.camera.getParameters().getMinExposureCompensation();
            }
            minCompensation = videoCameraManager.minExposureCompensation;
        }

        lsLogUtil.instance().i(TAG, "getCameraMinExposureCompensation: " + minCompensation, true);
        return minCompensation;
    }

    public int getCameraExposureCompensation()
    {
        int exposureCompensation = 0;
        // Returns the value cached by setCameraExposureCompensation, not one read from the camera.
        if(mMediaCapturePara!=null && mMediaCapturePara.videoCameraManager != null)
            exposureCompensation = mMediaCapturePara.videoCameraManager.exposureCompensation;

        return exposureCompensation;
    }

    // camera闪光灯
    public void setCameraFlashPara(boolean on)
    {
        lsLogUtil.instance().i(TAG, "setCameraFlashPara: " + on, true);
        if(mMediaCapturePara!=null && mMediaCapturePara.videoCameraManager != null) {
            VideoCameraManager videoCameraManager = mMediaCapturePara.videoCameraManager;
            try {
                if (videoCameraManager.camera != null) {
                    Camera.Parameters parameters = videoCameraManager.camera.getParameters();
                    List<String> supportedFlashModes = parameters.getSupportedFlashModes();
                    // Only torch mode is used: true sets torch and false sets off. Without torch
                    // support either request ends in the static eventCallback's
                    // onFlashNotSupported, if a callback is set.
                    if (supportedFlashModes != null && supportedFlashModes.contains("torch")) {
                        parameters.setFlashMode(on ? "torch" : "off");
                        try {
                            videoCameraManager.camera.setParameters(parameters);
                        } catch (Exception e) {
                            lsLogUtil.instance().e("lsVideoCameraManager", "Camera setParameters failed", e);
                            e.printStackTrace();
                        }
                    } else {
                        lsLogUtil.instance().i("lsVideoCameraManager", "not supported torchflash");
                        if (VideoCameraManager.eventCallback != null) {
                            VideoCameraManager.eventCallback.onFlashNotSupported();
                        }
                    }
                }
            } catch (Exception e) {
                // This outer catch covers getParameters and the flash mode lookup; setParameters
                // failures are caught on their own above and only logged.
                lsLogUtil.instance().e("lsVideoCameraManager", "set camera flash para Fail", e);
                e.printStackTrace();
            }
        }
    }

    // camera max Zooom value
    public int getCameraMaxZoomValue()
    {
        int maxZoomValue = 0;
        if(mMediaCapturePara!=null && mMediaCapturePara.videoCameraManager != null) {
            // Delegates to the manager's getMaxZoom; 0 when there is no manager.
            maxZoomValue = mMediaCapturePara.videoCameraManager.getMaxZoom();
        }

        lsLogUtil.instance().i(TAG, "getCameraMaxZoomValue: " + maxZoomValue, true);
        return maxZoomValue;
    }

    //camera set Zooom value
    public void setCameraZoomValue(int zoomValue)
    {
        lsLogUtil.instance().i(TAG, "setCameraZoomValue: " + zoomValue, true);
        if(mMediaCapturePara!=null && mMediaCapturePara.videoCameraManager != null) {
            VideoCameraManager videoCameraManager = mMediaCapturePara.videoCameraManager;
            // The raw request is stored first and clamped to 0..maxZoom only when a camera is open
            // and supports zoom; otherwise the unclamped value stays and getCameraZoomValue
            // returns it. With maxZoom 30, a request of 45 becomes 30 and -3 becomes 0.
            videoCameraManager.zoomLevel = zoomValue;
            try {
                if (videoCameraManager.camera != null) {
                    Camera.Parameters parameters = videoCameraManager.camera.getParameters();
                    if (parameters.isZoomSupported()) {
                        videoCameraManager.maxZoom = parameters.getMaxZoom();
                        if (videoCameraManager.zoomLevel > videoCameraManager.maxZoom) {
                            videoCameraManager.zoomLevel = videoCameraManager.maxZoom;
                        } else if (videoCameraManager.zoomLevel < 0) {
                            videoCameraManager.zoomLevel = 0;
                        }
                        parameters.setZoom(videoCameraManager.zoomLevel);
                        // The manager is told the new level before setParameters, so it hears of
                        // it even when that call then fails.
                        videoCameraManager.onZoomChange(videoCameraManager.zoomLevel, true, videoCameraManager.camera);
                        try {
                            videoCameraManager.camera.setParameters(parameters);
                        } catch (Exception e) {
                            lsLogUtil.instance().e("lsVideoCameraManager", "Camera setParameters Fail", e);
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                lsLogUtil.instance().e("lsVideoCameraManager", "et camera zoom para fail", e);
                e.printStackTrace();
            }
        }
    }

    //camera get Zooom value
    public int getCameraZoomValue()
    {
        lsLogUtil.instance().i(TAG, "getCameraZoomValue", true);

        int zoomValue = 0;
        if(mMediaCapturePara!=null && mMediaCapturePara.videoCameraManager != null) {
            // Returns the stored level, not one read from the camera.
            zoomValue = mMediaCapturePara.videoCameraManager.zoomLevel;
        }

        return zoomValue;
    }

    //uninit
    public void uninitLsMediaCapture(boolean immediately)
    {
        lsLogUtil.instance().i(TAG, "uninitLsMediaCapture  uninitNow : " + immediately, true);
        // The sensor is unregistered in both modes, and the two flags tell the recorder that an
        // uninit was requested and whether it is immediate.
        if (mMediaCapturePara != null) {
            if (mMediaCapturePara.videoCameraManager != null) {
                mMediaCapturePara.videoCameraManager.unregisterSensor();
            }

            mMediaCapturePara.uninitRequested = true;
            mMediaCapturePara.uninitImmediately = immediately;
            // Immediate teardown happens on the caller's thread. Pending messages are dropped and
            // the static handler cleared, the handler thread is quit and waited on for at most
            // 3000 ms, and then the native library and the log are shut down, pairing with InitAll
            // and initLogFile in the constructor.
            if (mMediaCapturePara.uninitImmediately) {
                if (LiveStreamRecorder.messageHandler != null) {
                    LiveStreamRecorder.messageHandler.removeCallbacksAndMessages(null);
                    LiveStreamRecorder.messageHandler = null;
                }

                if (!mMediaCapturePara.handlerThread.isInterrupted()) {
                    try {
                        mMediaCapturePara.handlerThread.quit();
                        mMediaCapturePara.handlerThread.join(3000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                lsLogUtil.instance().i("lsMediaCapturePara", "call lsMediaNative.UnInitAll()");
                lsMediaNative.UnInitAll();

                lsLogUtil.instance().unInit();

                // Listener and context are cleared last, after the native teardown.
                mMediaCapturePara.listener = null;
                mMediaCapturePara.context = null;
            }

            // The recorder is dropped in both modes. From here the null checks make most calls
            // no-ops, getters return 0 and the music calls return false. When immediately is
            // false, this method does no native or log teardown itself.
            mMediaCapturePara = null;
        }
    }
}
