/*
 * Declares the video-on-demand processing entry point: a singleton accessor, abstract operations
 * for authentication, multi-step transcoding, snapshots and cancellation, and one plain value
 * holder per processing step. getInstance hands out the single TranscodingImpl kept in
 * InstanceHolder, so every caller shares one processor. A caller fills one holder per step,
 * leaving the defaults where a step is unused, and passes all ten to VODProcess with a Context; a
 * snapshot needs only a SnapshotPara. The holders store values as given and check nothing, so
 * ranges and required fields are enforced, if at all, by the processing side.
 */
package com.netease.transcoding;

import android.content.Context;

/**
 点播处理接口：
 	init 鉴权
 	VODProcess 转码（拼接、水印、贴图、裁剪、缩放、截取、淡入淡出、音量、混音、色彩调节）
 	snapShot 截图
 	stopVODProcess 中断
*/
public abstract class TranscodingAPI {
	/**
	 * 获取点播处理实例
	 * */
	public static TranscodingAPI getInstance() {
		// Every call returns the same object, and the first call is what makes the JVM initialize
		// InstanceHolder and build it.
		return InstanceHolder.instance;
	}

	/**
	 * A nested holder defers building TranscodingImpl until getInstance first reads it, not when
	 * TranscodingAPI loads; JVM class initialization runs this once even if several threads call
	 * getInstance together.
	 */
	private static final class InstanceHolder {
		static TranscodingImpl instance = new TranscodingImpl();
	}

	/**
	 * @discusion 鉴权，返回是否通过
	 */
	public abstract boolean init(Context context, String appKey);

	/**
	 * @discusion 转码，返回0成功，其他为错误码；每个参数对象都不能为null
	 */
	public abstract int VODProcess(InputFilePara inputFilePara, WaterMarkPara waterMarkPara, ChartletPara chartletPara,
			CropPara cropPara, ScalePara scalePara, FileCutPara fileCutPara, MixAudioPara mixAudioPara,
			ColourAdjustPara colourAdjustPara, TranscodePara transcodePara, OutputFilePara outputFilePara, Context context);

	/**
	 * @discusion 截图，返回0成功，其他为错误码
	 */
	public abstract int snapShot(SnapshotPara snapshotPara);

	/**
	 * @discusion 中断正在进行的转码并删除输出文件
	 */
	public abstract void stopVODProcess();

	/**
	 * 输入文件：一个或多个主文件，多文件时的淡入淡出时长与编码宽高
	 */
	public static class InputFilePara {
		/**
		 * The array is stored by reference, so changing the caller's array after setting it also
		 * changes what the getter returns.
		 */
		private String[] inputMainFileArray;
		/**
		 * This is used together with the encode width and height below when several main files are
		 * given; with a single file nothing in this class requires them to be set.
		 */
		private int videoFadeDuration;
		private int videoEncodeWidth;
		private int videoEncodeHeight;

		public String[] getInputMainFileArray() {
			return inputMainFileArray;
		}

		public void setInputMainFileArray(String[] inputMainFileArray) {
			this.inputMainFileArray = inputMainFileArray;
		}

		public int getVideoFadeDuration() {
			return videoFadeDuration;
		}

		public void setVideoFadeDuration(int videoFadeDuration) {
			this.videoFadeDuration = videoFadeDuration;
		}

		public int getVideoEncodeWidth() {
			return videoEncodeWidth;
		}

		public void setVideoEncodeWidth(int videoEncodeWidth) {
			this.videoEncodeWidth = videoEncodeWidth;
		}

		public int getVideoEncodeHeight() {
			return videoEncodeHeight;
		}

		public void setVideoEncodeHeight(int videoEncodeHeight) {
			this.videoEncodeHeight = videoEncodeHeight;
		}
	}

