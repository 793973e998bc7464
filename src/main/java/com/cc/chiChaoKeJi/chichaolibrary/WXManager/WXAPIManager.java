/*
 * Wraps the WeChat open SDK for sharing, payment and login, and the constructor creates and
 * registers the single API handle that every call uses. shareMethod routes a ShareContent by its
 * share way to one private builder. Each builder fills a WXMediaMessage, attaches a thumbnail
 * shrunk by GetValidthumbBmp where it has an image, stamps a transaction id from buildTransaction
 * and sends the message to the content's scene. isWXAppInstalled and the check methods show a
 * toast when they return false, and wxLogin relies on that. Thumbnail files are looked up under
 * the image directory copied from GlobleConstant at construction.
 */
package com.cc.chiChaoKeJi.chichaolibrary.WXManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.cc.chiChaoKeJi.chichaolibrary.CommonMethodHelper;
import com.cc.chiChaoKeJi.chichaolibrary.CustomLogManager;
import com.cc.chiChaoKeJi.chichaolibrary.GlobleConstant;
import com.cc.chiChaoKeJi.chichaolibrary.ImageUtil;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

/**
 * 
 * @描述说明：微信API的管理类，负责微信功能的调用，例如注册等
 * 
 */
public class WXAPIManager {
	private Context context;
	private IWXAPI mWXApi;
	/**
	 * Edge length in pixels of the first square thumbnail that GetValidthumbBmp tries; each retry
	 * steps down by 10 from here.
	 */
	private static final int THUMB_SIZE = 150;
	/**
	 * checkWXTimelineSupported returns true only when getWXAppSupportAPI is at or above this
	 * value.
	 */
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	/**
	 * Copied once in the constructor, so GlobleConstant.ImagePath must be set before this object
	 * is built, and later changes to it are not seen here.
	 */
	private String ImagePath;

	public WXAPIManager(Context context) {
		this.context = context;
		ImagePath = GlobleConstant.ImagePath;
		// Creates and registers the handle with the APP_Id held at construction time, so changing
		// WXManagerConstant.APP_Id afterwards does not affect this instance.
		mWXApi = WXAPIFactory.createWXAPI(context, WXManagerConstant.APP_Id);
		mWXApi.registerApp(WXManagerConstant.APP_Id);
	}

