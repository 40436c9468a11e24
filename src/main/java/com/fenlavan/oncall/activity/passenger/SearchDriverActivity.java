/*
 * Runs the passenger's map screen: it draws nearby moving and static drivers as overlays, pops up
 * a driver's details on the map, lets the passenger track one driver, and offers an options menu.
 * onCreate shows a progress dialog. For registered users it then starts a thread that fetches
 * unrated records and marks the user available, and posts message 204 to handler. handler opens
 * the rating dialog when records exist and dismisses the progress dialog. mapHandler is registered
 * with mapMgr and turns position and popup messages into overlay and view changes. The fields
 * userArray, staticDriverArray and driverInfo, and mapMgr's focused user number, are shared
 * between those handlers and the click listener ocl.
 */
package com.fenlavan.oncall.activity.passenger;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.fenlavan.oncall.activity.AllCallDialog;
import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.activity.Deliver;
import com.fenlavan.oncall.activity.DirectLoginActivity;
import com.fenlavan.oncall.activity.LoginActivity;
import com.fenlavan.oncall.activity.NeverRateDialogStepOne;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.activity.SheZhiActivity;
import com.fenlavan.oncall.activity.SinaWeiboUserDetailActivity;
import com.fenlavan.oncall.activity.UserAroundActivity;
import com.fenlavan.oncall.activity.VersionInfoActivity;
import com.fenlavan.oncall.androidpn.ServiceManager;
import com.fenlavan.oncall.communicate.CommandSender;
import com.fenlavan.oncall.helper.CustomDialog;
import com.fenlavan.oncall.helper.CustomDialog.AlertType;
import com.fenlavan.oncall.helper.DialogHelper;
import com.fenlavan.oncall.helper.MyActivityManager;
import com.fenlavan.oncall.helper.MyParaManager;
import com.fenlavan.oncall.helper.MySinaWeiboManager;
import com.fenlavan.oncall.helper.MyVersionManager;
import com.fenlavan.oncall.helper.NotificationHelper;
import com.fenlavan.oncall.mapmanager.GPS;
import com.fenlavan.oncall.overlay.CarAroundOverlay;
import com.fenlavan.oncall.overlay.StaticCarOverlay;
import com.fenlavan.oncall.service.PassengerBackgroundService;
import com.fenlavan.oncall.user.Call;
import com.fenlavan.oncall.user.CallManager;
import com.fenlavan.oncall.user.LoginManager;
import com.fenlavan.oncall.user.NeverRatePublish;
import com.fenlavan.oncall.user.User;
import com.fenlavan.oncall.user.User.State;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills in the superclass hooks initHandler, initListener, initButton and
 * updateUserAroundPosition. mapView, mapController, mapMgr, myLocOverlay, ocl and checkPd are used
 * here but not declared in this class.
 */
public class SearchDriverActivity extends UserAroundActivity {
	MyVersionManager versionMgr;
	CarAroundOverlay carOverlay;
	StaticCarOverlay scarOverlay;

	MyParaManager paraMgr;

	DriverInfoView driverInfo;
	/**
	 * Latest moving drivers from UPDATE_USER_POSITION. It stays null until the first such message,
	 * and both the driver list button and focusDriver read it.
	 */
	User[] userArray;
	User[] userArray_favorite;
	int[] favoriteArray;
	/**
	 * Latest static drivers from UPDATE_STATIC_POSITION, replaced on each message.
	 */
	User[] staticDriverArray;
	/**
	 * Cleared on the first SUBMIT_LOGININFO, so the map animates to the passenger's own position
	 * once and later updates leave the view where the user put it.
	 */
	boolean firstLogin = true;
	/**
	 * Built by setMyProgressDialog. It is dismissed by handler on MESSAGE_PGBAR_DISMISS or 204, or
	 * directly in onCreate when the user is not registered.
	 */
	ProgressDialog progressDialog;
	DialogHelper dh;

