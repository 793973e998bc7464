// Stand-in for the GPU filter, a renderer that can't be had here. On the CPU it converts YUV420
// (I420) to RGBA and back, and applies brightness, contrast, saturation, hue and sharpen to the
// pixels in the plain way their names say.
package com.netease.vcloud.video.effect;

import android.content.Context;

public class VideoEffect {
    public enum DataFormat { YUV420, RGBA }

    public static class YUVData {
        public byte[] data;
        public int width;
        public int height;
    }

    private float brightness = 0, contrast = 1, saturation = 1, hue = 0, sharpen = 0;

    public void init(Context context, boolean useFilter, boolean useTexture) {
    }

    public void unInit() {
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public void setHue(float hue) {
        this.hue = hue;
    }

    public void setSharpen(float sharpen) {
        this.sharpen = sharpen;
    }

    /** I420 to RGBA with the adjustments applied. */
    public byte[] filterBufferToRGBA(DataFormat format, byte[] data, int width, int height) {
        int frame = width * height;
        float[] rgb = new float[frame * 3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int uv = (y / 2) * (width / 2) + x / 2;
                float lum = data[y * width + x] & 0xff;
                float u = (data[frame + uv] & 0xff) - 128;
                float v = (data[frame + frame / 4 + uv] & 0xff) - 128;
                int i = (y * width + x) * 3;
                rgb[i] = lum + 1.402f * v;
                rgb[i + 1] = lum - 0.344f * u - 0.714f * v;
                rgb[i + 2] = lum + 1.772f * u;
            }
        }
        adjust(rgb, width, height);
        byte[] rgba = new byte[frame * 4];
        for (int p = 0; p < frame; p++) {
            for (int c = 0; c < 3; c++) {
                rgba[p * 4 + c] = (byte) Math.round(Math.max(0, Math.min(255, rgb[p * 3 + c])));
            }
            rgba[p * 4 + 3] = (byte) 255;
        }
        return rgba;
    }

    private void adjust(float[] rgb, int width, int height) {
        double angle = Math.toRadians(hue);
        float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
        for (int i = 0; i < rgb.length; i += 3) {
            float r = rgb[i], g = rgb[i + 1], b = rgb[i + 2];
            // hue: rotate the colour about the grey axis
            if (hue != 0) {
                float k = (1 - cos) / 3, s = sin / (float) Math.sqrt(3);
                float nr = r * (cos + k) + g * (k - s) + b * (k + s);
                float ng = r * (k + s) + g * (cos + k) + b * (k - s);
                float nb = r * (k - s) + g * (k + s) + b * (cos + k);
                r = nr;
                g = ng;
                b = nb;
            }
            float grey = 0.299f * r + 0.587f * g + 0.114f * b;
            r = grey + (r - grey) * saturation;
            g = grey + (g - grey) * saturation;
            b = grey + (b - grey) * saturation;
            rgb[i] = (r - 128) * contrast + 128 + brightness * 255;
            rgb[i + 1] = (g - 128) * contrast + 128 + brightness * 255;
            rgb[i + 2] = (b - 128) * contrast + 128 + brightness * 255;
        }
        if (sharpen != 0) {
            float[] source = rgb.clone();
            for (int y = 1; y < height - 1; y++) {
                for (int x = 1; x < width - 1; x++) {
                    for (int c = 0; c < 3; c++) {
                        int i = (y * width + x) * 3 + c;
                        float around = source[i - 3] + source[i + 3] + source[i - width * 3] + source[i + width * 3];
                        rgb[i] = source[i] + sharpen * (4 * source[i] - around) / 4;
                    }
                }
            }
        }
    }

    /**
     * RGBA to I420 of the area (x, y, outWidth, outHeight); the two flags are not used by this
     * stand-in.
     */
    public YUVData[] TOYUV420(byte[] data, DataFormat format, int width, int height, int x, int y,
                              int outWidth, int outHeight, boolean mirror, boolean keep) {
        int frame = outWidth * outHeight;
        byte[] yuv = new byte[frame * 3 / 2];
        for (int row = 0; row < outHeight; row++) {
            for (int col = 0; col < outWidth; col++) {
                int i = ((row + y) * width + col + x) * 4;
                float r = data[i] & 0xff, g = data[i + 1] & 0xff, b = data[i + 2] & 0xff;
                yuv[row * outWidth + col] = clamp(0.299f * r + 0.587f * g + 0.114f * b);
                if (row % 2 == 0 && col % 2 == 0) {
                    int uv = (row / 2) * (outWidth / 2) + col / 2;
                    yuv[frame + uv] = clamp(-0.169f * r - 0.331f * g + 0.5f * b + 128);
                    yuv[frame + frame / 4 + uv] = clamp(0.5f * r - 0.419f * g - 0.081f * b + 128);
                }
            }
        }
        YUVData result = new YUVData();
        result.data = yuv;
        result.width = outWidth;
        result.height = outHeight;
        return new YUVData[]{result};
    }

    private static byte clamp(float value) {
        return (byte) Math.round(Math.max(0, Math.min(255, value)));
    }
}
