package com.cc.chiChaoKeJi.chichaolibrary.WXManager;

/**
 * 
 * @描述说明 ： 分享信息接口
 */
public interface IShareContent {

	/** 分享方式，分享网页、文字、图片、音乐、视频、应用、表情 */
	WXShareWay getShareWay();

	/** 链接 */
	String getURL();

	/** 图片，分享文件名,包括后缀名 */
	String getFilename();

	/* 图片ID */
	int getPictureResource();

	/**
	 * 获取主题
	 */
	String getTitle();

	/**
	 * 获取内容
	 */
	String getContent();

	/**
	 * 获取分享方式：SendMessageToWX.Req.WXSceneTimeline（微信朋友圈）
	 * SendMessageToWX.Req.WXSceneSession（微信好友）
	 * SendMessageToWX.Req.WXSceneFavorite（微信收藏）
	 */
	int getShareType();
}
