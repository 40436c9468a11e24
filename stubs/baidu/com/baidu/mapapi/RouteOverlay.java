// Stands in for the Baidu map SDK 1.x (com.baidu.mapapi): local, no network, no key check.
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

/**
 * A route: a line through its points, a green dot at the start and a red one at the end.
 */
public class RouteOverlay extends Overlay {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private MKRoute route;

	public RouteOverlay(Activity activity, MapView mapView) {
		density = activity.getResources().getDisplayMetrics().density;
		paint.setStrokeWidth(5 * density);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setData(MKRoute route) {
		this.route = route;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (route == null) {
			return;
		}
		GeoPoint[] points = route.points;
		Point[] pixels = new Point[points.length];
		for (int i = 0; i < points.length; i++) {
			pixels[i] = mapView.getProjection().toPixels(points[i], null);
		}
		paint.setColor(0xCC3B7CFF);
		for (int i = 1; i < pixels.length; i++) {
			canvas.drawLine(pixels[i - 1].x, pixels[i - 1].y, pixels[i].x, pixels[i].y, paint);
		}
		paint.setColor(0xFF43A047);
		canvas.drawCircle(pixels[0].x, pixels[0].y, 6 * density, paint);
		paint.setColor(0xFFE53935);
		canvas.drawCircle(pixels[pixels.length - 1].x, pixels[pixels.length - 1].y, 6 * density, paint);
	}
}
