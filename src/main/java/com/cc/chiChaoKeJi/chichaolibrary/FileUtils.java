/*
 * Returns the RxCache folder under GlobleConstant.ExternalCacheDir and creates it first if it is
 * missing, so callers always get an existing directory.
 */
package com.cc.chiChaoKeJi.chichaolibrary;

import java.io.File;

/**
 * 
 * @描述说明 文件目录
 * 
 */
public class FileUtils {

	/**
	 * 网络数据的缓存目录，位于 GlobleConstant.ExternalCacheDir 下
	 */
	public static File getcacheDirectory() {
		File cacheDirectory = new File(GlobleConstant.ExternalCacheDir, "RxCache");
		cacheDirectory.mkdirs();
		return cacheDirectory;
	}
}
