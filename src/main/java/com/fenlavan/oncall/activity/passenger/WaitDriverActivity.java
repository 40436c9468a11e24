/*
 * While the passenger waits for a driver, this screen shows a map with their location, moving
 * cars, stationary cars and a bubble over a chosen point. Map data arrives as Messages on
 * mapHandler, which is given to mapMgr. The handler stores the user arrays it receives and
 * rebuilds the matching overlays. One shared OnClickListener handles several jobs: re-centring,
 * listing drivers, focusing a driver and opening the route screen. Dialog results come back
 * through onActivityResult, which sets mapMgr's focused user number. Zoom and centre are saved
 * before the route screen opens and restored by a delayed CALL_ROUTINE message after it returns.
 */
package com.fenlavan.oncall.activity.passenger;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.fenlavan.oncall.activity.AllCallDialog;
import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.activity.Deliver;
import com.fenlavan.oncall.activity.NeverRateDialogStepOne;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.activity.UserAroundActivity;
import com.fenlavan.oncall.activity.driver.StartActivity;
import com.fenlavan.oncall.communicate.CommandSender;
import com.fenlavan.oncall.helper.CustomDialog;
import com.fenlavan.oncall.helper.MyActivityManager;
import com.fenlavan.oncall.helper.NotificationHelper;
import com.fenlavan.oncall.overlay.CarAroundOverlay;
import com.fenlavan.oncall.overlay.StaticCarOverlay;
import com.fenlavan.oncall.publich.PublishManager;
import com.fenlavan.oncall.user.Call;
import com.fenlavan.oncall.user.CallManager;
import com.fenlavan.oncall.user.User;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 等待司机接客界面
 * 		显示MapView
 * 		在地图上显示我的位置
 * 		在地图上显示附近司机的位置
 * 		显示目的地，有滚动效果。
 * 		司机列表，弹出一个界面，供乘客选择心中的司机
 * */

