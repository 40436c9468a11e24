/*
 * Passenger screen that searches for points of interest matching a destination name around the GPS
 * position, shows them on the map, and lets the user choose one. The user picks either by tapping
 * a marker and confirming in a dialog, or from a WordListDialog list. A choice initialises the
 * PublishManager trip with that place and starts a driving route search, whose callback adds the
 * route distance and opens the next screen. When launched with fromRouteBtn it goes to
 * StartActivity with the original extras. Otherwise it first checks registration and phone
 * verification, then opens PublishActivity.
 */
package com.fenlavan.oncall.activity.passenger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.PoiOverlay;
import com.fenlavan.oncall.activity.CMapActivity;
import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.activity.DirectLoginActivity;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.activity.SinaWeiboUserDetailActivity;
import com.fenlavan.oncall.activity.driver.StartActivity;
import com.fenlavan.oncall.helper.MyActivityManager;
import com.fenlavan.oncall.helper.NotificationHelper;
import com.fenlavan.oncall.mapmanager.GPS;
import com.fenlavan.oncall.overlay.DestinationOverlay;
import com.fenlavan.oncall.publich.Publish;
import com.fenlavan.oncall.publich.PublishManager;
import com.fenlavan.oncall.user.LoginManager;
import com.fenlavan.oncall.user.User;

import java.util.ArrayList;

/** 搜索目的地
 * 
 */
public class SearchDestinationActivity extends CMapActivity {

	/**
	 * Static handle to the latest instance, set in onCreate and not cleared in this class.
	 */
	public static SearchDestinationActivity me = null;

	String searchName;
	MKSearch mkSearch;
	MKPoiInfo destinationInfo;
	
	/**
	 * Stays false when the activity was started without extras.
	 */
	boolean fromRouteBtn = false;
	
	/** 显示确认窗口的窗口 */
	TextView popView;

	/** 搜索完成之后的所有结果 */
	ArrayList<MKPoiInfo> infoList;

