// Stand-in for the GL render view, a renderer that can't be had here: it keeps the last frame it
// was given and its size.
package com.netease.vcloud.video.render;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NeteaseView extends View {
    public volatile byte[] lastFrame;
    public volatile int frameWidth, frameHeight;

    public NeteaseView(Context context) {
        super(context);
    }

    public NeteaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    public void draw(byte[] data, int width, int height) {
        lastFrame = data;
        frameWidth = width;
        frameHeight = height;
    }

    public void unInit() {
        lastFrame = null;
    }
}
