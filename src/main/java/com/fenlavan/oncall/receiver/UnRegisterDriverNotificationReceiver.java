/*
 * Receives the unregistered-driver action and posts the notice that tells the driver to log in.
 */
package com.fenlavan.oncall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenlavan.oncall.helper.NotificationHelper;

/**
 * 未登录的司机收到乘客消息时，提示登录
 */
public class UnRegisterDriverNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d("hidige", "action是" + action);
		if ("com.fenlavan.ACTION_UNREGISTERDRIVER_SHOW_NOTIFICATION".equals(action)) {
			NotificationHelper nh = NotificationHelper.getInstance();
			// Adds one because addUnRegisterDriverNotification raises the counter after: a counter
			// of 2 gives "有3条", matching its new value 3.
			nh.addUnRegisterDriverNotification(context, "有" + (NotificationHelper.unregisterDriver_timer + 1) + "条乘客消息，登录后查看");
		}
	}
}
