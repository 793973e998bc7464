/*
 * IShareContent value fixed at construction: the constructor takes all seven share fields, and
 * each getter returns one of them unchanged, since the class has no setters.
 */
package com.cc.chiChaoKeJi.chichaolibrary.WXManager;

/**
 * 
 * @描述说明 ： 分享信息
 */
public class ShareContent implements IShareContent {
	private String title;
	private String content;
	private String url;
	private String filename;
	private int pictureResource;
	private WXShareWay shareWay;
	private int shareType;

	/**
	 * Argument order is title, content, url, filename, picture resource, share way, share type;
	 * the four leading strings are easy to swap because the compiler can't tell them apart.
	 */
	public ShareContent(String title, String content, String url, String filename,
			int pictureResource, WXShareWay shareWay, int shareType) {
		this.title = title;
		this.content = content;
		this.url = url;
		this.filename = filename;
		this.pictureResource = pictureResource;
		this.shareWay = shareWay;
		this.shareType = shareType;
	}

	@Override
	public WXShareWay getShareWay() {
		return shareWay;
	}

	@Override
	public String getURL() {
		return url;
	}

	@Override
	public String getFilename() {
		return filename;
	}

	@Override
	public int getPictureResource() {
		return pictureResource;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getContent() {
		return content;
	}

	@Override
	public int getShareType() {
		return shareType;
	}
}
