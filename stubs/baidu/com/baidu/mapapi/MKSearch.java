// Stands in for the Baidu map SDK 1.x (com.baidu.mapapi): local, no network, no key check.
package com.baidu.mapapi;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Searches over a small list of places in Beijing. A search computes its answer when called and
 * hands it to the listener later, on the main thread.
 */
public class MKSearch {
	/** The error code of a search that found nothing. */
	public static final int ERROR_RESULT_NOT_FOUND = 100;

	/** Name, latitude and longitude in microdegrees. */
	private static final Object[][] PLACES = {
		{ "天安门", 39908700, 116397500 },
		{ "故宫博物院", 39916300, 116397000 },
		{ "王府井", 39914900, 116411200 },
		{ "西单", 39907400, 116374300 },
		{ "天坛公园", 39882300, 116406600 },
		{ "北京站", 39902900, 116427000 },
		{ "北京西站", 39894900, 116321900 },
		{ "北京南站", 39865200, 116378500 },
		{ "首都国际机场", 40079900, 116603100 },
		{ "国家体育场（鸟巢）", 39992900, 116396600 },
		{ "颐和园", 39999900, 116275500 },
		{ "圆明园", 40008100, 116298200 },
		{ "北京大学", 39986900, 116305900 },
		{ "清华大学", 40000300, 116326800 },
		{ "中关村", 39983400, 116316700 },
		{ "五道口", 39992800, 116337700 },
		{ "北京动物园", 39938600, 116335300 },
		{ "雍和宫", 39947500, 116417000 },
		{ "三里屯", 39933200, 116454500 },
		{ "国贸", 39908600, 116459600 },
		{ "798艺术区", 39984100, 116495300 },
		{ "八达岭长城", 40359300, 116020000 },
	};

	private final Handler handler = new Handler(Looper.getMainLooper());
	private MKSearchListener listener;

	public void init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
	}

	/** The places whose name contains key, at most radius metres from center, nearest first. */
	public void poiSearchNearBy(String key, GeoPoint center, int radius) {
		final GeoPoint c = new GeoPoint(center.getLatitudeE6(), center.getLongitudeE6());
		ArrayList<MKPoiInfo> found = new ArrayList<MKPoiInfo>();
		for (Object[] place : PLACES) {
			MKPoiInfo poi = new MKPoiInfo();
			poi.name = (String) place[0];
			poi.pt = new GeoPoint((Integer) place[1], (Integer) place[2]);
			if (poi.name.contains(key) && distance(c, poi.pt) <= radius) {
				found.add(poi);
			}
		}
		Collections.sort(found, new Comparator<MKPoiInfo>() {
			@Override
			public int compare(MKPoiInfo a, MKPoiInfo b) {
				return Float.compare(distance(c, a.pt), distance(c, b.pt));
			}
		});
		final MKPoiResult result = found.isEmpty() ? null : new MKPoiResult(found);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onGetPoiResult(result, 0, result == null ? ERROR_RESULT_NOT_FOUND : 0);
			}
		});
	}

	/** One plan along the straight line from start to end; the cities are not needed. */
	public void drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		MKDrivingRouteResult found = null;
		if (start.pt != null && end.pt != null) {
			MKPlanNode from = new MKPlanNode();
			from.pt = new GeoPoint(start.pt.getLatitudeE6(), start.pt.getLongitudeE6());
			MKPlanNode to = new MKPlanNode();
			to.pt = new GeoPoint(end.pt.getLatitudeE6(), end.pt.getLongitudeE6());
			found = new MKDrivingRouteResult(from, to, new MKRoutePlan((int) distance(from.pt, to.pt),
					new MKRoute(from.pt, to.pt)));
		}
		final MKDrivingRouteResult result = found;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onGetDrivingRouteResult(result, result == null ? ERROR_RESULT_NOT_FOUND : 0);
			}
		});
	}

	/** Metres along the earth's surface. */
	private static float distance(GeoPoint a, GeoPoint b) {
		float[] metres = new float[1];
		Location.distanceBetween(a.getLatitudeE6() / 1E6, a.getLongitudeE6() / 1E6,
				b.getLatitudeE6() / 1E6, b.getLongitudeE6() / 1E6, metres);
		return metres[0];
	}
}
