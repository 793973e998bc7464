/*
 * Implements the player API by wiring a live player, a video effect and a render view together.
 * init builds the player and starts an effect thread whose Handler runs all effect work in order;
 * the player hands each decoded YUV420 frame to result, which queues a FrameDrawTask on that
 * thread. A start that arrives before preparation ends is held in startPending, and a stream is
 * marked unsupported on error or when it exceeds 1280x720 pixels. unInit releases the player and
 * view, then blocks until an EffectReleaseTask has freed the effect, and finally quits the thread.
 */
package com.netease.transcoding.player;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.netease.neliveplayer.NELivePlayer;
import com.netease.neliveplayer.NEMediaPlayer;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.effect.VideoEffectFactory;
import com.netease.vcloud.video.render.NeteaseView;

@SuppressWarnings("deprecation")
final class MediaPlayerImpl extends MediaPlayerAPI implements NELivePlayer.vCallback {
	private final String tag = "MediaPlayerImpl";
	
	/**
	 * Playlist given to init and the index now playing; the completion listener advances the index
	 * and wraps it around.
	 */
	private String[] urls;
	private int urlIndex;
	
	private Context context=null;
	/**
	 * view and effect are package-visible because FrameDrawTask and EffectReleaseTask read them on
	 * the effect thread, where effect is also created and cleared.
	 */
	NeteaseView view;
	/**
	 * Size last passed to view.init; unInit zeroes it so the first frame after a new init always
	 * re-initializes the view.
	 */
	private int videoWidth;
	private int videoHeight;
	VideoEffect effect;
	
	private NELivePlayer player = null;
	private boolean prepared=false;
	
	
	//当前视频是否支持播放（出错或分辨率过大时为false）
	private boolean supported = true;
	
	
	/**
	 * Last filter values sent to the effect; the setters compare against them to skip calls that
	 * would change nothing.
	 */
	private float lastBrightness = 0;
	private float lastContrast = 1;
	private float lastSaturation =1;
	private float lastHue =0;
	private float lastSharpen =0;
	
	
	// 特效初始化后，前几帧直接绘制原始数据
    int frameSkip;

    /**
     * Monitor shared with EffectReleaseTask: unInit waits on it and the task notifies it once the
     * effect is gone.
     */
    final Object releaseLock = new Object();
    
	private Handler effectHandler;
	
