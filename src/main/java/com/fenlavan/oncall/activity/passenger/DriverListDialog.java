/*
 * Presents two tabs of drivers and lets a selection be returned to the caller. The first tab
 * merges two nearby-driver queries sent to the server; the second lists favorites read through
 * FavoriteHelper. Every load runs on a plain worker thread that fills shared array fields, then
 * posts a message to the main-thread handler. The handler builds the adapters, shows an empty-list
 * label when needed and dismisses the progress dialog. Because of that hand-off, onCreate sets up
 * the handler before the tabs and the first load, and attaches the tab-change listener last.
 */
package com.fenlavan.oncall.activity.passenger;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.activity.Deliver;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.adapter.FavoriteDriverAdapter;
import com.fenlavan.oncall.adapter.StaticDriverAdapter;
import com.fenlavan.oncall.communicate.CommandSender;
import com.fenlavan.oncall.helper.MyActivityManager;
import com.fenlavan.oncall.helper.NotificationHelper;
import com.fenlavan.oncall.user.User;

import java.io.IOException;

import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverListDialog extends TabActivity {
	
	/**
	 * Holds the latest created instance, plus a flag that starts true and is cleared in onCreate.
	 * Nothing in this class restores either value.
	 */
	public static DriverListDialog me = null;
	public static boolean NEVER_SHOW = true;
	
	TabHost.TabSpec infoTab;
	private TabHost myTabhost;
	TabWidget tabWidget;

	/**
	 * Combined list for the driver tab, with nearby results first and static ones after. Worker
	 * threads write it, and the handler reads it once their message arrives.
	 */
	User[] allDriver;
	View.OnClickListener ocl;
	Handler handler;
	
	FavoriteHelper fhelper = new FavoriteHelper();
	
	
	User[] userArray = null;
	User[] staticUserArray;
	User[] userArray_favorite = null;
	/**
	 * Replaced by a new dialog on every load. The handler dismisses whichever dialog the field
	 * holds when the message is handled.
	 */
	ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;
		NEVER_SHOW = false;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myTabhost = getTabHost();
		// Inflates the tab contents into the TabHost's content frame, so the list ids used by
		// addTab and the handler exist.
		LayoutInflater.from(this).inflate(R.layout.driverlistdialog, myTabhost.getTabContentView(), true);
		
		initHandler();
		initListener();
		initButton();
		MyActivityManager.getInstance().addActivity(this);
		
		// tabWidget can only be read once the tabs exist, and changeOfTabChanged needs it to paint
		// the initial highlight.
		tabWidget= myTabhost.getTabWidget();
		changeOfTabChanged();
		
		// Registered after addTab, so building the tabs starts no second load. After that, each
		// switch recolours the indicators and reloads the selected tab's data.
		myTabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			public void onTabChanged(String tabId){
				changeOfTabChanged();
				if (tabId.equals("Favorite")) {
					changeFavorite();
				}
				if (tabId.equals("StaticDriver")) {
					changeStaticDriver();
				}
			}
		});
		
	}

	protected void initListener() {
		
	}
	
	protected void initButton() {

		// The tags StaticDriver and Favorite must match the strings compared in onTabChanged.
		// StaticDriver is added first, so it is tab 0.
		myTabhost.addTab(myTabhost.newTabSpec("StaticDriver").setIndicator(new TabButton(this,R.drawable.bg_tab,"司机列表")).setContent(R.id.list_driver_unMap));
		myTabhost.addTab(myTabhost.newTabSpec("Favorite").setIndicator(new TabButton(this,R.drawable.bg_tab,"收藏")).setContent(R.id.list_driver_favorite));
		initAdapterPara();
	}

	/* 一开始需要进行的逻辑数据都写在这层
	 * */
	protected void initAdapterPara() {
	
		//加载滚动图标
		progressDialog = ProgressDialog.show(this,null,"正在加载...");  
        progressDialog.setCancelable(true);
		
		// Network and favorite reads run off the main thread. Only the handler touches views,
		// after MESSAGE_PGBAR_ALLADAPTER is delivered.
		new Thread(new Runnable(){
			@Override
			public void run() {
				staticUserArray = getDriverList();
				userArray = getDriverAroundList();
				allDriver = uniteArrays(userArray, staticUserArray);
				
				userArray_favorite = fhelper.getUserFavoriteDriver(fhelper.getJSONArray_favorite(DriverListDialog.this));
				Message msg_pgBar = new Message();
				msg_pgBar.what = Constant.MESSAGE_PGBAR_ALLADAPTER;
				handler.sendMessage(msg_pgBar);	
			}
		}).start();
		
	}
	
	private String[] getTaxiPhoneReserve(){
		return new String[]{"信息1:13800000001","信息2:13800000002","信息3:60000000"};
	}
	
	/**
	 * Builds the request from the map's screen centre, converting E6 values to degrees (116397000
	 * becomes 116.397), and asks for at most 5 drivers within radius 3. A JSONException while
	 * building is only printed, and the request is still sent. A null reply or any parse, IO or
	 * JSON error yields an empty array, so callers always get a non-null array.
	 */
	private User[] getDriverList() {
		// 组织HTTP协议发送所需要的消息
		String command = "getstaticdriveraround";
		JSONObject json = new JSONObject();
		try {
			json.put("customerID", Constant.CustomerIDValue);
			json.put("curX", 1.0 * Deliver.screenCenterGPoint.getLongitudeE6() / 1E6);
			json.put("curY", 1.0 * Deliver.screenCenterGPoint.getLatitudeE6()/ 1E6);
			json.put("driver", false);
			json.put("maxNum", 5);
			json.put("radius", 3);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 发送消息
		try {
			CommandSender cs = new CommandSender();
			JSONArray jsonRet = cs.getJSonArray(command, json);
			// 处理传回的消息
			if (jsonRet == null) {
				return new User[0];
			}
			int itemCount = jsonRet.length();
			User[] ret = new User[itemCount];
			for (int i = 0; i < itemCount; i++) {
				JSONObject jItem = jsonRet.getJSONObject(i);
				ret[i] = new User();
				ret[i].parseDriver(jItem);
			}
			return ret;
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new User[0];
	}
	
	/**
	 * Uses the same request fields and error handling as getDriverList, but sends the
	 * getcustomeraround command with radius 5. Each entry is still parsed with parseDriver.
	 */
	private User[] getDriverAroundList() {
		// 组织HTTP协议发送所需要的消息
		String command = "getcustomeraround";
		JSONObject json = new JSONObject();
		try {
			json.put("customerID", Constant.CustomerIDValue);
			json.put("curX", 1.0 * Deliver.screenCenterGPoint.getLongitudeE6() / 1E6);
			json.put("curY", 1.0 * Deliver.screenCenterGPoint.getLatitudeE6()/ 1E6);
			json.put("driver", false);
			json.put("maxNum", 5);
			json.put("radius", 5);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 发送消息
		try {
			CommandSender cs = new CommandSender();
			JSONArray jsonRet = cs.getJSonArray(command, json);
			// 处理传回的消息
			if (jsonRet == null) {
				return new User[0];
			}
			int itemCount = jsonRet.length();
			User[] ret = new User[itemCount];
			for (int i = 0; i < itemCount; i++) {
				JSONObject jItem = jsonRet.getJSONObject(i);
				ret[i] = new User();
				ret[i].parseDriver(jItem);
			}
			return ret;
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new User[0];
	}
	
	protected void initHandler() {
		
		handler = new Handler(){
			public void handleMessage(Message msg) {
				// A single empty-state label serves both tabs, so each case sets its text before
				// showing it.
				TextView tv_temp = (TextView)findViewById(R.id.driverlistdialog_listempty);
				switch (msg.what) {
				case Constant.MESSAGE_PGBAR_ALLADAPTER:{
					ListView list_temp = (ListView)findViewById(R.id.list_driver_unMap);
					// With no drivers, the list is hidden and the label shown. Otherwise, both the
					// driver adapter and the favorites adapter are built from the arrays the
					// worker filled.
					if(allDriver.length == 0){
						list_temp.setVisibility(View.GONE);
						tv_temp.setText("地图上没有司机");
						tv_temp.setVisibility(View.VISIBLE);
					}else{
						tv_temp.setVisibility(View.GONE);
						StaticDriverAdapter staticadapter = new StaticDriverAdapter(DriverListDialog.this, handler, allDriver);
						list_temp.setAdapter(staticadapter);	
						
						ListView list_temp1 = (ListView)findViewById(R.id.list_driver_favorite);
						FavoriteDriverAdapter favoriteAdapter_temp = new FavoriteDriverAdapter(DriverListDialog.this,userArray_favorite);
						list_temp1.setAdapter(favoriteAdapter_temp);
					}
					// Dismissed in both branches, so the spinner started by initAdapterPara closes
					// either way.
					progressDialog.dismiss();
					}
					break;
				case Constant.MESSAGE_PGBAR_SETSTATICADAPTER: {
					progressDialog.dismiss();
					ListView mItemListView = (ListView)findViewById(R.id.list_driver_unMap);
					if(allDriver.length == 0){
						mItemListView.setVisibility(View.GONE);
						tv_temp.setText("地图上没有司机");
						tv_temp.setVisibility(View.VISIBLE);
					}else{
						tv_temp.setVisibility(View.GONE);
						StaticDriverAdapter adapter = new StaticDriverAdapter(DriverListDialog.this, handler, allDriver);
						mItemListView.setAdapter(adapter);
					}
				}
					break;
				case Constant.MESSAGE_PGBAR_SETFAVOURITEADAPTER: {
					progressDialog.dismiss();
					ListView list_favorite = (ListView)findViewById(R.id.list_driver_favorite);
					
					// Null and empty are both treated as having no favorites.
					if(userArray_favorite == null || userArray_favorite.length == 0){
						list_favorite.setVisibility(View.GONE);
						tv_temp.setText("尚未收藏任何司机");
						tv_temp.setVisibility(View.VISIBLE);	
					}else{
						tv_temp.setVisibility(View.GONE);
						FavoriteDriverAdapter favoriteAdapter = new FavoriteDriverAdapter(DriverListDialog.this,userArray_favorite);
						list_favorite.setAdapter(favoriteAdapter);
					}	
				}
					break;	
				case Constant.RETURN_FROM_DRIVERLISTDIALOG:
					// Returns msg.arg1 as extra "index" with result RETURN_FROM_DRIVERLISTDIALOG, keeping
					// the launching intent's other extras.
					Intent intent = getIntent();
	    			Bundle bundle = intent.getExtras();
					// getExtras returns null when the launching intent carried no extras, so a
					// fresh bundle is used in that case.
					if(bundle == null){
						bundle = new Bundle();
					}
					bundle.putInt("index", msg.arg1);
					intent.putExtras(bundle);
					setResult(Constant.RETURN_FROM_DRIVERLISTDIALOG,intent);
					finish();
					break;
				}
			}	
		};	
	}
	
	/**
	 * Reloads favorites on a worker thread. The handler then rebuilds only the favorites list on
	 * MESSAGE_PGBAR_SETFAVOURITEADAPTER.
	 */
	private void changeFavorite() {
		ListView list = (ListView)findViewById(R.id.list_driver_favorite);
		progressDialog = ProgressDialog.show(this,null,"正在加载...");  
        progressDialog.setCancelable(true);
	    
		new Thread(new Runnable(){

			@Override
			public void run() {
				userArray_favorite = fhelper.getUserFavoriteDriver(fhelper.getJSONArray_favorite(DriverListDialog.this));
				Message msg_pgBar = new Message();
				msg_pgBar.what = Constant.MESSAGE_PGBAR_SETFAVOURITEADAPTER;
				handler.sendMessage(msg_pgBar);
			}
		}).start();
	}
    
	/**
	 * Repeats the two server queries and the merge from initAdapterPara. Only the driver list is
	 * rebuilt, via MESSAGE_PGBAR_SETSTATICADAPTER.
	 */
	private void changeStaticDriver() {
		progressDialog = ProgressDialog.show(this,null,"正在加载...");  
        progressDialog.setCancelable(true);	
		new Thread(new Runnable()
		{
			@Override
			public void run() {
				staticUserArray = getDriverList();
				userArray = getDriverAroundList();
				allDriver = uniteArrays(userArray, staticUserArray);
				System.out.println(allDriver);
				Message msg_pgBar = new Message();
				msg_pgBar.what = Constant.MESSAGE_PGBAR_SETSTATICADAPTER;
				handler.sendMessage(msg_pgBar);
			}
		}).start();
	}
	
	/**
	 * Paints the selected tab's text rgb(255,204,0) with bg_tab_select, and every other tab white
	 * with bg_tab. Each indicator view must contain the tab_button_text and tab_button_bg views.
	 */
	private void changeOfTabChanged(){
		for(int i=0;i<tabWidget.getChildCount();i++){
	    	  View view_temp=tabWidget.getChildAt(i);
	    	  if(myTabhost.getCurrentTab()==i){
	    		  TextView tv_temp=(TextView)view_temp.findViewById(R.id.tab_button_text);
	    		  tv_temp.setTextColor(Color.rgb(255, 204, 0));
	    		  ImageView iv_temp = (ImageView)view_temp.findViewById(R.id.tab_button_bg);
	    		  iv_temp.setImageResource(R.drawable.bg_tab_select);
	    	  }
	    	  else{
	    		  TextView tv_temp=(TextView)view_temp.findViewById(R.id.tab_button_text);
	    		  tv_temp.setTextColor(Color.rgb(255, 255, 255));
	    		  ImageView iv_temp = (ImageView)view_temp.findViewById(R.id.tab_button_bg);
	    		  iv_temp.setImageResource(R.drawable.bg_tab);
	    	  }
		}
	}

	/**
	 * Copies array1, then array2, into a new array. With lengths 2 and 3 the result has 5 entries:
	 * array1 at indices 0–1 and array2 at 2–4. Both inputs must be non-null, which the two
	 * fetchers guarantee.
	 */
	private User[] uniteArrays(User[] array1, User[] array2) {
		User[] result = new User[array1.length + array2.length];
		System.arraycopy(array1, 0, result, 0, array1.length);
		System.arraycopy(array2, 0, result, array1.length, array2.length);
		return result;
	}
	
		/**
		 * Applies the same TYPE_KEYGUARD switch below API 14 as DriverInfoDialog, paired with the
		 * Home handling in onKeyDown.
		 */
		@Override
		public void onAttachedToWindow() {
			super.onAttachedToWindow();
			// keyguard window type
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// 监听点击home键事件
			if (keyCode == KeyEvent.KEYCODE_HOME) {
				Log.d("hidige","按下了home");
				// Home is consumed: the launcher is started, a background notification chosen by
				// the user's type is posted, and true is returned. Other keys go to TabActivity.
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addCategory(Intent.CATEGORY_HOME);
				startActivity(i);
				
				NotificationHelper nh = new NotificationHelper();
				if(User.getMySelf().getType().equals(User.Type.driver)){
					nh.AddMainNotification(this, R.drawable.icon_car, 0, "嗨的哥打车正在后台运行", false);
				}else{
					nh.addPassengerBackgroundNotification(this, R.drawable.user, 0, "嗨的哥打车正在后台运行");
				}
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
}
