// Stands in for the Baidu map SDK 1.x (com.baidu.mapapi): local, no network, no key check.
package com.baidu.mapapi;

import android.graphics.Point;

/**
 * Pixels of a MapView to points and back, around its centre: 1.08 metres per pixel at level 18,
 * doubling for each level down; 0.11132 metres per microdegree of latitude, times cos(latitude)
 * for longitude. Only reads the view's state, so it may be called from any thread.
 */
public class Projection {
	private static final double METRES_PER_E6 = 0.11132;

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public GeoPoint fromPixels(int x, int y) {
		return fromPixels((double) x, (double) y);
	}

	/** Allocates the result when out is null. */
	public Point toPixels(GeoPoint in, Point out) {
		GeoPoint c = mapView.center;
		double perPixel = metresPerPixel();
		double dx = (in.getLongitudeE6() - c.getLongitudeE6()) * METRES_PER_E6 * cos(c) / perPixel;
		double dy = (in.getLatitudeE6() - c.getLatitudeE6()) * METRES_PER_E6 / perPixel;
		if (out == null) {
			out = new Point();
		}
		out.set((int) Math.round(width() / 2.0 + dx), (int) Math.round(height() / 2.0 - dy));
		return out;
	}

	GeoPoint fromPixels(double x, double y) {
		GeoPoint c = mapView.center;
		double perPixel = metresPerPixel();
		double dx = (x - width() / 2.0) * perPixel;
		double dy = (y - height() / 2.0) * perPixel;
		return new GeoPoint((int) Math.round(c.getLatitudeE6() - dy / METRES_PER_E6),
				(int) Math.round(c.getLongitudeE6() + dx / (METRES_PER_E6 * cos(c))));
	}

	private double metresPerPixel() {
		return 1.08 * (1 << (MapView.MAX_ZOOM - mapView.zoom));
	}

	private static double cos(GeoPoint c) {
		return Math.cos(Math.toRadians(c.getLatitudeE6() / 1E6));
	}

	/** The view's size; before its first layout, the screen's. */
	int width() {
		int w = mapView.getWidth();
		return w > 0 ? w : mapView.getResources().getDisplayMetrics().widthPixels;
	}

	int height() {
		int h = mapView.getHeight();
		return h > 0 ? h : mapView.getResources().getDisplayMetrics().heightPixels;
	}
}
