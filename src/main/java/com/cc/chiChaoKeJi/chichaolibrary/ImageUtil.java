/*
 * Image helpers. One takes the file name from a path or URL, one decodes a bitmap stored under
 * GlobleConstant.ImagePath, and one downloads and decodes an image with ten-second timeouts. The
 * two loaders return null on failure.
 */
package com.cc.chiChaoKeJi.chichaolibrary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 
 * @描述说明 图片读取
 * 
 */
public class ImageUtil {

	/**
	 * 路径或URL中最后一个 / 之后的文件名
	 */
	public static String getFileNameByPath(String path) {
		if (path == null) {
			return null;
		}
		// With no slash, lastIndexOf gives -1, so the whole string comes back; "a/b.png" gives
		// "b.png", and a trailing slash gives "".
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * 从 GlobleConstant.ImagePath 读取图片，文件不存在时返回null
	 */
	public static Bitmap getLocalBitmap(String fileName) {
		File file = new File(GlobleConstant.ImagePath, fileName);
		// isFile also rules out directories and missing files; decodeFile can still return null
		// for data it can't decode.
		if (!file.isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	/**
	 * 从URL下载图片，失败时返回null
	 */
	public static Bitmap getImage(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			// decodeStream returns null for content that isn't an image, and that null is returned
			// as is.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			conn.disconnect();
			return bitmap;
		} catch (Exception exp) {
			CustomLogManager.LogWrite(exp);
			return null;
		}
	}
}
