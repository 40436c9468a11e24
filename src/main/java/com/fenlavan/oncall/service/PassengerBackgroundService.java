/*
 * Started service that listens for the passenger notification action while it runs.
 */
package com.fenlavan.oncall.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.receiver.PassengerNotificationReceiver;

/**
 * 乘客在后台时接收司机的招呼
 */
public class PassengerBackgroundService extends Service {

	private PassengerNotificationReceiver passengerNotificationReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		// Null: the service is started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		//注册广播 PassengerNotificationReceiver
		passengerNotificationReceiver = new PassengerNotificationReceiver();
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the service.
		registerReceiver(passengerNotificationReceiver, new IntentFilter(Constant.ACTION_PASSENGER_SHOW_NOTIFICATION));
		Log.d("hidige", "PassengerNotificationReceiver注册成功");
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(passengerNotificationReceiver);
		Log.d("hidige", "PassengerBackgroundService销毁了");
		super.onDestroy();
	}
}
