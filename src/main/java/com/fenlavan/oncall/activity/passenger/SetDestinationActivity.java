/*
 * Lets a passenger pick a destination in one of two ways: by typing a search term, which is handed
 * to SearchDestinationActivity, or by tapping an entry in a stored bookmark or search-history
 * list. The list follows the text box, and each text change reloads it from searchMgr. The
 * bookmark flag, set by the two tab buttons, decides whether that reload uses the bookmark list or
 * the history list. A tapped entry is looked up for its end name and point, which seed a fresh
 * publish in PublishManager. If the screen was opened with fromRouteBtn, it then goes straight to
 * StartActivity; otherwise it runs a driving route search from the GPS position, and when the
 * result arrives it adds the route distance and moves on to PublishActivity.
 */
package com.fenlavan.oncall.activity.passenger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.fenlavan.oncall.activity.CMapActivity;
import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.activity.DirectLoginActivity;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.activity.driver.StartActivity;
import com.fenlavan.oncall.adapter.SearchHistoryAdapter;
import com.fenlavan.oncall.helper.MyActivityManager;
import com.fenlavan.oncall.helper.NotificationHelper;
import com.fenlavan.oncall.mapmanager.GPS;
import com.fenlavan.oncall.mapmanager.MapManager;
import com.fenlavan.oncall.publich.Publish;
import com.fenlavan.oncall.publich.PublishManager;
import com.fenlavan.oncall.store.BriefSearchManager;
import com.fenlavan.oncall.user.LoginManager;
import com.fenlavan.oncall.user.User;

import java.util.LinkedList;

public class SetDestinationActivity extends CMapActivity {
	/**
	 * Static handle to the newest instance, set in onCreate.
	 */
	public static SetDestinationActivity me = null;

	SearchHistoryAdapter historyAdapter;
	ArrayAdapter<String> bookAdapter;
	ListView listview;
	TextWatcher textWatcher;
	/**
	 * The list behind whichever adapter is currently shown; onItemClick indexes it by position, so
	 * it has to be replaced together with the adapter every time.
	 */
	LinkedList<String> destinaionArray;
	LoginManager loginMgr;
	BriefSearchManager searchMgr;
	String searchContent = "";
	/**
	 * True shows bookmarks and false shows search history; it starts true to match the bookmark
	 * list that initButton fills first.
	 */
	boolean bookmark = true;
	/**
	 * Read from the launching intent; it decides whether a tapped entry opens StartActivity or
	 * starts a driving search.
	 */
	boolean fromRouteBtn = false;
	
