/*
 * Byte conversions for sharing: bmpToByteArray encodes a bitmap as PNG, and readFromFile reads a
 * bounds-checked slice of a file.
 */
package com.cc.chiChaoKeJi.chichaolibrary.WXManager;

import android.graphics.Bitmap;

import com.cc.chiChaoKeJi.chichaolibrary.CustomLogManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;

/**
 * 
 * @描述说明 微信分享用的数据转换
 * 
 */
public class Util {

	/**
	 * 图片转为PNG字节，needRecycle为true时回收原图
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 is ignored; the recycle comes after compress
		// because the pixels are needed until encoding is done.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}

	/**
	 * 从文件的offset处读取len个字节，文件不存在或读取失败时返回null
	 */
	public static byte[] readFromFile(String fileName, int offset, int len) {
		File file = new File(fileName);
		// Bad ranges are rejected before any allocation: offset 10 with len 20 on a 25-byte file
		// gives 30 > 25, so the result is null.
		if (!file.isFile() || offset < 0 || len <= 0 || offset + len > file.length()) {
			return null;
		}
		byte[] bytes = new byte[len];
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(offset);
			in.readFully(bytes);
			return bytes;
		} catch (Exception exp) {
			CustomLogManager.LogWrite(exp);
			return null;
		}
	}
}
