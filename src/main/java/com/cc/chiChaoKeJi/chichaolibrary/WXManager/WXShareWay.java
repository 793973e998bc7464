package com.cc.chiChaoKeJi.chichaolibrary.WXManager;

/**
 * 
 * @描述说明 微信分享方式
 * 
 */
public enum WXShareWay {
	/**
	 * 微信分享文字
	 */
	WECHAT_SHARE_WAY_TEXT,
	/**
	 * 微信分享图片
	 */
	WECHAT_SHARE_WAY_PICTURE,
	/**
	 * 微信分享网页
	 */
	WECHAT_SHARE_WAY_WEBPAGE,

	/**
	 * 微信分享音乐
	 */
	WECHAT_SHARE_WAY_MUSIC,

	/**
	 * 微信分享视频
	 */
	WECHAT_SHARE_WAY_VIDEO,

	/**
	 * 微信分享应用
	 */
	WECHAT_SHARE_WAY_APP,

	/**
	 * 微信分享表情
	 */
	WECHAT_SHARE_WAY_EMOJI

}
