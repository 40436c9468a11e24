/*
 * Keeps the signed-in account: one shared instance loads saved account fields from the private
 * preferences file into User.getMySelf() and Constant.CustomerIDValue. Each account call builds a
 * JSON request, sends it through CommandSender under a command name, and copies reply fields back
 * into those preferences and the in-memory user. register, login, checkRegister, sinaWeiboLogin
 * and verifyPhoneNum store the customer ID on success. The update and invite calls only rewrite or
 * read the stored name and referral code.
 */
package com.fenlavan.oncall.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.activity.driver.SearchPassengerActivity;
import com.fenlavan.oncall.activity.passenger.SearchDriverActivity;
import com.fenlavan.oncall.communicate.CommandSender;
import com.fenlavan.oncall.user.User.State;
import com.fenlavan.oncall.user.User.Type;

import java.io.IOException;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {
	/**
	 * Mirrors the stored 'hasRegister' flag; register, login, checkRegister and sinaWeiboLogin set
	 * it true after a usable reply, and it gates getPhoneNumber.
	 */
	boolean hasRegister = false;
	String phoneNumber;
	SharedPreferences pre;
	Context context;
	String verifyNum;
	String name;
	/**
	 * Error results of register and sinaWeiboLogin; ERROR_ALREADY_REGISTER comes only from
	 * register, when the server answers customerID -1.
	 */
	public static final int ERROR_JSON = 1;
	public static final int ERROR_WEB = 2;
	public static final int ERROR_ALREADY_REGISTER = 3;
	private static LoginManager mgr;// there should exists only one

	private LoginManager(Context context) {
		this.context = context;
		initPara();
	}
	
	/**
	 * Creates the shared instance lazily; only the first caller's context is kept, and later calls
	 * get the same object whatever context they pass.
	 */
	public static LoginManager getInstance(Context context){
		if(mgr==null)
			mgr = new LoginManager(context);
		return mgr;
	}

	/**
	 * On a fresh install the defaults give an unregistered driver with empty phone, name and
	 * customer ID, marked available.
	 */
	private void initPara() {
		pre = context.getSharedPreferences("FENLAVAN_ONCALL",
				Context.MODE_PRIVATE);

		hasRegister = pre.getBoolean("hasRegister", false);
		phoneNumber = pre.getString("phoneNumber", "");
		// The stored string goes straight to Type.valueOf, so it must be the exact name of a Type
		// constant.
		String s = pre.getString("type", "driver");
		User.getMySelf().setType(Type.valueOf(s));
		name = pre.getString("name", "");

		State state = State.available;
		// Any stored value other than exactly 'available' maps to unavailable.
		String s1 = pre.getString("state", "available");
		if (s1.equals("available"))
			state = State.available;
		else
			state = State.unavailable;
		
		Constant.CustomerIDValue = pre.getString("customerID", "");
		
		User mysef = User.getMySelf();
		mysef.init(Constant.CustomerIDValue, name, phoneNumber, User
				.getMySelf().getType(), state);
	}

	/**
	 * Sends 'register' and on success saves type, phone, customer ID, name and the registered
	 * flag. Returns ERROR_JSON for a non-numeric invite code or a request build failure, ERROR_WEB
	 * for network or reply-parsing failures, ERROR_ALREADY_REGISTER for customerID -1, otherwise
	 * the user's own referral code from the reply as an int, or 0 when that field is missing.
	 */
	public int register(String phoneNum, Type type, String name,
			String password, String idNumber, String verifyNum,
			String carnum, String cartype,String carcolor,String inviteCode) {
		boolean isDriver = false;
		Integer inviteCode_int = null;
		
		// A null or empty code leaves inviteCode_int null; '42' becomes 42, while 'abc' returns
		// ERROR_JSON before any request is built.
		if(inviteCode != null && !inviteCode.equals("")){
			try {
				inviteCode_int = Integer.parseInt(inviteCode);
			} catch (NumberFormatException e) {
				return ERROR_JSON;
			}
		}
		
		if (type.equals(Type.driver)) {
			isDriver = true;
		} else
			isDriver = false;
		
		JSONObject ob = new JSONObject();
		// Drivers also send plate, car type and colour; both branches send the password under both
		// 'password' and 'pin'.
		if(type.equals(Type.driver)){
			try {
				ob.put("phoneNum", phoneNum);
				ob.put("password", password);
				ob.put("pin", password);
				ob.put("name", name);
				ob.put("sex", false);
				ob.put("driver", isDriver);
				ob.put("verifyNum", verifyNum);
				ob.put("carnum", carnum);
				ob.put("cartype", cartype);
				ob.put("carcolor", carcolor);
				ob.put("referralcode", inviteCode_int);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return ERROR_JSON;
			}
		}
		else{
			try {
				ob.put("phoneNum", phoneNum);
				ob.put("password", password);
				ob.put("pin", password);
				ob.put("name", name);
				ob.put("sex", false);
				ob.put("driver", isDriver);
				ob.put("verifyNum", verifyNum);
				ob.put("referralcode", inviteCode);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return ERROR_JSON;
			}
		}

		CommandSender sender = new CommandSender();
		JSONObject res;
		try {
			res = sender.getJSonObj("register", ob);
			// customerID -1 means the phone is already registered; otherwise the ID is re-read as
			// a string so it can be stored.
			int id = res.getInt("customerID");
			if (id == -1)
				return ERROR_ALREADY_REGISTER;
			Constant.CustomerIDValue = res
					.getString("customerID");
			User.getMySelf().id = Constant.CustomerIDValue;
		} catch (ClientProtocolException e) {
			
			e.printStackTrace();
			return ERROR_WEB;
		} catch (IOException e) {
			
			e.printStackTrace();
			return ERROR_WEB;
		} catch (JSONException e) {
			e.printStackTrace();
			return ERROR_WEB;
		}

		hasRegister = true;

		// Each put is committed at once, so earlier keys are already written if a later step is
		// not reached.
		SharedPreferences.Editor editor = pre.edit();
		editor.putString("type", type.toString()).commit();
		editor.putString("phoneNumber", phoneNum).commit();
		editor.putString("customerID", 
				Constant.CustomerIDValue).commit();
		editor.putString("name", name).commit();
		editor.putBoolean("hasRegister", hasRegister).commit();
		int myInviteCode=0;
		
		// A missing 'myreferralcode' leaves myInviteCode at 0, which then becomes the return value
		// and nothing is saved for it.
		try{
			myInviteCode = Integer.parseInt(res.getString("myreferralcode"));
			editor.putString("referralcode", Integer.valueOf(myInviteCode).toString()).commit();
			}
		catch(JSONException e)
			{
			e.printStackTrace();
			}
		
		return myInviteCode;
	}

	public boolean hasRegister() {
		return hasRegister;
	}

	public void setHasRegister(boolean h) {
		this.hasRegister = h;
	}

	public String getPhoneNumber() {
		if (hasRegister)
			return phoneNumber;
		else
			return "";
	}

	/**
	 * Picks the first screen from the in-memory type: drivers search for passengers, any other
	 * type searches for drivers.
	 */
	public Class<?> getInitClass() {
		if (User.getMySelf().getType() == Type.driver) 
			return SearchPassengerActivity.class;
		else 
		{
			System.out.println("type:------" + User.getMySelf().getType());
			return SearchDriverActivity.class;
		}
	}

	/**
	 * Sends 'login' and copies ID, name, referral code, type and phone into preferences and the
	 * in-memory user. Returns false on a null reply, a missing field or a network failure; fields
	 * read before the failure stay saved.
	 */
	public boolean login(String phoneNum, String password) {
		JSONObject ob = new JSONObject();
		try {
			ob.put("phoneNum", phoneNum);
			ob.put("pin", password);
			ob.put("password",password);
			CommandSender sender = new CommandSender();
			JSONObject res = sender.getJSonObj("login", ob);
			if(res == null){
				return false;
			}
			SharedPreferences.Editor editor = pre.edit();
			Constant.CustomerIDValue=res.getString("customerID");
			editor.putString("customerID", Constant.CustomerIDValue).commit();
			User.getMySelf().id = Constant.CustomerIDValue;

			String name = res.getString("name");
			
			editor.putString("name", name).commit();
			
			String referralCode=res.getString("myreferralcode");
			
			editor.putString("referralcode", referralCode).commit();
			Type type;
			boolean is_driver = res.getBoolean("driver");
			if(is_driver)
				type = Type.driver;
			else
				type = Type.passenger;
			User.getMySelf().type = type;
			editor.putString("type", type.toString()).commit();

			State state;
			// curState 0 means available, any other value unavailable; this state is set only on
			// the in-memory user, not in preferences.
			int state_value = res.getInt("curState");
			if(state_value==0)
				state = State.available;
			else
				state = State.unavailable;
			User.getMySelf().state = state;

			phoneNumber = phoneNum;
			editor.putString("phoneNumber", phoneNum).commit();
			hasRegister = true;
			pre.edit().putBoolean("hasRegister", true).commit();
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} catch (ClientProtocolException e) {
			
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Asks the server to send a verification number to the phone; returns the reply's 'ret' flag,
	 * or false on any failure. A failure to build the request is only printed and the request is
	 * still sent.
	 */
	public boolean getVerifyNum(String phoneNum) {
		boolean ret=false;
		JSONObject ob = new JSONObject();
		try {
			ob.put("phoneNum", phoneNum);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		CommandSender sender = new CommandSender();
		JSONObject res = new JSONObject();
		try {
			res = sender.getJSonObj("getverifynum", ob);
			ret=res.getBoolean("ret");
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	

	/**
	 * Sends an empty request; returns null on any exception, including a reply without
	 * 'verifyNum'.
	 */
	public String getStringVerifyNum() {
		JSONObject ob = new JSONObject();
	
		JSONObject res = new JSONObject();
		
		String verifyNum=null;
		try {
			CommandSender sender = new CommandSender();
			
			res = sender.getJSonObj("getverifynumwithoutsend", ob);
			verifyNum=res.getString("verifyNum");
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return verifyNum;
	}
	
	/**
	 * Returns -1 when returnCode is -1 or anything throws, else 0 after saving the account;
	 * returnCode 1 and every other value take identical steps.
	 */
	public int checkRegister(String verifyNum){
		int ret=-1;
		JSONObject ob = new JSONObject();
	
		JSONObject res = new JSONObject();
		
		
		try {
			ob.put("verifyNum", verifyNum);
			CommandSender sender = new CommandSender();
			res = sender.getJSonObj("checkregister", ob);
			int returncode=res.getInt("returnCode");
			// Phone and name are read before returnCode is checked, so a reply lacking either
			// yields -1 whatever returnCode says.
			String myphonenum=res.getString("phoneNum");
			String myname=res.getString("name");
			
			if(returncode==-1){ // ret stays -1
				;
			}
			else if(returncode==1){
				Constant.CustomerIDValue = res
						.getString("customerID");
				User.getMySelf().id = Constant.CustomerIDValue;

				pre = context.getSharedPreferences("FENLAVAN_ONCALL",
						Context.MODE_PRIVATE);
				// The string puts are not committed one by one; the commit after putBoolean writes
				// them together, since they share one editor.
				SharedPreferences.Editor editor = pre.edit();
				editor.putString("type", User.getMySelf().getType().toString());
				editor.putString("phoneNumber", myphonenum);
				editor.putString("customerID", Constant.CustomerIDValue);
				editor.putString("name", myname);
				hasRegister = true;
				editor.putBoolean("hasRegister", hasRegister).commit();
				editor.putString("referralcode", res.getString("myreferralcode")).commit();
				ret= 0;
				
			}
			else{
				Constant.CustomerIDValue = res
						.getString("customerID");
				User.getMySelf().id = Constant.CustomerIDValue;

				pre = context.getSharedPreferences("FENLAVAN_ONCALL",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pre.edit();
				editor.putString("type", User.getMySelf().getType().toString());
				editor.putString("phoneNumber", myphonenum);
				editor.putString("customerID", Constant.CustomerIDValue);
				editor.putString("name", myname);
				hasRegister = true;
				editor.putBoolean("hasRegister", hasRegister).commit();
				editor.putString("referralcode", res.getString("myreferralcode")).commit();
				ret=0 ;
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return ret;
	}
	
	/**
	 * Registers a Sina Weibo account under a fixed placeholder phone and password, with the uid
	 * sent as an integer. Returns ERROR_JSON or ERROR_WEB on failure, else the reply's customerID
	 * as an int, or 0 when it cannot be read as one.
	 */
	public int sinaWeiboLogin(String uid, Type type,String name){
		JSONObject ob = new JSONObject();
		try {
			ob.put("phoneNum", "00000000000");
			ob.put("password", "8888");
			ob.put("pin", "8888");
			ob.put("name", name);
			ob.put("sex", false);
			ob.put("driver", type.equals(Type.driver));
			ob.put("sinaweibouser", true);
			ob.put("sinaweibouid", Integer.parseInt(uid));
		} catch (JSONException e1) {
			e1.printStackTrace();
			return ERROR_JSON;
		}

		CommandSender sender = new CommandSender();
		JSONObject res;
		String phoneNum="";
		int ret;
		String inviteCode="";
		try {
			res = sender.getJSonObj("sinaweiboregister", ob);
			Constant.CustomerIDValue=res.getString("customerID");
			User.getMySelf().id = Constant.CustomerIDValue;
			phoneNum="";
			inviteCode="";
		} catch (ClientProtocolException e) {
			
			e.printStackTrace();
			ret = ERROR_WEB;
			return ret;
		} catch (IOException e) {
			
			e.printStackTrace();
			ret = ERROR_WEB;
			return ret;
		} catch (JSONException e) {
			e.printStackTrace();
			ret = ERROR_WEB;
			return ret;
		}
		
		// A missing field stops this block, so later values keep what they had; without
		// 'myreferralcode', the name saved is the argument passed in.
		try{
		phoneNum = res.getString("phoneNum");
		inviteCode = res.getString("myreferralcode");
		name = res.getString("name");
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		
		
		hasRegister = true;

		SharedPreferences.Editor editor = pre.edit();
		editor.putString("type", type.toString()).commit();
		User.getMySelf().setType(Type.passenger);
		editor.putString("phoneNumber", phoneNum).commit();
		editor.putString("customerID", Constant.CustomerIDValue).commit();
		editor.putString("name", name).commit();
		// A reply phone other than the placeholder sets CheckedSinaWeiboUser and saves the
		// referral code; the placeholder clears the flag.
		if(!phoneNum.equals("00000000000")){
		editor.putBoolean("CheckedSinaWeiboUser", true).commit();
		editor.putString("referralcode", inviteCode).commit();
		}
		else
			editor.putBoolean("CheckedSinaWeiboUser", false).commit();
		editor.putBoolean("hasRegister", hasRegister).commit();
		try {
			ret = res.getInt("customerID");
		} catch (JSONException e) {
			e.printStackTrace();
			ret = 0;
		}
		return ret;
	}
	
	/**
	 * Sends phone, verification number, customer ID and uid to 'verifyphonenum'. Returns -1 when
	 * the server answers customerID -1 or on any failure, else the user's referral code;
	 * preferences are opened from the context argument.
	 */
	public int verifyPhoneNum(String phoneNum, String verifyNum,Integer customerID,String sinaWeiboUid,Context context){
		
		JSONObject ob = new JSONObject();
		JSONObject res = new JSONObject();
		
		try {
			ob.put("phoneNum", phoneNum);
			ob.put("verifyNum", verifyNum);
			ob.put("customerID", customerID);
			ob.put("sinaweibouid", Integer.parseInt(sinaWeiboUid));
			CommandSender sender = new CommandSender();
			
			res = sender.getJSonObj("verifyphonenum", ob);
			if(res.getInt("customerID")==-1)
				return -1;
			else{
				int refcode=res.getInt("myreferralcode");
				
				pre = context.getSharedPreferences("FENLAVAN_ONCALL",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pre.edit();
				editor.putString("name", res.getString("name"));
				editor.putString("customerID", Integer.valueOf(res.getInt("customerID")).toString());
				editor.putString("phoneNumber", res.getString("phoneNum"));
				editor.putBoolean("CheckedSinaWeiboUser", true);
				editor.commit();
				
				Constant.CustomerIDValue=Integer.valueOf(res.getInt("customerID")).toString();
				
				return refcode;
				
			}
			
		
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
		
	}
	
	/**
	 * Returns the server's 'config_Value', or null when it is the literal text 'null' or the call
	 * fails.
	 */
	public String getMobileGateway(){
		
		String ret=null;
		JSONObject ob = new JSONObject();
	
		JSONObject res = new JSONObject();
		
		
		try {
			
			CommandSender sender = new CommandSender();
			res = sender.getJSonObj("getmobilegateway", ob);
			String config_value=res.getString("config_Value");
			if(!config_value.equals("null"))
				ret=new String(config_value);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	/**
	 * Sends name and password to 'updatecustomerinfo'; returns the reply's returnCode, or -1 if
	 * anything throws.
	 */
	public int updatePassengerInfo(String name,String pwd,Integer customerID){
		
		JSONObject ob = new JSONObject();
		JSONObject res = new JSONObject();
		int returncode=-1;
		try {
			ob.put("customerID", customerID);
			ob.put("password", pwd);
			ob.put("pin", pwd);
			ob.put("name",name);
			
		
			
			CommandSender sender = new CommandSender();
			
			res = sender.getJSonObj("updatecustomerinfo", ob);
			returncode=res.getInt("returnCode");
			
		
			
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(returncode==0) //修改个人信息成功后，更新本地登录信息
		{
			pre = context.getSharedPreferences("FENLAVAN_ONCALL",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pre.edit();
			editor.putString("name", name).commit();
		}
		return returncode;

	}
	
	/**
	 * Same flow as updatePassengerInfo, also sending car details with driver true and staticDriver
	 * false.
	 */
	public int updateDriverInfo(String name,String pwd,Integer customerID,String carnum,String carcolor,String cartype){
		
		JSONObject ob = new JSONObject();
		JSONObject res = new JSONObject();
		int returncode=-1;
		try {
			ob.put("customerID", customerID);
			ob.put("password", pwd);
			ob.put("pin", pwd);
			ob.put("name",name);
			ob.put("driver", true);
			ob.put("staticDriver", false);
			ob.put("carnum", carnum);
			ob.put("carcolor", carcolor);
			ob.put("cartype", cartype);
			
			CommandSender sender = new CommandSender();
			
			res = sender.getJSonObj("updatecustomerinfo", ob);
			returncode=res.getInt("returnCode");
			
		
			
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(returncode==0) //修改个人信息成功后，更新本地登录信息
		{
			pre = context.getSharedPreferences("FENLAVAN_ONCALL",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pre.edit();
			editor.putString("name", name).commit();
		}
		return returncode;

	}
	/**
	 * The stored name and referral code are sent as empty strings when never saved; returns
	 * returnCode, or -1 on failure.
	 */
	public int sendInviteSMS(String phoneNum){
		
		int res=-1;
		JSONObject ob = new JSONObject();
		JSONObject res1 = new JSONObject();
		
	
		String name;
		String inviteCode;
		
		pre = context.getSharedPreferences("FENLAVAN_ONCALL",
				Context.MODE_PRIVATE);
		name=pre.getString("name", "");
		inviteCode=pre.getString("referralcode", "");
		
		try {
			

			ob.put("phoneNum", phoneNum);
			ob.put("name", name);
			ob.put("myreferralcode", inviteCode);
			
			CommandSender sender = new CommandSender();
			res1 = sender.getJSonObj("sendinvitesms", ob);
			res=res1.getInt("returnCode");
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return res;

	}
	
	
}
