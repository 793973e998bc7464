/*
 * Encodes PCM audio to AAC with an Android MediaCodec and, for MP4 output, feeds the encoded
 * frames to a MediaMuxerWrapper. All state is static, so every instance shares one encoder and one
 * muxer. InitMediaCODECAudioEncoder must run first to create and start the codec.
 * EncodeMediaCODECAudioEncoder then queues one input chunk per call and drains whatever output is
 * ready. Pause and Resume forward to the muxer, and UnInitMediaCODECAudioEncoder stops the muxer
 * track and releases the codec. getAudioEncodeBitrate reads and clears the byte counts that the
 * encode path adds up.
 */
package com.netease.LSMediaRecord;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 音频MediaCodec编码
 * 只支持AAC
 */

public class lsAudioMediaCodec extends Thread {

    private static boolean mMediaCODECAudioEncoderOn = false;

    private static MediaCodec mAudioMediaCodec = null;
    private static MediaMuxerWrapper mLSMediaMuxerWrapper = null;
    private static int mOutputFormatType = 0;
    private static int mTrackIndex;
    private static boolean mMuxerStarted = false;

    private static boolean mLSmediaCodecOn = false;
    private static boolean mUseFilter = false;

    // for audio bit rate
    private static int mEncodeFrameCount = 0;
    private static int mEncodeBitCount = 0;
    private static int mAudioEncodeParaInterval = 1;

    public static final int FLV = 0;
    public static final int MP4 = 1;

    /**
     * Returns the number of encoded bytes copied into out, packed back to back; for example,
     * frames of 371 and 368 bytes fill out[0..738] and return 739. It returns 0 when disabled,
     * when no output is ready, or on a buffer or format change. out must have room for all drained
     * frames; any exception is printed and the count so far is returned.
     */
    public static int EncodeMediaCODECAudioEncoder(int offsetInShorts, int sizeInShorts, byte[] input, byte[] out) {
        int offset = 0;
        int ret = 0;
        int frameBytes = 0;
        ByteBuffer[] outputBuffers = mAudioMediaCodec.getOutputBuffers();
        if (mMediaCODECAudioEncoderOn == false) {
            return ret;
        }
        try {
            ByteBuffer[] inputBuffers = mAudioMediaCodec.getInputBuffers();
            outputBuffers = mAudioMediaCodec.getOutputBuffers();
            // A timeout of -1 blocks until an input buffer is free. The output dequeue below waits
            // at most 10 ms, since input too short for a frame yields no output yet.
            int inputBufferIndex = mAudioMediaCodec.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put(input);
                // The input timestamp is 0; for MP4 output the muxer wrapper replaces it with its
                // own clock.
                mAudioMediaCodec.queueInputBuffer(inputBufferIndex, 0, input.length, 0, 0);
            }

            MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
            int outputBufferIndex = mAudioMediaCodec.dequeueOutputBuffer(mInfo,10000);
            // No output was ready within 10 ms; the input stays queued, and its frames come out on
            // a later call.
            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return ret;
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = mAudioMediaCodec.getOutputBuffers();
                return ret;
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                MediaFormat newFormat = mAudioMediaCodec.getOutputFormat();

                // now that we have the Magic Goodies, start the muxer
                if (mOutputFormatType == MP4 && mLSMediaMuxerWrapper != null) {
                    mTrackIndex = mLSMediaMuxerWrapper.addTrack(newFormat);
                    mMuxerStarted = true;
                    // If other tracks have not started yet, this blocks until the muxer is
                    // started, rechecking at least every 100 ms.
                    if (!mLSMediaMuxerWrapper.start()) {
                        synchronized (mLSMediaMuxerWrapper) {
                            while (!mLSMediaMuxerWrapper.isStarted())
                                try {
                                    mLSMediaMuxerWrapper.wait(100);
                                } catch (final InterruptedException e) {
                                }
                        }
                    }
                }
                return ret;
            }

            // 取出本次所有可用的编码输出
            while (outputBufferIndex >= 0) {
                ByteBuffer outBuf = outputBuffers[outputBufferIndex];

                byte[] outData = new byte[mInfo.size];
                outBuf.get(outData);
                if (mOutputFormatType == MP4) {
                    // Empty buffers are not passed to the muxer but are still counted as frames.
                    if (mInfo.size != 0)
                        mLSMediaMuxerWrapper.writeSampleData(mTrackIndex, outBuf, mInfo);
                }

                frameBytes = outData.length;
                System.arraycopy(outData, 0, out, offset, outData.length);
                offset += outData.length;
                ret += frameBytes;

                mEncodeFrameCount++;
                mEncodeBitCount += (frameBytes * 8);
                mAudioMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                // Later dequeues wait only 400 µs, so the loop drains what is already encoded
                // without stalling.
                outputBufferIndex = mAudioMediaCodec.dequeueOutputBuffer(mInfo, 400);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return ret;
    }

    public int getAudioEncodeBitrate() {
        // Gives kilobits over the interval since the last call: 16,000 encoded bytes is 128,000
        // bits, and 128,000 / 1 / 1024 = 125. The counters are cleared on each call.
        int audioBitrate = (mEncodeBitCount / mAudioEncodeParaInterval) / 1024;
        mEncodeFrameCount = 0;
        mEncodeBitCount = 0;
        return audioBitrate;
    }// end getAudioEncodeBitrate()

    public void InitMediaCODECAudioEncoder(int sampleRateInHz, int bufferSizeInBytes, int channelConfig, MediaMuxerWrapper lsMuxerWrapper, boolean enableMediaCodec, boolean hardwareAec, int outputformat) {
        mLSMediaMuxerWrapper = lsMuxerWrapper;
        mLSmediaCodecOn = enableMediaCodec;
        mUseFilter = hardwareAec;
        mOutputFormatType = outputformat;

		mMediaCODECAudioEncoderOn = true;

        // 初始化mediacodec
        try {
            mAudioMediaCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
        } catch (IOException e) {
            e.printStackTrace();
        }

        MediaFormat format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, sampleRateInHz, channelConfig);
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        // channelConfig is used as the channel count.
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelConfig);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRateInHz);
        // The bit rate comes from bufferSizeInBytes with integer division: 64,000 gives 64 * 1024
        // = 65,536.
        format.setInteger(MediaFormat.KEY_BIT_RATE,  Integer.valueOf((bufferSizeInBytes / 1000) * 1024));
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mAudioMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mAudioMediaCodec.start();
    }

    public void PauseMediaCODECAudioEncoder() {
        if (mOutputFormatType == MP4) {
            if (mLSMediaMuxerWrapper != null) {
                mLSMediaMuxerWrapper.pause();
            }
        }
    }

    public void ResumeMediaCODECAudioEncoder() {
        if (mOutputFormatType == MP4) {
            if (mLSMediaMuxerWrapper != null) {
                mLSMediaMuxerWrapper.resume();
            }
        }
    }

    public void UnInitMediaCODECAudioEncoder() {
        mMediaCODECAudioEncoderOn = false;

        // For MP4 output this counts one track's stop; the muxer is released only at the last one.
        if (mOutputFormatType == MP4) {
            if (mLSMediaMuxerWrapper != null) {
                mLSMediaMuxerWrapper.stop();
            }
        }
        if (mAudioMediaCodec != null) {
            mAudioMediaCodec.stop();
            mAudioMediaCodec.release();
            mAudioMediaCodec = null;
        }
    }
}
