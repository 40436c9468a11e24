/*
 * The same marker overlay as UserAroundOverlay, but fed a List of users. Null users get no marker,
 * and each map tap posts REMOVE_POP first.
 */
package com.fenlavan.oncall.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.user.User;

import java.util.LinkedList;
import java.util.List;

public class UserAroundOverlay_ListPara extends ItemizedOverlay<OverlayItem> {

	protected List<OverlayItem> itemList = new LinkedList<OverlayItem>();
	protected List<User> userList;
	protected Paint paint = new Paint();
	MapView mapView;
	Handler handler;

	public UserAroundOverlay_ListPara(Drawable marker, List<User> userList, MapView mapView,
			Handler handler) {
		super(boundCenterBottom(marker));
		// The list is kept as given, nulls included, so item i equals userList.get(i) only when no
		// entry is null. For [a, null, b], item 1 is drawn at b but get(1) is null.
		this.userList = userList;
		this.mapView = mapView;
		this.handler = handler;

		for (User user : userList) {
			if (user == null)
				continue;
			GeoPoint gPoint = user.getPosition();
			itemList.add(new OverlayItem(gPoint, "", ""));
		}

		paint.setTextSize(25.0f);
		// Runs after itemList is filled because populate reads size and createItem.
		populate();

	}

	@Override
	protected OverlayItem createItem(int i) {
		return itemList.get(i);
	}

	@Override
	public int size() {
		return itemList.size();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
	}

	@Override
	public boolean onTap(GeoPoint gPoint, MapView mapView) {
		handler.sendEmptyMessage(Constant.REMOVE_POP);
		return super.onTap(gPoint, mapView);
	}

}
