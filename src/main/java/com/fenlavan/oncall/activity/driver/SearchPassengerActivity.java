/*
 * The driver's main map screen: it shows nearby passengers, lets the driver focus one, report
 * arrival or give up, and switches the driver between available and unavailable. onCreate checks
 * GPS, starts CheckVersionTask, SetOnlineTask and SubmiLogininfoTask, starts the passenger search
 * service and the push service, and can redraw nearby passengers straight away. Button clicks go
 * through the single listener built in initListener. Focus is set by the RETURN_FROM_CALLDIALOG
 * result in onActivityResult and cleared by giveup and setIncome, and each of these flips the
 * enabled buttons. State changes run on worker threads that report to handler, which dismisses the
 * dialog made by setMyProgressDialog, while map events arrive on mapHandler, which is registered
 * with mapMgr.
 */
package com.fenlavan.oncall.activity.driver;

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
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.fenlavan.oncall.activity.CallDialog;
import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.activity.DirectLoginActivity;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.activity.SheZhiActivity;
import com.fenlavan.oncall.activity.StasticActivity;
import com.fenlavan.oncall.activity.UserAroundActivity;
import com.fenlavan.oncall.activity.VersionInfoActivity;
import com.fenlavan.oncall.activity.passenger.AutoScrollTextView;
import com.fenlavan.oncall.activity.passenger.SetDestinationActivity;
import com.fenlavan.oncall.androidpn.ServiceManager;
import com.fenlavan.oncall.helper.CustomDialog;
import com.fenlavan.oncall.helper.DialogHelper;
import com.fenlavan.oncall.helper.MyParaManager;
import com.fenlavan.oncall.helper.MyVersionManager;
import com.fenlavan.oncall.helper.NotificationHelper;
import com.fenlavan.oncall.mapmanager.GPS;
import com.fenlavan.oncall.overlay.PassengerAroundOverlay_ListPara;
import com.fenlavan.oncall.publich.PublishManager;
import com.fenlavan.oncall.service.SearchLoginPassengerService;
import com.fenlavan.oncall.store.HiHistoryManager;
import com.fenlavan.oncall.user.Call;
import com.fenlavan.oncall.user.CallManager;
import com.fenlavan.oncall.user.LoginManager;
import com.fenlavan.oncall.user.User;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;


public class SearchPassengerActivity extends UserAroundActivity{

	MyParaManager paraMgr;
	MyVersionManager versionMgr;
	

	/**
	 * Stays true until the first SUBMIT_LOGININFO message, so the map centers on the driver's
	 * position once, and later messages only reattach the location overlay.
	 */
	boolean firstLogin = true;
	/**
	 * centerPoint and zoom are saved by the route button just before StartActivity opens under
	 * CALL_ROUTINE, and onActivityResult restores them for that request code only, so they are
	 * always set before they are read.
	 */
	GeoPoint centerPoint;
	int zoom;

	/**
	 * The head view that SHOW_PASSENGERINFO added most recently, or null before the first one.
	 */
	PassengerHeadView phv;
	/**
	 * Built on the main thread in initHandler, so MESSAGE_PGBAR_* messages sent from worker
	 * threads are handled where the buttons and dialogs can be touched.
	 */
	Handler handler;
	
