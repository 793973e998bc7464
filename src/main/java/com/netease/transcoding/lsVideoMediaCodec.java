/*
 * Encodes raw I420 video frames to H.264 with a hardware MediaCodec, and can run frames through a
 * VideoEffect filter first. initEncoder picks an AVC encoder whose color format is planar or
 * semi-planar, and stores that format in colorFormat. EncodeMediaCODECVideoEncoder then uses
 * colorFormat to decide whether to repack each frame before queueing it. initEffect must run
 * before YUVProcess, because it sets the frame size and creates the effect. Adjustments reach the
 * effect only at the end of each two-frame warm-up.
 */
package com.netease.transcoding;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.Range;

import com.netease.LSMediaRecord.lsLogUtil;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.effect.VideoEffectFactory;

import java.io.IOException;
import java.nio.ByteBuffer;

public class lsVideoMediaCodec extends Thread {
	/**
	 * This is one of COLOR_FormatYUV420Planar or COLOR_FormatYUV420SemiPlanar, chosen in
	 * initEncoder.
	 */
	private int colorFormat;
	private int encodedFrameCount = 0;
	/**
	 * This is the base for presentation timestamps, and it is reset by each initEncoder call.
	 */
	private long startTime;
	MediaCodec codec;
	/**
	 * For each listed device model and SDK level, encoding is refused when the width is not a
	 * multiple of 16.
	 */
	DeviceCodecRule[] deviceRules = {new DeviceCodecRule("M351", 19), new DeviceCodecRule("vivo X7", 22), new DeviceCodecRule("MX5", 21)};
	VideoEffect effect;
	private int width;
	private int height;
	private float defaultBrightness = 0,defaultContrast = 1,defaultSaturation = 1,defaultHue = 0,defaultSharpen = 0;
	private float brightness = 0,contrast = 1, saturation = 1,hue = 0,sharpen = 0;
	/**
	 * While this is above zero, YUVProcess filters frames but does not write them back.
	 */
	private int warmupFrames = 2;

	/**
	 * Returns the number of encoded packets copied into outByteArray, placed back to back, with
	 * each packet's length stored in frameSizes. Exceptions are swallowed, and the count reached
	 * so far is returned.
	 */
	public int EncodeMediaCODECVideoEncoder(int dataLength, int bitrate, byte[] yuvData, byte[] outByteArray, int[] frameSizes) {
		byte[] transformData = new byte[dataLength];
		encodedFrameCount = 0;
		//颜色格式为YUV420SemiPlanar时需要转换数据
		if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
			//转换成YUV420SP
			int beginUBuffer = dataLength * 2 / 3, UBufferLength = beginUBuffer / 4;
			System.arraycopy(yuvData, 0, transformData, 0, beginUBuffer); //复制整个Y
			for (int i = 0; i < UBufferLength; i++) {
				transformData[beginUBuffer + 2 * i + 1] = yuvData[beginUBuffer + UBufferLength + i];
				transformData[beginUBuffer + 2 * i] = yuvData[beginUBuffer + i];
			}
		}

		try {
			ByteBuffer[] inputBuffers = codec.getInputBuffers();
			ByteBuffer[] outputBuffers = codec.getOutputBuffers();
			// A timeout of -1 blocks until an input buffer is free.
			int inputBufferIndex = codec.dequeueInputBuffer(-1);

			if (inputBufferIndex >= 0) {
				ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
				inputBuffer.clear();
				if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
					inputBuffer.put(transformData);
				} else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
					inputBuffer.put(yuvData);
				}

