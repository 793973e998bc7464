// Stand-in for the native live player library's interface (see NEMediaPlayer).
package com.netease.neliveplayer;

import java.io.IOException;

public interface NELivePlayer {

    enum NEVideoFormat { NELP_YUV420 }

    class NEVideoRawData {
        public byte[] usrData;
        public int width;
        public int height;
    }

    interface vCallback {
        void result(NEVideoRawData data);
    }

    interface OnPreparedListener {
        void onPrepared(NELivePlayer player);
    }

    interface OnCompletionListener {
        void onCompletion(NELivePlayer player);
    }

    interface OnErrorListener {
        boolean onError(NELivePlayer player, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(NELivePlayer player, int what, int extra);
    }

    void setLogPath(int level, String path);

    void setBufferStrategy(int strategy);

    void setHardwareDecoder(boolean hardware);

    void setShouldAutoplay(boolean autoplay);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void registerGetVideoRawDataCB(NEVideoFormat format, vCallback callback);

    void setDataSource(String path) throws IOException;

    void prepareAsync();

    void start();

    void pause();

    void stop();

    void release();

    void seekTo(long position);

    void switchContentUrl(String path);

    void setVolume(float volume);

    int getVideoWidth();

    int getVideoHeight();
}
