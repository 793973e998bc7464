/*
 * Builds and runs ffmpeg-style jobs through native calls: a full edit pass (VODProcess) and frame
 * extraction (snapShot), each reporting an integer result code. VODProcess copies every parameter
 * object into fields and refills the shared StringBuilders with command-line tokens. It then calls
 * runTranscode, which probes inputs, validates them, and assembles one filter_complex string from
 * a video chain and an audio chain before handing everything to FfmpegShortVideoProcess. The
 * volatile busy flag allows one operation per instance at a time, and stopVODProcess interrupts
 * native work while it is set. init must succeed first, because every entry point returns early
 * while the license flag is unverified.
 */
package com.netease.transcoding;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.netease.LSMediaRecord.lsLogUtil;
import com.netease.license.LicenseVerifier;

import java.io.File;

public final class TranscodingImpl extends TranscodingAPI {
	private final String tag = "TranscodingImpl";
	/**
	 * Number of stages in the video and audio chains of the current graph. A stage whose label
	 * index is below count minus one writes a numbered label such as "[v1]"; the last stage writes
	 * the bare final label. The counts are reset to zero at the start of each VODProcess call.
	 */
	private int videoStreamCount, audioStreamCount;
	private float snapshotInterval;
	private float snapshotOffset;
	private float snapshotDuration;
	private int snapshotWidth, snapshotHeight;
	/**
	 * True when snapshots are taken repeatedly at a frame rate of 1/interval, and false when a
	 * single frame is taken.
	 */
	private boolean snapshotByInterval;
	private int chartletCount;
	private int mainInputCount;
	private int scaleWidth, scaleHeight;
	/**
	 * Frame size at the current point of the video chain. It starts at the probed size, or at the
	 * encode size for several inputs, and is replaced after a kept crop and after a kept scale, so
	 * watermark and chartlet positions are measured against it.
	 */
	private int sourceWidth, sourceHeight;

	/**
	 * Feature flags for the current run. runTranscode only ever sets them to true, so VODProcess
	 * clears them before each call.
	 */
	private boolean hasSingleMainInput, hasMultiMainInput, hasWaterMark, hasChartlet, hasCrop, hasScale, hasFadeIn,
			hasCut, hasVolume, hasMixAudio;
	private boolean hasVideoOutput;
	/**
	 * Set once the hardware encoder has initialised, so the finally block in VODProcess stops and
	 * releases it only in that case.
	 */
	private boolean codecStarted;
	/**
	 * Created only when the encoder or the colour adjustment is used. It is passed to the native
	 * process call and cleaned up in VODProcess's finally block.
	 */
	private lsVideoMediaCodec videoMediaCodec;
	private String inputFile;
	private Context context;
	private long secondaryDurationMS;
	/**
	 * True when the secondary audio is shorter than the output and is concatenated from several
	 * copies of itself.
	 */
	private boolean audioLooped;
	/**
	 * Number of times the secondary audio file is fed in as a separate input. It is one when no
	 * looping is needed.
	 */
	private int audioSegmentCount;

	/**
	 * Volatile because stopVODProcess reads it from another thread without taking the lock that
	 * guards the check-and-set.
	 */
	private volatile boolean busy = false;
	/**
	 * totalDurationMS adds up the probed lengths of several main inputs. snapshotDurationMS holds
	 * the probed length of the snapshot source.
	 */
	private long totalDurationMS = 0, snapshotDurationMS = 0;
	/**
	 * Colour values in effect for a run. Each VODProcess call overwrites them from its
	 * ColourAdjustPara.
	 */
	private float brightness = 1.0f, contrast = 1.0f, saturation = 1.0f, hue = 0.0f, sharpness = 0.0f;
	private boolean hasColourAdjust = false;

	/**
	 * Filled in by the native FfmpegTranscodingGetInputInfo. The iHave* fields are 0 or 1 flags,
	 * durations are in milliseconds and sizes are in pixels.
	 */
	public static class SInputFileInfo {
		public long iDurationMS;
		public int iHaveVideo;
		public int iVideoWidth;
		public int iVideoHeight;
		public int iVideoFrameSize;
		public int iHaveAudio;
		public int iAudioFrameSize;
		public int iAudioOutBufferSize;
		public int iVideoBitrateKb;
		public int iAudioBitrateKb;
		public int iBitrateKb;
	}

	private SInputFileInfo inputFileInfo = null;
	/**
	 * Command-line tokens and filter-graph fragments shared by both operations. Each builder is
	 * cleared and refilled at the start of a call so that text never carries over from an earlier
	 * run, and the final strings go to the native calls.
	 */
	private StringBuilder inputArgs = new StringBuilder();
	private StringBuilder formatArgs = new StringBuilder();
	private StringBuilder overwriteArgs = new StringBuilder();
	private StringBuilder seekArgs = new StringBuilder();
	private StringBuilder seekTimeArgs = new StringBuilder();
	private StringBuilder durationArgs = new StringBuilder();
	private StringBuilder durationValueArgs = new StringBuilder();
	private StringBuilder videoCodecArgs = new StringBuilder();
	private StringBuilder videoCodecName = new StringBuilder();
	private StringBuilder pixelFormatArgs = new StringBuilder();
	private StringBuilder pixelFormatName = new StringBuilder();
	private StringBuilder videoFilterArgs = new StringBuilder();
	private StringBuilder scaleFilter = new StringBuilder();
	private StringBuilder cropFilter = new StringBuilder();
	private StringBuilder padFilter = new StringBuilder();
	private StringBuilder bitrateArgs = new StringBuilder();
	private StringBuilder bitrateValue = new StringBuilder();
	private StringBuilder frameRateValue = new StringBuilder();
	private StringBuilder frameRateArgs = new StringBuilder();
	private StringBuilder mapArgs = new StringBuilder();
	private StringBuilder audioCodecArgs = new StringBuilder();
	private StringBuilder audioCodecName = new StringBuilder();
	private StringBuilder filterComplexArgs = new StringBuilder();
	private StringBuilder audioLoopLabel = new StringBuilder();
	private StringBuilder audioOutLabel = new StringBuilder();
	private StringBuilder videoFadeGraph = new StringBuilder();
	private StringBuilder audioFadeGraph = new StringBuilder();
	private StringBuilder audioFilterParts = new StringBuilder();
	private StringBuilder audioMixArgs = new StringBuilder();
	private StringBuilder videoMapLabel = new StringBuilder();
	private StringBuilder audioMapLabel = new StringBuilder();
	private StringBuilder audioOutMapLabel = new StringBuilder();
	private StringBuilder videoConcatGraph = new StringBuilder();
	private StringBuilder audioConcatGraph = new StringBuilder();
	private StringBuilder overlayFilter = new StringBuilder();
	private StringBuilder cropFilterName = new StringBuilder();
	private StringBuilder vframesArgs = new StringBuilder();
	private StringBuilder mjpegCodecName = new StringBuilder();
	private StringBuilder image2FormatName = new StringBuilder();
	private StringBuilder snapshotFilterArgs = new StringBuilder();
	private StringBuilder videoGraph = new StringBuilder();
	private StringBuilder audioGraph = new StringBuilder();
	private StringBuilder fullGraph = new StringBuilder();
	private String[] mainInputFiles = null;
	private int fadeDuration = 0;
	private int encodeWidth = 0, encodeHeight = 0;
	private int cropX = 0, cropY = 0, cropWidth = 0, cropHeight = 0;
	private String waterMarkFile = null;
	/**
	 * An offset or duration of -1 is the default, but runTranscode rejects a negative offset or a
	 * non-positive duration once a watermark file is set.
	 */
	private int waterMarkMode = 0, waterMarkX = 0, waterMarkY = 0, waterMarkOffset = -1, waterMarkDuration = -1;
	private String[] chartletFiles = null;
	private int chartletMode = 0,chartletFrequency = 0,chartletLoop = 0,chartletX = 0, chartletY = 0, chartletOffset = 0, chartletDuration = 0;
	private int cutOffset = 0, cutDuration = 0;
	private String secondaryAudioFile = null;
	private float volumeLevel = 0.0f, mixAudioVolumeLevel = 0.0f;
	private int audioFadeDuration = 0;
	private boolean useVideoCodec = false;
	private int outBitrate = 0;
	private String outputFile = null;

