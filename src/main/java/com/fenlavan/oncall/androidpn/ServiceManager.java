package com.fenlavan.oncall.androidpn;

import android.content.Context;
import android.content.Intent;

/**
 * Starts and stops the push client (NotificationService).
 */
public final class ServiceManager {

	private Context context;

	public ServiceManager(Context context) {
		this.context = context;
	}

	/** The app shows its own notifications, the push client none: the icon goes unused. */
	public void setNotificationIcon(int iconId) {
	}

	public void startService() {
		context.startService(new Intent(context, NotificationService.class));
	}

	public void stopService() {
		context.stopService(new Intent(context, NotificationService.class));
	}
}
