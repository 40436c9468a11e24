/*
 * Fetches call history from the server through CommandSender and turns the JSON replies into
 * History and HistoryDetail objects. Each request carries a customer ID and a driver flag, which
 * is true when the current user's type is driver. Errors are printed and never thrown, so callers
 * get either a partial list or null.
 */
package com.fenlavan.oncall.history;

import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.communicate.CommandSender;
import com.fenlavan.oncall.user.User;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.LinkedList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryManager {
	/**
	 * Static, so all instances share it; each call to getHistoryList replaces it with a new list.
	 */
	static LinkedList<History> historyList;
	public LinkedList<History> getHistoryList(String phoneNumber){
		JSONObject json = new JSONObject();
		try {
			json.put("customerID", Constant.CustomerIDValue);
			json.put("driver", User.getMySelf().getType().equals(User.Type.driver));
		} catch (JSONException e) {
			e.printStackTrace();
		}
				
		historyList = new LinkedList<History>();
		
		// If the request fails, or an entry fails to parse, the loop stops. The returned list then
		// holds only the entries parsed before the failure, possibly none.
		try {
			JSONArray array = new CommandSender().getJSonArray("gethistoryonemonth", json);
			int len = array.length();
			for(int i = 0; i < len; i ++){
				JSONObject jsonObj = array.getJSONObject(i);
				History  history = new History(jsonObj);
				historyList.add(history);
			}			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return historyList;
	}
	
	public HistoryDetail getHistoryDetail(Integer callID, Integer userID){
		JSONObject json = new JSONObject();		
		try {
			json.put("callID", callID);
			// The userID argument is sent under the customerID key.
			json.put("customerID", userID);
			json.put("driver", User.getMySelf().getType().equals(User.Type.driver));
		} catch (JSONException e) {
			e.printStackTrace();
		}				
		
		try {
			JSONObject retJson = new CommandSender().getJSonObj("getdetailhistory", json);
			String phoneNum = retJson.getString("phoneNum");
			Double rate = retJson.getDouble("rate");
			Double saferate = retJson.getDouble("saferate");
			Double servicerate = retJson.getDouble("servicerate");
			Double comfortrate = retJson.getDouble("comfortrate");
			Timestamp time = new Timestamp(retJson.getLong("time"));
			HistoryDetail detail = new HistoryDetail(userID, phoneNum, rate, saferate, servicerate, comfortrate, time);
			return detail;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only when the request or the reading of the reply failed.
		return null;		
	}
}