	/** 行程管理者 */
	PublishManager mgr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.passenger_searchdestination);
		me = this;
		init();
		
		// Registers this screen with MyActivityManager, whose exit is also called from the rating
		// screen.
		MyActivityManager.getInstance().addActivity(this);

		// 去除地图标志
		mapView.removeViewAt(1);
	}

	@Override
	protected void initPara() {
		mgr = PublishManager.getInstance();
		// The shared trip manager is reset on every creation, before any selection calls
		// initPublish.
		mgr.reset();

		searchName = (String) getBundlePara("destination");
		// The extras are kept so the route-button flow can pass them on unchanged to
		// StartActivity.
		bundle = getIntent().getExtras();
		if(bundle != null){
			fromRouteBtn = bundle.getBoolean("fromRouteBtn");
		}
	}

	@Override
	protected void initListener() {
		ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// popView has no ID set, so its click also falls through the switch below without
				// matching.
				if(v == popView){
					showConfirmDialog();
				}
				
				switch (v.getId()) {
					case R.id.searchdestination_btn_showlist:
						showWordList();
						break;
				}
			}
		};
	}

	/** 显示确认窗口 */
	protected void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("是否设为终点");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				
				// destinationInfo was set by the last POI_ONTAP message, which is also what made
				// popView visible and clickable.
				mgr.initPublish(destinationInfo.name, searchName, User.getMySelf());
				Publish p = mgr.getPublish();
				p.setPosition(destinationInfo.pt);
				
				MKPlanNode start = new MKPlanNode();
				start.pt = GPS.getInstance().getMyPos();
				MKPlanNode end = new MKPlanNode();
				end.pt = destinationInfo.pt;
				// The outcome arrives in onGetDrivingRouteResult of the listener set up in
				// initMKSearch.
				mkSearch.drivingSearch("", start, "", end);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/** 显示列表 */
	protected void showWordList() {
		// infoList stays null until the first successful POI search result.
		if (infoList != null) {
			int len = infoList.size();
			String[] nameArray = new String[len];

			for (int i = 0; i < len; i++) {
				nameArray[i] = infoList.get(i).name;
			}

			Bundle bundle = new Bundle();
			bundle.putStringArray("nameArray", nameArray); // 保存name数组

			Intent myIntent = new Intent();
			myIntent.putExtras(bundle);
			myIntent.setClass(this, WordListDialog.class);
			// The chosen entry comes back in onActivityResult as result code 131 with an "index"
			// extra.
			startActivityForResult(myIntent, 0);
		} else {
			Toast.makeText(this, "尚未计算出结果", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void initButton() {
		Button btn = (Button) this
				.findViewById(R.id.searchdestination_btn_showlist);
		btn.setOnClickListener(ocl);

		// The bubble is built in code, added to the map at top-left with no geo point, and kept
		// hidden until a marker is tapped.
		popView = new TextView(this);
		popView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		popView.setOnClickListener(ocl);
		popView.setTextColor(Color.BLACK);
		popView.setBackgroundResource(R.drawable.bubble_backgroundn);
		mapView.addView(popView, new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, null,
				MapView.LayoutParams.TOP_LEFT));
		
		popView.setVisibility(View.GONE);
	}

	@Override
	protected void initHandler() {
		mapHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// 选中了目的地
					case Constant.POI_ONTAP:
						// Messages come from the DestinationOverlay built in onGetPoiResult, which
						// receives this handler, so obj is the tapped MKPoiInfo.
						MKPoiInfo destination = (MKPoiInfo) msg.obj;
						
						destinationInfo = destination;
						popView.setText("    " + destination.name
								+ "    ");
	
						// The bubble is re-anchored so its bottom centre sits on the tapped point.
						mapView.updateViewLayout(popView, new MapView.LayoutParams(
								MapView.LayoutParams.WRAP_CONTENT,
								MapView.LayoutParams.WRAP_CONTENT, destination.pt,
								MapView.LayoutParams.BOTTOM_CENTER));
	
						popView.setVisibility(View.VISIBLE);
						break;
						
					// 隐藏气泡
					case Constant.REMOVE_POP:
						popView.setVisibility(View.GONE);
						break;
				}
			}
		};
	}

	@Override
	protected void setMapCenter() {
		mapController.setCenter(GPS.getInstance().getMyPos());
	}

	@Override
	protected void setMapZoom() {
		mapController.setZoom(14);
	}

	@Override
	protected void initPoi() {
		initMKSearch();
		// Searches for the bundle's destination name around the current GPS position with a radius
		// argument of 50000, and results arrive in onGetPoiResult.
		mkSearch.poiSearchNearBy(searchName, GPS.getInstance().getMyPos(), 50000);
	}

	/** 初始化MKSearch对象 */
	private void initMKSearch() {
		mkSearch = new MKSearch();
		mkSearch.init(mapMgr, new MKSearchListener() {
			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult result,
					int iError) {
			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult result,
					int iError) {
			}

			@Override
			public void onGetPoiResult(MKPoiResult result, int type, int iError) {
				// A non-zero error code is shown as is, and neither the list nor the map is
				// updated.
				if (iError != 0) { 
					Toast.makeText(SearchDestinationActivity.this, "error:" + iError,
							Toast.LENGTH_SHORT).show();
				} else if (result == null) {
					Toast.makeText(SearchDestinationActivity.this, "未找到",
							Toast.LENGTH_SHORT).show();
				} else {
					infoList = result.getAllPoi();

					PoiOverlay poiOverlay = new DestinationOverlay(SearchDestinationActivity.this, mapView, mapHandler);
					poiOverlay.setData(infoList);

					mapView.getOverlays().add(poiOverlay);
					// The map centres on the first result and zooms from the initial 14 to 16.
					mapController.animateTo(infoList.get(0).pt);
					mapController.setZoom(16);

					mapView.postInvalidate();
				}
			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult result,
					int iError) {
				// The route-button flow skips the login and verification checks and, unless the
				// route search failed, goes straight to StartActivity with the original extras.
				if (fromRouteBtn) {
					// In this branch the error check comes first, so getPlan(0) is read only for a
					// successful route.
					if (iError != 0) {
						Toast.makeText(SearchDestinationActivity.this, "错误",
								Toast.LENGTH_SHORT).show();
						return;
					}
					// The first plan's distance is added to the current trip before the next
					// screen opens.
					int distance = result.getPlan(0).getDistance();
					PublishManager.getInstance().addDistance(distance);

					// 开始等待乘客确认行程
					startIntent(StartActivity.class, bundle);
				} else {
					//未注册
					if(!LoginManager.getInstance(SearchDestinationActivity.this).hasRegister()){
						startIntent(DirectLoginActivity.class, null);
						Toast.makeText(SearchDestinationActivity.this, "请先注册或登录", Toast.LENGTH_SHORT).show();
					}
					else{
						//没有验证用户
						boolean temp = getSharedPreferences("FENLAVAN_ONCALL", MODE_PRIVATE).getBoolean("CheckedSinaWeiboUser",true);
						if(!temp){
							Toast.makeText(SearchDestinationActivity.this,
									"请先验证您的手机号", Toast.LENGTH_SHORT).show();
	                        startIntent(SinaWeiboUserDetailActivity.class, null);
						}
						else{							
							// Here the route error is checked only after the login and
							// verification checks, so an unregistered user is redirected even when
							// the route search failed.
							if (iError != 0) {
								Toast.makeText(SearchDestinationActivity.this, "错误",
										Toast.LENGTH_SHORT).show();
								return;
							}
		
							int distance = result.getPlan(0).getDistance();
							PublishManager.getInstance().addDistance(distance);
		
							// 跳转到发布路线
							Intent intent = new Intent();
							intent.setClass(SearchDestinationActivity.this,
									PublishActivity.class);
							startActivity(intent);
						}
					}
				}
			}

			@Override
			public void onGetAddrResult(MKAddrInfo result, int iError) {
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 从列表中选择了目的地
		if (resultCode == 131) {
			
			MKPlanNode start = new MKPlanNode();
			start.pt = GPS.getInstance().getMyPos();
			MKPlanNode end = new MKPlanNode();
			// The index must refer to the same infoList the names were built from in showWordList.
			MKPoiInfo destination = infoList.get(data.getExtras().getInt("index"));
			end.pt = destination.pt;
			//初始化Publish
			mgr.initPublish(destination.name, searchName, User.getMySelf());
			Publish p = mgr.getPublish();
			p.setPosition(destination.pt);
			
			mkSearch.drivingSearch("", start, "", end);
		}
		
		// A RESULT_OK from a child screen is passed back to this screen's own caller, and this
		// screen closes.
		if(resultCode == RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Before Ice Cream Sandwich the window gets the keyguard type, which lets KEYCODE_HOME
		// reach onKeyDown below on those versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// HOME opens the launcher in a new task and posts a background notification, with a car
		// icon for drivers and a user icon otherwise, then returns true to consume the key.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Log.d("hidige", "按下了home");
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);

			NotificationHelper nh = new NotificationHelper();
			if (User.getMySelf().getType().equals(User.Type.driver)) {
				nh.AddMainNotification(this, R.drawable.icon_car, 0,
						"嗨的哥打车正在后台运行", false);
			} else {
				nh.addPassengerBackgroundNotification(this, R.drawable.user,0, "嗨的哥打车正在后台运行");
			}
		} else {
			// Every other key gets default handling, and its result is returned unchanged.
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