	/**
	 * 水印：图片文件，位置模式0..3（左上、右上、右下、左下），出现的起始秒与时长
	 */
	public static class WaterMarkPara {
		private String waterMarkFile;
		/**
		 * The default 0 selects the first of the four corner modes named in the class comment, so
		 * an unset mode is not "no watermark"; leaving waterMarkFile null is what distinguishes
		 * that case.
		 */
		private int waterMarkMode;
		private int xPos;
		private int yPos;
		/**
		 * This starts at -1, unlike the other int fields here, which start at 0, so an offset that
		 * was never set can be told apart from one that starts at second 0.
		 */
		private int waterMarkOffset = -1;
		/**
		 * This also defaults to -1, so a duration that was never set differs from a zero-length
		 * one.
		 */
		private int waterMarkDuration = -1;

		public String getWaterMarkFile() {
			return waterMarkFile;
		}

		public void setWaterMarkFile(String waterMarkFile) {
			this.waterMarkFile = waterMarkFile;
		}

		public int getWaterMarkMode() {
			return waterMarkMode;
		}

		public void setWaterMarkMode(int waterMarkMode) {
			this.waterMarkMode = waterMarkMode;
		}

		public int getxPos() {
			return xPos;
		}

		public void setxPos(int xPos) {
			this.xPos = xPos;
		}

		public int getyPos() {
			return yPos;
		}

		public void setyPos(int yPos) {
			this.yPos = yPos;
		}

		public int getWaterMarkOffset() {
			return waterMarkOffset;
		}

		public void setWaterMarkOffset(int waterMarkOffset) {
			this.waterMarkOffset = waterMarkOffset;
		}

		public int getWaterMarkDuration() {
			return waterMarkDuration;
		}

		public void setWaterMarkDuration(int waterMarkDuration) {
			this.waterMarkDuration = waterMarkDuration;
		}
	}

	/**
	 * 贴图：轮流显示的图片文件，位置模式0..3，频率，是否循环，出现的起始秒与时长
	 */
	public static class ChartletPara {
		/**
		 * These images are shown in turn, and the array is kept by reference like the input file
		 * array.
		 */
		private String[] chartletFileArray;
		private int chartletMode;
		private int chartletFreq;
		private int chartletLoop;
		private int xChartletPos;
		private int yChartletPos;
		/**
		 * This defaults to 0, not -1 as the matching WaterMarkPara field does, so code copying
		 * timing from a watermark setup must set both chartlet timing fields explicitly.
		 */
		private int chartletOffset;
		private int chartletDuration;

		public String[] getChartletFileArray() {
			return chartletFileArray;
		}

		public void setChartletFileArray(String[] chartletFileArray) {
			this.chartletFileArray = chartletFileArray;
		}

		public int getChartletMode() {
			return chartletMode;
		}

		public void setChartletMode(int chartletMode) {
			this.chartletMode = chartletMode;
		}

		public int getChartletFreq() {
			return chartletFreq;
		}

		public void setChartletFreq(int chartletFreq) {
			this.chartletFreq = chartletFreq;
		}

		public int getChartletLoop() {
			return chartletLoop;
		}

		public void setChartletLoop(int chartletLoop) {
			this.chartletLoop = chartletLoop;
		}

		public int getxChartletPos() {
			return xChartletPos;
		}

		public void setxChartletPos(int xChartletPos) {
			this.xChartletPos = xChartletPos;
		}

		public int getyChartletPos() {
			return yChartletPos;
		}

		public void setyChartletPos(int yChartletPos) {
			this.yChartletPos = yChartletPos;
		}

		public int getChartletOffset() {
			return chartletOffset;
		}

		public void setChartletOffset(int chartletOffset) {
			this.chartletOffset = chartletOffset;
		}

		public int getChartletDuration() {
			return chartletDuration;
		}

		public void setChartletDuration(int chartletDuration) {
			this.chartletDuration = chartletDuration;
		}
	}

