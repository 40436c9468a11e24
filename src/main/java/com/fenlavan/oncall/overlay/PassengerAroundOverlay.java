/*
 * Shows passengers as markers through UserAroundOverlay. When one is tapped, it sends that User to
 * the handler under SHOW_PASSENGERINFO.
 */
package com.fenlavan.oncall.overlay;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.user.User;

public class PassengerAroundOverlay extends UserAroundOverlay {

	public PassengerAroundOverlay(Drawable marker, User[] userList,
			MapView mapView, Handler handler) {
		super(marker, userList, mapView, handler);
	}
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (int i=0; i<itemList.size(); ++i) {
			OverlayItem item = itemList.get(i);
			GeoPoint gPoint = item.getPoint();
			// The projected pixels are discarded, and super.draw below paints the markers.
			mapView.getProjection().toPixels(gPoint, null);
		}
		super.draw(canvas, mapView, shadow);
	}
	@Override
	protected boolean onTap(int i) {
		// pass the tapped user to the handler
		Message msg = new Message();
		msg.what=Constant.SHOW_PASSENGERINFO;
		// Index i matches userList because the base constructor keeps only the users that got a
		// marker.
		msg.obj=userList[i];
		handler.sendMessage(msg);
		
		// Returns the superclass result rather than a fixed true.
		return super.onTap(i);
	}
	@Override
	public boolean onTap(GeoPoint gPoint, MapView mapView) {
		// The base class sends 171 for every map tap, before it hit-tests the markers.
		return super.onTap(gPoint, mapView);
	}
}
