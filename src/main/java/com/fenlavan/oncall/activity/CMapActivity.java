/*
 * Base map activity that ties a shared Baidu map manager to the lifecycle and gives subclasses map
 * helpers. init() hides the soft keyboard, then calls initPara, initHandler, initListener,
 * initMap, initButton and initPoi. initMap binds the MapView and controller before calling
 * setMapCenter and setMapZoom, so those hooks and every later step can use mapController. The
 * manager is started on resume and stopped on pause. calZoom and getMaxDistance both read
 * Constant.SCREEN_WIDTH.
 */
package com.fenlavan.oncall.activity;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.fenlavan.oncall.helper.DialogHelper;
import com.fenlavan.oncall.mapmanager.MapManager;
import com.fenlavan.oncall.user.LoginManager;

public abstract class CMapActivity extends MapActivity {

	protected View.OnClickListener ocl;
	protected BMapManager mapMgr;
	protected MapView mapView;
	protected MapController mapController;
	protected MyLocationOverlay myLocOverlay;
	protected LocationListener ll;
	protected Bundle bundle;
	protected Handler mapHandler;

	abstract protected void initPara();

	abstract protected void initListener();

	abstract protected void initButton();

	abstract protected void initHandler();

	abstract protected void setMapCenter();

	abstract protected void setMapZoom();

	abstract protected void initPoi();

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onPause() {
		// mapMgr stays null until initMap runs, so a pause or resume before then leaves the map
		// manager alone.
		if (mapMgr != null) {
			mapMgr.stop();
		}
		super.onPause();
	}


	@Override
	protected void onResume() {
		if (mapMgr != null) {
			mapMgr.start();
		}
		super.onResume();

	}

	protected void init() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		initPara();
		initHandler();
		initListener();
		initMap();
		initButton();
		initPoi();
		
	}

	protected Object getBundlePara(String key) {
		if (bundle == null) {
			Intent intent = this.getIntent();
			bundle = intent.getExtras();
		}
		return bundle.get(key);
	}

	protected void initMap() {
		mapMgr = MapManager.getBMapManager(getApplication());
		super.initMapActivity(mapMgr);
		mapView = (MapView) findViewById(R.id.bmapView);
		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();

		setMapCenter();
		setMapZoom();
	}

	/**
	 * 
	 * <h1>计算百度地图缩放级别</h1>
	 */
	protected void calZoom(GeoPoint pt1, GeoPoint pt2) {
		Location l1 = new Location("");
		{ // 获取起点和终线之间的距离
			l1.setLatitude(pt1.getLatitudeE6() / 1E6);
			l1.setLongitude(pt1.getLongitudeE6() / 1E6);
		}
		Location l2 = new Location("");
		{// 获取起点和终线之间的距离
			l2.setLatitude(pt2.getLatitudeE6() / 1E6);
			l2.setLongitude(pt2.getLongitudeE6() / 1E6);
		}
		float distance = l1.distanceTo(l2);
		int zoomLevel = 0;

		{// 计算缩放级别
			double disPerPixcel = Constant.MIN_ZOOM_DISTANCE_PER_PIXECL;
			int level = Constant.MIN_ZOOM_LEVEL;
			// Starts at level 18 with 1.08 m per pixel and doubles the scale per level down until
			// the distance fits in three quarters of the screen width. Example: width 480 gives
			// 360 px; 1000 m is 926 px at 18, 463 at 17 and 231 at 16, so zoom 16 is chosen. Two
			// equal points stay at 18.
			while (!(distance / disPerPixcel < Constant.SCREEN_WIDTH * 0.75)) {
				disPerPixcel *= 2;
				level--;
			}
			zoomLevel = level;
		}
		mapController.setZoom(zoomLevel);
		mapView.postInvalidate();

		{ // 计算中点位置
			// Each coordinate is halved by integer division before adding, so the midpoint can be
			// one microdegree low: 39900001 and 39900003 give 19950000 + 19950001 = 39900001.
			int middleLatitude = (pt1.getLatitudeE6() / 2) + (pt2.getLatitudeE6() / 2);
			int middleLongitude = (pt1.getLongitudeE6() / 2) + (pt2.getLongitudeE6() / 2);
			GeoPoint middlePoint = new GeoPoint(middleLatitude, middleLongitude);
			mapController.animateTo(middlePoint);
		}
	}

	protected int getMaxDistance() {
		// Distance in metres between pixel (10, 5) and (SCREEN_WIDTH - 10, 0), cut to an int:
		// roughly the visible width less a 10-pixel margin on each side.
		GeoPoint g1 = mapView.getProjection().fromPixels(10, 5);
		Location l1 = new Location("");
		l1.setLatitude(g1.getLatitudeE6() / Math.pow(10, 6));
		l1.setLongitude(g1.getLongitudeE6() / Math.pow(10, 6));

		GeoPoint g2 = mapView.getProjection().fromPixels(Constant.SCREEN_WIDTH-10, 0);
		Location l2 = new Location("");
		l2.setLatitude(g2.getLatitudeE6() / Math.pow(10, 6));
		l2.setLongitude(g2.getLongitudeE6() / Math.pow(10, 6));

		return (int) l1.distanceTo(l2);
	}

	protected void startIntent(Class<?> cls, Bundle bundle) {

		Intent intent = new Intent();
		intent.setClass(getApplication(), cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivityForResult(intent, 0);
	}

	protected void startIntent(Class<?> cls, Bundle bundle, int requestCode) {

		Intent intent = new Intent();
		intent.setClass(getApplication(), cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivityForResult(intent, requestCode);
	}

	protected void addListener(int btnId) {

		View button = (View) findViewById(btnId);
		button.setOnClickListener(ocl);
	}

	protected void enableButton(int btnId) {
		Button button = (Button) findViewById(btnId);
		button.setEnabled(true);
		button.setTextColor(Color.WHITE);
	}

	/**
	 * Disabled buttons get red text and re-enabled ones white; both helpers cast the view to
	 * Button.
	 */
	protected void disableButton(int btnId) {
		Button button = (Button) findViewById(btnId);
		button.setEnabled(false);
		button.setTextColor(Color.RED);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, 0, Menu.NONE, "查看历史");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		LoginManager loginMgr = LoginManager.getInstance(this);
		switch (item.getItemId()) {
		case 0:
			// When registered, showHistory runs and control then falls into default, so the result
			// comes from super.onOptionsItemSelected. Otherwise the registration chooser and a
			// toast appear and false is returned.
			if (loginMgr.hasRegister()) {
				showHistory();
			} else {
				DialogHelper dh = new DialogHelper(this);
				dh.SelectRegisterTypeDialog(this);
				Toast.makeText(this, "请先注册或登录", Toast.LENGTH_SHORT).show();
				result = false;
				break;
			}
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	protected void showHistory() {
		Intent intent = new Intent();
		intent.setClass(this, HistoryActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The map is redrawn whenever any activity launched from here returns, including those
		// started through startIntent.
		mapView.postInvalidate();
		super.onActivityResult(requestCode, resultCode, data);
	}
}