	/**
	 * 裁剪：左上角与目标宽高，全为0时不裁剪
	 */
	public static class CropPara {
		/**
		 * A new CropPara has all four values at 0, which the class comment defines as no crop, so
		 * an unused crop step needs only new CropPara().
		 */
		private int xPos;
		private int yPos;
		private int cropTargetWidth;
		private int cropTargetHeight;

		public int getxPos() {
			return xPos;
		}

		public void setxPos(int xPos) {
			this.xPos = xPos;
		}

		public int getyPos() {
			return yPos;
		}

		public void setyPos(int yPos) {
			this.yPos = yPos;
		}

		public int getCropTargetWidth() {
			return cropTargetWidth;
		}

		public void setCropTargetWidth(int cropTargetWidth) {
			this.cropTargetWidth = cropTargetWidth;
		}

		public int getCropTargetHeight() {
			return cropTargetHeight;
		}

		public void setCropTargetHeight(int cropTargetHeight) {
			this.cropTargetHeight = cropTargetHeight;
		}
	}

	/**
	 * 缩放：目标宽高，全为0时不缩放
	 */
	public static class ScalePara {
		/**
		 * Both values start at 0, the no-scale case, so a default ScalePara keeps the source size;
		 * setting only one of the two leaves the pair not all zero.
		 */
		private int scaleTargetWidth;
		private int scaleTargetHeight;

		public int getScaleTargetWidth() {
			return scaleTargetWidth;
		}

		public void setScaleTargetWidth(int scaleTargetWidth) {
			this.scaleTargetWidth = scaleTargetWidth;
		}

		public int getScaleTargetHeight() {
			return scaleTargetHeight;
		}

		public void setScaleTargetHeight(int scaleTargetHeight) {
			this.scaleTargetHeight = scaleTargetHeight;
		}
	}

	/**
	 * 截取：起始秒与时长，全为0时不截取
	 */
	public static class FileCutPara {
		/**
		 * Both values start at 0, which means no cut, so a default FileCutPara keeps the whole
		 * input; seconds are whole ints here, unlike the float seconds of SnapshotPara.
		 */
		private int offset;
		private int duration;

		public int getOffset() {
			return offset;
		}

		public void setOffset(int offset) {
			this.offset = offset;
		}

		public int getDuration() {
			return duration;
		}

		public void setDuration(int duration) {
			this.duration = duration;
		}
	}

	/**
	 * 音量与混音：主音量（0时不调节），混入的第二个音频文件、其音量与淡入淡出时长
	 */
	public static class MixAudioPara {
		/**
		 * This is null until set, and null means there is no file to mix; the volume fields still
		 * apply to the main audio.
		 */
		private String inputSecondaryFile;
		/**
		 * The default 0f is the no-adjustment value, so 0 cannot be used to mute the main audio
		 * through this field.
		 */
		private float volumeLevel;
		private float mixAudioVolumeLevel;
		private int audioFadeDuration;

		public String getInputSecondaryFile() {
			return inputSecondaryFile;
		}

		public void setInputSecondaryFile(String inputSecondaryFile) {
			this.inputSecondaryFile = inputSecondaryFile;
		}

		public float getVolumeLevel() {
			return volumeLevel;
		}

		public void setVolumeLevel(float volumeLevel) {
			this.volumeLevel = volumeLevel;
		}

		public float getMixAudioVolumeLevel() {
			return mixAudioVolumeLevel;
		}

		public void setMixAudioVolumeLevel(float mixAudioVolumeLevel) {
			this.mixAudioVolumeLevel = mixAudioVolumeLevel;
		}

		public int getAudioFadeDuration() {
			return audioFadeDuration;
		}

		public void setAudioFadeDuration(int audioFadeDuration) {
			this.audioFadeDuration = audioFadeDuration;
		}
	}

