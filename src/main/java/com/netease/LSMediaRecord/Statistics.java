package com.netease.LSMediaRecord;

/**
 * One statistics sample, filled by StatisticsTask and sent to the listener as code 21.
 */
public class Statistics {
    /**
     * Each field starts at 0 until StatisticsTask sets it, so a 0 here can be a real zero or a
     * value that was never filled in.
     */
    public int videoEncodeFrameRate;
    public int videoEncodeBitRate;
    public int videoEncodeWidth;
    public int videoEncodeHeight;
    public int videoSetFrameRate;
    public int videoSetBitRate;
    public int videoSetWidth;
    public int videoSetHeight;
    public int audioEncodeBitRate;
    public int videoRealSendBitRate;
    public int audioRealSendBitRate;
    public int totalRealSendBitRate;
    public int videoPreProcessTime;
    public int videoEncodeTime;
    public int videoMuxAndSendTime;
    public int audioPreProcessTime;
    public int audioEncodeTime;
    public int audioMuxAndSendTime;
    public int writeFrameTime;
    /** Bytes moved since the previous sample, -1 when the device can't tell. */
    public int UidTxBytes;
    public int UidRxBytes;
    public int TotalTxBytes;
    /** Battery level in percent. */
    public int percent;
}