	/**
	 * Validates the copied parameters, builds the filter graph and runs the native process. It
	 * returns 0 on success or a nonzero code: 4 when an input is missing or cannot be probed, 11
	 * when the native run fails, and the codes below for each bad parameter. VODProcess must reset
	 * the flags, builders and stream counts beforehand, because this method only appends to them
	 * and only raises flags.
	 */
	private int runTranscode(TranscodingNative.NativeCallBack callback) {
		SInputFileInfo mainInputInfo = new SInputFileInfo();
		SInputFileInfo waterMarkInputInfo = new SInputFileInfo();
		SInputFileInfo secondaryInputInfo = new SInputFileInfo();
		int retVal = 0;
		// A null or empty input list ends the run with code 4 before any flag or graph state is
		// touched.
		if ((mainInputFiles == null) || (mainInputFiles.length == 0)) {
			return 4;
		}
		if (mainInputFiles.length == 1) {
			hasSingleMainInput = true;
			hasMultiMainInput = false;
			inputFile = mainInputFiles[0];
			// The separate whole-output fade stage exists only for a single input. With several
			// inputs the fade is applied per input inside the concat section instead.
			if (fadeDuration > 0) {
				hasFadeIn = true;
			} else {
				hasFadeIn = false;
			}
		} else if (mainInputFiles.length > 1) {
			hasSingleMainInput = false;
			hasMultiMainInput = true;
		}
		// Any nonzero crop field turns cropping on. The size and position are checked later
		// against the source, once the source size is known.
		if ((cropWidth != 0) || (cropX != 0) || (cropHeight != 0) || (cropY != 0)) {
			hasCrop = true;
		}
		if ((scaleWidth != 0) || (scaleHeight != 0)) {
			hasScale = true;
		}
		if (waterMarkFile != null) {
			hasWaterMark = true;
		}
		if ((chartletFiles != null) && (chartletFiles.length != 0)) {
			hasChartlet = true;
		}
		if ((cutDuration != 0) || (cutOffset != 0)) {
			hasCut = true;
		}
		// A volume of exactly 0.0 means no volume stage. A secondary audio file then overrides
		// this, because the mix stage applies the main volume itself.
		if (volumeLevel != 0.0f) {
			hasVolume = true;
		}
		// mixing replaces the plain volume filter
		if (secondaryAudioFile != null) {
			hasMixAudio = true;
			hasVolume = false;
		}
		// Colour adjustment is turned on when any value leaves its neutral setting, and each value
		// must then lie in its range: contrast 0..4 (39), brightness -1..1 (38), saturation 0..2
		// (40), sharpness -4..4 (41) and hue 0..360 (42). For example, a contrast of 5 returns 39
		// before any input is probed.
		if ((contrast != 1.0f) || (brightness != 0.0f) || (saturation != 1.0f) || (sharpness != 0.0f)
				|| (hue != 0.0f)) {
			hasColourAdjust = true;
			if ((contrast < -0.0f) || (contrast > 4.0f)) {
				return 39;
			} else if ((brightness < -1.0f) || (brightness > 1.0f)) {
				return 38;
			} else if ((saturation < 0.0f) || (saturation > 2.0f)) {
				return 40;
			} else if ((sharpness < -4.0f) || (sharpness > 4.0f)) {
				return 41;
			} else if ((hue < 0.0f) || (hue > 360.0f)) {
				return 42;
			}
		}
		int i = 0;
		int j = 0;
		// Output length in whole seconds once set. Later checks on the watermark, chartlet, fade
		// and audio loop compare against it.
		int totalDuration = 0;
		boolean haveAudioInAllInput = true;
		// index of the next ffmpeg input stream
		int nextInputIndex = 0;
		// index of the next intermediate [vN] / [aN] label in the filter graph
		int videoLabelIndex = 0;
		int audioLabelIndex = 0;
		if (hasSingleMainInput) {
			if (inputFile == null) {
				return 4;
			} else {
				// The main input needs a positive duration and a positive size (5), and at least
				// one audio or video stream (8).
				if (TranscodingNative.FfmpegTranscodingGetInputInfo(inputFile, mainInputInfo) != 0) {
					return 4;
				}
				if ((mainInputInfo.iDurationMS <= 0) || (mainInputInfo.iVideoWidth <= 0)
						|| (mainInputInfo.iVideoHeight <= 0)) {
					return 5;
				}
				if ((mainInputInfo.iHaveAudio == 0) && (mainInputInfo.iHaveVideo == 0)) {
					return 8;
				}
				sourceWidth = mainInputInfo.iVideoWidth;
				sourceHeight = mainInputInfo.iVideoHeight;
				// Milliseconds are rounded to whole seconds. For example, 12,600 ms plus 500 is
				// 13,100, which becomes 13 s. With a cut, the offset plus duration is checked
				// against the truncated seconds instead: 12,600 ms gives 12, so an offset of 10
				// with a duration of 5 returns 12. The output length then becomes the cut
				// duration.
				totalDuration = (int) mainInputInfo.iDurationMS;
				if (hasCut) {
					if ((cutOffset + cutDuration) > totalDuration / 1000) {
						return 12;
					}
					totalDuration = cutDuration;
				} else {
					totalDuration += 500;
					totalDuration /= 1000;
				}
				// The first video stage is appended straight after this input pad with no
				// separator. Later stages begin with ";" and the previous stage's label.
				videoGraph.append("[0:v]");
				nextInputIndex = 1;
			}
		}
		// Video effects need a video stream (6), and volume or mixing needs an audio stream (7).
		if (hasSingleMainInput
				&& (hasCrop || hasColourAdjust || hasWaterMark || hasChartlet || hasFadeIn)
				&& ((mainInputInfo.iHaveVideo == 0))) {
			return 6;
		}
		if (hasSingleMainInput && (hasVolume || hasMixAudio) && ((mainInputInfo.iHaveAudio == 0))) {
			return 7;
		}
		if (hasSingleMainInput && (mainInputInfo.iHaveAudio == 0)) {
			haveAudioInAllInput = false;
		}
		// Each enabled stage adds one to its chain's count before any text is written, so each
		// stage can tell whether it is last. The concat of several inputs counts as one video
		// stage and one audio stage.
		if (hasMultiMainInput) {
			videoStreamCount++;
			audioStreamCount++;
		}
		if (hasCrop) {
			videoStreamCount++;
		}
		if (hasScale) {
			videoStreamCount++;
		}
		if (hasWaterMark) {
			videoStreamCount++;
		}
		if (hasChartlet) {
			videoStreamCount++;
		}
		if (hasFadeIn) {
			videoStreamCount++;
		}
		if (hasVolume) {
			audioStreamCount++;
		}
		if (hasMixAudio) {
			audioStreamCount++;
		}
		if (hasMultiMainInput) {
			mainInputCount = mainInputFiles.length;
			SInputFileInfo[] mainInputInfos = new SInputFileInfo[mainInputCount];
			// Each input is probed and checked with the same rules as a single input. Its duration
			// is added to totalDurationMS.
			for (i = 0; i < mainInputCount; i++) {
				mainInputInfos[i] = new SInputFileInfo();
				if (TranscodingNative.FfmpegTranscodingGetInputInfo(mainInputFiles[i], mainInputInfos[i]) != 0) {
					return 4;
				}
				if ((mainInputInfos[i].iDurationMS <= 0) || (mainInputInfos[i].iVideoWidth <= 0)
						|| (mainInputInfos[i].iVideoHeight <= 0)) {
					return 5;
				}
				if ((mainInputInfos[i].iHaveAudio == 0) && (mainInputInfos[i].iHaveVideo == 0)) {
					return 8;
				}
				totalDurationMS += mainInputInfos[i].iDurationMS;
				if ((hasCrop || hasColourAdjust || hasWaterMark || hasChartlet || hasFadeIn)
						&& ((mainInputInfos[i].iHaveVideo == 0))) {
					return 6;
				}
				if ((hasVolume || hasMixAudio) && ((mainInputInfos[i].iHaveAudio == 0))) {
					return 7;
				}
				// Ends true only when every input has audio. The first input sets the starting
				// value, any later input that differs clears it, and once cleared it stays false.
				// It decides whether an audio concat or passthrough is built at all.
				if ((i == 0) && (mainInputInfos[i].iHaveAudio == 1)) {
					haveAudioInAllInput = true;
				} else if (((i == 0) && (mainInputInfos[i].iHaveAudio == 0))
						|| ((i > 0) && (mainInputInfos[i].iHaveAudio == 1) && (haveAudioInAllInput == false))
						|| ((i > 0) && (mainInputInfos[i].iHaveAudio == 0) && (haveAudioInAllInput == true))) {
					haveAudioInAllInput = false;
				}
			}
			// without an explicit encode size the first input's size is used
			if ((encodeWidth == 0) && (encodeHeight == 0)) {
				encodeWidth = mainInputInfos[0].iVideoWidth;
				encodeHeight = mainInputInfos[0].iVideoHeight;
			} else if ((encodeWidth <= 0) || (encodeHeight <= 0)) {
				return 9;
			}
			// Fits each input into the encode size. The chain for each input has up to four
			// stages, in this order: fade, scale, crop and pad. Each chain ends in "[voutI]", and
			// the outputs are concatenated afterwards.
			for (i = 0; i < mainInputCount; i++) {
				int videoWidth = encodeWidth;
				int videoHeight = encodeHeight;
				boolean hasCrop = false;
				boolean hasPad = false;
				boolean hasScale = false;
				int videoCropWidth = 0;
				int videoCropHeight = 0;
				int videoPadX = 0;
				int videoPadY = 0;
				int filterCount = 0;
				int filterIndex = 0;
				// fit each input into the encode size: scale, crop to an exact ratio, then pad
				if (((mainInputInfos[i].iVideoWidth * 1.0) / mainInputInfos[i].iVideoHeight) > ((encodeWidth * 1.0) / encodeHeight)) {
					if ((((videoWidth * mainInputInfos[i].iVideoHeight) % mainInputInfos[i].iVideoWidth) != 0)) {
						for (j = 0; ((videoWidth + j) * mainInputInfos[i].iVideoHeight)
								% mainInputInfos[i].iVideoWidth != 0; j++) {
						}
						videoCropWidth = videoWidth;
						videoWidth += j;
						videoHeight = (videoWidth * mainInputInfos[i].iVideoHeight)
								/ mainInputInfos[i].iVideoWidth;
						videoCropHeight = videoHeight;
						videoPadX = (j / 2);
						hasCrop = true;
					} else {
						videoHeight = (videoWidth * mainInputInfos[i].iVideoHeight) / mainInputInfos[i].iVideoWidth;
						hasCrop = false;
					}
					hasPad = true;
					if (videoWidth != mainInputInfos[i].iVideoWidth) {
						hasScale = true;
					} else {
						hasScale = false;
					}
				} else if (((mainInputInfos[i].iVideoWidth * 1.0) / mainInputInfos[i].iVideoHeight) < ((encodeWidth * 1.0) / encodeHeight)) {
					if ((((videoHeight * mainInputInfos[i].iVideoWidth) % mainInputInfos[i].iVideoHeight) != 0)) {
						for (j = 0; ((videoHeight + j) * mainInputInfos[i].iVideoWidth)
								% mainInputInfos[i].iVideoHeight != 0; j++) {
						}
						videoCropHeight = videoHeight;
						videoHeight += j;
						videoWidth = (videoHeight * mainInputInfos[i].iVideoWidth)
								/ mainInputInfos[i].iVideoHeight;
						videoCropWidth = videoWidth;
						videoPadY = (j / 2);
						hasCrop = true;
					} else {
						videoWidth = (videoHeight * mainInputInfos[i].iVideoWidth) / mainInputInfos[i].iVideoHeight;
						hasCrop = false;
					}
					hasPad = true;
					if (videoHeight != mainInputInfos[i].iVideoHeight) {
						hasScale = true;
					} else {
						hasScale = false;
					}
				} else {
					// Same ratio as the target, so the input is only scaled, and only when its
					// width differs from the encode width. No crop or pad is added.
					if (((mainInputInfos[i].iVideoWidth * encodeHeight) == (mainInputInfos[i].iVideoHeight * encodeWidth))
							&& (mainInputInfos[i].iVideoWidth != encodeWidth)) {
						hasScale = true;
					} else {
						hasScale = false;
					}
				}
				// filterCount is the number of stages in this input's chain. filterIndex counts
				// the stages written so far, so every stage but the last writes "[vinnerI_K]" and
				// the last writes "[voutI]".
				if (fadeDuration > 0) {
					filterCount++;
				}
				if (hasScale) {
					filterCount++;
				}
				if (hasCrop) {
					filterCount++;
				}
				if (hasPad) {
					filterCount++;
				}
				// The fade must be shorter than the input's whole seconds (10). The fade-out
				// starts at whole seconds minus the fade: an 8,400 ms input with a 2 s fade fades
				// out from 6 s.
				if (fadeDuration > 0) {
					if ((fadeDuration >= mainInputInfos[i].iDurationMS / 1000)
							|| (fadeDuration < 0)) {
						return 10;
					}
					videoFadeGraph.append("[");
					videoFadeGraph.append(nextInputIndex);
					videoFadeGraph.append(":v]");
					videoFadeGraph.append("fade=t=in:st=0:d=");
					videoFadeGraph.append(fadeDuration);
					videoFadeGraph.append(":alpha=0,");
					videoFadeGraph.append("fade=t=out:st=");
					videoFadeGraph.append(mainInputInfos[i].iDurationMS / 1000 - fadeDuration);
					videoFadeGraph.append(":d=");
					videoFadeGraph.append(fadeDuration);
					videoFadeGraph.append(":alpha=0");
					if ((filterCount - 1) > 0) {
						videoFadeGraph.append("[vinner");
						videoFadeGraph.append(i);
						videoFadeGraph.append("_");
						videoFadeGraph.append(filterIndex);
					} else {
						videoFadeGraph.append("[vout");
						videoFadeGraph.append(i);
					}
					videoFadeGraph.append("];");
					filterIndex++;
				}
				// The first stage of the chain reads the input's own video pad. Later stages read
				// the inner label written by the stage before.
				if (hasScale) {
					if (filterIndex == 0) {
						videoFadeGraph.append("[");
						videoFadeGraph.append(nextInputIndex);
						videoFadeGraph.append(":v]");
					} else {
						videoFadeGraph.append("[vinner");
						videoFadeGraph.append(i);
						videoFadeGraph.append("_");
						videoFadeGraph.append((filterIndex - 1));
						videoFadeGraph.append("]");
					}
					videoFadeGraph.append(scaleFilter);
					videoFadeGraph.append(videoWidth);
					videoFadeGraph.append("x");
					videoFadeGraph.append(videoHeight);
					if (filterIndex < (filterCount - 1)) {
						videoFadeGraph.append("[vinner");
						videoFadeGraph.append(i);
						videoFadeGraph.append("_");
						videoFadeGraph.append(filterIndex);
					} else {
						videoFadeGraph.append("[vout");
						videoFadeGraph.append(i);
					}
					videoFadeGraph.append("];");
					filterIndex++;
				}
				// Crops the enlarged scale back to the computed width and height, offset by half
				// the extra pixels.
				if (hasCrop) {
					if (filterIndex == 0) {
						videoFadeGraph.append("[");
						videoFadeGraph.append(nextInputIndex);
						videoFadeGraph.append(":v]");
					} else {
						videoFadeGraph.append("[vinner");
						videoFadeGraph.append(i);
						videoFadeGraph.append("_");
						videoFadeGraph.append((filterIndex - 1));
						videoFadeGraph.append("]");
					}
					videoFadeGraph.append(cropFilter);
					videoFadeGraph.append(videoCropWidth);
					videoFadeGraph.append(":");
					videoFadeGraph.append(videoCropHeight);
					videoFadeGraph.append(":");
					videoFadeGraph.append(videoPadX);
					videoFadeGraph.append(":");
					videoFadeGraph.append(videoPadY);
					if (filterIndex < (filterCount - 1)) {
						videoFadeGraph.append("[vinner");
						videoFadeGraph.append(i);
						videoFadeGraph.append("_");
						videoFadeGraph.append(filterIndex);
					} else {
						videoFadeGraph.append("[vout");
						videoFadeGraph.append(i);
					}
					videoFadeGraph.append("];");
					filterIndex++;
				}
				if (hasPad) {
					if (filterIndex == 0) {
						videoFadeGraph.append("[");
						videoFadeGraph.append(nextInputIndex);
						videoFadeGraph.append(":v]");
					} else {
						videoFadeGraph.append("[vinner");
						videoFadeGraph.append(i);
						videoFadeGraph.append("_");
						videoFadeGraph.append((filterIndex - 1));
						videoFadeGraph.append("]");
					}
					// Pads to the exact encode size with black, centring the picture by halving
					// the leftover width and height.
					videoFadeGraph.append(padFilter);
					videoFadeGraph.append(encodeWidth);
					videoFadeGraph.append(":");
					videoFadeGraph.append(encodeHeight);
					videoFadeGraph.append(":");
					if (hasCrop) {
						videoFadeGraph.append((encodeWidth - videoCropWidth) / 2);
						videoFadeGraph.append(":");
						videoFadeGraph.append((encodeHeight - videoCropHeight) / 2);
					} else {
						videoFadeGraph.append((encodeWidth - videoWidth) / 2);
						videoFadeGraph.append(":");
						videoFadeGraph.append((encodeHeight - videoHeight) / 2);
					}
					videoFadeGraph.append(":black");
					if (filterIndex < (filterCount - 1)) {
						videoFadeGraph.append("[vinner");
						videoFadeGraph.append(i);
						videoFadeGraph.append("_");
						videoFadeGraph.append(filterIndex);
					} else {
						videoFadeGraph.append("[vout");
						videoFadeGraph.append(i);
					}
					videoFadeGraph.append("];");
					filterIndex++;
				}
				// Builds the list of concat inputs, one per main file, in input order.
				if ((fadeDuration > 0) || hasScale || hasPad) {
					videoConcatGraph.append("[vout");
					videoConcatGraph.append(nextInputIndex);
					videoConcatGraph.append("]");
				} else {
					videoConcatGraph.append("[");
					videoConcatGraph.append(nextInputIndex);
					videoConcatGraph.append(":v]");
				}
				// The audio list starts with ";" so that it can follow the video graph as a
				// separate chain in the same string.
				if (i == 0) {
					audioConcatGraph.append(";");
				}
				audioConcatGraph.append("[");
				audioConcatGraph.append(nextInputIndex);
				audioConcatGraph.append(":a]");
				nextInputIndex++;
			}
			// Closes the video concat. The output is labelled "[v0]" when more video stages follow
			// and "[v]" when the concat is the only one.
			videoConcatGraph.append("concat=n=");
			videoConcatGraph.append(mainInputCount);
			videoGraph.append(videoFadeGraph);
			videoGraph.append(videoConcatGraph);
			videoGraph.append(":v=1:a=0[v");
			if ((videoStreamCount - 1) > 0) {
				videoGraph.append(0);
			}
			videoGraph.append("]");
			audioConcatGraph.append("concat=n=");
			audioConcatGraph.append(mainInputCount);
			// Without audio in every input, no audio concat is emitted. The audio graph stays
			// empty here, and the later stages then start from input 0's audio pad.
			if (haveAudioInAllInput) {
				audioGraph.append(audioConcatGraph);
				audioGraph.append(":v=0:a=1[a");
				if ((audioStreamCount - 1) > 0) {
					audioGraph.append(0);
					audioGraph.append("]");
				} else {
					audioGraph.append("out]");
				}
			}
			// After the concat every frame has the encode size. The label indices start at 1
			// because the concat itself used index 0.
			sourceWidth = encodeWidth;
			sourceHeight = encodeHeight;
			totalDuration = (int) totalDurationMS;
			if (hasCut) {
				if ((cutOffset + cutDuration) > totalDuration / 1000) {
					return 12;
				}
				totalDuration = cutDuration;
			} else {
				totalDuration += 500;
				totalDuration /= 1000;
			}
			videoLabelIndex = 1;
			audioLabelIndex = 1;
		}
		// The crop must lie inside the source (code 15) and have a positive size and non-negative
		// origin (code 16). A crop of the whole frame is dropped while no stage has come before it,
		// and its stage count removed; after a stage that has already named its output for a
		// following one, it is kept. A kept crop sets the size the later stages measure against.
		if (hasCrop) {
			if ((cropWidth + cropX) > sourceWidth) {
				return 15;
			} else if ((cropHeight + cropY) > sourceHeight) {
				return 15;
			} else if ((cropWidth <= 0) || (cropX < 0) || (cropHeight <= 0) || (cropY < 0)) {
				return 16;
			} else {
				if ((cropWidth == sourceWidth) && (cropHeight == sourceHeight) && (cropX == 0) && (cropY == 0)
						&& (videoLabelIndex == 0)) {
					hasCrop = false;
					videoStreamCount--;
				} else {
					// A stage after an earlier one starts a new chain from that stage's numbered
					// output. The same joining pattern is used by the scale, watermark, chartlet
					// and fade stages.
					if (videoLabelIndex > 0) {
						videoGraph.append(";");
						videoGraph.append("[v");
						videoGraph.append(videoLabelIndex - 1);
						videoGraph.append("]");
					}
					videoGraph.append(cropFilterName);
					videoGraph.append("=");
					videoGraph.append(cropWidth);
					videoGraph.append(":");
					videoGraph.append(cropHeight);
					videoGraph.append(":");
					videoGraph.append(cropX);
					videoGraph.append(":");
					videoGraph.append(cropY);
					videoGraph.append("[v");
					if (videoLabelIndex < (videoStreamCount - 1)) {
						videoGraph.append(videoLabelIndex);
					}
					videoGraph.append("]");
					videoLabelIndex++;
					// Later stages measure against the cropped size.
					sourceWidth = cropWidth;
					sourceHeight = cropHeight;
				}
			}
		}
		// The scale target must be positive (code 43) and must keep the exact ratio of the cropped
		// or uncropped source, checked by cross-multiplying (code 44). Scaling to the source size
		// is dropped the same way as a full-frame crop, and a kept scale sets the size after it.
		if (hasScale) {
			int videoWidth = scaleWidth;
			int videoHeight = scaleHeight;
			if (videoWidth <= 0) {
				return 43;
			} else if (videoHeight <= 0) {
				return 43;
			}
			// the scale target must keep the aspect ratio of the (cropped) source
			if (hasCrop) {
				if (cropWidth * videoHeight != cropHeight * videoWidth) {
					return 44;
				}
			} else if (sourceWidth * videoHeight != sourceHeight * videoWidth) {
				return 44;
			}
			// Scaling to the current size is dropped only while no stage has been written yet, and
			// the stage count is then lowered so that the labels stay consistent.
			if ((videoWidth == sourceWidth) && (videoHeight == sourceHeight) && (videoLabelIndex == 0)) {
				hasScale = false;
				videoStreamCount--;
			} else {
				if (videoLabelIndex > 0) {
					videoGraph.append(";");
					videoGraph.append("[v");
					videoGraph.append(videoLabelIndex - 1);
					videoGraph.append("]");
				}
				videoGraph.append(scaleFilter);
				videoGraph.append(videoWidth);
				videoGraph.append("x");
				videoGraph.append(videoHeight);
				videoGraph.append("[v");
				if (videoLabelIndex < (videoStreamCount - 1)) {
					videoGraph.append(videoLabelIndex);
				}
				videoGraph.append("]");
				videoLabelIndex++;
				sourceWidth = videoWidth;
				sourceHeight = videoHeight;
			}
		}
		if (hasWaterMark) {
			// The watermark input needs a video stream (6) and must fit inside the current frame
			// (17).
			if (TranscodingNative.FfmpegTranscodingGetInputInfo(waterMarkFile, waterMarkInputInfo) != 0) {
				return 4;
			} else {
				if (waterMarkInputInfo.iHaveVideo == 0) {
					return 6;
				} else if ((waterMarkInputInfo.iVideoWidth > sourceWidth)
						|| (waterMarkInputInfo.iVideoHeight > sourceHeight)) {
					return 17;
				} else {
					// Negative offsets are clamped to 0 and overlong offsets are pulled back
					// inside the frame. For example, a 100 px mark at x=600 in a 640 px frame
					// moves to x=540.
					if (waterMarkX < 0) {
						waterMarkX = 0;
					}
					if (waterMarkY < 0) {
						waterMarkY = 0;
					}
					if ((waterMarkX + waterMarkInputInfo.iVideoWidth) > sourceWidth) {
						waterMarkX = sourceWidth - waterMarkInputInfo.iVideoWidth;
					}
					if ((waterMarkY + waterMarkInputInfo.iVideoHeight) > sourceHeight) {
						waterMarkY = sourceHeight - waterMarkInputInfo.iVideoHeight;
					}
					// The offset must be at least 0 and the duration positive (18), and the mode
					// must be 0..3 (19). A window that runs past the output is shortened: an
					// offset of 8 with a duration of 5 in a 10 s output becomes a duration of 2.
					// An offset at or beyond the end returns 20.
					if (waterMarkOffset < 0) {
						return 18;
					} else if (waterMarkDuration <= 0) {
						return 18;
					} else if ((waterMarkMode < 0) || (waterMarkMode > 3)) {
						return 19;
					} else if ((waterMarkDuration + waterMarkOffset) > totalDuration) {
						if (waterMarkOffset < totalDuration) {
							waterMarkDuration = totalDuration - waterMarkOffset;
						} else {
							return 20;
						}

					}
					if (videoLabelIndex > 0) {
						videoGraph.append(";");
						videoGraph.append("[v");
						videoGraph.append(videoLabelIndex - 1);
						videoGraph.append("]");
					}
					// The watermark is read from the next free input index, stream 0.
					// nextInputIndex advances afterwards so that chartlet and audio inputs are
					// numbered after it.
					videoGraph.append("[");
					videoGraph.append(nextInputIndex);
					videoGraph.append(":0]");
					videoGraph.append(overlayFilter);
					videoGraph.append("=");
					// mode selects the corner the offsets are measured from
					if (waterMarkMode == 0) {
						videoGraph.append(waterMarkX);
						videoGraph.append(":");
						videoGraph.append(waterMarkY);
					} else if (waterMarkMode == 1) {
						videoGraph.append(sourceWidth - waterMarkX - waterMarkInputInfo.iVideoWidth);
						videoGraph.append(":");
						videoGraph.append(waterMarkY);
					} else if (waterMarkMode == 2) {
						videoGraph.append((sourceWidth - waterMarkX - waterMarkInputInfo.iVideoWidth));
						videoGraph.append(":");
						videoGraph.append((sourceHeight - waterMarkY - waterMarkInputInfo.iVideoHeight));
					} else if (waterMarkMode == 3) {
						videoGraph.append(waterMarkX);
						videoGraph.append(":");
						videoGraph.append((sourceHeight - waterMarkY - waterMarkInputInfo.iVideoHeight));
					}
					videoGraph.append(":format=rgb");
					// The overlay is visible only between the offset and the offset plus the
					// duration, in seconds of the filtered timeline.
					if (waterMarkOffset != -1 || waterMarkDuration != -1) {
						videoGraph.append(":enable='");
						videoGraph.append("between(t,");
						videoGraph.append(waterMarkOffset);
						videoGraph.append(",");
						videoGraph.append(waterMarkOffset + waterMarkDuration);
						videoGraph.append(")'");
					}
					videoGraph.append("[v");
					if (videoLabelIndex < (videoStreamCount - 1)) {
						videoGraph.append(videoLabelIndex);
					}
					videoGraph.append("]");
					videoLabelIndex++;
					nextInputIndex++;
				}
			}
		}
		if (hasChartlet) {
			// Every chartlet is probed and must have video (6). Each must also fit at the given
			// position against its own size, with non-negative coordinates (21).
			chartletCount = chartletFiles.length;
			SInputFileInfo[] chartletInputInfos = new SInputFileInfo[chartletCount];
			for (i = 0; i < chartletCount; i++) {
				chartletInputInfos[i] = new SInputFileInfo();
				if (TranscodingNative.FfmpegTranscodingGetInputInfo(chartletFiles[i], chartletInputInfos[i]) != 0) {
					return 4;
				} else if (chartletInputInfos[i].iHaveVideo == 0) {
					return 6;
				} else if ((chartletX < 0) || (chartletY < 0) || ((chartletX + chartletInputInfos[i].iVideoWidth) > sourceWidth)
						|| ((chartletY + chartletInputInfos[i].iVideoHeight) > sourceHeight)) {
					return 21;
				}
			}
			// The offset must be at least 0 and the duration positive (22), the frequency positive
			// (24), the loop 0 or 1 (25) and the mode 0..3 (26). The window must end within the
			// output (23).
			if (chartletOffset < 0 || chartletDuration <= 0) {
				return 22;
			} else if (chartletFrequency <=0) {
				return 24;
			}else if (chartletLoop != 0&& chartletLoop != 1) {
				return 25;
			}else if ((chartletMode < 0) || (chartletMode > 3)) {
				return 26;
			} else if ((chartletOffset + chartletDuration) > totalDuration) {
				return 23;
			}
			// each chartlet frame is shown for 1/frequency seconds, one cycle per interval
			double nIntervalTime = chartletCount*1.0/chartletFrequency;
			double nOverlayTime = 1.0/chartletFrequency;
			if (videoLabelIndex > 0) {
				videoGraph.append(";");
				videoGraph.append("[v");
				videoGraph.append(videoLabelIndex - 1);
				videoGraph.append("]");
			}
			// The overlays are chained: overlay i writes "[out i+1]", and overlay i+1 draws on top
			// of that label. Corner modes use the first chartlet's size for every overlay.
			for (i = 0; i < chartletCount; i++) {
				if (i > 0) {
					videoGraph.append("[out");
					videoGraph.append(i);
					videoGraph.append("]");
				}
				videoGraph.append("[");
				videoGraph.append(nextInputIndex + i);
				videoGraph.append(":v]");
				videoGraph.append(overlayFilter);
				videoGraph.append("=");
				if (chartletMode == 0) {
					videoGraph.append(chartletX);
					videoGraph.append(":");
					videoGraph.append(chartletY);
				} else if (chartletMode == 1) {
					videoGraph.append(sourceWidth - chartletX - chartletInputInfos[0].iVideoWidth);
					videoGraph.append(":");
					videoGraph.append(chartletY);
				} else if (chartletMode == 2) {
					videoGraph.append(sourceWidth - chartletX - chartletInputInfos[0].iVideoWidth);
					videoGraph.append(":");
					videoGraph.append(sourceHeight - chartletY - chartletInputInfos[0].iVideoHeight);
				} else if (chartletMode == 3) {
					videoGraph.append(chartletX);
					videoGraph.append(":");
					videoGraph.append(sourceHeight - chartletY - chartletInputInfos[0].iVideoHeight);
				}
				videoGraph.append(":format=rgb");
				videoGraph.append(":enable=");
				videoGraph.append("'");
				// The outer between() is multiplied by the sum of the per-cycle between() terms.
				// The product acts as an AND and the sum as an OR, so the chartlet shows only
				// inside the window and during its own slot.
				if (chartletOffset !=0 || chartletDuration != 0) {
					videoGraph.append("between(t,");
					videoGraph.append(chartletOffset);
					videoGraph.append(",");
					videoGraph.append(chartletOffset + chartletDuration);
					videoGraph.append(")");
					videoGraph.append("*(");
				}
				// With loop 0 only the first cycle is written. Otherwise one term is written per
				// cycle up to the output length. For example, a 2 s output with a 0.5 s interval
				// writes terms at 0, 0.5, 1.0 and 1.5, joined by "+" except after the last.
				for (double j_double = 0.0;j_double < totalDuration;j_double +=nIntervalTime) {
					videoGraph.append("between(");
					videoGraph.append("t,");
					videoGraph.append(j_double + i*nOverlayTime);
					videoGraph.append(",");
					videoGraph.append(j_double + i*nOverlayTime + nOverlayTime);
					videoGraph.append(")");
					if (chartletLoop == 0) {
						break;
					}
					if (j_double < (totalDuration - nIntervalTime)) {
						videoGraph.append("+");
					}
				}
				if (chartletOffset !=0 || chartletDuration != 0) {
					videoGraph.append(")");
				}
				videoGraph.append("'");
				// Every overlay but the last names its output for the next overlay. The last one
				// receives the chain's stage label below.
				if (i < (chartletCount - 1)) {
					videoGraph.append("[out");
					videoGraph.append(i + 1);
					videoGraph.append("];");
				}
			}
			videoGraph.append("[v");
			if (videoLabelIndex < (videoStreamCount - 1)) {
				videoGraph.append(videoLabelIndex);
			}
			videoGraph.append("]");
			videoLabelIndex++;
			nextInputIndex += chartletCount;
		}
		if (hasFadeIn) {
			// The fade may not exceed the output length (27) or be negative (28). With a cut, both
			// fade times are shifted by the cut offset: an offset of 30, a duration of 10 and a
			// fade of 2 fade in at 30 and out at 38.
			if (fadeDuration > totalDuration) {
				return 27;
			} else if (fadeDuration < 0) {
				return 28;
			}
			if (videoLabelIndex > 0) {
				videoGraph.append(";[v");
				videoGraph.append(videoLabelIndex - 1);
				videoGraph.append("]");
			}
			videoGraph.append("fade=t=in:st=");
			if (hasCut) {
				videoGraph.append(cutOffset);
			} else {
				videoGraph.append("0");
			}
			videoGraph.append(":d=");
			videoGraph.append(fadeDuration);
			videoGraph.append(",");
			videoGraph.append("fade=t=out:st=");
			if (hasCut) {
				videoGraph.append(cutOffset + totalDuration - fadeDuration);
			} else {
				videoGraph.append(totalDuration - fadeDuration);
			}
			videoGraph.append(":d=");
			videoGraph.append(fadeDuration);
			videoGraph.append("[v");
			if (videoLabelIndex < (videoStreamCount - 1)) {
				videoGraph.append(videoLabelIndex);
			}
			videoGraph.append("]");
		}
		// With no video stage, a one-input concat still produces "[v]". Video output is then off
		// unless a bitrate turns it back on below.
		if (videoStreamCount == 0) {
			videoGraph.append("concat=n=1:v=1:a=0[v]");
			hasVideoOutput = false;
		} else {
			hasVideoOutput = true;
		}
		if (hasVolume) {
			// The volume must be between 0 and 2 (36). Without an earlier audio stage, it reads
			// input 0's audio and starts with ";" to separate it from the video chain.
			if ((volumeLevel < 0.0f) || (volumeLevel > 2.0f)) {
				return 36;
			}
			if (audioLabelIndex > 0) {
				audioGraph.append(";");
				audioGraph.append("[a");
				audioGraph.append(audioLabelIndex - 1);
				audioGraph.append("]");
			} else {
				audioGraph.append(";[0:a]");
			}
			audioGraph.append("volume=");
			audioGraph.append(volumeLevel);
			audioGraph.append("[a");
			if (audioLabelIndex < (audioStreamCount - 1)) {
				audioGraph.append(audioLabelIndex);
				audioGraph.append("];");
			} else {
				audioGraph.append("out]");
			}
			audioLabelIndex++;
		}
		if (hasMixAudio) {
			// The secondary file must be probeable (4) and have audio (7). Its length sets how
			// many copies are needed.
			if (secondaryAudioFile != null) {
				if (TranscodingNative.FfmpegTranscodingGetInputInfo(secondaryAudioFile, secondaryInputInfo) != 0) {
					return 4;
				} else {
					secondaryDurationMS = secondaryInputInfo.iDurationMS;
					if (secondaryInputInfo.iHaveAudio == 0) {
						return 7;
					}
				}
			}
			// Both the main and the mix levels must be non-negative (13). The main audio is
			// resampled to 44100 Hz, scaled, and labelled "[ainner0]" for the final amix.
			if ((volumeLevel < 0.0f) || (mixAudioVolumeLevel < 0.0f)) {
				return 13;
			}
			if (audioLabelIndex > 0) {
				audioGraph.append(";");
				audioGraph.append("[a");
				audioGraph.append(audioLabelIndex - 1);
				audioGraph.append("]");
			} else {
				audioGraph.append(";[0:a]");
			}
			audioGraph.append("aformat=sample_rates=44100,");

			audioGraph.append("volume=");
			audioGraph.append(volumeLevel);
			audioGraph.append("[ainner0];");
			// The audio fade may not exceed the output length (14).
			if (audioFadeDuration > totalDuration) {
				return 14;
			}
			// a secondary track shorter than the output is repeated until it covers it
			if (totalDuration > (secondaryDurationMS / 1000)) {
				audioLooped = true;
				audioSegmentCount = (int) ((totalDuration * 1000L / secondaryDurationMS) + 1);
				if (audioFadeDuration < 0) {
					return 14;
				} else {
					// Each copy fades in at 0 and fades out at its whole-second length minus the
					// fade. It is then resampled to 44100 Hz and scaled by the mix level.
					audioFadeGraph.append("afade=t=in:st=0:d=");
					audioFadeGraph.append(audioFadeDuration);
					audioFadeGraph.append(",");
					audioFadeGraph.append("afade=t=out:st=");
					audioFadeGraph.append(secondaryDurationMS / 1000 - audioFadeDuration);
					audioFadeGraph.append(":d=");
					audioFadeGraph.append(audioFadeDuration);
					audioFadeGraph.append(",aformat=sample_rates=44100,");
					audioFadeGraph.append("volume=");
					audioFadeGraph.append(mixAudioVolumeLevel);
					StringBuilder sBuilderTemp = new StringBuilder();
					// Each copy gets its own filter chain labelled "[ainnerN]", starting at 1. The
					// labels are collected so that they can be concatenated afterwards into
					// "[aloop]".
					for (int segment = 0; segment < audioSegmentCount; segment++) {
						StringBuilder audioInnerParts = new StringBuilder();
						audioInnerParts.append("[ainner");
						audioInnerParts.append((segment + 1));
						audioInnerParts.append("]");
						sBuilderTemp.append(audioInnerParts.toString());
						sBuilderTemp.append(" ");
						audioGraph.append("[" + (segment + nextInputIndex) + ":a]");
						audioGraph.append(" ");
						audioGraph.append(audioFadeGraph.toString());
						audioGraph.append(audioInnerParts.toString());
						audioGraph.append( ";" );
					}
					audioGraph.append(sBuilderTemp.toString());
					audioGraph.append(" concat=n=");
					audioGraph.append(audioSegmentCount);
					audioGraph.append(":v=0:a=1");
					audioGraph.append(audioLoopLabel);
					if (audioLooped) {
						audioGraph.append(";[ainner0]");
						audioGraph.append(audioLoopLabel.toString());
					} else {
						audioGraph.append(";[ainner0]");
						audioGraph.append("[aloop]");
					}
					// duration=first keeps the mixed audio as long as the main audio.
					audioGraph.append("amix=inputs=2:duration=first:dropout_transition=2[aout]");
				}
			} else {
				// A secondary track at least as long as the output is used once, as a single
				// segment, with the same fade and level chain.
				audioLooped = false;
				audioSegmentCount = 1;
				if (audioFadeDuration >= 0) {
					audioFadeGraph.append("afade=t=in:st=0:d=");
					audioFadeGraph.append(audioFadeDuration);
					audioFadeGraph.append(",");
					audioFadeGraph.append("afade=t=out:st=");
					audioFadeGraph.append(secondaryDurationMS / 1000 - audioFadeDuration);
					audioFadeGraph.append(":d=");
					audioFadeGraph.append(audioFadeDuration);
					audioFadeGraph.append(",aformat=sample_rates=44100,");
					audioFadeGraph.append("volume=");
					audioFadeGraph.append(mixAudioVolumeLevel);
				}
				StringBuilder sBuilderTemp = new StringBuilder();
				StringBuilder audioInnerParts = new StringBuilder();
				audioInnerParts.append("[ainner");
				audioInnerParts.append(1);
				audioInnerParts.append("]");
				sBuilderTemp.append(audioInnerParts.toString());
				sBuilderTemp.append(" ");
				audioGraph.append("[" + (nextInputIndex) + ":a]");
				audioGraph.append(" ");
				audioGraph.append(audioFadeGraph.toString());
				audioGraph.append(audioInnerParts.toString());
				audioGraph.append( ";" );
				audioGraph.append(sBuilderTemp.toString());
				audioGraph.append(" concat=n=");
				audioGraph.append(audioSegmentCount);
				audioGraph.append(":v=0:a=1");
				audioGraph.append(audioLoopLabel);
				if (audioLooped) {
					audioGraph.append(";[ainner0]");
					audioGraph.append(audioLoopLabel.toString());
				} else {
					audioGraph.append(";[ainner0]");
					audioGraph.append("[aloop]");
				}
				audioGraph.append("amix=inputs=2:duration=first:dropout_transition=2[aout]");
			}
		} else if ((audioLabelIndex == 0) && haveAudioInAllInput) {
			audioGraph.append(";[0:a]concat=n=1:v=0:a=1[aout]");

		}
		// A positive bitrate forces the video graph into the output even when no video stage was
		// added.
		if (outBitrate > 0) {
			hasVideoOutput = true;
		}
		if (hasVideoOutput) {
			fullGraph.append(videoGraph);
		}
		fullGraph.append(audioGraph);
		if (hasCut) {

			int cutMin = cutOffset / 60;
			int cutSec = cutOffset % 60;
			StringBuilder cutMinStrBuilder = new StringBuilder();
			StringBuilder cutSecStrBuilder = new StringBuilder();
			if (cutMin < 10) {
				cutMinStrBuilder.append("0");
			}
			cutMinStrBuilder.append(cutMin);
			if (cutSec < 10) {
				cutSecStrBuilder.append("0");
			}
			cutSecStrBuilder.append(cutSec);

			seekTimeArgs.append("00");
			seekTimeArgs.append(":");
			seekTimeArgs.append(cutMinStrBuilder.toString());
			seekTimeArgs.append(":");
			seekTimeArgs.append(cutSecStrBuilder.toString());

			durationValueArgs.append(cutDuration);
		}
		if (hasVideoOutput == false) {
			useVideoCodec = false;
		}
		// re-encoding the video requires a bitrate
		if (hasVideoOutput && (outBitrate <= 0)) {
			return 37;
		}
		if (hasVideoOutput && (outBitrate > 0)) {
			// Kept as text because the bitrate is passed to the native call as an argument token.
			bitrateValue.append(outBitrate);
		}
		// The encoder and colour-effect object is created only when one of them is used. It stays
		// null otherwise, and the finally block checks for that.
		if (useVideoCodec || hasColourAdjust) {
			videoMediaCodec = new lsVideoMediaCodec();
		}
		if (useVideoCodec) {
			if (hasCrop) {
				// When initEncoder returns false, useVideoCodec turns off, so codecStarted stays
				// false and the release step is skipped.
				useVideoCodec = videoMediaCodec.initEncoder(cropWidth, cropHeight, outBitrate);
			} else {
				useVideoCodec = videoMediaCodec.initEncoder(sourceWidth, sourceHeight, outBitrate);
			}
		}
		if (useVideoCodec) {
			codecStarted = true;
		}
		if (hasColourAdjust) {
			// the frames come out of the graph at the scale size, else at the crop size
			if (hasScale) {
				videoMediaCodec.initEffect(context, scaleWidth, scaleHeight);
			} else if (hasCrop) {
				videoMediaCodec.initEffect(context, cropWidth, cropHeight);
			} else {
				videoMediaCodec.initEffect(context, sourceWidth, sourceHeight);
			}
			videoMediaCodec.setAdjustments(brightness, contrast, saturation, hue, sharpness);
		}
		// Hands every flag, file and token to the native process, along with the output length in
		// seconds for progress reporting. It returns 0 on success.
		int ffmpegResult = TranscodingNative.FfmpegShortVideoProcess(
				hasSingleMainInput,
				inputFile,
				hasMultiMainInput,
				mainInputFiles,
				mainInputCount,
				hasWaterMark,
				waterMarkFile,
				hasChartlet,
				chartletFiles,
				chartletCount,
				hasVolume,
				hasMixAudio,
				secondaryAudioFile,
				audioSegmentCount,
				outputFile,
				inputArgs.toString( ),
				formatArgs.toString( ),
				overwriteArgs.toString( ),
				filterComplexArgs.toString( ),
				fullGraph.toString( ),
				mapArgs.toString( ),
				videoMapLabel.toString( ),
				audioOutLabel.toString( ),
				videoCodecArgs.toString( ),
				videoCodecName.toString( ),
				pixelFormatArgs.toString( ),
				pixelFormatName.toString( ),
				bitrateArgs.toString( ),
				bitrateValue.toString( ),
				hasCut,
				seekArgs.toString( ),
				seekTimeArgs.toString( ),
				durationArgs.toString( ),
				durationValueArgs.toString( ),
				totalDuration,
				hasVideoOutput,
				useVideoCodec,
				hasColourAdjust,
				haveAudioInAllInput,
				videoMediaCodec );
		// report completion to the caller
		if (callback != null) {
			Log.d(tag, " manual process totalDuration = " + totalDuration);
			callback.progress(totalDuration, totalDuration);
		}
		// On failure, any partial output file is deleted and the method returns 11 in place of the
		// native code.
		if (ffmpegResult != 0) {
			File file = new File(outputFile);
			if (file.exists()) {
				file.delete();
			}
			retVal = 11;
		}
		return retVal;
	}

