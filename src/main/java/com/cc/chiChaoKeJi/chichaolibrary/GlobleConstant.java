/*
 * Holds process-wide settings as public static fields. Most of them are mutable and start as null,
 * so startup code must assign them before other classes read them; WXAPIManager, for example,
 * copies ImagePath when it is constructed. The two SD-card root constants are worked out once,
 * when the class first loads, from the external storage directory.
 */
package com.cc.chiChaoKeJi.chichaolibrary;

import android.content.Context;
import android.os.Environment;

/**
 * @servercode : 配置各个暴露的数据平台的接口地址，这样对所有的请求方法做一个统一的管理
 * 
 */
public class GlobleConstant {

	public static final String TAG = "chiChaoKeJi";
	/* 系统级属性 */
	/**
	 * 广播Action
	 */
	public static String BroadACTION;
	/**
	 * 机构ID
	 */
	public static String OrgId;
	/**
	 * App应用ID
	 */
	public static String APPID;
	/**
	 * 日志存储路径
	 */
	public static String LogPath;

	/**
	 * 系统Context对象
	 */
	public static Context ApplicationContext;

	/** 授权检查请求码 */
	public static final int CheckPremissonRequestCode = 10086;


	/** 网络服务接口信息 */
	/**
	 * BannerInfo
	 */
	
	public static String BannerInfoUrl;
	/**
	 * 图片服务器地址
	 */
	
	public static String imgserver_url;
	/**
	 * 网站地址
	 */
	
	public static String home_url;
	/**
	 * 礼品网站地址
	 */
	
	public static String giftserver_url;

	/** 文件相关属性 */
	/**
	 * ExternalCacheDir
	 */
	public static String ExternalCacheDir;
	/**
	 * ExternalFilesDir
	 */
	public static String ExternalFilesDir;
	/**
	 * ImageFile的路径
	 */
	public static String ImagePath;
	/** 系统Environmen目录路径 */
	public static final String SDCARD_ROOT = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	public static final String SDCARD_ROOT1 = Environment
			.getExternalStorageDirectory().getPath();

	/** 是否需要引导页 */
	public static final boolean need_guide = false;
}
