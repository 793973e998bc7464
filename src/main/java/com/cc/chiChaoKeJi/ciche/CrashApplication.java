/*
 * Sets up the process once at startup. It keeps a static handle to itself, installs the crash
 * handler and applies the chosen language. It then creates the image and log folders under the
 * app's external files directory. Finally it copies server addresses, update names, share texts
 * and IDs from string resources into static fields of shared constant classes, and only then
 * starts the common, log and HTTP helpers.
 */
package com.cc.chiChaoKeJi.ciche;

import android.app.Application;
import android.content.res.Configuration;
import android.util.Log;

import com.cc.chiChaoKeJi.chichaolibrary.CommonMethodHelper;
import com.cc.chiChaoKeJi.chichaolibrary.CustomLogManager;
import com.cc.chiChaoKeJi.chichaolibrary.GlobleConstant;
import com.cc.chiChaoKeJi.chichaolibrary.HttpHelper;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.WXManagerConstant;
import com.cc.chiChaoKeJi.main.autoUpdate.UpdateConstant;
import com.finddreams.languagelib.MultiLanguageUtil;

import java.io.File;

public class CrashApplication extends Application {
	
	/**
	 * Set in onCreate, so getInstance returns null if it is called before the Application has been
	 * created.
	 */
	private static CrashApplication instance;
	
	public static CrashApplication getInstance() {
		return instance;
	}
	
	@Override
	public void onCreate() {
		super
				.onCreate();
		instance = this;
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
		//初始化语言功能类
		MultiLanguageUtil.init(this);
		//修改当前语言为选择的语言
		MultiLanguageUtil.getInstance().setConfiguration();

		GlobleConstant.ExternalFilesDir = getExternalFilesDir(null).toString();
		GlobleConstant.ExternalCacheDir = getExternalCacheDir().toString();
		GlobleConstant.ImagePath = GlobleConstant.ExternalFilesDir + File.separator + "image";
		// mkdir makes only the last folder, which is enough because getExternalFilesDir has
		// already created the parent. The same File variable is reused for the log folder below.
		File tempApkFile = new File(GlobleConstant.ImagePath);
		if (!tempApkFile.exists()) {
			tempApkFile.mkdir();
		}

		GlobleConstant.LogPath = GlobleConstant.ExternalFilesDir + File.separator + "Logs";
		tempApkFile = new File(GlobleConstant.LogPath);
		if (!tempApkFile.exists()) {
			tempApkFile.mkdir();
		}

		//替换修改公用变量
		GlobleConstant.APPID = getPackageName();
		// Each value is copied from string resources into a static field. This must finish before
		// the Init calls below and before any component reads these constants.
		GlobleConstant.BannerInfoUrl = getResources().getString(R.string.BannerInfoUrl);
		GlobleConstant.home_url = getResources().getString(R.string.serverurl);
		GlobleConstant.giftserver_url = getResources().getString(R.string.giftserverurl);
		GlobleConstant.imgserver_url = getResources().getString(R.string.imgserverurl);
		GlobleConstant.BroadACTION = getResources().getString(R.string.BroadACTION);
		UpdateConstant.UpdateCode = getResources().getString(R.string.UpdateCode);
		UpdateConstant.UpdateFilename= getResources().getString(R.string.UpdateFilename);
		WXManagerConstant.APP_Id = getResources().getString(R.string.WX_APP_Id);
		WXManagerConstant.shareTitle = getResources().getString(R.string.shareTitle);
		WXManagerConstant.shareContent = getResources().getString(R.string.shareContent);
		WXManagerConstant.authRequestContent = getResources().getString(R.string.authRequestContent);
		GlobleConstant.OrgId = getResources().getString(R.string.OrgId);

		// The application context, not an Activity context, is stored in the static field, so
		// keeping it does not hold on to any screen. It is set before the three Init calls, so it
		// is in place when they run.
		GlobleConstant.ApplicationContext=getApplicationContext();
		CommonMethodHelper.InitData();
		CustomLogManager.InitLogFile();
		HttpHelper.InitConfig();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.e("appLog","onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		// The selected language is applied again after the superclass has handled a system
		// configuration change.
		MultiLanguageUtil.getInstance().setConfiguration();
	}
}
