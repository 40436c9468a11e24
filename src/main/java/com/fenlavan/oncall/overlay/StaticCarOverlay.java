/*
 * Shows cars as markers through UserAroundOverlay. When one is tapped, it sends that User to the
 * handler under SHOW_DRIVERINFO and consumes the tap.
 */
package com.fenlavan.oncall.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.user.User;

public class StaticCarOverlay extends UserAroundOverlay {

	/**
	 * Decoded for each instance during field initialisation, so Constant.res must already be set
	 * when an overlay is built.
	 */
	protected Bitmap bitCar = BitmapFactory.decodeResource(Constant.res,
			R.drawable.car_static);

	public StaticCarOverlay(Drawable marker, User[] userList, MapView mapView,
			Handler handler) {
		super(marker, userList, mapView, handler);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (int i = 0; i < itemList.size(); ++i) {
			OverlayItem item = itemList.get(i);
			GeoPoint gPoint = item.getPoint();
			// Projects each point with a null output point and keeps no result; super.draw paints
			// the markers.
			mapView.getProjection().toPixels(gPoint, null);
		}
		super.draw(canvas, mapView, shadow);

	}

	@Override
	protected boolean onTap(int i) {

		// pass the tapped user to the handler
		Message msg = new Message();
		msg.what=Constant.SHOW_DRIVERINFO;
		// userList holds only the users that got a marker, so i points straight at the tapped one.
		msg.obj=userList[i];
		handler.sendMessage(msg);
		// True marks the tap as handled.
		return true;
	}

	@Override
	public boolean onTap(GeoPoint gPoint, MapView mapView) {
		// The base class sends 171 on every map tap, ahead of its own handling.
		return super.onTap(gPoint, mapView);
	}
}
