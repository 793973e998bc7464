// Stand-in for the native encoder, muxer and logger library, which can't be had here. It keeps the
// settings it is given, queues the frames and samples it receives, "encodes" them by passing them
// on unchanged, writes what the FLV writes and VideoDataPacket hand it into the output named by
// InitOutMedia, counts all of it for GetStaticsData, and writes log lines to the file SetLogLevel
// names. Calls out of order, or a bad path, return the codes the callers read.
package com.netease.LSMediaRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

public class lsMediaNative {
    private static String logFile;
    private static int logLevel;
    private static boolean initialized;
    private static OutputStream output;
    private static boolean outputOpen;
    private static int videoWidth, videoHeight, encodeWidth, encodeHeight, bitrate, frameRate;
    private static boolean videoInitialized;
    private static final Queue<byte[]> capturedFrames = new ArrayDeque<>();
    private static final Queue<byte[]> capturedAudio = new ArrayDeque<>();
    private static final Queue<byte[]> videoPackets = new ArrayDeque<>();
    private static final Queue<byte[]> audioPackets = new ArrayDeque<>();
    // counted since the last GetStaticsData
    private static int framesEncoded, videoBytesEncoded, audioBytesEncoded, videoBytesWritten, audioBytesWritten;
    private static long lastStatistics = System.currentTimeMillis();

    public static synchronized void InitAll() {
        initialized = true;
    }

    public static synchronized void UnInitAll() {
        closeOutput();
        initialized = false;
        videoInitialized = false;
    }

    /** 0 ok, -1 when the output can't be opened (or before InitAll), -2 for a network URL. */
    public static synchronized int InitOutMedia(int format, String path, int streamType, int reserved) {
        if (!initialized || path == null) {
            return -1;
        }
        if (path.contains("://")) {
            return -2;
        }
        closeOutput();
        File file = new File(path).getAbsoluteFile();
        try {
            // an MP4 file belongs to the Java muxer; FLV data is written here
            if (format != lsAudioMediaCodec.MP4) {
                output = new FileOutputStream(file);
            } else if (file.getParentFile() == null || !file.getParentFile().canWrite()) {
                return -1;
            }
        } catch (IOException e) {
            return -1;
        }
        outputOpen = true;
        return 0;
    }

    /** 0 when an output was open and is closed now, -1 otherwise. */
    public static synchronized int UnInitOutMedia(boolean restart) {
        if (!outputOpen) {
            return -1;
        }
        flushPackets();
        closeOutput();
        return 0;
    }

    private static void closeOutput() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException ignored) {
            }
            output = null;
        }
        outputOpen = false;
        videoPackets.clear();
        audioPackets.clear();
        // the next take starts with none of this one's samples or counts
        capturedFrames.clear();
        capturedAudio.clear();
        framesEncoded = videoBytesEncoded = audioBytesEncoded = videoBytesWritten = audioBytesWritten = 0;
        lastStatistics = System.currentTimeMillis();
    }

    private static void flushPackets() {
        while (!audioPackets.isEmpty() && write(audioPackets, false) == 0) { }
        while (!videoPackets.isEmpty() && write(videoPackets, true) == 0) { }
    }

    public static synchronized int InitVideo(int width, int height, int encWidth, int encHeight, int bitRate, int fps,
            int orientation, boolean mirror, boolean hasExtra, byte[] extra, int sliceX, int sliceY, int sliceWidth,
            int sliceHeight, boolean reserved, boolean hardware) {
        if (!initialized || width <= 0 || height <= 0 || encWidth <= 0 || encHeight <= 0) {
            return -1;
        }
        videoWidth = width;
        videoHeight = height;
        encodeWidth = encWidth;
        encodeHeight = encHeight;
        bitrate = bitRate;
        frameRate = fps;
        videoInitialized = true;
        return 0;
    }

    public static synchronized void InitVideoPreprocess() {
    }

    /** Queues one NV21 preview frame; -1 before InitVideo or for a short frame. */
    public static synchronized int VideoCapture(byte[] data, int stride, int width, int height, int encWidth, int encHeight,
            int cropX, int cropY, int orientation, int frameIndex, boolean mirror) {
        int size = width * height * 3 / 2;
        if (!videoInitialized || data == null || data.length < size) {
            return -1;
        }
        capturedFrames.add(Arrays.copyOf(data, size));
        return 0;
    }

    /** An encoded packet from the hardware encoder. */
    public static synchronized void VideoDataPacket(byte[] data, int length) {
        if (length > 0) {
            videoPackets.add(Arrays.copyOf(data, length));
            framesEncoded++;
            videoBytesEncoded += length;
        }
    }

    /** PCM from the audio recorder. */
    public static synchronized void AudioCapture(byte[] pcm, int length) {
        capturedAudio.add(Arrays.copyOf(pcm, length));
    }

    public static synchronized int VideoEncode() {
        if (!initialized) {
            return -1;
        }
        byte[] frame = capturedFrames.poll();
        if (frame != null) {
            VideoDataPacket(frame, frame.length);
        }
        return 0;
    }

    public static synchronized int AudioEncode() {
        if (!initialized) {
            return -1;
        }
        byte[] pcm = capturedAudio.poll();
        if (pcm != null) {
            audioPackets.add(pcm);
            audioBytesEncoded += pcm.length;
        }
        return 0;
    }

    public static synchronized int VideoWriteFLV() {
        return write(videoPackets, true);
    }

    public static synchronized int AudioWriteFLV() {
        return write(audioPackets, false);
    }

    private static int write(Queue<byte[]> packets, boolean video) {
        if (!outputOpen) {
            return -1;
        }
        byte[] packet = packets.poll();
        if (packet == null || output == null) {
            return 0;
        }
        try {
            output.write(packet);
        } catch (IOException e) {
            return -1;
        }
        if (video) {
            videoBytesWritten += packet.length;
        } else {
            audioBytesWritten += packet.length;
        }
        return 0;
    }

    /** Fills 0..18 in StatisticsTask's order from what was counted since the last call. */
    public static synchronized void GetStaticsData(int[] values) {
        long now = System.currentTimeMillis();
        double seconds = Math.max(1, now - lastStatistics) / 1000.0;
        lastStatistics = now;
        Arrays.fill(values, 0, 19, 0);
        values[0] = framesEncoded;
        values[1] = (int) (videoBytesEncoded * 8 / seconds);
        values[2] = encodeWidth;
        values[3] = encodeHeight;
        values[4] = frameRate;
        values[5] = bitrate;
        values[6] = videoWidth;
        values[7] = videoHeight;
        values[8] = (int) (audioBytesEncoded * 8 / seconds);
        values[9] = (int) (videoBytesWritten * 8 / seconds);
        values[10] = (int) (audioBytesWritten * 8 / seconds);
        values[11] = values[9] + values[10];
        framesEncoded = videoBytesEncoded = audioBytesEncoded = videoBytesWritten = audioBytesWritten = 0;
    }

    public static synchronized void SetLogLevel(int level, String fileName) {
        logLevel = level;
        logFile = fileName;
    }

    public static synchronized void changeLogLevel(int level) {
        logLevel = level;
    }

    /** Appends the text to the log file; without one nothing is written. */
    public static synchronized void writeLog(String text) {
        if (logFile == null) {
            return;
        }
        try (Writer writer = new FileWriter(logFile, true)) {
            writer.write(text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
