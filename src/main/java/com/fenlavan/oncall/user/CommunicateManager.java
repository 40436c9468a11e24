/*
 * Lazily creates one shared instance that sends greetings and looks up user profiles on the server
 * through CommandSender. Each lookup posts one id or phone number and fills a new User with the
 * driver or passenger parser. It returns null when no response arrives.
 */
package com.fenlavan.oncall.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fenlavan.oncall.communicate.CommandSender;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunicateManager {
	private static CommunicateManager mgr=null;
	Context context;
	SharedPreferences pre;
	
	
	public static CommunicateManager getInstance(Context context)
	{
		// Only the context passed on the first call is kept for the life of the instance; contexts
		// given on later calls are ignored.
		if(mgr==null)
		mgr=new CommunicateManager(context);
		return mgr;
	}
	private CommunicateManager(Context context)
	{
		this.context=context;
		initPara();
	}
	
	private void initPara()
	{					
	    pre = context.getSharedPreferences("FENLAVAN_ONCALL",
				Context.MODE_PRIVATE); 
	
	}
	
	/**
	 * Sends the current user's id as srcID and desID to "greeting". Errors are only printed and
	 * the method returns 0 in every case, so the result carries no status.
	 */
	public int sayHiToUser(Integer desID){
		JSONObject json = new JSONObject();
		Integer srcID = Integer.valueOf(User.getMySelf().getId());
		try {
			
			json.put("desID", desID);
			json.put("srcID", srcID);
			
			
			} catch (JSONException e) {

			e.printStackTrace();

		}
	
	try {
		new CommandSender().getJSonObj(
				"greeting", json);
		Log.d("hidige", "发送打招呼json成功");
		
	
	} catch (ClientProtocolException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	} catch (JSONException e) {
		e.printStackTrace();
	}
	return 0;
	}
	public User getDriverinfoByID(Integer customerID){
		User user = new User();
		JSONObject json = new JSONObject();
		JSONObject response = null;
		try {
			json.put("id", customerID);
			
		} catch (JSONException e) {

			e.printStackTrace();
		}
		
		
		try {
			response = new CommandSender().getJSonObj("getdriverinfobyid", json);
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A null response, whether the sender returned null or an exception was caught, yields
		// null rather than an empty User.
		if(response != null)
				user.parseDriver(response);
		else
			user = null;
		return user;
	}
	
	
	public User getUserInfoByID(Integer customerID){
		User user = new User();
		JSONObject json = new JSONObject();
		JSONObject response = null;
		try {
			json.put("id", customerID);
			
		} catch (JSONException e) {

			e.printStackTrace();
		}
		
		
		try {
			response = new CommandSender().getJSonObj("getuserinfobyid", json);
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Same rule as getDriverinfoByID, but the response is parsed as a normal passenger.
		if(response != null)
				user.parseNormalPassenger(response);
		else
			user = null;
		return user;
	}
	
	
	//根据手机号来获取司机或者普通乘客的信息
	//未取到信息时返回空
	public User getUserInfoByPhone(String phonenum){
		User user = new User();		
		JSONObject json = new JSONObject();
		try {
			json.put("phoneNum", phonenum);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject response;
		try {
			response = new CommandSender().getJSonObj("getuserinfobyphone",json);
			// The response's "driver" flag chooses the parser. If that key is missing, getBoolean
			// throws JSONException, which is caught and ends in a null return.
			if(response != null)
				if(response.getBoolean("driver"))
					user.parseDriver(response);
				else
					user.parseNormalPassenger(response);
			else
				return null;

			return user;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return null;
	}
}
