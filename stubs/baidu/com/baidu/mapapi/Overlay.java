// Stands in for the Baidu map SDK 1.x (com.baidu.mapapi): local, no network, no key check.
package com.baidu.mapapi;

import android.graphics.Canvas;

/**
 * Something drawn on a MapView, in the order of getOverlays().
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** A tap on the map; true when this overlay took it. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
