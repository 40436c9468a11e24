// Stands in for the Baidu map SDK 1.x (com.baidu.mapapi): local, no network, no key check.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

/**
 * "My position": the last fix of the platform's location providers, taken while enabled, drawn
 * as a blue dot.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private final MKLocationManager source;
	private final MapView mapView;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	/** Never mutated; read from any thread. */
	private volatile GeoPoint myLocation;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		density = context.getResources().getDisplayMetrics().density;
		source = new MKLocationManager(context);
		source.requestLocationUpdates(this);
	}

	public void enableMyLocation() {
		source.start();
	}

	public void disableMyLocation() {
		source.stop();
	}

	/** A copy of the last fix, null before the first. */
	public GeoPoint getMyLocation() {
		GeoPoint p = myLocation;
		return p == null ? null : new GeoPoint(p.getLatitudeE6(), p.getLongitudeE6());
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			myLocation = new GeoPoint((int) (location.getLatitude() * 1E6),
					(int) (location.getLongitude() * 1E6));
			mapView.postInvalidate();
		}
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint p = myLocation;
		if (p == null) {
			return;
		}
		Point pixel = mapView.getProjection().toPixels(p, null);
		paint.setColor(0xFFFFFFFF);
		canvas.drawCircle(pixel.x, pixel.y, 9 * density, paint);
		paint.setColor(0xFF3B7CFF);
		canvas.drawCircle(pixel.x, pixel.y, 6 * density, paint);
	}
}