	/**
	 * Replaced by a new dialog on every setMyProgressDialog call, and handler dismisses whichever
	 * dialog is current.
	 */
	ProgressDialog progressDialog;
	/**
	 * Holds only the latest worker thread and is never joined.
	 */
	Thread progressDialogThread;
	/**
	 * Only created when the GPS provider is off.
	 */
	DialogHelper dh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires requestWindowFeature to run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.driver_searchpassenger_new);
		// updateUserAroundPosition reads its marker drawables from Constant.res, so this has to be
		// set before any passengers are drawn.
		Constant.res = getResources();
		// Shows the GPS dialog without waiting for it, so creation goes on whatever the driver
		// chooses.
		checkGPS();
		CheckVersionTask cvTask = new CheckVersionTask();
		cvTask.execute(0);
		SetOnlineTask olTask = new SetOnlineTask();
		olTask.execute(0);

		// If init throws, its message is shown as a toast and onCreate carries on with the later
		// steps.
		try {
			init();
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}

		getScreenSize();

		// This depends on MapView's child order: index 2 is cast to ZoomControls, and its bottom
		// padding of 70 pixels raises the controls.
		ZoomControls zooms = (ZoomControls) mapView.getChildAt(2);
		zooms.setPadding(0, 0, 0, 70);

		// The padding is applied before this removal because removeViewAt(1) shifts the old child
		// 2 down to index 1.
		ImageView view = (ImageView) mapView.getChildAt(1);
		mapView.removeViewAt(1);

		getSystemNotification();

		startService(SearchLoginPassengerService.class);
		ServiceManager serviceManager = new ServiceManager(this);
		serviceManager.setNotificationIcon(R.drawable.logo);
		// Calling stopService before startService restarts an instance that is already running
		// instead of leaving it as it was.
		serviceManager.stopService();
		serviceManager.startService();

		// The updateAround extra resets NotificationHelper.driver_time and asks mapMgr for users
		// within 3000 of the GPS position in E6 units. onNewIntent repeats this and also resets
		// new_publish.
		if (getIntent().getBooleanExtra("updateAround", false))
		{
			Log.d("hidige", "onCreat，要更新周围乘客");
			NotificationHelper.driver_time = 0;

			User[] userArray = mapMgr.getUserAround(GPS.getInstance()
					.getMyPos().getLatitudeE6(), GPS.getInstance().getMyPos()
					.getLongitudeE6(), 3000);
			if (userArray != null)
				updateUserAroundPosition(userArray);
		}

		SubmiLogininfoTask slTask = new SubmiLogininfoTask();
		slTask.execute(1);

	}

	/**
	 * initButton attaches this ocl to every button, so it has to be built before initButton runs,
	 * or the buttons get a null listener.
	 */
	protected void initListener() {
		ocl = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId())

				{
				case R.id.btn_routine:
					// An empty focus number means no passenger is focused, and destination setting
					// opens with fromRouteBtn. Otherwise zoom and center are saved for restoring
					// under request CALL_ROUTINE.
					if (mapMgr.getFocusUserNumber().equals("")) {
						Bundle bundle = new Bundle();
						bundle.putBoolean("fromRouteBtn", true);
						startIntent(SetDestinationActivity.class, bundle);
					} else {
						zoom = mapView.getZoomLevel();
						centerPoint = mapMgr.getMapCenter();
						startIntent(StartActivity.class, null, Constant.CALL_ROUTINE);
					}
					break;
				case R.id.btn_take:
					showPassengerDialog();
					break;
				case R.id.btn_arrive:
					// Reports arrival against the current publish id, then resets the buttons and
					// opens the income dialog. If the report fails, the passenger stays focused.
					if (User.getMySelf().setOff(
							PublishManager.getInstance().getPublish().getId(),
							SearchPassengerActivity.this))
						setIncome();
					else
						showConfirmDialog("提示", "通信失败，请检查网络连接！");
					break;
				case R.id.btn_giveup:
					giveup();
					break;
				case R.id.btn_changeState:
					changeState();
					break;
				case R.id.tools:
					startIntent(ToolsDialog.class, null);
					break;
				case R.id.btn_userPos:
					// The user-position button acts only while a passenger is focused and passes
					// the focus number to FocusUserTask.
					if (!mapMgr.getFocusUserNumber().equals("")) {
						new FocusUserTask().execute(mapMgr.getFocusUserNumber());
					}
					break;
				case R.id.btn_mypos:
					showMyLoc();
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * A fresh CallManager reads the recent calls each time. A null or empty list gets a toast, and
	 * CallDialog opens only when at least one call exists.
	 */
	private void showPassengerDialog() {
		CallManager callMgr = new CallManager();
		LinkedList<Call> callList = callMgr.getRecentCall();
		if (callList == null || callList.size() == 0)
			Toast.makeText(this, "对不起,您还没有和任何乘客联系", Toast.LENGTH_SHORT)
					.show();
		else
			startIntent(CallDialog.class, null);
	}

	/**
	 * Undoes the focus from onActivityResult: it clears mapMgr's number and User.focusUser and
	 * swaps the buttons back. Unlike setIncome it keeps the user-position button visible but
	 * disabled, and it calls setState directly on the UI thread with no progress dialog.
	 */
	private void giveup() {
		mapMgr.setFocusUserNumber("");
		enableButton(R.id.btn_take);
		enableButton(R.id.btn_changeState);
		disableButton(R.id.btn_arrive);
		disableButton(R.id.btn_giveup);

		Button userPosBtn = (Button) findViewById(R.id.btn_userPos);
		userPosBtn.setEnabled(false);
		User.getMySelf().setState(User.State.available, this);
		User.focusUser = null;
	}

	/**
	 * Clears the focus after arrival. The user-position button is hidden rather than disabled, so
	 * the next focus in onActivityResult has to make it visible again.
	 */
	private void setIncome() {
		mapMgr.setFocusUserNumber("");
		Button userPosBtn = (Button) findViewById(R.id.btn_userPos);
		userPosBtn.setVisibility(View.INVISIBLE);
		enableButton(R.id.btn_take);
		enableButton(R.id.btn_changeState);
		disableButton(R.id.btn_arrive);
		disableButton(R.id.btn_giveup);
		startIntent(IncomeDialog.class, null);
	}

	/**
	 * setState runs on a worker thread. The outcome comes back through handler:
	 * MESSAGE_PGBAR_CHANGEBUTTON with "now_unavailable" or "now_available" on success,
	 * MESSAGE_PGBAR_FAILD on failure, and the handler dismisses the dialog.
	 */
	private void changeState() {
		// Declared final so the anonymous Runnables can capture it.
		final User mySelf = User.getMySelf();
		// The target state is the opposite of the current one. The two branches differ only in
		// that state and in the string sent with MESSAGE_PGBAR_CHANGEBUTTON.
		if (mySelf.getState() == User.State.available) {
			setMyProgressDialog("正在更改状态...");
			progressDialog.show();
			progressDialogThread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (mySelf.setState(User.State.unavailable,
							SearchPassengerActivity.this)) {
						// Each outcome sends a new Message, because a Message cannot be queued
						// twice.
						Message msg_pgBar = new Message();
						msg_pgBar.what = Constant.MESSAGE_PGBAR_CHANGEBUTTON;
						msg_pgBar.obj = "now_unavailable";
						handler.sendMessage(msg_pgBar);
					} else {
						Message msg_pgBar = new Message();
						msg_pgBar.what = Constant.MESSAGE_PGBAR_FAILD;
						handler.sendMessage(msg_pgBar);
					}
				}
			});
			progressDialogThread.start();
		} else {
			setMyProgressDialog("正在更改状态...");
			progressDialog.show();
			progressDialogThread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (mySelf.setState(User.State.available,
							SearchPassengerActivity.this)) {
						Message msg_pgBar = new Message();
						msg_pgBar.what = Constant.MESSAGE_PGBAR_CHANGEBUTTON;
						msg_pgBar.obj = "now_available";
						handler.sendMessage(msg_pgBar);
					} else {
						Message msg_pgBar = new Message();
						msg_pgBar.what = Constant.MESSAGE_PGBAR_FAILD;
						handler.sendMessage(msg_pgBar);
					}
				}
			});
			progressDialogThread.start();
		}
	}

	@Override
	protected void initButton() {
		Button pasengerBtn = (Button) findViewById(R.id.btn_take);
		pasengerBtn.setOnClickListener(ocl);

		Button myMapLocBtn = (Button) findViewById(R.id.btn_mypos);
		myMapLocBtn.setOnClickListener(ocl);

		Button toolsBtn = (Button) findViewById(R.id.tools);
		toolsBtn.setOnClickListener(ocl);

		Button arriveBtn = (Button) findViewById(R.id.btn_arrive);
		arriveBtn.setOnClickListener(ocl);

		Button giveUpBtn = (Button) findViewById(R.id.btn_giveup);
		giveUpBtn.setOnClickListener(ocl);

		Button userPosBtn = (Button) findViewById(R.id.btn_userPos);
		userPosBtn.setOnClickListener(ocl);

		Button routineBtn = (Button) findViewById(R.id.btn_routine);
		routineBtn.setOnClickListener(ocl);

		Button changeStateBtn = (Button) findViewById(R.id.btn_changeState);
		changeStateBtn.setOnClickListener(ocl);

		// Arrive and give-up start disabled in both states. When unavailable, take is also
		// disabled and the toggle reads 开工. When available, take keeps its layout state until
		// SetOnlineTask enables it.
		User mySelf = User.getMySelf();
		if (mySelf.getState().equals(User.State.available)) {
			disableButton(R.id.btn_arrive);
			disableButton(R.id.btn_giveup);

		} else {
			disableButton(R.id.btn_arrive);
			disableButton(R.id.btn_giveup);
			disableButton(R.id.btn_take);
			changeStateBtn.setText("开工");
		}
	}

	/**
	 * Rebuilds the whole overlay list on each call: myLocOverlay first, then one overlay for
	 * greeted passengers and one for the rest. For example, five users of whom two were greeted
	 * recently give lists of sizes 2 and 3.
	 */
	protected void updateUserAroundPosition(User[] userArray) {
		if (userArray == null)
			return;
		List<Overlay> overLays = mapView.getOverlays();
		overLays.clear();
		overLays.add(myLocOverlay);
		List<User> list_greeted = new ArrayList<User>();
		List<User> list_ungreeted = new ArrayList<User>();
		// A new HiHistoryManager on "hiHistory_db" is opened on every redraw and asked once for
		// each user.
		HiHistoryManager hhMgr = new HiHistoryManager(this,
				"hiHistory_db");
		for (User user : userArray) {
			if (hhMgr.hasGreetingRecently(Integer.valueOf(user.getId())))
				list_greeted.add(user);
			else
				list_ungreeted.add(user);
		}
		Drawable greetedDrawable = Constant.res
				.getDrawable(R.drawable.user_greeted);
		PassengerAroundOverlay_ListPara greetedOverlay = new PassengerAroundOverlay_ListPara(
				greetedDrawable, list_greeted, mapView, mapHandler);
		overLays.add(greetedOverlay);

		Drawable ungreetedDrawable = Constant.res.getDrawable(R.drawable.user);
		PassengerAroundOverlay_ListPara ungreetedOverlay = new PassengerAroundOverlay_ListPara(
				ungreetedDrawable, list_ungreeted, mapView, mapHandler);
		overLays.add(ungreetedOverlay);


		// postInvalidate queues the redraw of the rebuilt overlays.
		mapView.postInvalidate();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both views are looked up on every result, though only RETURN_FROM_CALLDIALOG uses the
		// button and neither branch uses addressText.
		Button userPosButton = (Button) findViewById(R.id.btn_userPos);
		AutoScrollTextView addressText = (AutoScrollTextView) findViewById(R.id.scrollText_destination);

		// This switch is on resultCode, not requestCode. CallDialog's result carries the chosen dstID.
		// If mapMgr no longer knows that user, focus is cleared and the early return also skips
		// the requestCode switch and the super call.
		switch (resultCode) {
		case Constant.RETURN_FROM_CALLDIALOG:
			Bundle bundle = data.getExtras();
			mapMgr.setFocusUserNumber(bundle.getString("dstID"));
			User.focusUser = mapMgr.getUser(bundle.getString("dstID"));
			if (User.focusUser == null) {
				Toast.makeText(this, "该用户已经上车或取消发布", Toast.LENGTH_SHORT).show();
				mapMgr.setFocusUserNumber("");
				return;
			}

			// setIncome hid the button after the last trip
			userPosButton.setVisibility(View.VISIBLE);
			// After a passenger is focused, only arrive and give-up stay usable, and the driver is
			// set unavailable on the UI thread.
			userPosButton.setEnabled(true);
			disableButton(R.id.btn_take);
			disableButton(R.id.btn_changeState);
			enableButton(R.id.btn_arrive);
			enableButton(R.id.btn_giveup);
			User.getMySelf().setState(User.State.unavailable, this);
			break;
		case Constant.RETURN_FROM_PRICEDIALOG:
			User.getMySelf().setState(User.State.available, this);
			// The manifest launches this screen singleTask, so this start reaches this same
			// instance as a new intent, and it stays open.
			startIntent(SearchPassengerActivity.class, null);
			break;
		}
		// CALL_ROUTINE is the StartActivity launch from the route button. It restores the zoom and
		// center saved there.
		switch (requestCode) {
		case Constant.CALL_ROUTINE:
			// The zoom is applied before animateTo so that the saved center is reached at the
			// restored level.
			mapController.setZoom(zoom);
			mapController.animateTo(centerPoint);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Map events from mapMgr: UPDATE_MY_POSITION stores the E6 position from arg1/arg2 in
	 * preferences, UPDATE_USER_POSITION redraws passengers, SUBMIT_LOGININFO attaches the location
	 * overlay and centers on the first fix only, SHOW_PASSENGERINFO and REMOVE_POP add and remove a
	 * passenger head view, ERROR shows msg.obj as a toast.
	 */
	protected void initHandler() {
		this.mapHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// arg1 and arg2 carry latitude and longitude as E6 integers. commit writes them
				// synchronously before the log line.
				case Constant.UPDATE_MY_POSITION: {
					SharedPreferences pre = getSharedPreferences(
							"FENLAVAN_ONCALL",
							MODE_PRIVATE);
					SharedPreferences.Editor editor = pre.edit();
					editor.putInt("MyPosLatitudeE6", msg.arg1);
					editor.putInt("MyPosLongitudeE6", msg.arg2);
					editor.commit();
					Log.i("hidige", "坐标存到本地了MyPosLatitudeE6=" + msg.arg1
							+ "MyPosLongitudeE6=" + msg.arg2);
					break;
				}
				case Constant.UPDATE_USER_POSITION: {
					User[] userArray = (User[]) msg.obj;
					if (userArray != null)
						updateUserAroundPosition(userArray);
					break;
				}
				case Constant.SUBMIT_LOGININFO: {
					GPS gps = GPS.getInstance();
					// Reattached on every SUBMIT_LOGININFO message, while the centering below
					// happens only on the first one.
					gps.setMylocOverlay(myLocOverlay);
					if (firstLogin) {
						firstLogin = false;
						mapController.animateTo(GPS.getInstance().getMyPos());
					}
					break;
				}
				case Constant.SHOW_PASSENGERINFO: {
					User user = (User) msg.obj;

					// Only the newest head view is kept in phv. A second SHOW_PASSENGERINFO before
					// a REMOVE_POP replaces the reference, so REMOVE_POP removes only the latest view.
					phv = new PassengerHeadView(
							SearchPassengerActivity.this);
					phv.setTag(user);
					phv.init();
					MapView.LayoutParams params = new MapView.LayoutParams(
							MapView.LayoutParams.WRAP_CONTENT,
							MapView.LayoutParams.WRAP_CONTENT, user.getPosition(),
							MapView.LayoutParams.BOTTOM_CENTER);
					mapView.addView(phv, params);
					break;
				}
				case Constant.REMOVE_POP: {
					// Removes only the view phv points to.
					mapView.removeView(phv);
					break;
				}
				case Constant.ERROR: {
					Toast.makeText(SearchPassengerActivity.this,
							msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				}
				default:
					break;
				}
			}
		};
		// Registration hands mapHandler to mapMgr, and from then on mapMgr's map events are
		// delivered to it.
		mapMgr.addHandler(mapHandler);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Constant.MESSAGE_PGBAR_DISMISS:
					progressDialog.dismiss();
					break;
				case Constant.MESSAGE_PGBAR_FAILD:
					showConfirmDialog("提示", "通信失败，请检查网络连接！");
					progressDialog.dismiss();
					break;
				case Constant.MESSAGE_PGBAR_CHANGEBUTTON:
					Button changeStateBtn = (Button) findViewById(R.id.btn_changeState);
					if (((String) msg.obj).equals("now_unavailable")) {
						disableButton(R.id.btn_take);
						changeStateBtn.setText("开工");
					} else if (((String) msg.obj).equals("now_available")) {
						enableButton(R.id.btn_take);
						changeStateBtn.setText("休息");
					}
					progressDialog.dismiss();
					break;
				// close_dialog sends this message whether or not setState succeeded, so the
				// activity finishes either way.
				case Constant.MESSAGE_PGBAR_CLOSE:
					progressDialog.dismiss();
					finish();
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Ids 0, 1, 2, 4, 5 and 6 are always added.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, "查看历史");
		menu.add(0, 1, 1, "我的推荐码");
		menu.add(0, 2, 2, "关于");
		LoginManager lMgr = LoginManager.getInstance(this);
		// The 登录 item (id 3) is only added while not registered. Ids 0 to 6 match the cases in
		// onOptionsItemSelected.
		if (!lMgr.hasRegister()) {
			menu.add(0, 3, 3, "登录");
		}

		menu.add(0, 4, 4, "退出");
		menu.add(0, 5, 5, "设置");
		menu.add(0, 6, 6, "收入统计");
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// A false result is returned only when items 0 or 1 send an unregistered user to login.
		// Every other path returns true.
		boolean ret = false;
		LoginManager lMgr = LoginManager.getInstance(this);
		switch (item.getItemId()) {
		case 0:
			if (!lMgr.hasRegister()) {
				startIntent(DirectLoginActivity.class, null);
				Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
				return ret;
			}
			showHistory();
			break;
		case 1:
			if (!lMgr.hasRegister()) {
				startIntent(DirectLoginActivity.class, null);
				Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
				return ret;
			}
			showReferralCodeInfo();
			break;
		case 2:
			showListDialog("关于");
			break;
		case 3:
			// The menu can outlast a later registration, so a shown 登录 item checks again and
			// toasts instead of opening login.
			if (lMgr.hasRegister()) {
				Toast.makeText(this, "您已经是登录状态", Toast.LENGTH_SHORT).show();
				break;
			}
			startIntent(DirectLoginActivity.class, null);
			break;
		case 4:
			close_dialog();
			break;
		case 5:
			startIntent(SheZhiActivity.class, null);
			break;
		case 6:
			showIncome();
			break;
		default:
			return true;
		}
		return true;
	}

	private void showIncome() {
		startIntent(StasticActivity.class, null);
	}

	protected void getScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Constant.SCREEN_WIDTH = dm.widthPixels;
		Constant.SCREEN_HEIGHT = dm.heightPixels;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and home both bring up the home screen and post the background-running
		// notification, and returning true keeps back from finishing this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			Log.d("hidige", "按下了home或back");
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			NotificationHelper nh = new NotificationHelper();
			nh.AddMainNotification(this, R.drawable.icon_car, 0, "嗨的哥打车正在后台运行", false);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * On 是, sets the driver unavailable on a worker thread, and MESSAGE_PGBAR_CLOSE then finishes
	 * the activity.
	 */
	protected void close_dialog() {
		// 是 closes the dialog as soon as the worker starts, and the progress dialog stays up until
		// MESSAGE_PGBAR_CLOSE. 否 only closes it.
		final CustomDialog dialog = new CustomDialog(SearchPassengerActivity.this,CustomDialog.AlertType.DIALOG_TWOBUTTON_H);
		dialog.initBtn1("是",new OnClickListener() {
			@Override
			public void onClick(View v) {
				final User mySelf = User.getMySelf();
				setMyProgressDialog("正在关闭...");
				progressDialog.show();
				progressDialogThread = new Thread(new Runnable() {
					@Override
					public void run() {
						if (mySelf.setState(User.State.unavailable,
								SearchPassengerActivity.this)) {
							Message msg_pgBar = new Message();
							msg_pgBar.what = Constant.MESSAGE_PGBAR_CLOSE;
							msg_pgBar.obj = "now_unavailable";
							handler.sendMessage(msg_pgBar);
						} else {
							Message msg_pgBar = new Message();
							msg_pgBar.what = Constant.MESSAGE_PGBAR_CLOSE;
							handler.sendMessage(msg_pgBar);
						}
					}
				});
				progressDialogThread.start();
				dialog.dismiss();
			}
		});
		dialog.initBtn2("否",new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.initMsg("提示", "是否退出程序？");
		dialog.show();
	}

	/**
	 * Being cancelable lets the driver dismiss the dialog before the worker reports. The worker
	 * still runs, and handler then dismisses a dialog that is already gone.
	 */
	protected void setMyProgressDialog(String message) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(true);
	}

	protected void showConfirmDialog(String mainmsg, String msg) {
		final CustomDialog dialog = new CustomDialog(SearchPassengerActivity.this,CustomDialog.AlertType.DIALOG_ONEBUTTON);
		dialog.initBtn1("确定",new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.initMsg(mainmsg, msg);
		dialog.show();
	}

	protected void showReferralCodeInfo() {
		// checkPd is replaced by a new dialog on each query instead of being reused.
		checkPd = new ProgressDialog(this);
		checkPd.setMessage("正在查询...");
		checkPd.setCancelable(true);
		checkPd.show();
		ReferralInfoTask ecTask = new ReferralInfoTask();
		ecTask.execute(0);

	}

	protected void showListDialog(String title) {
		final String[] listArray = { "版本信息", "检查更新" };
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(title);
		ab.setItems(listArray, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// which is the index into listArray: 0 opens version info and 1 runs the check.
				switch (which) {
				case 0:
					startIntent(VersionInfoActivity.class, null);
					break;
				case 1:
					checkPd = new ProgressDialog(SearchPassengerActivity.this);
					checkPd.setMessage("正在检查更新...");
					checkPd.setCancelable(true);
					checkPd.show();
					// Runs with 1, where onCreate passes 0, and shows checkPd first.
					CheckVersionTask cvTask = (new CheckVersionTask());
					cvTask.execute(1);
					break;
				}
			}
		});
		ab.create().show();
	}

	private class SetOnlineTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			// doInBackground returns null, so onPostExecute reads the state again instead of using
			// the result. If setState fails, take keeps the state initButton gave it.
			User.getMySelf().setState(User.State.available,
					SearchPassengerActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			User mySelf = User.getMySelf();
			if (mySelf.getState().equals(User.State.available)) {
				enableButton(R.id.btn_take);
			}
		}
	}

	/**
	 * This private overload builds an explicit Intent for the class. The startService(intent) call
	 * inside it resolves to Context's version, because the argument is an Intent.
	 */
	private void startService(final Class<?> cls) {
		Intent intent = new Intent();
		intent.setClass(this, cls);
		startService(intent);
	}

	private void checkGPS() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is checked, so the dialog appears even when network location is
		// on.
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			dh = new DialogHelper(this);
			dh.CheckGpsDialog(this);
		}
	}
	
	protected void onDestroy() {
		// Stops the passenger search service and cancels every notification from this app, which
		// includes the one onKeyDown posted.
		Intent intent_service = new Intent(this, SearchLoginPassengerService.class);
		stopService(intent_service);
		String service = Context.NOTIFICATION_SERVICE;
		NotificationManager nm = (NotificationManager) getSystemService(service);
		nm.cancelAll();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getBooleanExtra("updateAround", false)) {
			Log.d("hidige", "onNewIntent，要更新周围乘客");
			NotificationHelper.driver_time = 0;
			NotificationHelper.new_publish = 0;
			User[] userArray = mapMgr.getUserAround(GPS.getInstance()
					.getMyPos().getLatitudeE6(), GPS.getInstance().getMyPos()
					.getLongitudeE6(), 3000);
			if (userArray != null)
				updateUserAroundPosition(userArray);

		}

		// The fromLogin extra restarts the push service in the same stop-then-start order as
		// onCreate and runs SetRandomCustomerStatusTask.
		if (intent.getBooleanExtra("fromLogin", false)) {
			ServiceManager serviceManager = new ServiceManager(this);
			serviceManager.setNotificationIcon(R.drawable.logo);
			Log.d("hidige", "onNewIntent----stop了");
			serviceManager.stopService();
			serviceManager.startService();
			SetRandomCustomerStatusTask srcsTask = new SetRandomCustomerStatusTask();
			srcsTask.execute(0);
		}
	}

	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// keyguard window type lets onKeyDown receive the home key
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
	}
}