	/**
	 * 是否安装微信客户端
	 * 
	 * @return
	 */
	public boolean isWXAppInstalled() {
		// Shows the toast as a side effect, so callers need not toast on false.
		if (!mWXApi.isWXAppInstalled()) {
			// 未安装微信最好先做判断，否则会拉起微信终端提示未安装
			Toast.makeText(this.context, "没有安装微信", Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	/**
	 * 打开微信客户端
	 * 
	 * @return
	 */
	public boolean openWXApp() {
		// A toast reports the outcome either way, so callers need not show their own.
		if (mWXApi.openWXApp()) {
			Toast.makeText(this.context, "打开微信成功", Toast.LENGTH_LONG).show();
			return true;
		}

		Toast.makeText(this.context, "打开微信失败", Toast.LENGTH_LONG).show();
		return false;
	}

	public boolean checkWXTimelineSupported() {
		// Neither shareMethod nor the share builders call this check, so callers that target the
		// timeline scene make it themselves before sharing.
		if (mWXApi.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION) {
			return true;
		}

		Toast.makeText(this.context, "当前微信版本，不支持分享到朋友圈！", Toast.LENGTH_LONG)
				.show();

		return false;
	}

	/**
	 * 检测是否支持微信支付
	 * 
	 * @return
	 */
	public boolean checkWXPaySupported() {
		if (mWXApi.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT) { // 判断手机微信的版本是否支持微信支付
			return true;
		}

		Toast.makeText(WXAPIManager.this.context, "当前微信版本，不支持微信支付！",
				Toast.LENGTH_LONG).show();
		return false;
	}

	/**
	 * 分享数据到微信
	 * 
	 * @return
	 */
	public boolean shareMethod(ShareContent shareContent) {
		// Null content returns false without touching the SDK.
		if (shareContent == null) {
			return false;
		}
		boolean result = false;
		// Any exception from a builder is logged and leaves result false, including the
		// NullPointerException that switching on a null share way throws.
		try {
			switch (shareContent.getShareWay()) {
			case WECHAT_SHARE_WAY_TEXT:
				result = shareText(shareContent);
				break;
			case WECHAT_SHARE_WAY_PICTURE:
				result = sharePicture(shareContent);
				break;
			case WECHAT_SHARE_WAY_WEBPAGE:
				result = shareWebPage(shareContent);
				break;
			case WECHAT_SHARE_WAY_MUSIC:
				result = shareMusic(shareContent);
				break;

			case WECHAT_SHARE_WAY_VIDEO:
				result = shareVideo(shareContent);
				break;
			case WECHAT_SHARE_WAY_APP:
				result = shareAppData(shareContent);
				break;
			case WECHAT_SHARE_WAY_EMOJI:
				result = shareEmoji(shareContent);
				break;

			// Every current WXShareWay constant has a case above, so this branch is reached only
			// by constants not listed, and it returns false.
			default:
				break;
			}

		} catch (Exception exp) {
			Log.e(exp.getMessage(), "shareMethod: ");
		}

		return result;

	}

	/**
	 * Appends the current millisecond count to the type, so "music" becomes "music" followed by
	 * those digits; a null type yields the digits alone. Two calls with the same type in the same
	 * millisecond produce the same id.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * 分享文字消息
	 * 
	 * @return
	 */
	private boolean shareText(ShareContent shareContent) {
		if (shareContent == null)
			return false;
		WXTextObject textObj = new WXTextObject();
		textObj.text = shareContent.getContent();
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.title = shareContent.getTitle();
		msg.description = shareContent.getContent();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("textshare");
		req.message = msg;

		// The scene comes straight from the content and is one of the SendMessageToWX.Req scene
		// values listed on IShareContent.
		req.scene = shareContent.getShareType();
		return mWXApi.sendReq(req);
	}

	/**
	 * 发送图片
	 * 
	 * @param shareContent
	 * @return
	 */
	private boolean sharePicture(ShareContent shareContent) {
		if (shareContent == null)
			return false;

		int picid = shareContent.getPictureResource();
		Bitmap bitmap;
		// 先判断资源ID是否为空，再校验本地存储图片是否为空，最后判定是否要获取远程图片
		if (picid == -1 || picid == 0) {
			if (!CommonMethodHelper.IsEmptyOrWhite(shareContent.getFilename())) {
				bitmap = ImageUtil.getLocalBitmap(shareContent.getFilename());
			} else {
				// With neither a resource id nor a non-blank file name, the image is fetched from
				// the URL. If the chosen source yields null, the image object is built from null
				// and no thumbnail is attached.
				bitmap = ImageUtil.getImage(shareContent.getURL());
			}
		} else {
			bitmap = BitmapFactory
					.decodeResource(this.context.getResources(), picid);
		}

		WXImageObject imgObj = new WXImageObject(bitmap);
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		msg.title = shareContent.getTitle();
		msg.description = shareContent.getContent();
		// A thumbnail failure is logged, and the message is still sent without thumbData.
		if (bitmap != null) {
			try {
				msg.thumbData = Util
						.bmpToByteArray(GetValidthumbBmp(bitmap), true);
			} catch (Exception exp) {
				CustomLogManager.LogWrite(exp);
			}
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("imgshareappdata");
		req.message = msg;
		req.scene = shareContent.getShareType();
		return mWXApi.sendReq(req);
	}

	/**
	 * 分享音乐
	 * 
	 * @param shareContent
	 * @return
	 */
	private boolean shareMusic(ShareContent shareContent) {
		if (shareContent == null)
			return false;
		WXMusicObject music = new WXMusicObject();
		music.musicUrl = shareContent.getURL();

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = music;
		msg.title = shareContent.getTitle();
		msg.description = shareContent.getContent();
		/*
		 * 这里加个缩略图
		 */
		try {
			int picid = shareContent.getPictureResource();
			Bitmap bmp = null;
			// A resource id of 0 or -1 means no drawable was given. Unlike sharePicture, the
			// fallback reads only ImagePath plus the file name and never the URL, which here holds
			// the music link.
			if (picid == -1 || picid == 0) {
				bmp = BitmapFactory.decodeFile(ImagePath + File.separator
						+ shareContent.getFilename());
			} else {
				bmp = BitmapFactory.decodeResource(this.context.getResources(),
						picid);
			}
			if (bmp != null) {
				msg.thumbData = Util
						.bmpToByteArray(GetValidthumbBmp(bmp), true);
			}
		} catch (Exception exp) {
			CustomLogManager.LogWrite(exp);
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("music");
		req.message = msg;
		req.scene = shareContent.getShareType();
		return mWXApi.sendReq(req);
	}

	/**
	 * 分享视频
	 * 
	 * @param shareContent
	 * @return
	 */
	private boolean shareVideo(ShareContent shareContent) {
		if (shareContent == null)
			return false;

		WXVideoObject video = new WXVideoObject();
		video.videoUrl = shareContent.getURL();
		WXMediaMessage msg = new WXMediaMessage(video);
		msg.title = shareContent.getTitle();
		msg.description = shareContent.getContent();

		// Uses the same thumbnail lookup as shareMusic: the resource id if set, otherwise the file
		// under ImagePath. Errors are logged and the video is sent without a thumbnail.
		try {
			int picid = shareContent.getPictureResource();
			Bitmap bmp = null;
			if (picid == -1 || picid == 0) {
				bmp = BitmapFactory.decodeFile(ImagePath + File.separator
						+ shareContent.getFilename());
			} else {
				bmp = BitmapFactory.decodeResource(this.context.getResources(),
						picid);
			}
			if (bmp != null) {
				msg.thumbData = Util
						.bmpToByteArray(GetValidthumbBmp(bmp), true);
			}
		} catch (Exception exp) {
			CustomLogManager.LogWrite(exp);
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("video");
		req.message = msg;
		req.scene = shareContent.getShareType();
		return mWXApi.sendReq(req);
	}

	/**
	 * 分享网页
	 * 
	 * @return
	 */
	private boolean shareWebPage(ShareContent shareContent) {
		if (shareContent == null)
			return false;
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = shareContent.getURL();
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = shareContent.getTitle();
		msg.description = shareContent.getContent();

		// Uses the same thumbnail lookup and error handling as shareMusic; the URL goes only into
		// webpageUrl.
		try {
			int picid = shareContent.getPictureResource();
			Bitmap bmp = null;
			if (picid == -1 || picid == 0) {
				bmp = BitmapFactory.decodeFile(ImagePath + File.separator
						+ shareContent.getFilename());
			} else {
				bmp = BitmapFactory.decodeResource(this.context.getResources(),
						picid);
			}
			
			if (bmp != null) {
				msg.thumbData = Util
						.bmpToByteArray(GetValidthumbBmp(bmp), true);
			}
		} catch (Exception exp) {
			CustomLogManager.LogWrite(exp);
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = shareContent.getShareType();
		return mWXApi.sendReq(req);
	}
	/**
	 *
	 * <br />描述说明： 获取有效的ThumbData,要求约16KB以内
	 * 
	 */
	private Bitmap  GetValidthumbBmp(Bitmap bmp)
	{
		if(bmp==null)
			return null;
		// Tries square thumbnails of 150, 140 and so on down to 10 pixels. The scaling is square
		// whatever the source's aspect ratio.
		int initsize=THUMB_SIZE;
		while(initsize>0)
		{
			Bitmap thumbBmp=Bitmap.createScaledBitmap(bmp, initsize, initsize, true);
			byte[] tre=Util.bmpToByteArray(thumbBmp, true);
			// tre.length/512 > 32 holds from 33*512 = 16896 bytes upward. An encoding of 16800
			// bytes (quotient 32) is accepted, while 17000 bytes (quotient 33) shrinks the edge by
			// 10 and tries again.
			if(tre.length/512>32)
			{
				initsize-=10;
				thumbBmp.recycle();
				continue;
			}
			else{
				if(thumbBmp.isRecycled())
					return Bitmap.createScaledBitmap(bmp,initsize,initsize,true);
				else
					return thumbBmp;	
			}
		}
		// Reached only when even the 10-pixel thumbnail encodes too large. Callers then pass null
		// to Util.bmpToByteArray inside their try blocks, where any exception is logged.
		return null;
	}

	/**
	 * 分享应用数据
	 * 
	 * @param shareContent
	 * @return
	 */
	private boolean shareAppData(ShareContent shareContent) {
		if (shareContent == null)
			return false;
		WXAppExtendObject appdata = new WXAppExtendObject();
		// extInfo is a fixed string, and the content's URL, file name and picture are not used for
		// app data.
		appdata.extInfo = "this is test info";

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = appdata;
		msg.title = shareContent.getTitle();
		msg.description = shareContent.getContent();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("appdata");
		req.message = msg;
		req.scene = shareContent.getShareType();
		return mWXApi.sendReq(req);
	}

	/**
	 * 分享微信表情
	 * 
	 * @param shareContent
	 * @return
	 */
	private boolean shareEmoji(ShareContent shareContent) {
		if (shareContent == null)
			return false;
		// The emoji path and the thumbnail path are built the same way, so the whole emoji file is
		// also sent as thumbData.
		final String EMOJI_FILE_PATH = ImagePath + File.separator
				+ shareContent.getFilename();
		final String EMOJI_FILE_THUMB_PATH = ImagePath + File.separator
				+ shareContent.getFilename();
		WXEmojiObject emoji = new WXEmojiObject();
		emoji.emojiPath = EMOJI_FILE_PATH;
		WXMediaMessage msg = new WXMediaMessage(emoji);
		msg.title = shareContent.getTitle();
		msg.description = shareContent.getContent();
		// File.length returns 0 for a missing file, so the read length is then 0; the long length
		// is cast to int.
		msg.thumbData = Util.readFromFile(EMOJI_FILE_THUMB_PATH, 0, (int) new File(EMOJI_FILE_THUMB_PATH)
				.length());

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("emoji");
		req.message = msg;
		req.scene = shareContent.getShareType();
		return mWXApi.sendReq(req);
	}

	/**
	 * @String TODO: 调起微信支付功能
	 * @requestInfor 第三方APP调起微信支付所需的数据
	 */
	public boolean PayRequest(WXPayRequest requestInfor) {
		if (requestInfor == null)
			return false;
		PayReq request = new PayReq();
		// appId is taken from WXManagerConstant, not from the request, and the other six fields
		// are copied unchanged from requestInfor.
		request.appId = WXManagerConstant.APP_Id;
		request.partnerId = requestInfor.getPartnerid();
		request.prepayId = requestInfor.getPrepayid();
		request.packageValue = requestInfor.getPackageStr();
		request.nonceStr = requestInfor.getNoncestr();
		request.timeStamp = requestInfor.getTimestamp();
		request.sign = requestInfor.getSign();
		boolean rets = mWXApi.sendReq(request);

		return rets;
	}

	/**
	 * Builds a signature in steps. Non-null, non-blank entries become "key=value&" strings, which
	 * are sorted case-insensitively and joined. Then "key=" plus the key argument is appended, and
	 * the MD5 digest is upper-cased. For {b=2, a=1, c=""} with key K, the hashed text is
	 * "a=1&b=2&key=K".
	 */
	private String getSign(Map<String, Object> map, String key) {
		ArrayList<String> list = new ArrayList<String>();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			Object temp = entry.getValue();
			if (temp != null
					&& !CommonMethodHelper.IsEmptyOrWhite(temp.toString()))
				list.add(entry.getKey() + "=" + entry.getValue() + "&");
		}
		int size = list.size();
		String[] arrayToSort = list.toArray(new String[size]);
		// Sorting the whole "key=value&" strings orders them by entry key, because the key is
		// their prefix.
		Arrays.sort(arrayToSort, String.CASE_INSENSITIVE_ORDER);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++) {
			sb.append(arrayToSort[i]);
		}
		String result = sb.toString();
		System.out.println(result);
		result += "key=" + key;
		result = MD5.MD5Encode(result).toUpperCase();
		return result;
	}

	/**
	 * Returns a string of the given length drawn from letters and digits; a length of 0 or below
	 * gives an empty string.
	 */
	private String Create_nonce_str(final int length) {
		String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		String res = "";
		for (int i = 0; i < length; i++) {
			Random rd = new Random();
			res += chars.charAt(rd.nextInt(chars.length() - 1));
		}
		return res;
	}

	/**
	 * @TODO: 微信登录
	 */
	public void wxLogin() {
		// send oauth request
		if (!isWXAppInstalled()) {
			// 未安装微信最好先做判断，否则会拉起微信终端提示未安装
			return;
		}
		// Login is sent only after the install check, which has already shown a toast if WeChat is
		// missing. The sendReq result is discarded, so this method reports nothing back.
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		// state carries whatever WXManagerConstant.authRequestContent holds when this method is
		// called.
		req.state = WXManagerConstant.authRequestContent;
		mWXApi.sendReq(req);
	}
}