				// The timestamp is in microseconds since initEncoder, derived from milliseconds
				// times 1000.
				codec.queueInputBuffer(inputBufferIndex, 0, yuvData.length, (System.currentTimeMillis() - startTime)*1000, 0);
			}

			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			// A negative index, such as try-again-later or a format or buffer change, ends the
			// drain loop.
			int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 500);
			int outOffset = 0;

			while (outputBufferIndex >= 0) {
				ByteBuffer outBuffer = outputBuffers[outputBufferIndex];
				byte[] outData = new byte[bufferInfo.size];
				outBuffer.get(outData);
				System.arraycopy(outData, 0, outByteArray, outOffset, outData.length);
				outOffset += outData.length;
				codec.releaseOutputBuffer(outputBufferIndex, false);
				outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 400);
				frameSizes[encodedFrameCount] = outData.length;
				++encodedFrameCount;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return encodedFrameCount;
	}

	/**
	 * Always returns 0. Frames larger than 1280x720 in pixels are left untouched.
	 */
	public int YUVProcess(int frameCount, byte[] pFrame) {
		if (this.width * this.height > 1280 * 720) {
			return 0;
		}

		byte[] rgba = effect.filterBufferToRGBA(VideoEffect.DataFormat.YUV420, pFrame, width, height);
		VideoEffect.YUVData[] yuv = effect.TOYUV420(rgba, VideoEffect.DataFormat.RGBA, width, height, 0, 0, width, height, false, true);

		if(warmupFrames > 0)
		{
			warmupFrames--;
            // Adjustments are pushed to the effect only when the warm-up reaches zero. Values set
            // after that are stored, but not applied until the next initEffect and warm-up.
            if( warmupFrames == 0 )
            {
                effect.setBrightness(brightness);
                effect.setContrast(contrast);
                effect.setSaturation(saturation);
                effect.setHue(hue);
                effect.setSharpen(sharpen);
            }
			return 0;
		}

		// Only the filtered data from the first returned plane set overwrites the caller's frame
		// in place.
		System.arraycopy(yuv[0].data, 0, pFrame, 0, yuv[0].data.length);
		return 0;
	}

	public final void setAdjustments(float brightness, float contrast, float saturation, float hue, float sharpen)
	{
		this.brightness = brightness;
		this.contrast = contrast;
		this.saturation = saturation;
		this.hue = hue;
		this.sharpen = sharpen;
	}

	/**
	 * Resets the adjustments to their defaults and restarts the warm-up. The effect is created and
	 * initialized only on the first call, and later calls reuse it.
	 */
	public final void initEffect(Context appContext, int width, int height) {
		this.width = width;
		this.height = height;
		this.brightness = defaultBrightness;
		this.contrast = defaultContrast;
		this.saturation = defaultSaturation;
		this.hue = defaultHue;
		this.sharpen = defaultSharpen;
		warmupFrames = 2;
		if(effect == null) {
			effect = VideoEffectFactory.getVCloudEffect();
			effect.init(appContext, true, false);
			lsLogUtil.instance().i("lsVideoMediaCodec", "initEffect useFilter: " + true);
		}
	}

	/**
	 * Returns false when no suitable AVC encoder is found, a listed device has a width that is not
	 * a multiple of 16, creation fails, or the settings fall outside the encoder's ranges.
	 */
	public final boolean initEncoder(int width, int height, int bitrate) {
		boolean encoderInited = false;
		startTime = System.currentTimeMillis();
		encodedFrameCount = 0;

		//查找硬编器，并判断当前SDK版本和机型是否支持
		//查找支持video/avc的编码器，颜色格式需为YUV420Planar或YUV420SemiPlanar
		for (int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
			MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
			String[] types = mediaCodecInfo.getSupportedTypes();
			for (String type : types) {
				if (TextUtils.equals(type, MediaFormat.MIMETYPE_VIDEO_AVC) && mediaCodecInfo.isEncoder()) {
					for (int supportedCodecId : mediaCodecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).colorFormats) {
						boolean deviceNotSupported = false;

						//判断当前机型和安卓版本是否在限制列表中
						String curModel = android.os.Build.MODEL;
						int curVersion = android.os.Build.VERSION.SDK_INT;
						for (DeviceCodecRule entry : deviceRules) {
							// The model must match exactly and the SDK level must be equal. For
							// example, on "MX5" at SDK 21, a width of 360 gives 360 % 16 = 8, so
							// the method returns false.
							if (curModel.equals(entry.model) && curVersion == entry.sdkVersion) {
								deviceNotSupported = true;
							}
						}

						//列表中的机型不支持width为非16倍数的视频编码
						if (deviceNotSupported && (width % 16 != 0)) {
							return false;
						}

						//找到支持的编码器，跳出循环
						if (supportedCodecId == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar || supportedCodecId == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
							colorFormat = supportedCodecId;
							encoderInited = true;
							break;
						}
					}
				}

				if (encoderInited) {
					break;
				}
			}
			if (encoderInited) {
				break;
			}
		}

		//没有找到匹配的硬编器,直接返回
		if (!encoderInited) {
			return false;
		}

		//创建编码器
		try {
			// The encoder is created by MIME type, not from the codec inspected in the scan.
			codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		//Android5.0及以上，检查编码器的支持特性范围
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			MediaCodecInfo mediaCodecInfo = codec.getCodecInfo();
			MediaCodecInfo.CodecCapabilities codecCapabilities = mediaCodecInfo.getCapabilitiesForType(mediaCodecInfo.getSupportedTypes()[0]);
			MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();

			Range<Integer> supportedWidths = videoCapabilities.getSupportedWidths();
			Range<Integer> supportedHeights = videoCapabilities.getSupportedHeights();
			Range<Integer> supportedBitrates = videoCapabilities.getBitrateRange();
			Range<Integer> supportedFramerates = videoCapabilities.getSupportedFrameRates();

			boolean invalidSettings = false;

			//check宽高
			if (!supportedWidths.contains(width) || !supportedHeights.contains(height)) {
				invalidSettings = true;
			}

			//check码率
			if (!supportedBitrates.contains(bitrate)) {
				invalidSettings = true;
			}

			//check帧率
			if (!supportedFramerates.contains(25)) {
				invalidSettings = true;
			}

			// The codec is released and cleared on failure, so a failed call does not leave it
			// set.
			if (invalidSettings) {
				codec.release();
				codec = null;
				return false;
			}
		}

		//硬编码设置
		MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
		mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
		// An interval of 1 requests one key frame per second.
		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		codec.start();

		return true;
	}

	private final class DeviceCodecRule {
		String model;
		int sdkVersion;

		public DeviceCodecRule(String model, int sdkVersion) {
			this.model = model;
			this.sdkVersion = sdkVersion;
		}
	}
}
