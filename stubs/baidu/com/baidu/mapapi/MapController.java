// Stands in for the Baidu map SDK 1.x (com.baidu.mapapi): local, no network, no key check.
package com.baidu.mapapi;

/**
 * Moves and zooms its MapView at once (there is no animation).
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** The point is copied; null is ignored. */
	public void setCenter(GeoPoint point) {
		if (point != null) {
			mapView.center = new GeoPoint(point.getLatitudeE6(), point.getLongitudeE6());
			mapView.moved();
		}
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/** Levels 3 (whole country) to 18 (streets); returns the level set. */
	public int setZoom(int level) {
		mapView.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, level));
		mapView.moved();
		return mapView.zoom;
	}

	public void zoomIn() {
		setZoom(mapView.zoom + 1);
	}

	public void zoomOut() {
		setZoom(mapView.zoom - 1);
	}
}
