/*
 * Turns two custom driver broadcasts into notifications through the shared NotificationHelper
 * singleton. One action announces passengers nearby and the other announces a new publish;
 * SearchLoginPassengerService registers this receiver at runtime with a filter for exactly these
 * two actions.
 */
package com.fenlavan.oncall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.helper.NotificationHelper;

public class DriverNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action=intent.getAction();
		Log.d("hidige","action是"+action);
		if("com.fenlavan.ACTION_DRIVER_SHOW_NOTIFICATION".equals(action))
		{
			//初始化NotificationHelper 同时发出主通知
			NotificationHelper nh=NotificationHelper.getInstance();
			// The count shown is NotificationHelper.driver_time plus one, so a driver_time of 2
			// produces a text saying 3 passengers are nearby.
			nh.AddMainNotification(context, R.drawable.user, 0, "有"+(NotificationHelper.driver_time+1)+"位乘客在您附近登录", true);
			Log.d("hidige", "Receiver初始化成功");
		}
		if("com.fenlavan.ACTION_DRIVER_SHOW_NOTIFICATION_NEW_PUBLISH".equals(action)){
			Log.d("hidige", "Receiver收到了");
			NotificationHelper nh=NotificationHelper.getInstance();
			nh.addNewPublishNotification(context);
		}
	}
	
}
