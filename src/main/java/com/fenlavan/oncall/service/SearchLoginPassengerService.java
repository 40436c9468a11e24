/*
 * Long-lived service whose job is to register the driver-side receivers at runtime. onCreate
 * registers DriverNotificationReceiver for the two driver notification actions,
 * DriverPhoneReceiver for phone-state and outgoing-call broadcasts, and
 * UnRegisterDriverNotificationReceiver for its own action. The receivers are tied to this
 * service's context, and onDestroy ends the whole process.
 */
package com.fenlavan.oncall.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fenlavan.oncall.receiver.DriverNotificationReceiver;
import com.fenlavan.oncall.receiver.DriverPhoneReceiver;
import com.fenlavan.oncall.receiver.UnRegisterDriverNotificationReceiver;

public class SearchLoginPassengerService extends Service {
	Thread thread;
	static int i = 0;
	@Override
	public IBinder onBind(Intent intent) {

		// Returning null makes the service start-only, so clients cannot bind to it.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		//注册广播 Receiver
		DriverNotificationReceiver driverNotificationReceiver = new DriverNotificationReceiver();
		IntentFilter filter1 = new IntentFilter("com.fenlavan.ACTION_DRIVER_SHOW_NOTIFICATION");
		filter1.addAction("com.fenlavan.ACTION_DRIVER_SHOW_NOTIFICATION_NEW_PUBLISH");
		registerReceiver(driverNotificationReceiver, filter1);
		Log.d("hidige","DriverNotificationReceiver注册成功");
		
		//注册广播  phoneReceiver
		DriverPhoneReceiver driverPhoneReceiver = new DriverPhoneReceiver();
		IntentFilter filter2 = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		filter2.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		registerReceiver(driverPhoneReceiver, filter2);
		Log.d("hidige","DriverPhoneReceiver注册成功");
		
		//注册广播  UnRegisterDriverNotificationReceiver
		UnRegisterDriverNotificationReceiver urdnr = new UnRegisterDriverNotificationReceiver();
		IntentFilter filter3 = new IntentFilter("com.fenlavan.ACTION_UNREGISTERDRIVER_SHOW_NOTIFICATION");
		registerReceiver(urdnr, filter3);
		Log.d("hidige","UnRegisterDriverNotificationReceiver注册成功");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Keeps the default start behaviour of Service.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Log.d("hidige", "SearchLoginPassengerService销毁了");
		// Terminates the process, so every receiver registered in onCreate stops with the rest of
		// the app.
		System.exit(0);
		super.onDestroy();
	}

	
}
