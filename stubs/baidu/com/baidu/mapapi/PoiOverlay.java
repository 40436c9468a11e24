// Stands in for the Baidu map SDK 1.x (com.baidu.mapapi): local, no network, no key check.
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import java.util.ArrayList;

/**
 * A search result's places, a red dot standing on each; item i is mList.get(i).
 */
public class PoiOverlay extends ItemizedOverlay<OverlayItem> {
	protected ArrayList<MKPoiInfo> mList = new ArrayList<MKPoiInfo>();

	public PoiOverlay(Activity activity, MapView mapView) {
		super(boundCenterBottom(dot(activity)));
	}

	private static ShapeDrawable dot(Activity activity) {
		int size = (int) (20 * activity.getResources().getDisplayMetrics().density);
		ShapeDrawable dot = new ShapeDrawable(new OvalShape());
		dot.setIntrinsicWidth(size);
		dot.setIntrinsicHeight(size);
		dot.getPaint().setColor(0xFFE53935);
		return dot;
	}

	public void setData(ArrayList<MKPoiInfo> list) {
		mList = new ArrayList<MKPoiInfo>(list);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		MKPoiInfo poi = mList.get(i);
		return new OverlayItem(poi.pt, poi.name, "");
	}

	@Override
	public int size() {
		return mList.size();
	}
}
