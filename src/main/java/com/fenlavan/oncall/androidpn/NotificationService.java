package com.fenlavan.oncall.androidpn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the XMPP connection of the push client while it runs.
 */
public class NotificationService extends Service {

	/** One worker for all instances, so a restart disconnects the old connection before connecting again. */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	private XmppManager xmppManager;

	@Override
	public void onCreate() {
		super.onCreate();
		xmppManager = new XmppManager(this);
		worker.execute(new Runnable() {
			public void run() {
				xmppManager.connect();
			}
		});
	}

	@Override
	public void onDestroy() {
		worker.execute(new Runnable() {
			public void run() {
				xmppManager.disconnect();
			}
		});
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
