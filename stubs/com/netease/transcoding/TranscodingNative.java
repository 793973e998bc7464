// Stand-in for the native ffmpeg layer, which can't be had here: it hands the arguments and the
// filter graph that TranscodingImpl built on to Debian's ffmpeg and ffprobe. Without libopenh264 it
// encodes with libx264. With colour adjustment the frames pass as raw YUV420 through the given
// lsVideoMediaCodec between two ffmpeg runs.
package com.netease.transcoding;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscodingNative {

    public interface NativeCallBack {
        void progress(int current, int total);
    }

    private static NativeCallBack callBack;
    private static volatile Process running;
    private static volatile boolean interrupted;
    private static Boolean hasOpenH264;
    private static int progressTotal;

    public static void FfmpegTranscodingInit(NativeCallBack cb) {
        callBack = cb;
        interrupted = false;
    }

    public static void FfmpegUninitTranscoding() {
        callBack = null;
    }

    public static void FfmpegTranscodingInterrupt() {
        interrupted = true;
        Process process = running;
        if (process != null) {
            process.destroy();
        }
    }

    /** 0 with info filled, -1 when ffprobe can't read the file. */
    public static int FfmpegTranscodingGetInputInfo(String file, TranscodingImpl.SInputFileInfo info) {
        Map<String, String> values = new HashMap<>();
        try {
            Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "format=duration,bit_rate:stream=codec_type,width,height,bit_rate", "-of", "flat=s=_", file)
                    .redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(probe.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        values.put(line.substring(0, eq), line.substring(eq + 1).replace("\"", ""));
                    }
                }
            }
            if (probe.waitFor() != 0) {
                return -1;
            }
        } catch (IOException | InterruptedException e) {
            return -1;
        }
        boolean any = false;
        for (int i = 0; values.containsKey("streams_stream_" + i + "_codec_type"); i++) {
            String prefix = "streams_stream_" + i + "_";
            any = true;
            if ("video".equals(values.get(prefix + "codec_type")) && info.iHaveVideo == 0) {
                info.iHaveVideo = 1;
                info.iVideoWidth = number(values.get(prefix + "width"));
                info.iVideoHeight = number(values.get(prefix + "height"));
                info.iVideoFrameSize = info.iVideoWidth * info.iVideoHeight * 3 / 2;
                info.iVideoBitrateKb = number(values.get(prefix + "bit_rate")) / 1000;
            } else if ("audio".equals(values.get(prefix + "codec_type")) && info.iHaveAudio == 0) {
                info.iHaveAudio = 1;
                info.iAudioFrameSize = 1024;
                info.iAudioOutBufferSize = 1024 * 2 * 2;
                info.iAudioBitrateKb = number(values.get(prefix + "bit_rate")) / 1000;
            }
        }
        String duration = values.get("format_duration");
        info.iDurationMS = duration == null || duration.equals("N/A") ? 0 : Math.round(Double.parseDouble(duration) * 1000);
        info.iBitrateKb = number(values.get("format_bit_rate")) / 1000;
        return any ? 0 : -1;
    }

    private static int number(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int FfmpegShortVideoProcess(boolean hasSingleMainInput, String inputFile, boolean hasMultiMainInput,
            String[] mainInputFiles, int mainInputCount, boolean hasWaterMark, String waterMarkFile, boolean hasChartlet,
            String[] chartletFiles, int chartletCount, boolean hasVolume, boolean hasMixAudio, String secondaryAudioFile,
            int audioSegmentCount, String outputFile, String inputArg, String formatArg, String overwriteArg,
            String filterComplexArg, String graph, String mapArg, String videoMapLabel, String audioOutLabel,
            String videoCodecArg, String videoCodecName, String pixelFormatArg, String pixelFormatName, String bitrateArg,
            String bitrateValue, boolean hasCut, String seekArg, String seekTime, String durationArg, String durationValue,
            int totalDuration, boolean hasVideoOutput, boolean useVideoCodec, boolean hasColourAdjust,
            boolean haveAudioInAllInput, lsVideoMediaCodec videoMediaCodec) {
        List<String> command = ffmpeg(overwriteArg);
        List<String> inputs = new ArrayList<>();
        if (hasSingleMainInput) {
            inputs.add(inputFile);
        }
        if (hasMultiMainInput) {
            inputs.addAll(Arrays.asList(mainInputFiles).subList(0, mainInputCount));
        }
        if (hasWaterMark) {
            inputs.add(waterMarkFile);
        }
        if (hasChartlet) {
            inputs.addAll(Arrays.asList(chartletFiles).subList(0, chartletCount));
        }
        for (int i = 0; hasMixAudio && i < audioSegmentCount; i++) {
            inputs.add(secondaryAudioFile);
        }
        for (String input : inputs) {
            command.add(inputArg);
            command.add(input);
        }
        command.add(filterComplexArg);
        command.add(graph.startsWith(";") ? graph.substring(1) : graph);
        boolean audio = graph.contains(audioOutLabel);
        List<String> cut = new ArrayList<>();
        if (hasCut) {
            cut.addAll(Arrays.asList(seekArg, seekTime, durationArg, durationValue));
        }
        String encoder = encoder(videoCodecName);
        if (!(hasColourAdjust && hasVideoOutput)) {
            if (hasVideoOutput) {
                command.addAll(Arrays.asList(mapArg, videoMapLabel, videoCodecArg, encoder, pixelFormatArg,
                        pixelFormatName, bitrateArg, bitrateValue));
            }
            if (audio) {
                command.addAll(Arrays.asList(mapArg, audioOutLabel, "-c:a", "aac"));
            }
            command.addAll(cut);
            command.add(outputFile);
            return run(command, totalDuration);
        }
        // colour adjustment: raw frames out, through lsVideoMediaCodec, then encoded
        File frames = new File(outputFile + ".frames.y4m");
        File sound = new File(outputFile + ".sound.m4a");
        try {
            command.addAll(Arrays.asList(mapArg, videoMapLabel, pixelFormatArg, pixelFormatName));
            command.addAll(cut);
            command.addAll(Arrays.asList("-f", "yuv4mpegpipe", frames.getPath()));
            if (audio) {
                command.addAll(Arrays.asList(mapArg, audioOutLabel, "-c:a", "aac"));
                command.addAll(cut);
                command.add(sound.getPath());
            }
            int result = run(command, totalDuration);
            if (result != 0 || !processFrames(frames, videoMediaCodec)) {
                return result != 0 ? result : -1;
            }
            List<String> encode = ffmpeg(overwriteArg);
            encode.addAll(Arrays.asList(inputArg, frames.getPath()));
            if (audio) {
                encode.addAll(Arrays.asList(inputArg, sound.getPath(), mapArg, "1:a", "-c:a", "copy"));
            }
            encode.addAll(Arrays.asList(mapArg, "0:v", videoCodecArg, encoder, pixelFormatArg, pixelFormatName,
                    bitrateArg, bitrateValue, outputFile));
            return run(encode, totalDuration);
        } finally {
            frames.delete();
            sound.delete();
        }
    }

    /** Each YUV4MPEG2 frame goes through YUVProcess in place. */
    private static boolean processFrames(File frames, lsVideoMediaCodec videoMediaCodec) {
        try (RandomAccessFile file = new RandomAccessFile(frames, "rw")) {
            String header = file.readLine();
            int width = 0, height = 0;
            for (String token : header.split(" ")) {
                if (token.startsWith("W")) {
                    width = Integer.parseInt(token.substring(1));
                } else if (token.startsWith("H")) {
                    height = Integer.parseInt(token.substring(1));
                }
            }
            byte[] frame = new byte[width * height * 3 / 2];
            for (int index = 0; file.readLine() != null; index++) {
                long start = file.getFilePointer();
                file.readFully(frame);
                videoMediaCodec.YUVProcess(index, frame);
                file.seek(start);
                file.write(frame);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** 0 with one JPEG, or with a series numbered from 1 when taken by interval. */
    public static int FfmpegSnapshot(String inputFile, String outputFile, boolean byInterval, String inputArg,
            String formatArg, String overwriteArg, String videoFilterArg, String scaleFilter, String frameRateValue,
            String seekArg, String frameRateArg, String offsetValue, String durationArg, String durationValue,
            String vframesArg, String codecName, String formatName, float duration) {
        List<String> command = ffmpeg(overwriteArg);
        // a series is spaced by an fps filter that keeps the frame at each time; as an output option the rate
        // doesn't space image2 frames
        command.addAll(Arrays.asList(seekArg, offsetValue, inputArg, inputFile, videoFilterArg,
                byInterval ? "fps=" + frameRateValue + ":round=up," + scaleFilter : scaleFilter));
        String output = outputFile;
        if (byInterval) {
            command.addAll(Arrays.asList(durationArg, durationValue));
            if (!output.contains("%")) {
                int dot = output.lastIndexOf('.');
                output = dot > output.lastIndexOf('/') ? output.substring(0, dot) + "%d" + output.substring(dot) : output + "%d";
            }
        } else {
            command.addAll(Arrays.asList(vframesArg, "1"));
        }
        command.addAll(Arrays.asList("-c:v", codecName, formatArg, formatName, output));
        return run(command, (int) duration);
    }

    private static List<String> ffmpeg(String overwriteArg) {
        return new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner", "-nostdin", "-loglevel", "error",
                "-progress", "pipe:1", "-nostats", overwriteArg));
    }

    private static synchronized String encoder(String name) {
        if (hasOpenH264 == null) {
            try {
                Process process = new ProcessBuilder("ffmpeg", "-hide_banner", "-encoders").redirectErrorStream(true).start();
                hasOpenH264 = readAll(process).contains(" " + name + " ");
                process.waitFor();
            } catch (IOException | InterruptedException e) {
                hasOpenH264 = false;
            }
        }
        return hasOpenH264 ? name : "libx264";
    }

    private static String readAll(Process process) throws IOException {
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                output.append(line).append('\n');
                NativeCallBack cb = callBack;
                if (cb != null && line.startsWith("out_time_us=") && !line.endsWith("N/A")) {
                    cb.progress((int) (Long.parseLong(line.substring(12)) / 1000000), progressTotal);
                }
            }
        }
        return output.toString();
    }

    /** Runs ffmpeg, reporting progress in seconds; the exit code, or -1 when interrupted. */
    private static int run(List<String> command, int totalSeconds) {
        if (interrupted) {
            return -1;
        }
        progressTotal = totalSeconds;
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            running = process;
            String output = readAll(process);
            int code = process.waitFor();
            if (code != 0 && !interrupted) {
                System.err.println(String.join(" ", command) + "\n" + output);
            }
            return interrupted ? -1 : code;
        } catch (IOException | InterruptedException e) {
            return -1;
        } finally {
            running = null;
        }
    }
}
