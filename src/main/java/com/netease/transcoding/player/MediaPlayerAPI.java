package com.netease.transcoding.player;

import android.content.Context;

import com.netease.vcloud.video.render.NeteaseView;

/** 
 直播播放器接口，两个部分：
 
 播放器相关接口：
 	音量
 	开始，暂停，停止
 
 过滤器相关接口：
 	亮度，对比度，饱和度，锐化，色调

*/
public abstract class MediaPlayerAPI {
	/**
	 * 获取直播播放器实例
	 * */
	public static MediaPlayerAPI getInstance() {
	    // The holder class is loaded on first call, so the single MediaPlayerImpl is created
	    // lazily and once, without explicit locking.
	    return InstanceHolder.instance;
	}
	/**
	 * Every caller shares this one instance, so init and unInit from different users act on the
	 * same player.
	 */
	private static final class InstanceHolder {
	    static MediaPlayerImpl instance = new MediaPlayerImpl();
	}
	
	/**
	 * @discusion 播放器功能 播放器初始化接口，设置绘制view
	 *
	 * @param context     播放器上下文对象
	 *
	 * @param stream_path   播放地址列表，单路情况下只需设置stream_path[0]
	 *
	 * @param view         视频渲染view
	 */
	public abstract boolean init(Context context, String[] stream_path, NeteaseView view);

	/**
	 * @discusion,播放器功能，播放器开始播放
	 */
	public abstract boolean start();

	/**
	 * @discusion，播放器功能, 播放器暂停播放
	 */
	public abstract void pause();

	/**
	 * @discusion 播放器功能，播放器停止播放
	 */
	public abstract void stop();

	/**
	 * @discusion,播放器功能，播放器反初始化，释放资源，清空自身数据
	 */
	public abstract void unInit();
	
	/**
	 * @discusion 播放器功能，播放器音量调节，可实时调节播放器音量
	 * 
	 * @param volume 音量
	 */
	public abstract void setVolume(float volume);
	
	/**
	 * @discusion 过滤器功能，过滤器亮度调节
	 * 
	 * @param brightness 过滤器亮度
	 */
	public abstract void setBrightness(float brightness);

	/**
	 * @discusion 过滤器功能，过滤器对比度调节
	 * 
	 * @param contrast 对比度
	 */
	public abstract void setContrast(float contrast);

	/**
	 * @discusion 过滤器功能，过滤器饱和度调节
	 * 
	 * @param saturation 饱和度
	 */
	public abstract void setSaturation(float saturation);

	/**
	 * @discusion 过滤器功能，过滤器锐化度调节
	 * 
	 * @param sharpen 锐化度
	 */
	public abstract void setSharpen(float sharpen);
	
	/**
	 * @discusion 过滤器功能，过滤器色调调节
	 * 
	 * @param hue 色调变化角度
	 */
	public abstract void setHue(float hue);
}