public class WaitDriverActivity extends UserAroundActivity{
	/**
	 * Map centre and zoom level saved when the route button is pressed; the CALL_ROUTINE handler
	 * case puts them back.
	 */
	GeoPoint centerPoint;
	int zoom;
	/**
	 * Last array delivered by UPDATE_USER_POSITION; focusDriver reads its first entry to place the
	 * bubble.
	 */
	User []userArray;
	User []staticDriverArray;
	/**
	 * Kept as a field so the next static update can remove the previous overlay before adding a
	 * new one, rather than stacking them.
	 */
	StaticCarOverlay scarOverlay;
	CarAroundOverlay carOverlay;
	//弹出用于呈现目的地的textview
	TextView popView;
	/**
	 * Last point of interest shown in the bubble, set by the POI_ONTAP handler case.
	 */
	MKPoiInfo destinationInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.passenger_waitdriver_new);
		//初始化地图和各种overlay
		this.init();
		
		// This runs after init, so index 1 means the map's second child as it stands once
		// initialisation has finished.
		mapView.removeViewAt(1);//移除其子控件。
		MyActivityManager.getInstance().addActivity(this);
		
	}
	@Override
	protected void initListener() {
		ocl = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				switch(v.getId()){
				case R.id.btn_routine:
					// These are captured before leaving, because returning with request code
					// CALL_ROUTINE later restores them through the handler.
					zoom = mapView.getZoomLevel();
					centerPoint = mapMgr.getMapCenter();
					startIntent(StartActivity.class,bundle,Constant.CALL_ROUTINE);
					break;
				case R.id.btn_mypos:
					GeoPoint gMyloc = myLocOverlay.getMyLocation();//获得我的位置。
					if(gMyloc==null){
						Toast.makeText(WaitDriverActivity.this, "无法获取你的位置", Toast.LENGTH_SHORT).show();
						break;
					}
					mapController.animateTo(gMyloc);//动画移动到我的位置
					//查询附近的用户。
					User[] userArray = mapMgr.getUserAround(gMyloc.getLatitudeE6(), gMyloc.getLongitudeE6(), getMaxDistance());
					//更新附近的用户
					updateUserAroundPosition(userArray);
					break;
				case R.id.btn_driverlist:
					showDriverList();
					break;
				case R.id.btn_driverPos:
					//没有焦点司机时显示呼叫过的列表
					if(mapMgr.getFocusUserNumber().equals("")){
						//呼叫列表
						showCallDialog();
					}else{
						//如果有焦点的用户，则让地图移动到该用户的位置
						focusDriver();
					}
					
					break;
				case R.id.waitdriver_qu_xiao_si_ji:
					// Clears the focus, then hides the cancel button itself (v is the clicked
					// view).
					mapMgr.setFocusUserNumber("");
					v.setVisibility(View.GONE);
					showMyLoc();
					break;
				}
			}
		};
	}
	protected void showDriverList() {
		// The array is handed over through the static Deliver.obj instead of the Bundle.
		Deliver.obj = mapMgr.getUserArray();
		startIntent(DriverListDialog.class,null);
	}
	protected void focusDriver() {
		//获得用户位置
		new FocusUserTask().execute(mapMgr.getFocusUserNumber());
		// The bubble is built from the userArray field as the handler last set it, and is skipped
		// when that array is null or empty.
		if(userArray!=null&&userArray.length!=0){
			//显示弹出框。
			MKPoiInfo info = new MKPoiInfo();
			info.name = userArray[0].getName();
			info.pt = userArray[0].getPosition();
			// Posting POI_ONTAP reuses the handler's bubble code instead of updating popView here.
			Message msg = new Message();
			msg.what = Constant.POI_ONTAP;
			msg.obj = info;
			this.mapHandler.sendMessage(msg);
		}
	}
	protected void showCallDialog() {
		CallManager callMgr = new CallManager();
		LinkedList<Call> callList = callMgr.getAllRecentCall();
		// A null or empty recent-call list only shows a toast; the call dialog opens only when
		// there is at least one call.
		if(callList==null||callList.size()==0){
			Toast.makeText(this, "对不起,您还没有和任何司机联系", Toast.LENGTH_SHORT).show();
		}else{
			startIntent(AllCallDialog.class,null);
		}
	}
	@Override
	protected void initHandler() {
		mapHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case Constant.UPDATE_USER_POSITION:
					// The array is stored in the field before redrawing, so focusDriver can use it
					// later.
					User[] userArray = (User[])msg.obj;
					WaitDriverActivity.this.userArray = userArray;
					WaitDriverActivity.this.updateUserAroundPosition(userArray);
				break;
				case Constant.UPDATE_STATIC_POSITION:
					User[] sUserArray = (User[])msg.obj;
					staticDriverArray = sUserArray;
					WaitDriverActivity.this.updateStaticDriverPosition(sUserArray);
				break;
				case Constant.POI_ONTAP:
					MKPoiInfo info = (MKPoiInfo)msg.obj;
					destinationInfo = info;
					// The spaces pad the name inside the bubble background.
					popView.setText("    "+ info.name+"    ");
					// Moves the existing popView to info.pt, anchored at its bottom centre so the
					// bubble sits above the point.
					mapView.updateViewLayout(popView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
							MapView.LayoutParams.WRAP_CONTENT,
							info.pt,
							MapView.LayoutParams.BOTTOM_CENTER));
					popView.setVisibility(View.VISIBLE);
				break;
				case Constant.REMOVE_POP:
				popView.setVisibility(View.GONE);
				
				break;
				case Constant.CALL_ROUTINE:
				mapController.setZoom(zoom);
				mapController.animateTo(centerPoint);
				mapView.postInvalidate();
				break;
				
				case Constant.SHOW_DRIVERINFO:
					User driver = (User)msg.obj;
					// DriverInfoDialog receives the driver's fields under these string keys.
					Bundle driverBundle = new Bundle();
					driverBundle.putString("id", driver.getId());
					driverBundle.putString("name", driver.getName());
					driverBundle.putDouble("rate", driver.getRate());
					driverBundle.putString("phone", driver.getPhoneNumber());
					driverBundle.putDouble("saferate", driver.getSaferate());
					driverBundle.putDouble("servicerate", driver.getServicerate());
					driverBundle.putDouble("comfortrate", driver.getComfortrate());
					driverBundle.putString("carnum", driver.getCarnum());
					driverBundle.putString("cartype", driver.getCartype());
					driverBundle.putString("carcolor", driver.getCarcolor());
					startIntent(DriverInfoDialog.class,driverBundle);
					
				break;
			}
			}
		};
		
		// Hands the handler to mapMgr; until this runs, mapMgr holds no reference to this screen's
		// handler.
		this.mapMgr.addHandler(mapHandler);
	}
	@Override
	protected void initButton() {
		//初始化目的地,可滚动文字显示
		AutoScrollTextView text = (AutoScrollTextView)findViewById(R.id.scrollText_destination);
		text.init(this.getWindowManager());
		text.setText(PublishManager.getInstance().getPublish().getDstSearchName());
		//初始化popview
		popView = new TextView(this);
		popView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		popView.setOnClickListener(this.ocl);
		popView.setTextColor(Color.BLACK);
		popView.setBackgroundResource(R.drawable.bubble_backgroundn);
		// The bubble is added with no geographic position and stays hidden until a POI_ONTAP
		// message places it.
		mapView.addView(popView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,null,MapView.LayoutParams.TOP_LEFT));
		popView.setVisibility(View.GONE);
		this.addListener(R.id.btn_driverlist);
		this.addListener(R.id.btn_driverPos);
		this.addListener(R.id.btn_mypos);
		this.addListener(R.id.btn_routine);
		this.addListener(R.id.waitdriver_qu_xiao_si_ji);
	}
	
	
	@Override
	/**
	 * 更新界面上的车的图标 回调
	 * 更新地图overlay显示
	 * */
	protected void updateUserAroundPosition(User[] userArray) {
		// Overlays are rebuilt from scratch: clear() also drops the static-car overlay, which
		// stays off the map until the next static update adds it again.
		mapView = (MapView)findViewById(R.id.bmapView);
		List<Overlay> overLays = mapView.getOverlays();
		overLays.clear();
		overLays.add(this.myLocOverlay);
		Drawable carDrawable = Constant.res.getDrawable(R.drawable.car_new);
		CarAroundOverlay carOverlay = new CarAroundOverlay(carDrawable,userArray,mapView,mapHandler);
		overLays.add(carOverlay);
		mapView.postInvalidate();
	
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code and the request code are checked in two separate switches, so a single
		// return can trigger one action from each.
		switch(resultCode){
			case Constant.RETURN_FROM_CALLDIALOG:
				Bundle bd = data.getExtras(); 
				String numStr = bd.getString("dstID"); 
				mapMgr.setFocusUserNumber(numStr);
				Button cancelButton = (Button)findViewById(R.id.waitdriver_qu_xiao_si_ji);
				cancelButton.setVisibility(View.VISIBLE);
			break;
			case Constant.RETURN_FROM_DRIVERLISTDIALOG:
				Bundle bundle = data.getExtras();
				// The driver list returns an int position, which is stored as a string focus
				// number; for example index 2 becomes "2".
				mapMgr.setFocusUserNumber("" + bundle.getInt("index"));
				enableButton(R.id.btn_giveup);
				disableButton(R.id.btn_arrive);
			break;
			// RESULT_OK opens the rating screen for whichever driver is currently focused.
			case RESULT_OK:// 在路线界面按了到达：评价所跟踪的司机
				Bundle rate = new Bundle();
				rate.putString("driverID", mapMgr.getFocusUserNumber());
				rate.putString("publishID", PublishManager.getInstance().getPublish().getId());
				startIntent(RateDriverActivity.class, rate);
			break;
		}
		switch(requestCode){
		case Constant.CALL_ROUTINE:
			//经过2秒后，恢复地图的缩放和中心点
			this.mapHandler.sendEmptyMessageDelayed(Constant.CALL_ROUTINE, 2000);
			break;
		}
	}
	  @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        // Item ids 0 and 1 are the values onOptionsItemSelected switches on.
	        menu.add(0, 0, 0, "查看历史");
	        menu.add(0, 1, 1, "取消发布");
	        return true;
	    }
	  @Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
				case 0:
					this.showHistory();
					break;
				case 1:
					this.cancelPublish();
				break;
			}
			return true;
		}
	/**
	 * 停止发布定单
	 * */
	private void cancelPublish() {
		// The order matters: stop publishing, finish the running SearchDriverActivity through its
		// static instance, start a fresh one, then close this screen.
		PublishManager pm = PublishManager.getInstance();
		pm.cancelPublish();
		//关闭原有的SearchDriverActivity
		SearchDriverActivity.instance.finish();
		//重新打开一个SearchDriverActivity
		startIntent(SearchDriverActivity.class,null);
		this.finish();
	}
	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent keyEvent){
		// Checking a repeat count of 0 means holding the key down shows the confirmation dialog
		// only once.
		if(KeyCode == KeyEvent.KEYCODE_BACK&&keyEvent.getRepeatCount()==0){
			//显示一个点击确认的对话框
			back_dialog();
		}
		// Home is handled here by launching the home screen and posting a background notification
		// chosen by the user's type, then consuming the key.
		if(KeyCode == KeyEvent.KEYCODE_HOME ){
			Log.d("hidige", "按下了home");
			Intent i= new Intent(Intent.ACTION_MAIN);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
            NotificationHelper nh = new NotificationHelper();
            if(User.getMySelf().getType().equals(User.Type.driver)){
  	            nh.AddMainNotification(this, R.drawable.icon_car, 0, "嗨的哥打车正在后台运行", false);		
            }else{
  	            nh.addPassengerBackgroundNotification(this,R.drawable.user, 0, "嗨的哥打车正在后台运行");

            }
            return true;

		}
		return false;
	}
	
	protected void back_dialog() {
		      // Choosing "yes" dismisses the dialog and opens NeverRateDialogStepOne; choosing
		      // "no" only dismisses it.
		      final CustomDialog dialog = new CustomDialog(this,CustomDialog.AlertType.DIALOG_TWOBUTTON_H);
			  dialog.initBtn1("是", new OnClickListener() {				
				public void onClick(View arg0) {
					dialog.dismiss();
					startIntent(NeverRateDialogStepOne.class,null);
					
				}
			});
			dialog.initBtn2("否", new OnClickListener() {				
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});	
		    dialog.initMsg("提示","是否退出程序？");
			dialog.show();
			
	
				
	}
	
	private void submitDriveID(String driverID) {
		// Sends driverID and publishID under the "submitdriverid" command; JSON, number-format and
		// network exceptions are printed and not passed on.
		JSONObject json = new JSONObject();
		try {
			json.put("driverID", driverID);
			String publishId = PublishManager.getInstance().getPublish().getId();
			json.put("publishID", publishId);
			try {
				new CommandSender().getResponse("submitdriverid",json);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	//更新地图上静止司机的图标
	protected void updateStaticDriverPosition(User[] staticUserArray){
		// A null or empty array only removes the current static overlay, which leaves no
		// stationary cars on the map.
		if (staticUserArray != null  &&  staticUserArray.length != 0) {
			
		mapView = (MapView)findViewById(R.id.bmapView);
		List<Overlay> overLays = mapView.getOverlays();
		overLays.remove(scarOverlay);
		
		// Loads the resources on first use if Constant.res has not been set yet.
		if (Constant.res == null) {
			Constant.res = getResources();
		}
		Drawable carDrawable = Constant.res.getDrawable(R.drawable.car_static);
		scarOverlay = new StaticCarOverlay(carDrawable,staticUserArray,mapView,mapHandler);
		
		overLays.add(scarOverlay);
		mapView.postInvalidate();
		}else {
			mapView = (MapView)findViewById(R.id.bmapView);
			List<Overlay> overLays = mapView.getOverlays();
			overLays.remove(scarOverlay);
			mapView.postInvalidate();
		}
	
	}
	
	@Override
	public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    // Below API 14, setting the window type to TYPE_KEYGUARD lets onKeyDown receive
	    // KEYCODE_HOME.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	    	this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
	}
}
