// Stand-in for the native live player, which can't be had here. It plays what it can read without
// a decoder of its own: a YUV4MPEG2 (.y4m) file with 4:2:0 frames, named by the URL. prepareAsync
// reads the header (size, frame rate), playback hands each frame to the raw-data callback at the
// file's frame rate on the player's own thread, and the end of the file reports completion;
// anything else it can't read reports an error.
package com.netease.neliveplayer;

import android.content.Context;

import java.io.IOException;
import java.io.RandomAccessFile;

public class NEMediaPlayer implements NELivePlayer {
    public static final int ERROR_UNREADABLE = -10001;

    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private vCallback rawDataCallback;
    private String path;
    private RandomAccessFile file;
    private long firstFrame;
    private int width, height;
    private long frameMillis;
    private float volume = 1;
    private volatile boolean playing;
    private volatile boolean released;
    private Thread playback;

    public NEMediaPlayer(Context context) {
    }

    @Override
    public void setLogPath(int level, String path) {
    }

    @Override
    public void setBufferStrategy(int strategy) {
    }

    @Override
    public void setHardwareDecoder(boolean hardware) {
    }

    @Override
    public void setShouldAutoplay(boolean autoplay) {
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    /**
     * The listener is dropped in this stub, so no info events are ever delivered, unlike the real
     * player, which reports playback events through it.
     */
    @Override
    public void setOnInfoListener(OnInfoListener listener) {
    }

    @Override
    public void registerGetVideoRawDataCB(NEVideoFormat format, vCallback callback) {
        rawDataCallback = callback;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        if (path == null) {
            throw new IOException("no data source");
        }
        this.path = path;
    }

    @Override
    public void prepareAsync() {
        new Thread(() -> {
            if (open(path)) {
                if (preparedListener != null) {
                    preparedListener.onPrepared(this);
                }
            } else if (errorListener != null) {
                errorListener.onError(this, ERROR_UNREADABLE, 0);
            }
        }, "NEMediaPlayer-prepare").start();
    }

    /** Reads the YUV4MPEG2 header; false for a file that isn't one with 4:2:0 frames. */
    private synchronized boolean open(String source) {
        close();
        try {
            // Only a local file can be opened in this stub, so a network stream URL ends in
            // ERROR_UNREADABLE, whereas the live player it imitates reads network streams.
            file = new RandomAccessFile(source, "r");
            String header = file.readLine();
            if (header == null || !header.startsWith("YUV4MPEG2 ")) {
                return false;
            }
            int rateNum = 25, rateDen = 1;
            for (String token : header.split(" ")) {
                if (token.startsWith("W")) {
                    width = Integer.parseInt(token.substring(1));
                } else if (token.startsWith("H")) {
                    height = Integer.parseInt(token.substring(1));
                } else if (token.startsWith("F")) {
                    String[] rate = token.substring(1).split(":");
                    rateNum = Integer.parseInt(rate[0]);
                    rateDen = Integer.parseInt(rate[1]);
                } else if (token.startsWith("C") && !token.startsWith("C420")) {
                    return false;
                }
            }
            frameMillis = 1000L * rateDen / rateNum;
            firstFrame = file.getFilePointer();
            return width > 0 && height > 0;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private synchronized void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException ignored) {
            }
            file = null;
        }
    }

    /** The next frame, or null at the end of the file. */
    private synchronized byte[] readFrame() throws IOException {
        if (file == null || file.readLine() == null) {
            return null;
        }
        byte[] frame = new byte[width * height * 3 / 2];
        file.readFully(frame);
        return frame;
    }

    @Override
    public synchronized void start() {
        playing = true;
        if (playback == null) {
            playback = new Thread(this::play, "NEMediaPlayer-playback");
            playback.start();
        }
    }

    private void play() {
        while (!released) {
            try {
                if (!playing) {
                    Thread.sleep(10);
                    continue;
                }
                byte[] frame = readFrame();
                if (frame == null) {
                    playing = false;
                    if (completionListener != null) {
                        completionListener.onCompletion(this);
                    }
                    continue;
                }
                vCallback callback = rawDataCallback;
                if (callback != null) {
                    NEVideoRawData data = new NEVideoRawData();
                    data.usrData = frame;
                    data.width = width;
                    data.height = height;
                    callback.result(data);
                }
                Thread.sleep(frameMillis);
            } catch (IOException e) {
                playing = false;
                if (errorListener != null) {
                    errorListener.onError(this, ERROR_UNREADABLE, 0);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public void pause() {
        playing = false;
    }

    @Override
    public synchronized void stop() {
        playing = false;
        seekTo(0);
    }

    @Override
    public void release() {
        released = true;
        playing = false;
        Thread thread = playback;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException ignored) {
            }
        }
        close();
    }

    /** Only the start of the file can be sought. */
    @Override
    public synchronized void seekTo(long position) {
        try {
            if (file != null && position == 0) {
                file.seek(firstFrame);
            }
        } catch (IOException ignored) {
        }
    }

    /** Opens the new file and goes on playing from its first frame. */
    @Override
    public void switchContentUrl(String source) {
        path = source;
        if (open(source)) {
            playing = true;
        } else if (errorListener != null) {
            errorListener.onError(this, ERROR_UNREADABLE, 0);
        }
    }

    @Override
    public void setVolume(float volume) {
        // The value is only stored: this stub outputs no audio at all, so volume has no effect,
        // unlike the real player, which plays the stream's sound at this level.
        this.volume = volume;
    }

    @Override
    public int getVideoWidth() {
        return width;
    }

    @Override
    public int getVideoHeight() {
        return height;
    }
}
