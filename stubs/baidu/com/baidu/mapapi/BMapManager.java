// Stands in for the Baidu map SDK 1.x (com.baidu.mapapi): local, no network, no key check.
package com.baidu.mapapi;

import android.content.Context;

/**
 * The map engine. start() and stop() switch the location source on and off.
 */
public class BMapManager {
	private final MKLocationManager locationManager;

	public BMapManager(Context context) {
		locationManager = new MKLocationManager(context);
	}

	/** Nothing to set up: the key is not checked and there is no engine to report on. */
	public void init(String key, Object generalListener) {
	}

	public void start() {
		locationManager.start();
	}

	public void stop() {
		locationManager.stop();
	}

	public MKLocationManager getLocationManager() {
		return locationManager;
	}
}
