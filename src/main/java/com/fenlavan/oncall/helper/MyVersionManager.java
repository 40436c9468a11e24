/*
 * Singleton reporting the installed version and, after getNewVersion, the server's latest version,
 * download URL and update notes.
 */
package com.fenlavan.oncall.helper;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 版本管理：本地版本号来自PackageManager，最新版本号、下载地址和更新说明来自服务器配置。
 */
public class MyVersionManager {

	private static MyVersionManager myMgr;

	public static MyVersionManager getInstance(Context context) {
		if (myMgr == null) {
			// Keeps the application context so the singleton holds no activity.
			myMgr = new MyVersionManager(context.getApplicationContext());
		}
		return myMgr;
	}

	Context context;
	String curUrl;
	String updateInfo;

	private MyVersionManager(Context context) {
		this.context = context;
	}

	/** 已安装的versionName */
	public String getLocalVersion() {
		String localVersion = null;
		try {
			localVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Null when the package lookup fails.
		return localVersion;
	}

	/**
	 * 向服务器取最新版本号（网络操作，在后台线程调用），同时取下载地址和更新说明，
	 * 之后getCurUrl()和getUpdateInfo()返回这次取到的值。
	 */
	public String getNewVersion() {
		ConfigurationHelper cfg = ConfigurationHelper.getInstance();
		String newVersion = cfg.getConfiguration("newVersion");
		// getCurUrl and getUpdateInfo return null until this has run once.
		curUrl = cfg.getConfiguration("apkUrl");
		updateInfo = cfg.getConfiguration("updateInfo");
		return newVersion;
	}

	public String getCurUrl() {
		return curUrl;
	}

	public String getUpdateInfo() {
		return updateInfo;
	}
}
