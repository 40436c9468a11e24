/*
 * Singleton that turns the server setting systemNotification into a SystemNotificationData.
 */
package com.fenlavan.oncall.helper;

import android.content.Context;

import com.fenlavan.oncall.user.SystemNotificationData;

/**
 * 系统通知：内容来自服务器配置项systemNotification。
 */
public class SystemNotificationManager {

	private static SystemNotificationManager myMgr;

	/**
	 * The context is not used.
	 */
	public static SystemNotificationManager getInstance(Context context) {
		if (myMgr == null) {
			myMgr = new SystemNotificationManager();
		}
		return myMgr;
	}

	/** 网络操作，在后台线程调用；没有通知时返回码为1，有通知时为0 */
	public SystemNotificationData getNewSystemNotification() {
		String content = ConfigurationHelper.getInstance().getConfiguration("systemNotification");
		// Null or empty content gives code 1 with no content.
		if (content == null || content.equals("")) {
			return new SystemNotificationData(1, null);
		}
		return new SystemNotificationData(0, content);
	}
}
