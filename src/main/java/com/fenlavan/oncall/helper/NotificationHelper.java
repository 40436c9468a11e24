/*
 * Builds status bar notifications; every public method goes through notify, which wraps an intent
 * in a PendingIntent and posts it under an id. Map intents bring back a running map screen, and
 * the static counters feed the counts in the texts.
 */
package com.fenlavan.oncall.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenlavan.oncall.activity.DirectLoginActivity;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.activity.driver.SearchPassengerActivity;
import com.fenlavan.oncall.activity.passenger.SearchDriverActivity;
import com.fenlavan.oncall.activity.passenger.ShowHiActivity;

/**
 * 通知栏通知。参数id是通知编号，编号相同的通知互相替换。
 */
public class NotificationHelper {

	/** 司机上次查看后在附近登录的乘客数 */
	public static int driver_time = 0;
	/** 司机上次查看后的新乘车请求数 */
	public static int new_publish = 0;
	/** 未登录司机上次登录后收到的乘客消息数 */
	public static int unregisterDriver_timer = 0;

	/**
	 * Fixed ids, so a new notice of either kind replaces the previous one.
	 */
	private static final int ID_NEW_PUBLISH = 1;
	private static final int ID_UNREGISTER_DRIVER = 2;

	private static NotificationHelper instance;

	public static NotificationHelper getInstance() {
		if (instance == null)
			instance = new NotificationHelper();
		return instance;
	}

	/**
	 * 司机的主通知，点击回到司机地图。updateAround为true时是附近乘客通知（计入driver_time，点击后更新周围乘客），
	 * 否则是常驻的后台运行通知。
	 */
	public void AddMainNotification(Context context, int icon, int id, String text, boolean updateAround) {
		Intent intent = mapIntent(context, SearchPassengerActivity.class);
		if (updateAround) {
			// The flag decides both the counter and the kind: true gives a dismissable
			// nearby-passenger notice, false an ongoing one.
			driver_time++;
			intent.putExtra("updateAround", true);
		}
		notify(context, id, icon, text, intent, !updateAround);
	}

	/** 乘客的后台运行通知，点击回到乘客地图 */
	public void addPassengerBackgroundNotification(Context context, int icon, int id, String text) {
		notify(context, id, icon, text, mapIntent(context, SearchDriverActivity.class), true);
	}

	/** 司机打招呼的通知，点击打开招呼详情 */
	public void addShowHiNotification(Context context, int id, Bundle bundle) {
		Intent intent = new Intent(context, ShowHiActivity.class);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		notify(context, id, R.drawable.icon_car, "有司机向您打招呼", intent, false);
	}

	/** 新乘车请求的通知，点击回到司机地图并更新周围乘客 */
	public void addNewPublishNotification(Context context) {
		// Counted before building the text: 0 becomes 1, giving "有1条新的乘车请求".
		new_publish++;
		Intent intent = mapIntent(context, SearchPassengerActivity.class);
		intent.putExtra("updateAround", true);
		notify(context, ID_NEW_PUBLISH, R.drawable.user, "有" + new_publish + "条新的乘车请求", intent, false);
	}

	/** 未登录的司机收到乘客消息，点击去登录 */
	public void addUnRegisterDriverNotification(Context context, String text) {
		unregisterDriver_timer++;
		Intent intent = new Intent(context, DirectLoginActivity.class);
		intent.putExtra("needToast", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notify(context, ID_UNREGISTER_DRIVER, R.drawable.user, text, intent, false);
	}

	/** 回到已在运行的地图界面 */
	private Intent mapIntent(Context context, Class<?> cls) {
		Intent intent = new Intent(context, cls);
		// NEW_TASK lets a non-activity context start it; CLEAR_TOP with SINGLE_TOP reuses an
		// existing instance instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	private void notify(Context context, int id, int icon, String text, Intent intent, boolean ongoing) {
		// The id doubles as the request code, so notifications with different ids keep separate
		// PendingIntents, and UPDATE_CURRENT puts the newest extras into the one for a repeated
		// id.
		PendingIntent pi = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(icon)
				.setTicker(text)
				.setContentTitle("嗨的哥打车")
				.setContentText(text)
				.setContentIntent(pi)
				.setOngoing(ongoing)
				.setAutoCancel(!ongoing)
				.build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id, notification);
	}
}
