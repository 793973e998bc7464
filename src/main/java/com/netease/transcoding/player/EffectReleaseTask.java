/*
 * Tears down the player's video effect on the effect thread, then wakes the caller blocked in
 * MediaPlayerImpl.unInit, which waits on releaseLock until this task notifies it.
 */
package com.netease.transcoding.player;

import android.os.Build;
import android.util.Log;

final class EffectReleaseTask implements Runnable {
	final MediaPlayerImpl player;
    
    EffectReleaseTask(MediaPlayerImpl player) {
        this.player = player;
    }
    
    @Override
    public void run() {
    	if (player.effect != null) {
        	// The effect's own unInit is called only on Lollipop and later, but the reference is
        	// cleared on every version.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	    player.effect.unInit();
        	}
           player.effect = null;
        }
    	
        synchronized (player.releaseLock) {
        	Log.d("MediaPlayerImpl", "effect release notify");
            player.releaseLock.notify();
        }
    }
}
