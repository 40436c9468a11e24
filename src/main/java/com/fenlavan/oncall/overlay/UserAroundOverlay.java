/*
 * Turns an array of users into Baidu map markers, one for each non-null User, and serves them
 * through createItem and size. The constructor compacts userList so that subclasses can index it
 * with the tapped item number. Each map tap posts REMOVE_POP to the shared Handler before the
 * superclass handles it.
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

public class UserAroundOverlay extends ItemizedOverlay<OverlayItem> {

	/**
	 * The marker order here sets the index that createItem and onTap(int) receive.
	 */
	protected List<OverlayItem> itemList = new LinkedList<OverlayItem>();
	protected User[] userList;
	protected Paint paint = new Paint();
	MapView mapView;
	Handler handler;

	public UserAroundOverlay(Drawable marker, User[] userList, MapView mapView,
			Handler handler) {
		super(boundCenterBottom(marker));
		this.userList = userList;
		this.mapView = mapView;
		this.handler = handler;

		// Null entries are skipped, and userList keeps only the users that got an item, so item i
		// is userList[i]. A null array throws here.
		List<User> shown = new LinkedList<User>();
		for (User user : userList) {
			if (user == null)
				continue;
			GeoPoint gPoint = user.getPosition();
			itemList.add(new OverlayItem(gPoint, "", ""));
			shown.add(user);
		}
		this.userList = shown.toArray(new User[shown.size()]);

		paint.setTextSize(25.0f);
		// Must come after the loop, since populate reads size and createItem. For example, three
		// users with one null give two items, at 0 and 1.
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
