/*
 * run checks the sample rate, sizes and opens an AudioRecord, starts it and reports the start. It
 * then reads fixed-size PCM chunks until recording is cleared or a stop is requested, and finally
 * stops, releases and reports. setRecording(true) must come before start(), or the loop exits at
 * once. A failure before capture begins ends run with a single onAudioError code and no stop
 * callbacks.
 */
package com.netease.LSMediaRecord;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.util.Arrays;

/**
 * Audio capture thread. Reads PCM with AudioRecord; on the MP4 hardware path (mediaCodec set) it
 * drives lsAudioMediaCodec into the muxer, otherwise it hands the PCM to the native encoder, which
 * AudioEncodeThread and AudioWriteThread then consume. All fields are set before start().
 */
final class AudioRecorder extends Thread {
    private static final String TAG = "lsAudioRecorder";
    /** AAC encodes 1024 samples per frame. */
    private static final int SAMPLES_PER_READ = 1024;

    private final RecordStateListener listener;
    int sampleRate;
    int channelCount;
    int bitDepth;
    int audioSource;
    int bufferSize;
    MediaMuxerWrapper muxer;
    boolean surfaceMode;
    boolean mixAudio;
    int mediaType;
    lsAudioMediaCodec mediaCodec;
    /**
     * Volatile because another thread sets these flags while run polls them once per chunk.
     */
    volatile boolean stopRequested = false;
    volatile boolean paused = false;
    private volatile boolean recording = false;
    private AudioConfig audioConfig;

    AudioRecorder(RecordStateListener listener) {
        super("lsAudioRecorder");
        this.listener = listener;
    }

    void setRecording(boolean recording) {
        this.recording = recording;
    }

    void setAudioConfig(AudioConfig audioConfig) {
        this.audioConfig = audioConfig;
    }

    @Override
    public void run() {
        // channelCount may be a count (1, 2) or an AudioFormat channel mask
        int channels = (channelCount == 2 || channelCount == AudioFormat.CHANNEL_IN_STEREO) ? 2 : 1;
        int channelMask = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        // Rates outside 4000 to 192000 Hz are rejected with -2 before AudioRecord is asked about
        // them.
        if (sampleRate < 4000 || sampleRate > 192000) {
            listener.onAudioError(-2);
            return;
        }
        // bitDepth is passed as AudioRecord's encoding argument; ERROR_BAD_VALUE gives -3 and any
        // other non-positive result gives -1.
        int minBuffer = AudioRecord.getMinBufferSize(sampleRate, channelMask, bitDepth);
        if (minBuffer == AudioRecord.ERROR_BAD_VALUE) {
            listener.onAudioError(-3);
            return;
        } else if (minBuffer <= 0) {
            listener.onAudioError(-1);
            return;
        }
        // One read holds 1024 frames at two bytes per sample: 2048 bytes for mono, 4096 for
        // stereo.
        byte[] pcm = new byte[SAMPLES_PER_READ * 2 * channels];
        AudioRecord audioRecord;
        try {
            // The internal buffer is at least two reads deep; stereo gives max(minBuffer, 8192).
            audioRecord = new AudioRecord(audioSource, sampleRate, channelMask, bitDepth, Math.max(minBuffer, pcm.length * 2));
        } catch (IllegalArgumentException e) {
            lsLogUtil.instance().e(TAG, "new AudioRecord failed", e);
            listener.onAudioError(-4);
            return;
        }
        try {
            // A SecurityException gives -7 and an IllegalStateException gives -5; each path
            // releases the record before it returns.
            audioRecord.startRecording();
        } catch (SecurityException e) {
            audioRecord.release();
            listener.onAudioError(-7);
            return;
        } catch (IllegalStateException e) {
            audioRecord.release();
            listener.onAudioError(-5);
            return;
        }
        // startRecording can return without error and still not be recording, which is also
        // reported as -5.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.release();
            listener.onAudioError(-5);
            return;
        }
        // Both start callbacks fire only after recording is confirmed, just before the read loop.
        listener.onAudioCaptureStarted();
        listener.onAudioStartFinished();

        boolean codecStarted = false;
        boolean codecPaused = false;
        // Output buffer four times the PCM chunk, handed to the static encode call.
        byte[] encoded = new byte[pcm.length * 4];
        int frameIndex = 0;
        // Exits when either flag says stop; a negative read reports -8 and breaks out, but still
        // reaches the cleanup below.
        while (recording && !stopRequested) {
            int read = audioRecord.read(pcm, 0, pcm.length);
            if (read < 0) {
                listener.onAudioError(-8);
                break;
            }
            if (mediaCodec != null) {
                // The codec is set up on the first loop pass with a non-negative read, so a run
                // that fails earlier never touches it.
                if (!codecStarted) {
                    mediaCodec.InitMediaCODECAudioEncoder(sampleRate, bufferSize, channels, muxer, true, mixAudio, mediaType);
                    codecStarted = true;
                }
                // Pause changes are passed on only when they differ from the last state sent to
                // the codec.
                if (paused != codecPaused) {
                    codecPaused = paused;
                    if (codecPaused) {
                        mediaCodec.PauseMediaCODECAudioEncoder();
                    } else {
                        mediaCodec.ResumeMediaCODECAudioEncoder();
                    }
                }
                if (!paused && read > 0) {
                    // A short read is copied to exactly read bytes so the encoder never sees
                    // leftover data from the previous chunk; a full read passes pcm itself.
                    byte[] chunk = read == pcm.length ? pcm : Arrays.copyOf(pcm, read);
                    // read / 2 is the byte count in two-byte units, so 4096 bytes gives 2048.
                    lsAudioMediaCodec.EncodeMediaCODECAudioEncoder(0, read / 2, chunk, encoded);
                }
            } else if (!paused && read > 0) {
                // Without mediaCodec, PCM goes to the native encoder; chunks read while paused are
                // dropped.
                lsMediaNative.AudioCapture(pcm, read);
            }
            // Counts every loop pass, paused or not, and the total is reported through
            // onAudioStopFinished.
            frameIndex++;
        }

        // Stopping is announced before the AudioRecord stops; a stop failure is only logged, and
        // release and the remaining callbacks still run.
        listener.onAudioStopping();
        try {
            audioRecord.stop();
        } catch (IllegalStateException e) {
            lsLogUtil.instance().e(TAG, "AudioRecord stop failed", e);
        }
        audioRecord.release();
        // Tears down the codec only when this run set it up.
        if (codecStarted) {
            mediaCodec.UnInitMediaCODECAudioEncoder();
        }
        listener.onAudioCaptureStopped();
        listener.onAudioStopFinished(frameIndex);
    }
}