	/**
	 * 色彩调节：默认值表示不调节
	 */
	public static class ColourAdjustPara {
		/**
		 * A new instance already holds the neutral values: 0 for brightness, sharpness and hue and
		 * 1 for contrast and saturation. Resetting an instance therefore means restoring 1 to
		 * those two fields, not 0.
		 */
		private float brightness = 0f;
		private float contrast = 1f;
		private float saturation = 1f;
		private float sharpenness = 0f;
		private float hue = 0f;

		public float getBrightness() {
			return brightness;
		}

		public void setBrightness(float brightness) {
			this.brightness = brightness;
		}

		public float getContrast() {
			return contrast;
		}

		public void setContrast(float contrast) {
			this.contrast = contrast;
		}

		public float getSaturation() {
			return saturation;
		}

		public void setSaturation(float saturation) {
			this.saturation = saturation;
		}

		public float getSharpenness() {
			return sharpenness;
		}

		public void setSharpenness(float sharpenness) {
			this.sharpenness = sharpenness;
		}

		public float getHue() {
			return hue;
		}

		public void setHue(float hue) {
			this.hue = hue;
		}
	}

	/**
	 * 编码：视频码率与进度回调
	 */
	public static class TranscodePara {
		private int outBitrate;
		/**
		 * This is the same callback type SnapshotPara uses, so one NativeCallBack implementation
		 * can report progress for both transcoding and snapshots; it is null until set.
		 */
		private TranscodingNative.NativeCallBack callBack;

		public int getOutBitrate() {
			return outBitrate;
		}

		public void setOutBitrate(int outBitrate) {
			this.outBitrate = outBitrate;
		}

		public TranscodingNative.NativeCallBack getCallBack() {
			return callBack;
		}

		public void setCallBack(TranscodingNative.NativeCallBack callBack) {
			this.callBack = callBack;
		}
	}

	/**
	 * 输出文件
	 */
	public static class OutputFilePara {
		/**
		 * stopVODProcess is documented to delete this file when it interrupts a run, so the path
		 * should not point at anything the caller needs to keep.
		 */
		private String outputFile;

		public String getOutputFile() {
			return outputFile;
		}

		public void setOutputFile(String outputFile) {
			this.outputFile = outputFile;
		}
	}

	/**
	 * 截图：输入与输出文件，起始秒，间隔秒（0时只截一张），时长，图片宽高与进度回调
	 */
	public static class SnapshotPara {
		private String inputFile;
		/**
		 * Offset, duration and interval are float seconds, so fractional times such as 1.5 can be
		 * asked for, unlike the int seconds of FileCutPara.
		 */
		private float offset;
		private float duration;
		/**
		 * At the default 0 only one picture is taken, and then duration has no spacing to apply.
		 */
		private float interval;
		/**
		 * Both picture sizes default to 0, and this holder gives no meaning to that value.
		 */
		private int picWidth;
		private int picHeight;
		private String outputFile;
		private TranscodingNative.NativeCallBack callBack;

		public String getInputFile() {
			return inputFile;
		}

		public void setInputFile(String inputFile) {
			this.inputFile = inputFile;
		}

		public float getOffset() {
			return offset;
		}

		public void setOffset(float offset) {
			this.offset = offset;
		}

		public float getDuration() {
			return duration;
		}

		public void setDuration(float duration) {
			this.duration = duration;
		}

		public float getInterval() {
			return interval;
		}

		public void setInterval(float interval) {
			this.interval = interval;
		}

		public int getPicWidth() {
			return picWidth;
		}

		public void setPicWidth(int picWidth) {
			this.picWidth = picWidth;
		}

		public int getPicHeight() {
			return picHeight;
		}

		public void setPicHeight(int picHeight) {
			this.picHeight = picHeight;
		}

		public String getOutputFile() {
			return outputFile;
		}

		public void setOutputFile(String outputFile) {
			this.outputFile = outputFile;
		}

		public TranscodingNative.NativeCallBack getCallBack() {
			return callBack;
		}

		public void setCallBack(TranscodingNative.NativeCallBack callBack) {
			this.callBack = callBack;
		}
	}
}
