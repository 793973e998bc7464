/*
 * Renders one decoded YUV420 frame on the effect thread: the frame goes through the effect into
 * RGBA and back to YUV420, and that result is drawn to the player's view.
 */
package com.netease.transcoding.player;

import com.netease.vcloud.video.effect.VideoEffect;

final class FrameDrawTask implements Runnable {       
    final int width;

    final int height;

    final byte[] data;

    final MediaPlayerImpl player;

    FrameDrawTask(MediaPlayerImpl player, byte[] data, int width, int height) {
        this.player = player;
        this.data = data;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        // Frames queued before the effect exists, or after unInit has cleared the effect or the
        // view, are dropped.
        if (player.effect == null || player.view == null) {
            return;
        }

		try {
	        byte[] input = player.effect.filterBufferToRGBA(VideoEffect.DataFormat.YUV420, data, width, height);

	        VideoEffect.YUVData[] output = player.effect.TOYUV420(input,
	                VideoEffect.DataFormat.RGBA, width, height, 0, 0, width, height, false, false);

			// While frameSkip is positive, the untouched input is drawn instead; with frameSkip
			// set to 2 by init, the first two frames after an effect is created are shown raw,
			// though both still go through the conversion.
			if(player.frameSkip > 0) {
				player.frameSkip -= 1;
				player.view.draw(data, width, height);
			} else {
				player.view.draw(output[0].data, output[0].width, output[0].height);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
    }

}
