// Stands in for the Baidu map SDK 1.x (com.baidu.mapapi): local, no network, no key check.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Relays the platform's fixes (GPS and network providers) to its listeners on the main thread
 * while started. Starting also hands them the newest last known fix.
 */
public class MKLocationManager {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER };

	private final LocationManager platform;
	private final List<LocationListener> listeners = new ArrayList<LocationListener>();
	private final List<android.location.LocationListener> relays = new ArrayList<android.location.LocationListener>();

	MKLocationManager(Context context) {
		// The application's LocationManager, whatever context the caller has.
		platform = (LocationManager) context.getApplicationContext().getSystemService(
				Context.LOCATION_SERVICE);
	}

	/** A listener already registered is not added twice. */
	public void requestLocationUpdates(LocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	void start() {
		if (!relays.isEmpty()) {
			return;
		}
		Location last = null;
		for (String provider : PROVIDERS) {
			android.location.LocationListener relay = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					deliver(location);
				}
			};
			try {
				platform.requestLocationUpdates(provider, 0, 0, relay, Looper.getMainLooper());
				relays.add(relay);
				Location known = platform.getLastKnownLocation(provider);
				if (known != null && (last == null || known.getTime() > last.getTime())) {
					last = known;
				}
			} catch (RuntimeException e) {
				// no such provider on this device, or no location permission
			}
		}
		if (last != null) {
			deliver(last);
		}
	}

	void stop() {
		for (android.location.LocationListener relay : relays) {
			platform.removeUpdates(relay);
		}
		relays.clear();
	}

	private void deliver(Location location) {
		for (LocationListener listener : listeners.toArray(new LocationListener[0])) {
			listener.onLocationChanged(location);
		}
	}
}
