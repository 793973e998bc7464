package com.netease.transcoding.player;

import com.netease.vcloud.video.effect.VideoEffect;

/**
 * Runs on the effect thread, filtering one YUV420 frame through RGBA and back to YUV420, then
 * drawing it.
 */
final class FrameDrawTask implements Runnable {       
    final int width;

    final int height;

    final byte[] data;

    final MediaPlayerImpl outer;

    FrameDrawTask(MediaPlayerImpl outer, byte[] data, int width, int height) {
        this.outer = outer;
        this.data = data;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        if (outer.effect == null || outer.view == null) {
            return;
        }

		try {
	        byte[] input = outer.effect.filterBufferToRGBA(VideoEffect.DataFormat.YUV420, data, width, height);

	        VideoEffect.YUVData[] output = outer.effect.TOYUV420(input,
	                VideoEffect.DataFormat.RGBA, width, height, 0, 0, width, height, false, false);

			// While frameSkip is positive the source frame is drawn and the filtered output is
			// thrown away; the conversion still runs, so the counter moves only on frames that get
			// this far.
			if(outer.frameSkip > 0) {
				outer.frameSkip -= 1;
				outer.view.draw(data, width, height);
			} else {
				outer.view.draw(output[0].data, output[0].width, output[0].height);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
    }

}