	/**
	 * Creates the directories leading up to the last path segment.
	 */
	private boolean createDirs(File file, String dirs) {
		// Works one path segment at a time. A single leading slash is stripped. When no slash
		// remains, the segment is treated as a file name and false is returned without creating
		// anything. For example, "out/clips/a.mp4" creates "out", then "out/clips", then stops at
		// "a.mp4".
		int slashIndex = dirs.indexOf("/");
		if (slashIndex == -1) {
			return false;
		} else if (slashIndex == 0) {
			dirs = dirs.substring(slashIndex + 1, dirs.length());
			slashIndex = dirs.indexOf("/");
		}
		String filePath = dirs.substring(0, slashIndex);
		File innerFile = null;
		if (file == null) {
			innerFile = new File(filePath);
		} else {
			innerFile = new File(file.getPath() + "/" + filePath);
		}
		// An existing directory is reused. A failed mkdir ends with false for this level.
		if (innerFile.exists()) {

		} else {
			if (innerFile.mkdir() == false) {
				return false;
			}
		}
		// Recurses only while text remains after the slash. The nested result is not used, so any
		// level that created or found its directory returns true.
		if (slashIndex < (dirs.length() - 1)) {
			createDirs(innerFile, dirs.substring(slashIndex + 1, dirs.length()));
		}
		return true;
	}

