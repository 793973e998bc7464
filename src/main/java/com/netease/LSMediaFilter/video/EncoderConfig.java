package com.netease.LSMediaFilter.video;

/**
 * Settings of the view's video encoder; the constructor takes the height first.
 */
public class EncoderConfig {
    public final int width;
    public final int height;
    public final int bitRate;
    public final int frameRate;

    /**
     * new EncoderConfig(720, 1280, ...) sets height 720 and width 1280.
     */
    public EncoderConfig(int height, int width, int bitRate, int frameRate) {
        this.height = height;
        this.width = width;
        this.bitRate = bitRate;
        this.frameRate = frameRate;
    }
}
