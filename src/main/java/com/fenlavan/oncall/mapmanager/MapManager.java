/*
 * Keeps the map screen supplied with nearby users. Background threads post the device's stored
 * position to the server, fetch users around a map center and deliver the arrays as messages
 * through the inherited sendMessage. startSearchUserAround runs a passenger or driver polling
 * loop. startListenMapCenter, for passengers only, checks the visible map each second and
 * refetches when the center moves over 300 metres or the screen width changes by over 100 metres.
 * The loops share centerGPoint, distance, userArray and focusUserId, and the stop methods
 * interrupt the threads, which ends each loop at its current or next sleep.
 */
package com.fenlavan.oncall.mapmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Message;
import android.util.Log;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.activity.Deliver;
import com.fenlavan.oncall.communicate.CommandSender;
import com.fenlavan.oncall.publich.Publish;
import com.fenlavan.oncall.publich.PublishManager;
import com.fenlavan.oncall.user.User;

import java.io.IOException;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapManager extends Manager 
{
	/**
	 * Holds the polling thread started by startSearchUserAround; stopSearchUserAround interrupts
	 * and clears it.
	 */
	public Thread updateUserAroundThread;

	/**
	 * Shared by every instance and created on the first getBMapManager call.
	 */
	private static BMapManager bMapMgr;
	MyLocationOverlay locOverlay;

	Context context;
	
	public MapManager(MyLocationOverlay locOverlay,Context context)
	{
		this.locOverlay = locOverlay;
		this.context = context;
	}

	/**
	 * Center of the area searched. It is seeded from GPS on first use and overwritten by each area
	 * query, which also hands the same object to Deliver.screenCenterGPoint.
	 */
	GeoPoint centerGPoint;

	/**
	 * Search width in metres. Each area query stores its argument here and updateDistance replaces
	 * it with the measured screen width, so 1000 holds only until then.
	 */
	int distance = 1000;
	/**
	 * Latest result of the polling loop, returned by getUserArray.
	 */
	User[] userArray;
	User[] staticDriverArray;
	Thread updateMapCenterThread; 
	/**
	 * Both are static, so the first-update flag and the counter carry over to any later instance
	 * and driver thread.
	 */
	static boolean driver_first_update = true;
	static int driverUpdateTimer = 0;

	/**
	 * Empty means area search; any other value makes every refresh fetch only this user through
	 * getUser.
	 */
	String focusUserId = "";
	public String getFocusUserNumber() {
		return focusUserId;
	}

	public void setFocusUserNumber(String focusUserNumber) {
		this.focusUserId = focusUserNumber;
	}

	/**
	 * Creates and initialises the manager only on the first call; later calls ignore context and
	 * return the same instance.
	 */
	public static BMapManager getBMapManager(Context context) 
	{
		if (bMapMgr == null) 
		{
			bMapMgr = new BMapManager(context);
			bMapMgr.init("YOUR_BAIDU_MAP_KEY", null);
		}
		return bMapMgr;
	}
	public void startSearchUserAround() 
	{
    	/////乘客端：每分钟提交自己的位置并获取周围的用户
    	final Runnable runnable = new Runnable() 
    	{
    		// Each pass waits 10 s, submits the position, refreshes users, then waits 50 s, so one
    		// cycle is about a minute plus network time.
    		public void run() {
    			try {
    				while (true) {
    					// Seeds the center from GPS only once; after that the last queried center
    					// is reused.
    					if (centerGPoint == null)
    						centerGPoint = GPS.getInstance().getMyPos();
						Thread.sleep(10000);	

						// A failed submit is reported but does not skip the refresh.
						if (!submitMyLoc()) {
							sendErrorMessage("请连接网络并打开GPS");
							Log.i("hidige", "60秒一次中的submitMyLoc()失败");
						}

						if (focusUserId.equals("")) {
							userArray = getUserAround(centerGPoint
									.getLatitudeE6(), centerGPoint
									.getLongitudeE6(), distance);
						} else {
							User user = getUser(focusUserId);
							userArray = new User[] { user };
						}
						Message msg = new Message();
						msg.what = Constant.UPDATE_USER_POSITION;
						msg.obj = userArray;
						sendMessage(msg);

						Thread.sleep(50000);
					}
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}				
			}			
		};


	/////司机端：每分钟提交自己的位置，第一次以及每30次以上循环后更新一次周围的乘客

		final Runnable runnable_driver = new Runnable() {
			// Same one-minute cycle, but users are refreshed only on the first pass and when the
			// counter exceeds 30.
			public void run() {
				try {
					while (true) {
						driverUpdateTimer += 1;
						if (centerGPoint == null)
							centerGPoint = GPS.getInstance().getMyPos();
						Thread.sleep(10000);

						if (!submitMyLoc()) {
							sendErrorMessage("请连接网络并打开GPS");
							Log.i("hidige", "60秒一次中的submitMyLoc()失败");
						}

						Log.d("hidige", "driverUpdateTimer=" + driverUpdateTimer);
						// The counter rises at the top of each pass and resets here. After the
						// first refresh it next reaches 31 on the 31st pass, which is about one
						// refresh every 31 minutes.
						if (driverUpdateTimer > 30 || driver_first_update) {
							driver_first_update = false;
							Log.d("hidige", "driverUpdateTimer="
									+ driverUpdateTimer
									+ "大于30次了，开始更新周围乘客了,或者是第一次更新");
							driverUpdateTimer = 0;

							if (focusUserId.equals("")) {
								userArray = getUserAround(centerGPoint
										.getLatitudeE6(), centerGPoint
										.getLongitudeE6(), distance);
							} else {
								User user = getUser(focusUserId);
								userArray = new User[] { user };
							}
							Message msg = new Message();
							msg.what = Constant.UPDATE_USER_POSITION;
							msg.obj = userArray;
							sendMessage(msg);
						}
						Thread.sleep(50000);
					}
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		};

		// The user type is read once here, so a later type change does not switch loops.
		if (User.getMySelf().getType().equals(User.Type.driver)) {
			updateUserAroundThread = new Thread(runnable_driver);
		} else {
			updateUserAroundThread = new Thread(runnable);
		}
		updateUserAroundThread.start();
	}
	/**
	 * 提交自己的坐标
	 * @return 提交成功返回true
	 */
	protected boolean submitMyLoc() 
	{
		// The position is stored as integer micro-degrees, and a zero in either coordinate counts
		// as no fix, so nothing is sent. For example, 116397000 is sent as 116.397.
		boolean done = false;
		SharedPreferences pre = context.getSharedPreferences("FENLAVAN_ONCALL", Context.MODE_PRIVATE);
		int curX = pre.getInt("MyPosLongitudeE6",0);
		int curY = pre.getInt("MyPosLatitudeE6",0);
		if(curX != 0 && curY != 0){
		JSONObject json = new JSONObject();
		try
		{
			//优先使用登录后的customerID，否则使用随机ID
			if( Constant.CustomerIDValue != null && !Constant.CustomerIDValue.equals("") ) {
				json.put("customerID", Constant.CustomerIDValue);
				Log.d("hidige","submitMyLoc提交的是真ID");
			} else {
				// Falls back to the stored random id, or to "-1" when none was saved.
				json.put("customerID", Integer.valueOf(pre.getInt("randomCustomerID", -1)).toString());
				Log.d("hidige","submitMyLoc提交的是randomID");
			}
			Log.d("hidige","我的ID是"+Constant.CustomerIDValue);
			json.put("curX", curX/1E6);//提交自己的坐标
			json.put("curY", curY/1E6);
		}
		catch (JSONException e) 
		{
			Log.e("hidige","submitMyloc()提交错误,json错误",e);
		}catch(NullPointerException e){
			Log.e("hidige","submitMyloc()提交错误，空指针错误",e);
			sendErrorMessage("无法获得当前位置");
		}
		// True means getResponse returned without throwing; the server's reply is not checked.
		try{
			new CommandSender().getResponse("setPos", json);
			Log.i("hidige","成功submitMyLoc");
			done = true;
		}catch(ClientProtocolException e){
			Log.e("hidige","submitMyloc()提交错误",e);
		}catch(IOException e){
			Log.e("hidige","submitMyloc()提交错误",e);
			sendErrorMessage("请检查网络连接");
		}
	}else
	{
		Log.d("hidige","submitMyLoc失败:本地存的经纬度都是0");
	}
	return done;
	}
	
	/**
	 * 提交乘客或司机的登录信息
	 * @param kankan 随登录信息一起提交的kankan值
	 */
	public void submitLoginInfo(int kankan) 
	{
		// Uses the same stored-position gate and id fallback as submitMyLoc, and adds kankan and
		// whether this user is a driver. Failures are logged or reported, never returned.
		SharedPreferences pre = context.getSharedPreferences("FENLAVAN_ONCALL", Context.MODE_PRIVATE);
		int curX = pre.getInt("MyPosLongitudeE6",0);
		int curY = pre.getInt("MyPosLatitudeE6",0);
		if(curX != 0 && curY != 0){
		JSONObject json = new JSONObject();
		try 
		{
			//优先使用登录后的customerID，否则使用临时ID
			if( Constant.CustomerIDValue != null && !Constant.CustomerIDValue.equals("") ) {
				json.put("customerID", Constant.CustomerIDValue);
				Log.d("hidige","LoginInfo提交的是真ID");
			} else {
				json.put("customerID", Integer.valueOf(pre.getInt("randomCustomerID", -1)).toString());
				Log.d("hidige","LoginInfo提交的是临时ID");
			}
			json.put("curX", curX/1E6);
			json.put("curY", curY/1E6);
			json.put("kankan", kankan);
			json.put("driver", User.getMySelf().getType().equals(User.Type.driver));
		}catch(JSONException je)
		{
			je.printStackTrace();
		}catch(NullPointerException e){
			sendErrorMessage("无法获得当前位置");
		}
		
		try
		{
			CommandSender sender = new CommandSender();
			sender.getResponse("submitlogininfo", json);
		}
		catch (ClientProtocolException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			sendErrorMessage("请检查网络连接");
		} 
	}else
	{
		Log.d("hidige","submitLoginInfo：本地存的经纬度都是0");
	}
		
	}
	/**
	 * Area query for moving users; distance is in metres.
	 */
	public User[] getUserAround(int latitude, int longitude, int distance) 
	{//获取周围的用户
		String JSONUrl = "getcustomeraround";
		Log.d("hidige", "mapManager---getUserAround");
		return getUserAround(latitude, longitude, distance, JSONUrl);
	}

	/**
	 * Same query against the static-driver endpoint; the result is also kept for
	 * getStaticDriverArray.
	 */
	public User[] getStaticDriversAround(int latitude, int longitude, int distance) 
	{//获取周围的静态司机
			String JSONUrl = "getstaticdriveraround";
			return staticDriverArray = getUserAround(latitude, longitude, distance, JSONUrl);
	}

	private User[] getUserAround(int latitude, int longitude, int distance, String url) 
	{
		// Before any request, this stores the distance and moves the shared center to the queried
		// point.
		this.distance = distance;		
		if (centerGPoint == null)
			centerGPoint = GPS.getInstance().getMyPos();

		// The center object itself is changed, so holders of Deliver.screenCenterGPoint and
		// getMapCenter see later moves too.
		centerGPoint.setLatitudeE6(latitude); // update center
		centerGPoint.setLongitudeE6(longitude);
		Deliver.screenCenterGPoint = centerGPoint; //put centerGPoint into Deliver Class
		
		JSONObject json = new JSONObject();
		try {
			json.put("customerID", Constant.CustomerIDValue);

			json.put("curX", longitude / 1E6);
			json.put("curY", latitude / 1E6);
			// Converts metres to kilometres, capped at 5. For example, 7400 m becomes 7.4 and is
			// sent as 5.0. The server is asked for at most 5 users.
			double radius = distance / 1000.0;

			if (radius > 5) {
				radius = 5.0;
			}

			json.put("radius", radius);
			json.put("maxNum", 5);

		    User.Type myType=User.getMySelf().getType();
			
		    json.put("driver", myType.equals(User.Type.driver));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// A failed request returns this empty array. A failure partway through parsing returns the
		// partly filled array with null slots. The array is local, so a lookup on another thread
		// does not replace it.
		User[] userArray = new User[0];

		try {
			CommandSender sender = new CommandSender();
			JSONArray array = sender.getJSonArray(url, json);
			if (array == null)
			{
				return new User[0];
			}
			else
			{
				int len = array.length();
				userArray = new User[len];
				for (int i = 0; i < len; i++) 
				{
					JSONObject userInfo = array.getJSONObject(i);
					userArray[i] = new User();
					// The viewer's type selects the parser: passengers get driver records, and
					// every other type gets passenger records.
					if (User.getMySelf().getType().equals(User.Type.passenger))
					{
						userArray[i].parseDriver(userInfo);
					}
					else 
					{
						userArray[i].parseNormalPassenger(userInfo);
					}
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userArray;
	}

	/**
	 * Passengers get the driver parse of the first reply with no second request. Others get the
	 * profile plus a position from getPosInfo. Any failure returns null, so a focused refresh can
	 * deliver an array holding one null.
	 */
	public User getUser(String id) 
	{
		JSONObject json = new JSONObject();
		try {
			
			json.put("customerID", id); 			//查询指定用户的详细信息
			// Sends true when the viewer is a passenger.
			json.put("driver",User.getMySelf().getType().equals(User.Type.passenger) );


			JSONObject retJSon = new CommandSender().getJSonObj("getcustomerposinfo", json);
			if (retJSon == null) {
				return null;
			} else {
				User user = new User(); 

				if(User.getMySelf().getType().equals(User.Type.passenger))
				{
					user.parseDriver(retJSon); 
					return user;
				}else
				{
					user.parsePassenger(retJSon);
				}
				
				JSONObject json1 = new JSONObject();
				json1.put("id", id);
				retJSon = new CommandSender().getJSonObj("getPosInfo", json1);
				if (retJSon == null)
					return null;
				// Degrees to micro-degrees, truncated toward zero: 116.3974285 becomes 116397428.
				int longitude = (int) (retJSon.getDouble("curX") * 1E6); 
				int latitude = (int) (retJSon.getDouble("curY") * 1E6); 
				user.setPosition(latitude, longitude);
				// Also replaces PublishManager's current publish with this user's.
				PublishManager.getInstance().setPublish(user.getPublish());
				return user;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Unlike getUser, a missing reply is thrown as IOException. GeoPoint takes latitude first,
	 * hence (y, x).
	 */
	public GeoPoint getUserPosition(String id) throws ClientProtocolException, IOException, JSONException 
	{
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject retJson = new CommandSender().getJSonObj("getPosInfo", json);
		if (retJson == null)
			throw new IOException();
		
		int x = (int) (retJson.getDouble("curX") * 1E6);
		int y = (int) (retJson.getDouble("curY") * 1E6);
		GeoPoint point = new GeoPoint(y,x);
		return point;
	}
	
 	/**
 	 * Packs the publish's endpoints and destination names into a RoutPlan; no route is computed
 	 * here.
 	 */
 	public RoutPlan getRoutPlan(Publish publish)
	{
		GeoPoint startPoint = publish.getStartPoint();
		GeoPoint endPoint = publish.getEndPoint();
		RoutPlan routPlan = new RoutPlan(startPoint , endPoint , publish.getDstName() , publish.getDstSearchName() );
		return routPlan;
	}
	/**
	 * Does nothing when no thread is running; clearing the field lets startSearchUserAround create
	 * a new one.
	 */
	public void stopSearchUserAround()
	{
		if(updateUserAroundThread != null){
			updateUserAroundThread.interrupt();
			updateUserAroundThread = null;
		}
	}
	public void startListenMapCenter(final MapView mapView) 
	{
		final Runnable runnable = new Runnable() {
			// Starts at latitude 0, longitude 0, so the first check nearly always sees a move over
			// 300 m and triggers an initial fetch.
			Location centerLoc = new Location("");

			public void run() {
				try {
					while (true) {
						
						centerLoc = updateCenter(mapView, centerLoc);
						updateDistance(mapView);
						Thread.sleep(1000);
					}
				} catch (Exception ie) {
					ie.printStackTrace();
				}
			}
			

		};
		updateMapCenterThread = new Thread(runnable);
		// The thread is created for every user type but started only for passengers.
		if(User.getMySelf().getType().equals(User.Type.passenger))
			updateMapCenterThread.start();

	}
	public void stopListenMapCenter() 
	{
		if(updateMapCenterThread != null)
		{
			updateMapCenterThread.interrupt();
			updateMapCenterThread = null;
		}
	}
	/**
	 * Measures the screen's top edge in metres. A change over 100 m from the current distance,
	 * such as a zoom from 1000 to 2000, refetches with the new width.
	 */
	private void updateDistance(MapView mapView) 
	{
		GeoPoint g00 = mapView.getProjection().fromPixels(0, 0);
		GeoPoint g0width = mapView.getProjection()
				.fromPixels(Constant.SCREEN_WIDTH, 0);

		int d = (int) calLen(g00, g0width);
		if (Math.abs(d - distance) > 100) 
		{
			distance = d;

			Message msg = new Message();
			msg.what = Constant.UPDATE_USER_POSITION;

			User[] users;
			if (focusUserId.equals("")) {
				users = getUserAround(centerGPoint.getLatitudeE6(), centerGPoint.getLongitudeE6(), distance);
			} else {
				User user = getUser(focusUserId);
				users = new User[] { user };
			}
			msg.obj = users;
			sendMessage(msg);
		}
	}

	/**
	 * Converts the screen-center pixel to degrees and refetches only when it is over 300 m from
	 * the last accepted center. The returned Location is passed back in on the next tick.
	 */
	private Location updateCenter(MapView mapView, Location centerLoc) 
	{
		Location nowLoc = new Location("");
		GeoPoint gpoint = mapView.getProjection().fromPixels(
				Constant.SCREEN_WIDTH / 2, Constant.SCREEN_HEIGHT / 2);
		nowLoc.setLatitude(gpoint.getLatitudeE6() / 1E6);
		nowLoc.setLongitude(gpoint.getLongitudeE6() / 1E6);

		if (centerLoc == null || centerLoc.distanceTo(nowLoc) > 300) 
		{
			// Copies into the existing object rather than replacing it, so the caller's reference
			// stays current.
			centerLoc.setLatitude(nowLoc.getLatitude());
			centerLoc.setLongitude(nowLoc.getLongitude());

			Message msg = new Message();
			Message msg2 = new Message();
			User[] susers = null;

			msg.what = Constant.UPDATE_USER_POSITION;
			msg2.what = Constant.UPDATE_STATIC_POSITION;
			
			User[] users;
			if (focusUserId.equals("")) {
				users = getUserAround(gpoint.getLatitudeE6(), gpoint
						.getLongitudeE6(), distance);
				// When a user is focused, message 112 carries null.
				susers = getStaticDriversAround(gpoint.getLatitudeE6(), gpoint
						.getLongitudeE6(), distance);
			} else {
				User user = getUser(focusUserId);
				users = new User[] { user };
			}
			msg.obj = users;
			msg2.obj = susers;
			sendMessage(msg);
			sendMessage(msg2);
		}
		return centerLoc;
	}
	
	// 单位是米
	private double calLen(GeoPoint g1, GeoPoint g2) 
	{
		// Uses Location.distanceTo, which returns metres.
		Location l1 = new Location("");
		l1.setLatitude(g1.getLatitudeE6() / 1E6);
		l1.setLongitude(g1.getLongitudeE6() / 1E6);
		Location l2 = new Location("");
		l2.setLatitude(g2.getLatitudeE6() / 1E6);
		l2.setLongitude(g2.getLongitudeE6() / 1E6);
		return l1.distanceTo(l2);
	}

	/**
	 * Null until a GPS seed or an area query has run.
	 */
	public GeoPoint getMapCenter() 
	{
		return centerGPoint;
	}

	public User[] getUserArray() 
	{
		return userArray;
	}

	public User[] getStaticDriverArray() 
	{
		return staticDriverArray;
	}
}