	/**
	 * Returns -1 before init has verified, 3 without an output file, 1 while another operation
	 * runs, and otherwise runTranscode's code. All parameter objects except outputFilePara are
	 * read directly and so must be non-null. The try/finally frees native and codec state on every
	 * path after the busy claim.
	 */
	@Override
	public final int VODProcess(
			InputFilePara inputFilePara,
			WaterMarkPara waterMarkPara,
			ChartletPara chartletPara,
			CropPara cropPara,
			ScalePara scalePara,
			FileCutPara fileCutPara,
			MixAudioPara mixAudioPara,
			ColourAdjustPara colourAdjustPara,
			TranscodePara transcodePara,
			OutputFilePara outputFilePara, Context context) {
		int ret = 0;

		if (!LicenseVerifier.Holder.INSTANCE.verified) {
			lsLogUtil.instance().e(tag, "VODProcess but not verify : ");
			return -1;
		}

		if (outputFilePara == null || outputFilePara.getOutputFile() == null) {
			return 3;
		}
		// The check and the claim are one step, so two callers can't both pass.
		synchronized (this) {
			if (busy) {
				return 1;
			} else {
				busy = true;
			}
		}
		try {
			String[] inputRealFile = inputFilePara.getInputMainFileArray();
			int videoFadeDuration = inputFilePara.getVideoFadeDuration();
			int videoEncodeWidth = inputFilePara.getVideoEncodeWidth();
			int videoEncodeHeight = inputFilePara.getVideoEncodeHeight();
			String waterMarkRealFile = waterMarkPara.getWaterMarkFile();
			int waterMarkRealMode = waterMarkPara.getWaterMarkMode();
			int waterMarkRealX = waterMarkPara.getxPos();
			int waterMarkRealY = waterMarkPara.getyPos();
			int waterMarkRealOffset = waterMarkPara.getWaterMarkOffset();
			int waterMarkRealDuration = waterMarkPara.getWaterMarkDuration();
			String[] chartletRealFile = chartletPara.getChartletFileArray();
			int chartletRealMode = chartletPara.getChartletMode();
			int chartletRealFreq = chartletPara.getChartletFreq();
			int chartletRealLoop = chartletPara.getChartletLoop();
			int chartletRealX = chartletPara.getxChartletPos();
			int chartletRealY = chartletPara.getyChartletPos();
			int chartletRealOffset = chartletPara.getChartletOffset();
			int chartletRealDuration = chartletPara.getChartletDuration();
			int videoCutX = cropPara.getxPos();
			int videoCutY = cropPara.getyPos();
			int videoCutWidth = cropPara.getCropTargetWidth();
			int videoCutHeight = cropPara.getCropTargetHeight();
			int videoScaleWidth = scalePara.getScaleTargetWidth();
			int videoScaleHeight = scalePara.getScaleTargetHeight();
			int startSec = fileCutPara.getOffset();
			int duration = fileCutPara.getDuration();
			String inputSecondaryFile = mixAudioPara.getInputSecondaryFile();
			float volumeLevel = mixAudioPara.getVolumeLevel();
			float mixAudioVolumeLevel = mixAudioPara.getMixAudioVolumeLevel();
			int audioFadeDuration = mixAudioPara.getAudioFadeDuration();
			float brightness = colourAdjustPara.getBrightness();
			float contrast = colourAdjustPara.getContrast();
			float saturation = colourAdjustPara.getSaturation();
			float sharpness = colourAdjustPara.getSharpenness();
			float hue = colourAdjustPara.getHue();
			int videoOutputBitrate = transcodePara.getOutBitrate();
			TranscodingNative.NativeCallBack callback = transcodePara.getCallBack();
			String videoOutputFile = outputFilePara.getOutputFile();

			// Cleared here because runTranscode only sets flags to true, and without this a
			// feature from the previous run would stay on.
			hasSingleMainInput = false;
			hasMultiMainInput = false;
			hasWaterMark = false;
			hasChartlet = false;
			hasCrop = false;
			hasScale = false;
			hasColourAdjust = false;
			hasFadeIn = false;
			hasCut = false;
			hasVolume = false;
			hasMixAudio = false;
			hasVideoOutput = false;
			codecStarted = false;

			mainInputFiles = inputRealFile;
			fadeDuration = videoFadeDuration;
			encodeWidth = videoEncodeWidth;
			encodeHeight = videoEncodeHeight;
			cropX = videoCutX;
			cropY = videoCutY;
			cropWidth = videoCutWidth;
			cropHeight = videoCutHeight;
			scaleWidth = videoScaleWidth;
			scaleHeight = videoScaleHeight;
			// the encoder needs even dimensions
			if (videoEncodeWidth % 2 != 0) {
				encodeWidth = videoEncodeWidth + 1;
			}

			if (encodeHeight % 2 != 0) {
				encodeHeight = videoEncodeHeight + 1;
			}

			if (cropWidth % 2 != 0) {
				cropWidth = videoCutWidth + 1;
			}

			if (cropHeight % 2 != 0) {
				cropHeight = videoCutHeight + 1;
			}

			waterMarkFile = waterMarkRealFile;
			waterMarkMode = waterMarkRealMode;
			waterMarkX = waterMarkRealX;
			waterMarkY = waterMarkRealY;
			waterMarkOffset = waterMarkRealOffset;
			waterMarkDuration = waterMarkRealDuration;

			chartletFiles = chartletRealFile;
			chartletMode = chartletRealMode;
			chartletFrequency = chartletRealFreq;
			chartletLoop = chartletRealLoop;
			chartletX = chartletRealX;
			chartletY = chartletRealY;
			chartletOffset = chartletRealOffset;
			chartletDuration = chartletRealDuration;

			cutOffset = startSec;
			cutDuration = duration;

			secondaryAudioFile = inputSecondaryFile;
			this.volumeLevel = volumeLevel;
			this.mixAudioVolumeLevel = mixAudioVolumeLevel;
			this.audioFadeDuration = audioFadeDuration;

			this.brightness = brightness;
			this.contrast = contrast;
			this.saturation = saturation;
			this.sharpness = sharpness;
			this.hue = hue;

			this.useVideoCodec = false;

			this.outBitrate = videoOutputBitrate;
			outputFile = videoOutputFile;
			// Makes the parent directories of the output path before ffmpeg writes to it. The
			// return value is not checked.
			createDirs(null, outputFile);
			this.context = context;

			// Every builder used by runTranscode is emptied here, because runTranscode only
			// appends.
			inputArgs.delete(0, inputArgs.length());
			formatArgs.delete(0, formatArgs.length());
			overwriteArgs.delete(0, overwriteArgs.length());
			filterComplexArgs.delete(0, filterComplexArgs.length());
			mapArgs.delete(0, mapArgs.length());
			videoMapLabel.delete(0, videoMapLabel.length());
			audioMapLabel.delete(0, audioMapLabel.length());
			audioOutMapLabel.delete(0, audioOutMapLabel.length());
			overlayFilter.delete(0, overlayFilter.length());
			cropFilterName.delete(0, cropFilterName.length());
			seekArgs.delete(0, seekArgs.length());
			seekTimeArgs.delete(0, seekTimeArgs.length());
			durationArgs.delete(0, durationArgs.length());
			durationValueArgs.delete(0, durationValueArgs.length());
			scaleFilter.delete(0, scaleFilter.length());
			cropFilter.delete(0, cropFilter.length());
			padFilter.delete(0, padFilter.length());
			videoGraph.delete(0, videoGraph.length());
			audioGraph.delete(0, audioGraph.length());
			fullGraph.delete(0, fullGraph.length());
			audioLoopLabel.delete(0, audioLoopLabel.length());
			audioOutLabel.delete(0, audioOutLabel.length());
			videoFadeGraph.delete(0, videoFadeGraph.length());
			audioFadeGraph.delete(0, audioFadeGraph.length());
			videoConcatGraph.delete(0, videoConcatGraph.length());
			audioConcatGraph.delete(0, audioConcatGraph.length());
			videoCodecArgs.delete(0, videoCodecArgs.length());
			videoCodecName.delete(0, videoCodecName.length());
			pixelFormatArgs.delete(0, pixelFormatArgs.length());
			pixelFormatName.delete(0, pixelFormatName.length());
			bitrateArgs.delete(0, bitrateArgs.length());
			bitrateValue.delete(0, bitrateValue.length());
			// set args
			inputArgs.append("-i");
			formatArgs.append("-f");
			overwriteArgs.append("-y");
			filterComplexArgs.append("-filter_complex");
			mapArgs.append("-map");
			videoMapLabel.append("[v]");
			audioMapLabel.append("[a]");
			audioOutMapLabel.append("[aout]");
			overlayFilter.append("overlay");
			cropFilterName.append("crop");
			seekArgs.append("-ss");
			durationArgs.append("-t");
			scaleFilter.append("scale=");
			cropFilter.append("crop=");
			padFilter.append("pad=");
			audioLoopLabel.append("[aloop]");
			audioOutLabel.append("[aout]");
			videoCodecArgs.append("-c:v");
			videoCodecName.append("libopenh264");
			pixelFormatArgs.append("-pix_fmt");
			pixelFormatName.append("yuv420p");
			bitrateArgs.append("-b:v");
			// The stage counts and the duration sum start from zero, since runTranscode increments
			// them.
			videoStreamCount = 0;
			audioStreamCount = 0;
			totalDurationMS = 0;

			// The native side is initialised with the progress callback before any probe or
			// process call. It is torn down in the finally block.
			TranscodingNative.FfmpegTranscodingInit(callback);
			ret = runTranscode(transcodePara != null ? transcodePara.getCallBack() : null);
		} finally {
			// Native state and the encoder or colour adjuster are released whatever runTranscode
			// returned or threw, and busy is cleared last.
			inputFile = null;
			waterMarkFile = null;
			// Native teardown runs on every path, including an early error code from runTranscode.
			TranscodingNative.FfmpegUninitTranscoding();
			// The encoder is stopped and released only when it both was requested and initialised.
			// The reference is then set to null so that the next run creates a fresh one.
			if (useVideoCodec && codecStarted) {
				if (videoMediaCodec != null && videoMediaCodec.codec != null) {
					videoMediaCodec.codec.stop();
					videoMediaCodec.codec.release();
					videoMediaCodec.codec = null;
				}
			}
			useVideoCodec = false;
			codecStarted = false;
			if (hasColourAdjust) {
				if (videoMediaCodec != null && videoMediaCodec.effect != null) {
					// The effect is uninitialised only on API 21 and above, but the reference is
					// dropped on all versions.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						videoMediaCodec.effect.unInit();
					}
					videoMediaCodec.effect = null;
				}
			}
			hasColourAdjust = false;
			busy = false;
		}
		return ret;
	}

	/**
	 * Stores the context, then verifies the key. A true result sets the verified flag that
	 * VODProcess, snapShot and stopVODProcess check first.
	 */
	@Override
	public final boolean init(Context activity, String appKey) {
		LicenseVerifier.Holder.INSTANCE.setContext(activity);
		boolean ret = false;
		ret = LicenseVerifier.Holder.INSTANCE.verify(appKey);
		return ret;
	}

	/**
	 * Extracts one frame, or a series of frames at a fixed interval, scaled to the requested size.
	 * It returns -1 when not verified, 2 without an input, 3 without an output, 1 while busy, and
	 * otherwise the codes below. Every path after the busy claim tears down the native state and
	 * clears busy before returning.
	 */
	@Override
	public final int snapShot(SnapshotPara snapshotPara) {
		int ret = 0;
		TranscodingNative.NativeCallBack callback = null;
		if (!LicenseVerifier.Holder.INSTANCE.verified) {
			lsLogUtil.instance().e(tag, "snapShot but not verify : ");
			return -1;
		}

		if ((snapshotPara == null) || (snapshotPara.getInputFile() == null)) {
			return 2;
		}
		if (snapshotPara.getOutputFile() == null) {
			return 3;
		}
		synchronized (this) {
			if (busy) {
				return 1;
			} else {
				busy = true;
			}
		}
		String inputFile = snapshotPara.getInputFile();
		float snapshotSec = snapshotPara.getOffset();
		float durationSec = snapshotPara.getDuration();
		float snapshotInterval = snapshotPara.getInterval();
		int imageWidth = snapshotPara.getPicWidth();
		int imageHeight = snapshotPara.getPicHeight();
		String outputFile = snapshotPara.getOutputFile();
		callback = snapshotPara.getCallBack();
		this.inputFile = inputFile;
		this.snapshotOffset = snapshotSec;
		this.snapshotDuration = durationSec;
		this.snapshotInterval = snapshotInterval;
		this.snapshotWidth = imageWidth;
		this.snapshotHeight = imageHeight;
		this.outputFile = outputFile;
		createDirs(null, outputFile);
		// Every builder used for the snapshot arguments is emptied and refilled, because the same
		// builders may hold text from an earlier call.
		inputArgs.delete(0, inputArgs.length());
		formatArgs.delete(0, formatArgs.length());
		overwriteArgs.delete(0, overwriteArgs.length());
		seekArgs.delete(0, seekArgs.length());
		durationArgs.delete(0, durationArgs.length());
		durationValueArgs.delete(0, durationValueArgs.length());
		vframesArgs.delete(0, vframesArgs.length());
		videoFilterArgs.delete(0, videoFilterArgs.length());
		scaleFilter.delete(0, scaleFilter.length());
		frameRateValue.delete(0, frameRateValue.length());
		frameRateArgs.delete(0, frameRateArgs.length());
		mjpegCodecName.delete(0, mjpegCodecName.length());
		image2FormatName.delete(0, image2FormatName.length());
		snapshotFilterArgs.delete(0, snapshotFilterArgs.length());
		inputArgs.append("-i");
		formatArgs.append("-f");
		overwriteArgs.append("-y");
		seekArgs.append("-ss");
		durationArgs.append("-t");
		vframesArgs.append("-vframes");
		videoFilterArgs.append("-vf");
		scaleFilter.append("scale=");
		frameRateArgs.append("-r");
		mjpegCodecName.append("mjpeg");
		image2FormatName.append("image2");
		TranscodingNative.FfmpegTranscodingInit(callback);
		TranscodingNative.NativeCallBack progressCallback = snapshotPara != null ? snapshotPara.getCallBack() : null;
		// Stays 4 when the input cannot be probed or has no video stream.
		int retVal = 4;
		if (this.inputFile != null) {
			SInputFileInfo inputFileInfo = new SInputFileInfo();
			if (TranscodingNative.FfmpegTranscodingGetInputInfo(this.inputFile, inputFileInfo) == 0) {
				if ((inputFileInfo.iDurationMS <= 0) || (inputFileInfo.iVideoWidth <= 0)
						|| (inputFileInfo.iVideoHeight <= 0)) {
					retVal = 5;
				} else if (inputFileInfo.iHaveVideo == 0) {
					retVal = 4;
				} else if ((snapshotWidth > inputFileInfo.iVideoWidth)
						|| (snapshotHeight > inputFileInfo.iVideoHeight)) {
					retVal = 31;
				} else if (snapshotWidth <= 0 || snapshotHeight <= 0) {
					retVal = 32;
				} else {
					snapshotDurationMS = inputFileInfo.iDurationMS;
					// The offset must lie within the source length in seconds (29), and the
					// interval may not be negative (30).
					if ((snapshotOffset > (double) snapshotDurationMS / 1000) || (snapshotOffset < 0.0f)) {
						retVal = 29;
					} else if (this.snapshotInterval < 0.0f) {
						retVal = 30;
					} else {
						// keep the snapshot at least half a second before the end
						if (((double) snapshotDurationMS / 1000 - snapshotOffset) < 0.5) {
							snapshotOffset = (float) ((double) snapshotDurationMS / 1000 - 0.5);
							if (snapshotOffset <= 0.0f) {
								snapshotOffset = 0.0f;
							}
						}
						snapshotFilterArgs.append(snapshotOffset);
						scaleFilter.append(snapshotWidth);
						scaleFilter.append("x");
						scaleFilter.append(snapshotHeight);
						// A nonzero interval takes repeated frames. A missing duration means the
						// whole source. If a single interval after the offset would pass the end,
						// the call returns 34 after its own cleanup. A longer duration is clipped
						// to the end of the source.
						if (this.snapshotInterval != 0.0f) {
							if (snapshotDuration <= 0.0f) {
								snapshotDuration = (float) ((double) snapshotDurationMS / 1000);
							}
							if ((snapshotOffset + this.snapshotInterval) > ((double) snapshotDurationMS / 1000)) {
								retVal = 34;
								this.inputFile = null;
								this.outputFile = null;
								TranscodingNative.FfmpegUninitTranscoding();
								busy = false;
								return retVal;
							}
							if ((snapshotOffset + snapshotDuration) > ((double) snapshotDurationMS / 1000)) {
								snapshotDuration = (float) ((double) snapshotDurationMS / 1000 - snapshotOffset);
							}
							// The frame rate is the reciprocal of the interval: an interval of 0.5
							// s gives 2.0 frames per second.
							frameRateValue.append(1.0 / this.snapshotInterval);
							durationValueArgs.append(snapshotDuration);
							snapshotByInterval = true;
						} else {
							snapshotByInterval = false;
						}
						retVal = TranscodingNative.FfmpegSnapshot(this.inputFile, this.outputFile, snapshotByInterval,
								inputArgs.toString(), formatArgs.toString(), overwriteArgs.toString(),
								videoFilterArgs.toString(), scaleFilter.toString(), frameRateValue.toString(),
								seekArgs.toString(), frameRateArgs.toString(), snapshotFilterArgs.toString(),
								durationArgs.toString(), durationValueArgs.toString(), vframesArgs.toString(),
								mjpegCodecName.toString(), image2FormatName.toString(), snapshotDuration);

						// Reports completion once, with both progress arguments set to the whole
						// snapshot duration in seconds.
						if (progressCallback != null) {
							Log.d(tag, " manual FfmpegSnapshot process totalDuration = " + snapshotDuration);
							progressCallback.progress((int) snapshotDuration, (int) snapshotDuration);
						}
						// Any nonzero native result is reported as 11.
						if (retVal != 0) {
							retVal = 11;
						} else {
							retVal = 0;
						}
					}
				}
			} else {
				retVal = 4;
			}
		}
		this.inputFile = null;
		this.outputFile = null;
		TranscodingNative.FfmpegUninitTranscoding();
		busy = false;
		ret = retVal;
		return ret;
	}

	/**
	 * Has an effect only while an operation is running. It asks the native side to interrupt and
	 * deletes the current output path. The reads of busy and outputFile are not made under the
	 * lock.
	 */
	@Override
	public final void stopVODProcess() {
		if (!LicenseVerifier.Holder.INSTANCE.verified) {
			lsLogUtil.instance().e(tag, "stopVODProcess but not verify : ");
			return;
		}

		if (busy == true) {
			TranscodingNative.FfmpegTranscodingInterrupt();
			if (outputFile != null) {
				File file = new File(outputFile);
				file.delete();
			}
		}
	}
}
