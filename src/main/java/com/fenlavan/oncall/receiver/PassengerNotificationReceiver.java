/*
 * Shows a driver's greeting to the passenger. On the passenger-notification action it fetches the
 * driver named by the srcID extra and packs the driver's profile, ratings and car details, plus
 * the current time, into a Bundle. It then either opens ShowHiActivity directly or posts a
 * notification carrying the same Bundle, depending on the window preference read by isWindow.
 */
package com.fenlavan.oncall.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.fenlavan.oncall.activity.passenger.ShowHiActivity;
import com.fenlavan.oncall.helper.NotificationHelper;
import com.fenlavan.oncall.user.CommunicateManager;
import com.fenlavan.oncall.user.User;

import java.util.Date;

public class PassengerNotificationReceiver extends BroadcastReceiver {

	private CommunicateManager comMgr;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String srcID = intent.getStringExtra("srcID");
		if ("com.fenlavan.ACTION_PASSENGER_SHOW_NOTIFICATION".equals(action)) {
			comMgr = CommunicateManager.getInstance(context);
			// srcID is parsed with Integer.valueOf, so a missing or non-numeric extra throws
			// before any lookup.
			User user = comMgr.getDriverinfoByID(Integer.valueOf(srcID));
			Bundle bundle = new Bundle();
			bundle.putString("id", user.getId());
			bundle.putString("name", user.getName());
			bundle.putDouble("rate", user.getRate());
			bundle.putString("phone", user.getPhoneNumber());
			bundle.putDouble("saferate", user.getSaferate());
			bundle.putDouble("servicerate", user.getServicerate());
			bundle.putDouble("comfortrate", user.getComfortrate());
			bundle.putString("carnum", user.getCarnum());
			bundle.putString("cartype", user.getCartype());
			bundle.putString("carcolor", user.getCarcolor());
			// Receipt time in milliseconds since the epoch, stamped here on arrival rather than
			// taken from the sender.
			bundle.putLong("time", new Date().getTime());
			if(isWindow(context)){
				// Clears every notification this app has posted before the activity opens,
				// including any greeting shown earlier.
				cancelNotification(context);
				Intent intent2 = new Intent(context,ShowHiActivity.class);
				intent2.putExtras(bundle);
				// NEW_TASK is required because a receiver's Context is not an Activity;
				// EXCLUDE_FROM_RECENTS keeps the popup out of the recent-apps list.
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				context.startActivity(intent2);
			}else{
				//显示通知栏通知
				NotificationHelper.getInstance().addShowHiNotification(context,0,bundle);
			}
			

		}

	}
	/** 是否显示悬浮窗 */
	 private boolean isWindow(Context context) {
		 
		SharedPreferences app_preferences=context.getSharedPreferences("com.fenlavan.oncall.activity_preferences", Context.MODE_PRIVATE);
		// Defaults to true, so the activity is opened directly until the user turns the preference
		// off.
		boolean window = app_preferences.getBoolean("checkbox_preference_window", true);
		return window;
	 }
	 
	 /** 清除所有通知栏信息*/
	 private void cancelNotification(Context context) {
			String service=Context.NOTIFICATION_SERVICE;
			NotificationManager nm=(NotificationManager)context.getSystemService(service);
			nm.cancelAll();
		}

}
