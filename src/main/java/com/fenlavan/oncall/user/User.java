/*
 * Holds one user's profile (driver or passenger), map position, ratings, car details and
 * availability, along with a lazily created shared instance for the local user and a static
 * focusUser slot. Instances are filled by the constructor or init, rebuilt from a Bundle by
 * convertUser (the mirror of saveBundle), or read from server JSON by the three parse methods,
 * which store coordinates as ints scaled by 1,000,000. setState(State, Context) first reports the
 * new state to the server through sendState with the "changeState" command. Only when that
 * succeeds does it update the field and the "state" entry in the "FENLAVAN_ONCALL" preferences.
 * setOff sends "finishdeal" and then goes through that same path to become available.
 */
package com.fenlavan.oncall.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.baidu.mapapi.GeoPoint;
import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.communicate.CommandSender;
import com.fenlavan.oncall.publich.Publish;

import java.io.IOException;
import java.util.Date;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
	/**
	 * Longitude and latitude are degrees times 1,000,000, truncated toward zero by the int casts
	 * in the parse methods; for example, 116.3975 becomes 116397500.
	 */
	protected int longitude;
	protected int latitude;
	protected String name;
	protected String phoneNumber;
	protected Integer kankan;
	String id;
	protected double rate;
	protected String carnum;
	protected String cartype;
	protected String carcolor;
	protected double comfortrate;
	protected double saferate;
	protected double servicerate;
	protected boolean staticdriver;
	protected String password;
	protected boolean hasPublish;

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public static enum Type {
		driver, passenger
	}

	/**
	 * Created on first use by getMySelf. The check-then-create there is not synchronized.
	 */
	static User mySelf;

	public static enum State {
		available, unavailable
	}

	protected State state;
	protected Type type;
	/**
	 * Shared static slot that nothing in this class assigns.
	 */
	public static User focusUser;
	Publish publish;

	public User(String id, String name, String phoneNumber, Type type,
			State state) {
		super();
		this.id = id;
		this.name = name;
		this.phoneNumber = phoneNumber;
		this.type = type;
		this.state = state;
		publish = null;
	}

	/**
	 * Re-initialises an existing object the way the constructor does. Ratings, car details,
	 * position and password keep their previous values, while publish is cleared.
	 */
	public void init(String id, String name, String phoneNumber, Type type,
			State state) {
		this.id = id;
		this.name = name;
		this.phoneNumber = phoneNumber;
		this.type = type;
		this.state = state;
		publish = null;
	}

	public boolean isStaticdriver() {
		return staticdriver;
	}

	public void setStaticdriver(boolean staticdriver) {
		this.staticdriver = staticdriver;
	}

	public double getSaferate() {
		return saferate;
	}

	public void setSaferate(double saferate) {
		this.saferate = saferate;
	}

	public double getComfortrate() {
		return comfortrate;
	}

	public void setComfortrate(double comfortrate) {
		this.comfortrate = comfortrate;
	}

	public double getServicerate() {
		return servicerate;
	}

	public void setServicerate(double servicerate) {
		this.servicerate = servicerate;
	}

	public String getCarnum() {
		// Prepends a fixed prefix to the stored number; a null carnum yields the prefix followed
		// by "null".
		return "京***" + this.carnum;
	}

	public void setCarnum(String carnum) {
		this.carnum = carnum;
	}

	public String getCartype() {
		return this.cartype;
	}

	public void setCartype(String cartype) {
		this.cartype = cartype;
	}

	public String getCarcolor() {
		return this.carcolor;
	}

	public void setCarcolor(String carcolor) {
		this.carcolor = carcolor;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Publish getPublish() {
		return publish;
	}

	public boolean register(String verificationNumber) {
		// TODO 在这里做出注册决定
		return true;
	}

	public double getRate() {
		return rate;
	}

	public void setPosition(int latitude, int longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public int getLatitude() {
		return latitude;
	}

	public int getLongitude() {
		return longitude;
	}

	/**
	 * GeoPoint takes latitude first, in the same microdegree units stored here.
	 */
	public GeoPoint getPosition() {
		return new GeoPoint(latitude, longitude);
	}

	public String getName() {
		return name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public Integer getKankan() {
		return kankan;
	}

	public void setKankan(Integer kankan) {
		this.kankan = kankan;
	}

	public boolean isHasPublish() {
		return this.hasPublish;
	}

	public void setHasPublish(boolean hasPublish) {
		this.hasPublish = hasPublish;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Type and state are stored by enum name so that convertUser can restore them with valueOf. A
	 * null type or state throws NullPointerException here. Id, car, ratings and password are not
	 * saved.
	 */
	public Bundle saveBundle(Bundle bundle) {
		bundle.putString("name", this.name);
		bundle.putString("phoneNumber", this.phoneNumber);
		bundle.putString("type", this.type.toString());
		bundle.putString("state", this.state.toString());
		bundle.putInt("latitude", this.latitude);
		bundle.putInt("longitude", this.longitude);
		return bundle;
	}

	public User() {

	}

	/**
	 * Missing int keys come back as 0. A missing "type" or "state" key gives a null name, and
	 * valueOf then throws NullPointerException.
	 */
	public static User convertUser(Bundle bundle) {
		User user = new User();
		user.name = bundle.getString("name");
		user.phoneNumber = bundle.getString("phoneNumber");
		user.type = Type.valueOf(bundle.getString("type"));
		user.state = State.valueOf(bundle.getString("state"));
		user.latitude = bundle.getInt("latitude");
		user.longitude = bundle.getInt("longitude");
		return user;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Every caller shares the one instance, so changes made through it are visible app-wide.
	 */
	public static User getMySelf() {
		if (mySelf == null) {
			mySelf = new User();
		}
		return mySelf;
	}

	public State getState() {
		return state;
	}

	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * The server is told first, so when sendState returns false the local field and the stored
	 * preference both stay unchanged.
	 */
	public boolean setState(State state, Context context) {
		if (sendState(state, context)) {
			this.state = state;

			SharedPreferences pre = context.getSharedPreferences(
					"FENLAVAN_ONCALL", Context.MODE_PRIVATE);
			// commit writes synchronously, so the stored state is on disk before true is returned.
			pre.edit().putString("state", state.toString()).commit();

			return true;
		} else
			return false;
	}

	/**
	 * Local-only change: nothing is sent to the server or written to preferences.
	 */
	public void setState(State state) {
		this.state = state;
	}

	/**
	 * Returns false, leaving the state as it is, when the finishdeal request fails.
	 */
	public boolean setOff(String publishID, Context context) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("customerID", Constant.CustomerIDValue);
			jsonObj.put("nextState", 1);
			jsonObj.put("publishID", publishID);
			// The driver flag comes from the shared getMySelf instance, not from this object; a
			// null type there throws NullPointerException, which is not caught.
			jsonObj.put("driver", User.getMySelf().getType()
					.equals(Type.driver));
			String s = (new CommandSender()).getResponse("finishdeal", jsonObj);
			// Concatenation turns a null response into the text "null  ", so logging never
			// receives null.
			s = s + "  ";
			Log.w("s", s);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		// This goes through sendState, but its boolean result is ignored, so setOff returns true
		// once "finishdeal" has not thrown.
		this.setState(State.available, context);
		return true;
	}

	public boolean sendState(State state, Context context) {

		JSONObject json = new JSONObject();
		try {
			SharedPreferences pre = context.getSharedPreferences(
					"FENLAVAN_ONCALL", Context.MODE_PRIVATE);
			// Without a real id, the id saved under "randomCustomerID" is sent; if nothing is
			// saved, the default -1 is sent as the string "-1".
			if (Constant.CustomerIDValue == null
					|| Constant.CustomerIDValue.equals("")) {
				// 改变changeState的状态，之前虚拟生成id的状态
				json.put("customerID", Integer.valueOf(
						pre.getInt("randomCustomerID", -1)).toString());
				Log.d("tracer", "提交的是临时ID");
			} else {
				// 改变真实id的状态
				json.put("customerID", Constant.CustomerIDValue);
				Log.d("tracer", "提交的是真ID");
			}

			// The server encodes available as 1 and every other state as 0.
			if (state.equals(State.available)) {
				json.put("curstate", 1);
			} else {
				json.put("curstate", 0);
			}
			CommandSender sender = new CommandSender();
			// The reply is discarded; success here only means no exception was thrown.
			sender.getJSonObj("changeState", json);
		} catch (JSONException e) {
			Log.e("tracer", "sendState出错，json错误", e);
			return false;
		} catch (ClientProtocolException e) {
			Log.e("tracer", "sendState出错，ClientProtocolException错误", e);
			return false;
		} catch (IOException e) {
			Log.e("tracer", "sendState出错，IO错误", e);
			return false;
		}
		Log.d("tracer", "sendState成功！");
		return true;
	}

	public Type getType() {
		return type;
	}

	/**
	 * srcPosX becomes longitude and srcPosY latitude. All keys are required, so a missing one
	 * throws JSONException, which is only printed. Fields assigned before it keep their new
	 * values, and state is not set to available. The Publish is built from this object before it
	 * parses the same JSON.
	 */
	public void parsePassenger(JSONObject jsonObj) {
		try {
			this.id = jsonObj.getString("userID");
			this.type = Type.passenger;
			this.longitude = (int) (jsonObj.getDouble("srcPosX") * 1000000);
			this.latitude = (int) (jsonObj.getDouble("srcPosY") * 1000000);
			this.name = jsonObj.getString("name");
			this.phoneNumber = jsonObj.getString("phoneNum");
			publish = new Publish(this);
			publish.parsePublish(jsonObj);
			state = State.available;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * customerID, name, phoneNum, password and hasPublish are required, while curX, curY and
	 * kankan are optional and keep their old values when absent or null. An exception leaves the
	 * object partly filled.
	 */
	public void parseNormalPassenger(JSONObject jsonObj) {
		try {
			this.id = jsonObj.getString("customerID");
			this.type = Type.passenger;

			if (!jsonObj.isNull("curX"))
				this.longitude = (int) (jsonObj.getDouble("curX") * 1000000);
			if (!jsonObj.isNull("curY"))
				this.latitude = (int) (jsonObj.getDouble("curY") * 1000000);

			this.name = jsonObj.getString("name");
			this.phoneNumber = jsonObj.getString("phoneNum");
			if (!jsonObj.isNull("kankan"))
				this.kankan = jsonObj.getInt("kankan");
			this.password = jsonObj.getString("password");
			if (jsonObj.getBoolean("hasPublish")) {
				hasPublish = true;
				publish = new Publish(this);
				// The same destinationName value is passed as both arguments.
				publish.setDstName(jsonObj.getString("destinationName"),
						jsonObj.getString("destinationName"));
				// publishTime is taken as milliseconds since the epoch.
				publish.setPubTime(new Date(jsonObj.getLong("publishTime")));
			} else {
				hasPublish = false;
			}
			state = State.available;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every key is optional: an absent or null key leaves that field unchanged, so parsing into an
	 * existing object updates only what the server sent. Type is set first, so it is set even when
	 * a later key fails to parse.
	 */
	public void parseDriver(JSONObject jsonObj) {
		try {
			this.type = Type.driver;
			if (!jsonObj.isNull("customerID"))
				this.id = String.valueOf(jsonObj.getInt("customerID"));
			if (!jsonObj.isNull("phoneNum"))
				this.phoneNumber = jsonObj.getString("phoneNum");
			if (!jsonObj.isNull("name"))
				this.name = jsonObj.getString("name");
			if (!jsonObj.isNull("password"))
				this.password = jsonObj.getString("password");
			if (!jsonObj.isNull("curX"))
				this.longitude = (int) (jsonObj.getDouble("curX") * 1000000);
			if (!jsonObj.isNull("curY"))
				this.latitude = (int) (jsonObj.getDouble("curY") * 1000000);
			if (!jsonObj.isNull("aveRate"))
				this.rate = jsonObj.getDouble("aveRate");
			if (!jsonObj.isNull("carnum"))
				this.carnum = jsonObj.getString("carnum");
			if (!jsonObj.isNull("cartype"))
				this.cartype = jsonObj.getString("cartype");
			if (!jsonObj.isNull("carcolor"))
				this.carcolor = jsonObj.getString("carcolor");
			if (!jsonObj.isNull("avesaferate"))
				this.saferate = jsonObj.getDouble("avesaferate");
			if (!jsonObj.isNull("avecomfortrate"))
				this.comfortrate = jsonObj.getDouble("avecomfortrate");
			if (!jsonObj.isNull("aveservicerate"))
				this.servicerate = jsonObj.getDouble("aveservicerate");
			if (!jsonObj.isNull("staticdriver"))
				this.staticdriver = jsonObj.getBoolean("staticdriver");

			state = State.available;
		} catch (JSONException e) {
			Log.e("tracer", "解析parseDriver出错", e);
		}
	}

	/**
	 * 设置随机customerID的状态为忙碌
	 */
	public void setRandomCustomerStatus(Context context) {
		// The stored random id is always reported with curstate 0, whatever this object's state
		// is. Errors are only logged; nothing tells the caller whether the request went through.
		JSONObject json = new JSONObject();
		try {
			SharedPreferences pre = context.getSharedPreferences(
					"FENLAVAN_ONCALL", Context.MODE_PRIVATE);

			// 改变随机的customerID，虚拟生成id
			json.put("customerID", Integer.valueOf(
					pre.getInt("randomCustomerID", -1)).toString());
			json.put("curstate", 0);
			CommandSender sender = new CommandSender();
			sender.getJSonObj("changeState", json);

		} catch (JSONException e) {
			Log.e("tracer", "setRandomCustomerStatus出错，json错误", e);
		} catch (ClientProtocolException e) {
			Log.e("tracer", "setRandomCustomerStatus出错，ClientProtocolException错误", e);
		} catch (IOException e) {
			Log.e("tracer", "setRandomCustomerStatus出错，IO错误", e);
		}
		Log.d("tracer", "setRandomCustomerStatus成功");
	}
}