	/**
	 * Created in initPoi; the item click starts the driving search on it, and the listener
	 * registered there receives the result.
	 */
	MKSearch mksearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, or the platform rejects the
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setdestination);
		SetDestinationActivity.me = this;
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Runs after setContentView because the click listener and initButton look up views in
		// this layout.
		init();
		MyActivityManager.getInstance().addActivity(this);
	}

	@Override
	protected void initMap() {
		mapMgr = MapManager.getBMapManager(this);
	}

	@Override
	protected void initPara() {
		loginMgr = LoginManager.getInstance(this);
		searchMgr = new BriefSearchManager(this, "briefHistory", null, 1);
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			// Without extras, fromRouteBtn stays false, so the default path for a tapped entry is
			// the driving search.
			this.fromRouteBtn = b.getBoolean("fromRouteBtn");
		}
	}

	@Override
	protected void initListener() {
		ocl = new View.OnClickListener() {
			// These initializers run when initListener creates the listener, which is why the
			// layout must already be set; the two buttons are kept so each tab switch can restyle
			// both of them.
			Button hisButton = (Button) findViewById(R.id.btn_searchHistory);
			Button bookButton = (Button) findViewById(R.id.btn_bookmark);

			@Override
			public void onClick(View arg0) {
				switch (arg0.getId()) {
				case R.id.btn_login:
					User.getMySelf().setType(User.Type.passenger);
					 startIntent(DirectLoginActivity.class, null);
					break;
				case R.id.btn_search:
					EditText editText = (EditText) findViewById(R.id.editSearch);
					String toSearch = editText.getText().toString().trim();
					// An input that is empty or only whitespace shows a toast and opens nothing.
					if (toSearch.equals("")) {
						Toast.makeText(SetDestinationActivity.this, "搜索不能为空", Toast.LENGTH_SHORT)
								.show();
						break;
					}
					Bundle b = new Bundle();
					b.putString("destination", toSearch);
					// The typed term and the fromRouteBtn flag are both passed on to the search
					// screen.
					b.putBoolean("fromRouteBtn",fromRouteBtn);
					startIntent(SearchDestinationActivity.class, b);
					break;
				case R.id.btn_searchHistory:
					// Both tabs need a registered user; otherwise only a toast shows, and the list
					// and the bookmark flag stay as they were.
					if (loginMgr.hasRegister()) {
						bookmark = false;
						// searchMgr is rebuilt and the list is filtered by searchContent, the last
						// text seen by the watcher, so switching tabs keeps the current filter.
						searchMgr = new BriefSearchManager(
								SetDestinationActivity.this, "briefHistory",
								null, 1);
						hisButton.setTextColor(Color.WHITE);
						hisButton
								.setBackgroundResource(R.drawable.history_buttonf);
						bookButton.setTextColor(getResources().getColor(R.color.blue));
						bookButton
								.setBackgroundResource(R.drawable.history_buttonn);
						destinaionArray = searchMgr.getSearchList(searchContent);
						historyAdapter = new SearchHistoryAdapter(
								SetDestinationActivity.this, destinaionArray);
						// History entries use SearchHistoryAdapter, while bookmarks use a plain
						// ArrayAdapter with a one-line item layout.
						listview.setAdapter(historyAdapter);
					} else
						Toast.makeText(SetDestinationActivity.this, "请先登陆",
								Toast.LENGTH_SHORT).show();
					break;
				case R.id.btn_bookmark:
					if (loginMgr.hasRegister()) {
						bookmark = true;
						searchMgr = new BriefSearchManager(
								SetDestinationActivity.this, "briefHistory",
								null, 1);
						bookButton.setTextColor(Color.WHITE);
						bookButton
								.setBackgroundResource(R.drawable.history_buttonf);
						hisButton.setTextColor(getResources().getColor(R.color.blue));
						hisButton
								.setBackgroundResource(R.drawable.history_buttonn);
						destinaionArray = searchMgr.getBookmarkList(searchContent);
						bookAdapter= new ArrayAdapter<String>(
								SetDestinationActivity.this,
								R.layout.simple_expandable_list_item_1,
								destinaionArray);
						listview.setAdapter(bookAdapter);

					} else
						Toast.makeText(SetDestinationActivity.this, "请先登陆",Toast.LENGTH_SHORT).show();
					break;

				}

			}

		};
		textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// This runs before the edit is applied, so s holds the old text; afterTextChanged
				// then reloads the list with the new text.
				searchContent = s.toString();
				destinaionArray = bookmark ? searchMgr.getBookmarkList(searchContent) : searchMgr
						.getSearchList(searchContent);

				// Both adapters are rebuilt over the new list, but only the one for the active tab
				// is attached.
				bookAdapter = new ArrayAdapter<String>(
						SetDestinationActivity.this,
						R.layout.simple_expandable_list_item_1, destinaionArray);
				historyAdapter = new SearchHistoryAdapter(
						SetDestinationActivity.this, destinaionArray);
				if (bookmark){
					listview.setAdapter(bookAdapter);
				}
				else {
					listview.setAdapter(historyAdapter);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				searchContent = s.toString();
				// get new data
				destinaionArray = bookmark ? searchMgr.getBookmarkList(searchContent) : searchMgr
						.getSearchList(searchContent);

				bookAdapter = new ArrayAdapter<String>(
						SetDestinationActivity.this,
						R.layout.simple_expandable_list_item_1, destinaionArray);
				historyAdapter = new SearchHistoryAdapter(
						SetDestinationActivity.this, destinaionArray);
				// change the list
				if (bookmark){
					listview.setAdapter(bookAdapter);
				}
				else {
					listview.setAdapter(historyAdapter);
				}

			}

		};
	}

	@Override
	protected void initButton() {
		Button loginBtn = (Button) findViewById(R.id.btn_login);
		loginBtn.setOnClickListener(ocl);
		// The login button is hidden once the user has registered; onActivityResult also hides it
		// after a return from registration.
		if(loginMgr.hasRegister()){
			loginBtn.setVisibility(View.GONE);
		}
		Button bookButton = (Button) findViewById(R.id.btn_bookmark);
		bookButton.setOnClickListener(ocl);
		Button hisButton = (Button) findViewById(R.id.btn_searchHistory);
		hisButton.setOnClickListener(ocl);
		Button searchButton = (Button) findViewById(R.id.btn_search);
		searchButton.setOnClickListener(ocl);
		EditText editText = (EditText) findViewById(R.id.editSearch);
		// Relies on initListener having created textWatcher and ocl, and on initPara having set
		// loginMgr and searchMgr, before this runs.
		editText.addTextChangedListener(textWatcher);

		// The first list is the bookmarks with an empty filter, matching the initial bookmark
		// value of true.
		destinaionArray = searchMgr.getBookmarkList(searchContent);

		bookAdapter = new ArrayAdapter<String>(this,
				R.layout.simple_expandable_list_item_1, destinaionArray);
		// get array list view
		listview = (ListView) findViewById(R.id.list_destination);
		// build adapter
		listview.setAdapter(bookAdapter);
		// 列表项的点击监听
		AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Unregistered users only get a toast; registered users go on to the stored
				// lookup.
				if (!loginMgr.hasRegister() && parent.getId() != R.id.btn_login) {
					Toast.makeText(SetDestinationActivity.this, "请先登陆", Toast.LENGTH_SHORT).show();
				} else {
					// position indexes destinaionArray, which must be the list behind the adapter
					// currently shown; the name is trimmed before the lookup.
					String destinationName = destinaionArray.get(position)
							.trim();
					// info[0] is used as the end name and info[2] as the end point; a null result
					// shows only a toast and starts nothing.
					Object[] info = searchMgr.getInfo(destinationName);
					if (info == null) {
						Toast.makeText(SetDestinationActivity.this,
								"历史错误,请暂停使用历史功能", Toast.LENGTH_SHORT)
								.show();
					}else{
						String endName = (String) info[0];

						PublishManager pm = PublishManager.getInstance();
						// Reset comes first so nothing from an earlier publish carries over;
						// onGetDrivingRouteResult later adds the distance to this same publish.
						pm.reset();
						pm.initPublish(endName, destinationName, User.getMySelf());
						Publish pub = pm.getPublish();
						pub.setPosition((GeoPoint)info[2]);
						// compute the distance
						MKPlanNode mkStart= new MKPlanNode();
						GeoPoint myPos = GPS.getInstance().getMyPos();
		                //传入起点位置
						mkStart.pt = myPos;
		                MKPlanNode end = new MKPlanNode();
		                end.pt = (GeoPoint)info[2];
		                // The route-button path skips the distance search and passes only the end
		                // name and the flag to StartActivity.
		                if (fromRouteBtn ){
		                	Bundle b = new Bundle();
		                	b.putString("destination",endName);
		                	b.putBoolean("fromRouteBtn",fromRouteBtn);
		                	startIntent(StartActivity.class, b);
		                }else{
		                	 // The same fixed city name is passed for both ends; the result
		                	 // arrives asynchronously in the listener from initPoi, and the long
		                	 // toast covers the wait.
		                	 mksearch.drivingSearch("北京", mkStart, "北京", end);
		                	 Toast.makeText(SetDestinationActivity.this, "正在联网计算,请稍后...",Toast.LENGTH_LONG).show();
		                }
		                 
					}
				}
			}

		};
		listview.setOnItemClickListener(listItemClickListener);

	}

	@Override
	protected void initHandler() {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A child screen returning RESULT_OK closes this one as well.
		if (resultCode == Activity.RESULT_OK) {
			finish();

		} else if (resultCode == Constant.RETURN_FROM_REGISTER) {
			((Button) findViewById(R.id.btn_login)).setVisibility(View.GONE);
		}

	}

	@Override
	protected void setMapCenter() {

	}

	@Override
	protected void setMapZoom() {
	}
	

	@Override
	protected void initPoi() {
		mksearch = new MKSearch();
		// Only the driving-route callback does anything; the other search results are ignored.
		mksearch.init(mapMgr, new MKSearchListener() {
		           @Override
		           public void onGetAddrResult(MKAddrInfo result, int iError) {}
		           
		           //获取公交搜索结果
		           @Override
		           public void onGetTransitRouteResult(MKTransitRouteResult result, 
		                  int error) {}

		           @Override
		           public void onGetPoiResult(MKPoiResult result, int type, int iError) {}

		           @Override
		           //获取步行搜索结果
		           public void onGetWalkingRouteResult(MKWalkingRouteResult result,int iError) {}

		           //获取驾车路线搜索结果
		           @Override
		           public void onGetDrivingRouteResult(MKDrivingRouteResult result,
		                  int error) {
		        	   // On error only the toast is shown and this screen stays open, so the user can
		        	   // retry or pick another end.
		        	   int dis = 0;
		        	   if (error != 0 ) {
		        		   Toast.makeText(SetDestinationActivity.this, "搜索错误,请重试或更换终点", Toast.LENGTH_SHORT).show();
		        		   return;
		        	   }
		        	   else{
		        		   // Only the first plan's distance is used, and it is added to the
		        		   // publish built in onItemClick.
		        		   dis = result.getPlan(0).getDistance();
		        	   }
		        	   PublishManager pm = PublishManager.getInstance();
		        	   Publish pub = pm.getPublish();
		        	   pub.addDistance(dis);
		        	   startIntent(PublishActivity.class,null);
		        	   // Finishing after starting PublishActivity takes this screen off the back
		        	   // stack.
		        	   finish();
		           }
		});
	}
	
	
	@Override 
	public void onAttachedToWindow() 
	{ 
	    super.onAttachedToWindow(); 
	  
	    // The window type is switched to keyguard only below API level 14; the HOME branch in
	    // onKeyDown depends on that key reaching this window.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	    	this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD); 
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// HOME is consumed here: the home screen is launched instead, and a background
		// notification is posted, with the driver variant used when the user type is driver and
		// the passenger variant otherwise.
		if (keyCode == KeyEvent.KEYCODE_HOME ){//如果是HOME键
            Log.d("hidige", "按下了home");
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
            NotificationHelper notificationHelper = new NotificationHelper();
            if (User.getMySelf().getType().equals(User.Type.driver)) {
            	 notificationHelper.AddMainNotification(SetDestinationActivity.this, R.drawable.icon_car,0,"嗨的哥打车正在后台运行",false);
			}else{
				notificationHelper.addPassengerBackgroundNotification(SetDestinationActivity.this, R.drawable.user, 0, "嗨的哥打车正在后台运行");
			}
            
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
	} 


}