	Thread progressThread;
	Handler handler;
	NeverRatePublish[] nrpArray;
	/**
	 * Static reference that onCreate sets to the newest instance.
	 */
	public static SearchDriverActivity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.passenger_searchdriver_new);
		checkGPS();
		// The dialog must exist before progressThread runs, because message 204 dismisses it.
		this.setMyProgressDialog("正在获取数据...");
		progressDialog.show();
		init();
		CheckVersionTask cvTask = new CheckVersionTask();
		cvTask.execute(0);
		getScreenSize();

		// Network work runs off the UI thread. haveNeverRatePublish starts an activity, so the
		// fetched array reaches it only through handler as message 204.
		progressThread = new Thread(new Runnable() {
			@Override
			public void run() {
				JSONArray jsonArray = getNeverRatePublish();
				Message msg = new Message();

				getRemotePara();
				msg.what = 204;
				msg.obj = jsonArray;
				handler.sendMessage(msg);
			}
		});
		LoginManager loginMgr = LoginManager.getInstance(this);
		// Only registered users start the thread. Otherwise no 204 will ever arrive, so the dialog
		// is dismissed here.
		if (loginMgr.hasRegister()) {
			progressThread.start();
		} else {
			progressDialog.dismiss();
		}
		instance = this;
		MyActivityManager.getInstance().addActivity(this);

		// 移除地图上的第二个子视图
		mapView.removeViewAt(1);
		SharedPreferences pre = getSharedPreferences("FENLAVAN_ONCALL",
				Context.MODE_PRIVATE);
		// Only the key's presence matters here; menu item 1 reads its boolean value.
		if (pre.contains("CheckedSinaWeiboUser")) {
			MySinaWeiboManager sinaMgr = MySinaWeiboManager.getInstance();
			sinaMgr.initWeibo(this);
		}
		getSystemNotification();

		startService(PassengerBackgroundService.class);

		SetOnlineTask OLtask = new SetOnlineTask();
		OLtask.execute(0);

		// Stopping and then starting restarts the service with the logo icon. onNewIntent repeats
		// this after a login.
		ServiceManager serviceManager = new ServiceManager(this);
		serviceManager.setNotificationIcon(R.drawable.logo);
		serviceManager.stopService();
		serviceManager.startService();

		// One task instance serves both buttons. An AsyncTask can be executed only once, and each
		// button dismisses the dialog right after executing it.
		final SubmiLogininfoTask slTask = new SubmiLogininfoTask();
		final CustomDialog cd = new CustomDialog(this,
				AlertType.DIALOG_TWOBUTTON_H);
		cd.initMsg("请选择", "是否想打车？");
		// A registered user submits with argument 0. Otherwise the task gets 1 and the login
		// screen opens.
		cd.initBtn1("是", new View.OnClickListener() {
			public void onClick(View v) {
				LoginManager mgr = LoginManager.getInstance(SearchDriverActivity.this);
				if(mgr.hasRegister()){
					
					slTask.execute(0);
					cd.dismiss();
				}else{
					slTask.execute(1);
					startIntent(LoginActivity.class, null);
					cd.dismiss();
				}
			}
		});
		cd.initBtn2("只是看看", new View.OnClickListener() {
			public void onClick(View v) {
				slTask.execute(1);
				cd.dismiss();
			}
		});
		cd.show();
	}

	@Override
	protected void initHandler() {
		// Runs on the UI thread. Adding it to mapMgr lets the map manager deliver position and
		// popup messages here.
		mapHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Constant.UPDATE_MY_POSITION:// 把自己的位置坐标存到本地
					SharedPreferences pre = getSharedPreferences("FENLAVAN_ONCALL",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pre.edit();
					// arg1 is stored as latitude and arg2 as longitude, in the E6 integer form the
					// keys name.
					editor.putInt("MyPosLatitudeE6", msg.arg1);
					editor.putInt("MyPosLongitudeE6", msg.arg2);
					editor.commit();
					Log.i("hidige", "坐标存到本地了MyPosLatitudeE6=" + msg.arg1
							+ "MyPosLongitudeE6=" + msg.arg2);
					break;
				case Constant.UPDATE_USER_POSITION:// 获得的附近司机集合
					// The array is kept so the driver list and focusDriver can read it, then the
					// car overlay is redrawn from it.
					userArray = (User[]) msg.obj;
					updateUserAroundPosition(userArray);
					break;
				case Constant.UPDATE_STATIC_POSITION:// 获得的附近静态空车集合
					staticDriverArray = (User[]) msg.obj;
					updateStaticDriverPosition(staticDriverArray);
					break;
				case Constant.SUBMIT_LOGININFO:// 获得自己的位置OverLay,并存到了GPS类中去了
					// Hands the passenger's own location overlay to the GPS singleton so other
					// code can reach it.
					GPS gps = GPS.getInstance();
					gps.setMylocOverlay(myLocOverlay);
					if (firstLogin) {
						firstLogin = false;
						mapController.animateTo(GPS.getInstance().getMyPos());
					}
					break;
				case Constant.SHOW_DRIVERINFO:
					// Each message builds a new view anchored bottom-center at the driver's
					// position. The User is stored as the view's tag so that ocl can read the
					// details on a click.
					final User user = (User) msg.obj;
					driverInfo = new DriverInfoView(SearchDriverActivity.this);
					driverInfo.setOnClickListener(ocl);
					driverInfo.setName(user.getName());
					driverInfo.setRate(user.getRate());
					driverInfo.setCarnum(user.getCarnum());
					driverInfo.setCarcolor(user.getCarcolor());
					driverInfo.setCartype(user.getCartype());
					driverInfo.setCall(SearchDriverActivity.this, user.getId(),
							user.getPhoneNumber());
					driverInfo.setTag(user);
					mapView.addView(
							driverInfo,
							new MapView.LayoutParams(
									MapView.LayoutParams.WRAP_CONTENT,
									MapView.LayoutParams.WRAP_CONTENT, user
											.getPosition(),
									MapView.LayoutParams.BOTTOM_CENTER));
					break;
				case Constant.REMOVE_POP:
					// This removes only the view that case SHOW_DRIVERINFO last stored in driverInfo.
					mapView.removeView(driverInfo);
					break;
				case Constant.ERROR:
					Toast.makeText(SearchDriverActivity.this, msg.obj.toString(),
							Toast.LENGTH_SHORT).show();
					break;
				}

			}
		};
		mapMgr.addHandler(mapHandler);

		// Serves progressThread. The literal 204 must match the what value the thread sets.
		handler = new Handler() {
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case Constant.MESSAGE_PGBAR_DISMISS:
					progressDialog.dismiss();
					break;
				case 204:
					haveNeverRatePublish((JSONArray) msg.obj);
					progressDialog.dismiss();
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	protected void initListener() {
		ocl = new OnClickListener() {
			public void onClick(View v) {
				// The popup has no id case in the switch below, so it is matched by identity
				// first. Its click opens DriverInfoDialog with the driver's fields in a bundle.
				if (v == driverInfo) {
					User user = (User) v.getTag();
					Bundle bundle = new Bundle();
					bundle.putString("id", user.getId());
					bundle.putString("name", user.getName());
					bundle.putDouble("rate", user.getRate());
					bundle.putString("phone", user.getPhoneNumber());
					bundle.putDouble("saferate", user.getSaferate());
					bundle.putDouble("servicerate", user.getServicerate());
					bundle.putDouble("comfortrate", user.getComfortrate());
					bundle.putString("carnum", user.getCarnum());
					bundle.putString("cartype", user.getCartype());
					bundle.putString("carcolor", user.getCarcolor());
					SearchDriverActivity.this.startIntent(DriverInfoDialog.class,
							bundle);
					return;
				}
				switch (v.getId()) {
				case R.id.btn_mypos:// MyLocation点击响应
					showMyLoc();
					break;
				case R.id.search:
					startIntent(SetDestinationActivity.class, null);
					break;
				case R.id.btn_driverlist:
					// Passed through a static field instead of the bundle, and it may be null if
					// no update has arrived yet.
					Deliver.obj = userArray;
					startIntent(DriverListDialog.class, null);
					break;
				case R.id.btn_route:
					Bundle bundle = new Bundle();
					// This flag tells SetDestinationActivity the route button opened it; the
					// search button passes no bundle.
					bundle.putBoolean("fromRouteBtn", true);
					startIntent(SetDestinationActivity.class, bundle);
					break;
				case R.id.btn_driverpos:
					// An empty focus number means no driver is tracked, so the passenger picks one
					// from recent calls instead.
					if (mapMgr.getFocusUserNumber().equals("")) {
						showCallDialog();
					} else {
						focusDriver();
					}
					break;
				case R.id.searchdriver_qu_xiao_si_ji:
					// Clears tracking and hides this button. It is shown again only by result
					// RETURN_FROM_CALLDIALOG in onActivityResult.
					mapMgr.setFocusUserNumber("");
					v.setVisibility(View.GONE);
					showMyLoc();
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	protected void initButton() {
		// btn_mypos is wired directly; the rest go through addListener.
		Button button = (Button) findViewById(R.id.btn_mypos);
		button.setOnClickListener(ocl);
		addListener(R.id.search);
		addListener(R.id.btn_driverlist);
		addListener(R.id.btn_route);
		addListener(R.id.btn_driverpos);
		addListener(R.id.searchdriver_qu_xiao_si_ji);
	}

	@Override
	protected void updateUserAroundPosition(User[] userArray) {
		// Both branches remove the old car overlay first. A null or empty array just clears the
		// cars, while a non-empty one adds a new overlay built from it.
		if (userArray == null || userArray.length == 0) {
			mapView = (MapView) findViewById(R.id.bmapView);
			List<Overlay> overLays = mapView.getOverlays();
			overLays.remove(carOverlay);
			mapView.postInvalidate();
		} else {
			mapView = (MapView) findViewById(R.id.bmapView);
			List<Overlay> overLays = mapView.getOverlays();
			overLays.remove(carOverlay);
			// Resources are cached lazily in a static field shared with other classes.
			if (Constant.res == null) {
				Constant.res = getResources();
			}
			Drawable carDrawable = Constant.res.getDrawable(R.drawable.car_new);
			carOverlay = new CarAroundOverlay(carDrawable, userArray, mapView,
					mapHandler);
			overLays.add(carOverlay);
			mapView.postInvalidate();
		}
	}

	/**
	 * Mirrors updateUserAroundPosition, but uses scarOverlay and the static car drawable.
	 */
	protected void updateStaticDriverPosition(User[] staticUserArray) {
		if (staticUserArray == null || staticUserArray.length == 0) {
			mapView = (MapView) findViewById(R.id.bmapView);
			List<Overlay> overLays = mapView.getOverlays();
			overLays.remove(scarOverlay);
			mapView.postInvalidate();
		} else {
			mapView = (MapView) findViewById(R.id.bmapView);
			List<Overlay> overLays = mapView.getOverlays();
			overLays.remove(scarOverlay);
			if (Constant.res == null) {
				Constant.res = getResources();
			}
			Drawable carDrawable = Constant.res.getDrawable(R.drawable.car_static);
			scarOverlay = new StaticCarOverlay(carDrawable, staticUserArray, mapView,
					mapHandler);
			overLays.add(scarOverlay);
			mapView.postInvalidate();
		}
	}

	/**
	 * Screen size goes into static Constant fields so code without a window can read it.
	 */
	protected void getScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Constant.SCREEN_WIDTH = dm.widthPixels;
		Constant.SCREEN_HEIGHT = dm.heightPixels;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Home do not finish the activity. They launch the home screen and post a
		// notification that the app is still running, then return true to consume the key.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			Log.d("hidige", "按下了home或back");
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			NotificationHelper nh = new NotificationHelper();
			nh.addPassengerBackgroundNotification(this, R.drawable.user, 0,
					"嗨的哥打车正在后台运行");
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Answering yes opens NeverRateDialogStepOne rather than finishing here; answering no only
	 * closes the dialog.
	 */
	protected void close_dialog() {
		final CustomDialog dialog = new CustomDialog(this,
				AlertType.DIALOG_TWOBUTTON_H);

		dialog.initBtn1("是", new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startIntent(NeverRateDialogStepOne.class, null);
			}
		});
		dialog.initBtn2("否", new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.initMsg("提示", "是否退出程序？");
		dialog.show();
	}

	private void getRemotePara() {
		// Despite the method name, this marks the passenger available on the server side of User.
		User.getMySelf().setState(State.available, SearchDriverActivity.this);
	}

	/**
	 * If the request throws, the exception is logged and the empty array created above is
	 * returned, so the caller sees no records.
	 */
	private JSONArray getNeverRatePublish() {

		JSONObject json = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			json.put("id", User.getMySelf().getId());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jsonArray = new CommandSender().getJSonArray(
					"getneverratepublish", json);
		} catch (ParseException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
		return jsonArray;
	}

	private void haveNeverRatePublish(JSONArray jsonArray) {

		// An empty array does nothing. Each entry is parsed into its own object, and an entry
		// whose parse throws is still stored in whatever state parseFromJson left it. The array
		// reaches NeverRatePublishDialog_new through Deliver.obj4.
		if (jsonArray.length() != 0) {
			nrpArray = new NeverRatePublish[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				NeverRatePublish temp = new NeverRatePublish();

				try {
					temp.parseFromJson(jsonArray.getJSONObject(i));
				} catch (JSONException e) {

					e.printStackTrace();
				}
				nrpArray[i] = temp;
			}
			Deliver.obj4 = nrpArray;
			Intent intent = new Intent(this,
					NeverRatePublishDialog_new.class);
			startActivity(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 to 5 match the cases in onOptionsItemSelected. Login (3) is added only when
		// the user is not registered.
		menu.add(0, 0, 0, "查看历史");
		menu.add(0, 1, 1, "我的推荐码");
		menu.add(0, 2, 2, "关于");
		LoginManager loginMgr = LoginManager.getInstance(this);
		if (!loginMgr.hasRegister()) {
			menu.add(0, 3, 3, "登录");
		}
		menu.add(0, 4, 4, "退出");
		menu.add(0, 5, 5, "设置");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LoginManager loginMgr = LoginManager.getInstance(this);
		switch (item.getItemId()) {
		case 0:
			// History and referral code (items 0 and 1) need a registered user. Without one, the
			// login screen opens and false is returned.
			if (!loginMgr.hasRegister()) {
				startIntent(DirectLoginActivity.class, null);
				Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
				return false;
			}
			showHistory();
			break;
		case 1:
			if (!loginMgr.hasRegister()) {
				startIntent(DirectLoginActivity.class, null);
				Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
				return false;
			}
			SharedPreferences pre = getSharedPreferences("FENLAVAN_ONCALL",
					Context.MODE_PRIVATE);
			// A missing key defaults to true, so only an explicit false sends the user to verify
			// the phone number.
			boolean temp = pre.getBoolean("CheckedSinaWeiboUser", true);
			if (!temp) {
				Toast.makeText(this, "请先验证您的手机号", Toast.LENGTH_SHORT).show();
				startIntent(SinaWeiboUserDetailActivity.class, null);
				return false;
			}
			showReferralCodeInfo();
			break;
		case 2:
			showListDialog("关于");
			break;
		case 3:
			if (loginMgr.hasRegister()) {
				Toast.makeText(this, "您已经是登录状态", Toast.LENGTH_SHORT).show();
			} else {
				startIntent(DirectLoginActivity.class, null);
			}
			break;
		case 4:
			close_dialog();
			break;
		case 5:
			startIntent(SheZhiActivity.class, null);
			break;
		default:
			break;
		}
		return true;
	}

	protected void showReferralCodeInfo() {
		checkPd = new ProgressDialog(this);
		checkPd.setMessage("正在查询...");
		checkPd.setCancelable(true);
		checkPd.show();

		// Runs while checkPd is on screen; the dialog is cancelable.
		ReferralInfoTask task = new ReferralInfoTask();
		task.execute(0);
	}

	protected void showConfirmDialog(String mainmsg, String msg) {
		final CustomDialog dialog = new CustomDialog(this,
				AlertType.DIALOG_ONEBUTTON);
		dialog.initBtn1("确定", new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.initMsg(mainmsg, msg);
		dialog.show();
	}

	protected void showListDialog(String title) {
		final String[] listArray = { "版本信息", "检查更新" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setItems(listArray, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index in listArray: 0 opens version info, 1 checks for updates.
				switch (which) {
				// 查看版本信息
				case 0:
					startIntent(VersionInfoActivity.class, null);
					break;
				// 检查更新
				case 1:
					checkPd = new ProgressDialog(SearchDriverActivity.this);
					checkPd.setMessage("正在检查更新...");
					checkPd.setCancelable(true);
					checkPd.show();

					CheckVersionTask cvTask = new CheckVersionTask();
					// The startup run in onCreate passes 0 with no checkPd; this manual check
					// passes 1 and shows checkPd first.
					cvTask.execute(1);
					break;
				default:
					break;
				}

			}
		});
		builder.create().show();
	}

	protected void setMyProgressDialog(String message) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(true);
	}

	protected void showCallDialog() {
		CallManager callMgr = new CallManager();
		LinkedList<Call> callList = callMgr.getAllRecentCall();
		// A null or empty recent-call list gets a toast, since there is no driver to pick.
		if (callList == null || callList.size() == 0) {
			Toast.makeText(this, "对不起,您还没有和任何司机联系", Toast.LENGTH_SHORT)
					.show();
		} else {
			startIntent(AllCallDialog.class, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This switches on resultCode, not requestCode. RETURN_FROM_CALLDIALOG must carry an Intent
		// with a "dstID" extra, because data is read without a null check.
		switch (resultCode) {
		case Constant.RETURN_FROM_CALLDIALOG: // 跟踪司机
			String id = data.getExtras().getString("dstID");
			// Setting the focus number makes later btn_driverpos clicks call focusDriver, and the
			// cancel-tracking button becomes visible.
			mapMgr.setFocusUserNumber(id);

			Button bt_temp = (Button) findViewById(R.id.searchdriver_qu_xiao_si_ji);
			bt_temp.setVisibility(View.VISIBLE);
			break;
		case Constant.RETURN_FROM_LOGIN:
			Log.d("hidige", "从login回来了");
			// A fresh task is built here because an AsyncTask instance runs only once.
			SubmiLogininfoTask slTask = new SubmiLogininfoTask();
			slTask.execute(0);
			break;
		default:
			break;
		}
	}

	/**
	 * The tracked driver's position is looked up off the UI thread by FocusUserTask, which
	 * moves the map when it answers; lookup failures are only logged, and the map is not moved.
	 * Meanwhile the first nearby driver, not the tracked one, is posted as message 121 when the
	 * list is non-empty.
	 */
	protected void focusDriver() {
		new FocusUserTask().execute(mapMgr.getFocusUserNumber());
		if (userArray == null || userArray.length == 0) {
			return;
		} else {
			MKPoiInfo info = new MKPoiInfo();
			info.name = userArray[0].getName();
			info.pt = userArray[0].getPosition();
			Message msg = new Message();
			msg.what = Constant.POI_ONTAP;
			msg.obj = info;
			mapHandler.sendMessage(msg);
		}
	}

	private void checkGPS() {

		LocationManager alm = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		// A prompt appears only when the GPS provider is off; otherwise dh stays null.
		if (!alm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			dh = new DialogHelper(this);
			dh.CheckGpsDialog(this);
		}
	}

	/**
	 * Wraps a class in an explicit Intent, so onCreate can start the background service by class.
	 */
	private void startService(Class<?> cls) {
		Intent intent = new Intent();
		intent.setClass(this, cls);
		startService(intent);
	}

	@Override
	protected void onDestroy() {
		// Stops the background service and cancels all of the app's notifications, including the
		// one posted by onKeyDown.
		Intent intent_service = new Intent(this, PassengerBackgroundService.class);
		stopService(intent_service);

		String service = NOTIFICATION_SERVICE;
		NotificationManager nm = (NotificationManager) getSystemService(service);
		nm.cancelAll();
		super.onDestroy();
	}

	/**
	 * Marks the passenger available off the UI thread; nothing is returned or reported back.
	 */
	private class SetOnlineTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected Integer doInBackground(Integer... params) {
			User.getMySelf().setState(State.available, SearchDriverActivity.this);
			return null;
		}

	}

	@Override
	public void onNewIntent(Intent arg0) {
		super.onNewIntent(arg0);
		// Only a login return restarts the push service and runs SetRandomCustomerStatusTask;
		// other intents just pass to the superclass.
		boolean fromLogin = arg0.getBooleanExtra("fromLogin", false);
		if (fromLogin) {
			ServiceManager serviceManager = new ServiceManager(this);
			serviceManager.setNotificationIcon(R.drawable.logo);
			Log.d("hidige", "onNewIntent----stop了");
			serviceManager.stopService();
			serviceManager.startService();
			
			SetRandomCustomerStatusTask task = new SetRandomCustomerStatusTask();
			task.execute(0);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Setting TYPE_KEYGUARD on versions before Ice Cream Sandwich is the known way to have
		// Home delivered to onKeyDown, which handles it together with Back.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
	}
}