    /*播放器初始化*/
	@Override
	public final boolean init(Context context, String[] stream_path, NeteaseView view) {
		Log.d(tag,"init ");
		// Returns false without touching any state when an argument is null.
		if (context == null || stream_path == null || view == null)
			return false;
		
		startPending = false;
		prepared = false;
		supported = true;
		
		this.context = context;
		
        HandlerThread thread = new HandlerThread("EffectThread");
        thread.start();
        effectHandler = new Handler(thread.getLooper());
        
        // Setters called before this task has run see a null effect, and their values are dropped.
        post(new Runnable() {
            public void run() {
                // 在特效线程中延迟创建特效
                if (effect == null) {    
                    effect = VideoEffectFactory.getVCloudEffect();
                    effect.init(MediaPlayerImpl.this.context, true, false);
					frameSkip = 2;
					// A new effect starts neutral, so the cached values start there too.
					lastBrightness = 0;
					lastContrast = 1;
					lastSaturation = 1;
					lastHue = 0;
					lastSharpen = 0;
                }
            }
        });
		
		this.view = view;
        
		/* 建立播放器 */
		player = new NEMediaPlayer(this.context);
		String logpath = "/sdcard/log/";
		player.setLogPath(1, logpath);

		player.setBufferStrategy(3);
		player.setHardwareDecoder(false);
		player.setOnCompletionListener(new NELivePlayer.OnCompletionListener() {
			@Override
			public void onCompletion(NELivePlayer nelp) {
				try {
					if (supported == false) {
						// 不支持时就不要自动切换重新播放了
						return;
					}

					Log.d(tag,"setOnCompletionListener  switchContentUrl");
					// A single stream loops by seeking to the start; with several, the index wraps
					// (with three urls, index 2 becomes 0), and the raw-frame callback is
					// registered again for the new content.
					if(urls.length == 1) {
						nelp.seekTo(0);
						nelp.start();
						return;
					}
					urlIndex += 1;
					if (urlIndex >= urls.length) {
						urlIndex = 0;
					}

					String path = urls[urlIndex];
					nelp.switchContentUrl(path);
					nelp.registerGetVideoRawDataCB(
							NELivePlayer.NEVideoFormat.NELP_YUV420, MediaPlayerImpl.this);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		player.setOnErrorListener(new NELivePlayer.OnErrorListener() {
			@Override
			public boolean onError(NELivePlayer nelp, int arg1, int arg2) {
				// Returning false leaves error handling to the player; the flag makes start refuse
				// and stops the completion listener from restarting playback.
				supported = false;
				return false;
			}
		});

		player.setOnPreparedListener(new NELivePlayer.OnPreparedListener() {

			@Override
			public void onPrepared(NELivePlayer nelp) {
				// The limit is 1280*720 = 921600 pixels; a 1920x1080 stream (2073600) is marked
				// unsupported, and result drops its frames too.
				if(nelp.getVideoWidth() * nelp.getVideoHeight() > 1280 * 720) {
					supported = false;
				}
				prepared = true;
				Log.d(tag,"onPrepared: " + nelp.getVideoWidth() + ", " + nelp.getVideoHeight());
				
				// Completes a start that came in before preparation finished, unless the stream was
				// just marked unsupported.
				if (startPending && supported)
					startPlayback();
			}
		});

		player.setOnInfoListener(new NELivePlayer.OnInfoListener() {
			@Override
			public boolean onInfo(NELivePlayer mp, int what, int extra) {
				Log.d(tag, "onInfo: " + what + ", " + extra);
				if(player == null) {
					return true;
				}
				switch(what) {
					case 701:
						Log.d(tag,"onInfo: NELP_BUFFERING_START");
						break;
					case 702:
						Log.d(tag, "onInfo: NELP_BUFFERING_END");
						break;
					case 3:
						Log.d(tag, "onInfo: NELP_FIRST_VIDEO_RENDERED");
						break;
					case 10002:
						Log.d(tag, "onInfo: NELP_FIRST_AUDIO_RENDERED");
						break;
					default:
						break;
				}
				return true;
			}
		});

		// Decoded frames reach result in YUV420 through this callback.
		player.registerGetVideoRawDataCB(NELivePlayer.NEVideoFormat.NELP_YUV420, this);
    	this.urls = stream_path;
    	urlIndex = 0;
    	try {
    		String path = stream_path[0];
			Log.d(tag,"prepare : " + path);
			player.setDataSource(path);

			// With autoplay off, playback begins only through start, either directly or from
			// onPrepared when startPending is set.
			player.setShouldAutoplay(false); // 禁止自动播放功能

			player.prepareAsync();
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
		return true;
	}
	
	/**
	 * Set by start before preparation ends and cleared by startPlayback; it is volatile and is
	 * also read from the prepared callback.
	 */
	private volatile boolean startPending = false;
	
	private void startPlayback() {
        if (player != null) {
			Log.d(tag,"start");
            player.start();
        }
		
        startPending = false;
	}
	
	@Override
	public final void pause() {
		if (player == null || !prepared) return;
		Log.d(tag,"pause");
		player.pause();
	}
	
	/**
	 * Queues a task on the effect thread, with this player as its token; it returns false before
	 * init or after unInit, so unInit then skips waiting for a task that would never run.
	 */
	private boolean post(Runnable task) {
        if(effectHandler == null) return false;
        return effectHandler.postAtTime(task, this, SystemClock.uptimeMillis()+0);
    }
	
	/*回调直播原始数据，返回filterBufferToRGBA数据并渲染*/
	@Override
	public void result(NELivePlayer.NEVideoRawData data) {
		final byte[] rawData = data.usrData;
		final int width = data.width;
		final int height = data.height;
        if (width * height > 1280 * 720) {
            return;
        }
		
		if(view == null) {
			Log.e(tag, "drawFilterVideo error view == null");
			return;
		}

		
		try {
			// The view is re-initialized before the draw is queued so that it matches the frame's
			// size; any exception is ignored and the frame is still queued.
			if(width != videoWidth || height != videoHeight) {
				videoWidth = width;
				videoHeight = height;
				view.init(videoWidth, videoHeight);
			}
		}catch(Exception e) {
		}
		
		post(new FrameDrawTask(this, rawData, width, height));
	}
	
	@Override
	public final boolean start() {    	
    	// Returns false once an error or an oversized stream has been seen; otherwise it returns
    	// true, even when playback is only queued.
    	if (supported == false) {
    		Log.d(tag,"start but not  mSupportRes return");
			return false;
		}
    	Log.d(tag,"api call start");
    	
		if (prepared)
			startPlayback();
		else
			startPending = true;
		
		return true;
	}
	
	@Override
	public final void stop() {
		// After stop, prepared is false, so pause and stop do nothing and start only sets
		// startPending.
		if (player == null || !prepared) return;
		Log.d(tag,"stop");
		player.stop();
		prepared = false;
	}
	
	@Override
	public final void unInit() {
		Log.d(tag,"unInit");
		// The player and view go first; draw tasks still queued then find view null and return.
		prepared = false;
		
		if(player != null) {
			player.release();
			player = null;
		}
        if(view != null){
          view.unInit();
          view=null;
        }
        videoWidth = 0;
        videoHeight = 0;
        
        // The task is posted while releaseLock is held, so its notify cannot run before wait
        // releases the monitor; tasks queued earlier, such as pending draws, run first.
        synchronized(releaseLock) {
            if (post(new EffectReleaseTask(this))) {
                try {
                	Log.d(tag, "effect release wait");
                    releaseLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
            if (effectHandler != null) {
                // Quitting the looper ends the effect thread and discards anything still queued on
                // it.
                effectHandler.getLooper().quit();
                effectHandler = null;
            }
        }
        
        context = null;
	}
	
	@Override
	public final void setVolume(float volume) {
		if(player != null) {
			Log.d(tag,"setVolume: " + volume);
			player.setVolume(volume);
		}
	}
	
	@Override
	public final void setBrightness(float brightness) {
		// Each filter setter returns early while no effect exists and when the value equals the
		// cached one; setContrast(1) right after a new effect is created, for example, makes no
		// effect call.
		if(effect == null) {
			return;
		}
		
		if(brightness == lastBrightness) {
			return;
		}
		
		effect.setBrightness(brightness);
		lastBrightness = brightness;
	}

	@Override
	public final void setContrast(float contrast) {
		if(effect == null) {
			return;
		}
		
		if(contrast == lastContrast) {
			return;
		}
		
		effect.setContrast(contrast);
		lastContrast = contrast;
	}
	
	@Override
	public final void setSaturation(float saturation) {
		if(effect == null) {
			return;
		}
		
		if(saturation == lastSaturation) {
			return;
		}
		
		effect.setSaturation(saturation);
		lastSaturation = saturation;
	}
	
	@Override
	public final void setSharpen(float sharpen) {
		if(effect == null) {
			return;
		}
		
		if(sharpen == lastSharpen) {
			return;
		}
		
		effect.setSharpen(sharpen);
		lastSharpen = sharpen;
	}
	
	@Override
	public final void setHue(float hue) {
		if(effect == null) {
			return;
		}
		
		if(hue == lastHue) {
			return;
		}
		
		effect.setHue(hue);
		lastHue = hue;
	}
}
