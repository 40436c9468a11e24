/*
 * Fetches call-history lists from the server into one static list of Call objects, and places
 * phone calls once the user is logged in. For directcall, the user must also pass a stored
 * phone-verification check. Each of the three fetchers sends the current user's id under its own
 * command name, clears the shared callList, rebuilds it from the returned JSON array and returns
 * that same list instance. As a result, getCall indexes whatever the last fetch produced. The
 * dialing methods send the user to the login screen when LoginManager reports no registration;
 * otherwise call and directcall first report the call through saveCallRecord and then fire an
 * ACTION_CALL intent.
 */
package com.fenlavan.oncall.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.activity.DirectLoginActivity;
import com.fenlavan.oncall.activity.SinaWeiboUserDetailActivity;
import com.fenlavan.oncall.activity.passenger.FavoriteHelper;
import com.fenlavan.oncall.activity.passenger.SetDestinationActivity;
import com.fenlavan.oncall.communicate.CommandSender;
import com.fenlavan.oncall.publich.PublishManager;
import com.fenlavan.oncall.time.Time;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallManager {
	/**
	 * Shared by every instance and every fetcher, and cleared at the start of each fetch. A list a
	 * caller received earlier is this same object, so it changes under that caller on the next
	 * fetch.
	 */
	static LinkedList<Call> callList = new LinkedList<Call>();

	/**
	 * Never returns null. If the request throws, the list is empty. If parsing fails partway, only
	 * the entries read before the error remain.
	 */
	public LinkedList<Call> getRecentCall() {
		//在这里向服务器请求最近的通话记录
		JSONObject json = new JSONObject();
		// A JSONException here is only printed, and the request is then sent without an id.
		try {
			json.put("id", User.getMySelf().getId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray array;
		// Cleared before the request so that a failed request yields an empty list rather than
		// stale entries from an earlier fetch.
		callList.clear();
		try {
			array = new CommandSender().getJSonArray("getcallinfo", json);
			int len = array.length();
			for(int i = 0; i < len; i++){
				JSONObject obj = array.getJSONObject(i);
				Call call;
				// youCall is true only when state is exactly "output". A missing state key makes
				// get throw JSONException, which ends the loop.
				boolean output = obj.get("state").equals("output");
				String dstid = obj.getString("siteID");
				String dstName = obj.getString("siteName");
				long ltime = obj.getLong("callTime");
				// Only for a passenger are the car, rating, position and callID fields read, and
				// any of them missing throws JSONException. Other user types get the four-argument
				// Call with those fields left null.
				if(User.getMySelf().getType().equals(User.Type.passenger)){
					String carnum = obj.getString("carnum");
					// The server's plate number is shown behind a fixed masked prefix, e.g. "A123"
					// becomes "京***A123".
					carnum = "京***"+carnum;
					String cartype = obj.getString("cartype");
					String carcolor = obj.getString("carcolor");
					Double averate = obj.getDouble("averate");
					Double curX = obj.getDouble("curX");
					Double curY = obj.getDouble("curY");
					Integer callID = obj.getInt("callID");
					call = new Call(dstid, dstName, ltime, output, carnum, cartype, carcolor, averate, curX, curY, callID);
					callList.add(call);
				}
				else{
					call = new Call(dstid, dstName, ltime, output);
					callList.add(call);
				}		
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {			
			e.printStackTrace();
		}

		return callList;
	}
	
	/**
	 * Uses the same parsing as getRecentCall but sends the "passengergetcallrecord" command. It
	 * also clears and refills the shared callList, so the results of both methods cannot be held
	 * side by side without copying one.
	 */
	public LinkedList<Call> getAllRecentCall() {
		//在这里向服务器请求最近的通话记录
		JSONObject json = new JSONObject();
		try {
			json.put("id", User.getMySelf().getId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray array;
		callList.clear();
		try {
			array = new CommandSender().getJSonArray("passengergetcallrecord", json);
			int len = array.length();
			for(int i = 0; i < len; i++){
				JSONObject obj = array.getJSONObject(i);
				Call call;
				boolean output = obj.get("state").equals("output");
				String dstid = obj.getString("siteID");
				String dstName = obj.getString("siteName");
				long ltime = obj.getLong("callTime");
				if(User.getMySelf().getType().equals(User.Type.passenger)){
					String carnum = obj.getString("carnum");
					carnum = "京***"+carnum;
					String cartype = obj.getString("cartype");
					String carcolor = obj.getString("carcolor");
					Double averate = obj.getDouble("averate");
					Double curX = obj.getDouble("curX");
					Double curY = obj.getDouble("curY");
					Integer callID = obj.getInt("callID");
					call = new Call(dstid, dstName, ltime, output, carnum, cartype, carcolor, averate, curX, curY, callID);
					callList.add(call);
				}
				else{
					call = new Call(dstid, dstName, ltime, output);
					callList.add(call);
				}		
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {			
			e.printStackTrace();
		}

		return callList;
	}
	
	/**
	 * Uses the same request and parsing as getRecentCall, sent as the "getneverratecallrecord"
	 * command. A request failure leaves the shared list empty.
	 */
	public LinkedList<Call> getNeverRateCall(){
		JSONObject json = new JSONObject();
		try {
			json.put("id", User.getMySelf().getId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray array;
		callList.clear();
		try {
			array = new CommandSender().getJSonArray("getneverratecallrecord", json);
			int len = array.length();
			for(int i = 0; i < len; i++){
				JSONObject obj = array.getJSONObject(i);
				Call call;
				boolean output = obj.get("state").equals("output");
				String dstid = obj.getString("siteID");
				String dstName = obj.getString("siteName");
				long ltime = obj.getLong("callTime");				
				if(User.getMySelf().getType().equals(User.Type.passenger)){
					String carnum = obj.getString("carnum");
					carnum = "京***"+carnum;
					String cartype = obj.getString("cartype");
					String carcolor = obj.getString("carcolor");
					Double averate = obj.getDouble("averate");
					Double curX = obj.getDouble("curX");
					Double curY = obj.getDouble("curY");
					Integer callID = obj.getInt("callID");
					call = new Call(dstid, dstName, ltime, output, carnum, cartype, carcolor, averate, curX, curY,callID);
					callList.add(call);
				}
				else{
					call = new Call(dstid, dstName, ltime, output);
					callList.add(call);
				}		
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {			
			e.printStackTrace();
		}
		
		return callList;		
	}

	/**
	 * Returns null only for an index at or past the end. Indexes refer to the list built by the
	 * most recent fetch, not to any particular request.
	 */
	public Call getCall(int index) {
		if (callList.size() <= index)
			return null;
		return callList.get(index);
	}

	// 拨号
	public void call(final Context context, final String dstId,
			final String phoneNumber) {
		LoginManager loginMgr = LoginManager.getInstance(context);
		PublishManager.getInstance();
		// Without registration the user is sent to DirectLoginActivity with a toast, and no call
		// is made or recorded.
		if (!loginMgr.hasRegister()) {
			Intent intent = new Intent();
			intent.setClass(context, DirectLoginActivity.class);
			context.startActivity(intent);
			Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
		} else{
			try {
				// The record is saved before dialing. If the server request fails, the exception
				// is only printed and the call still goes ahead.
				saveCallRecord(dstId);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// ACTION_CALL dials immediately instead of opening the dialer, which on Android
			// requires the CALL_PHONE permission. phoneNumber is appended unchanged after "tel:".
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + phoneNumber));
			context.startActivity(intent);
		}
	}
	// 拨号，需先验证手机号
		public void directcall(final Context context, final String dstId,
				final String phoneNumber) {
			LoginManager loginMgr = LoginManager.getInstance(context);
			if (!loginMgr.hasRegister()) {
				Intent intent = new Intent();
				intent.setClass(context, DirectLoginActivity.class);
				context.startActivity(intent);
				Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
			} else{
				SharedPreferences preferences = context.getSharedPreferences(
						"FENLAVAN_ONCALL", Context.MODE_PRIVATE);
				// The verification flag defaults to true, so a device that never stored it is
				// treated as verified and may call.
				boolean temp = preferences.getBoolean("CheckedSinaWeiboUser",
						true);
				
				// Unverified users are sent to SinaWeiboUserDetailActivity instead of calling, and
				// nothing is recorded on the server.
				if (!temp) {
					Toast.makeText(context, "请先验证您的手机号", Toast.LENGTH_SHORT)
							.show();
					context.startActivity(new Intent(context,
							SinaWeiboUserDetailActivity.class));
				} else{
					
					//在这里将通话时间存入数据库
					try {
						saveCallRecord(dstId);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:" + phoneNumber));
					context.startActivity(intent);
				}
				
			}
		}
	//直接拨打
	public void callNoSave(final Context context, final String phoneNumber) {
		// Uses the same login check as call, but dials without sending any call record to the
		// server.
		LoginManager loginMgr = LoginManager.getInstance(context);

		//在这里检查用户是否登录
		if (!loginMgr.hasRegister()) {
			Intent intent = new Intent();
			intent.setClass(context, DirectLoginActivity.class);
			context.startActivity(intent);
			Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
		} else{			
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + phoneNumber));
			context.startActivity(intent);
		}
	}
	
	/**
	 * Reports the call as "recordcallinfo" and discards the response. It sends the source id from
	 * Constant.CustomerIDValue rather than User.getMySelf(), together with the given destination
	 * id and the current epoch milliseconds. A JSON put error is printed and the request is still
	 * sent, but failures of the request itself propagate to the caller.
	 */
	private void saveCallRecord(String dstId) throws ClientProtocolException, IOException, JSONException{
		
			JSONObject json = new JSONObject();
			try {
				json.put("srcID", Constant.CustomerIDValue);
				json.put("desID", dstId);
				json.put("startTime", Time.getCurrentTime());
				} catch (JSONException e) {

				e.printStackTrace();
			}
			new CommandSender().getJSonObj("recordcallinfo", json);			
	}

	// 显示确认对话框
		protected void showConfirmDialog(String msg, final Context context,
				final String dstID, final String phoneNum) {

			// The positive button opens SetDestinationActivity. The negative button dismisses the
			// dialog first and then goes through directcall, so the login and verification checks
			// still apply.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(msg);
			builder.setPositiveButton("马上发布", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setClass(context, SetDestinationActivity.class);
					context.startActivity(intent);
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("不发布，直接联系", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					directcall(context, dstID, phoneNum);
				}
			});

			builder.create().show();

		}
		
		//判断某个司机是否在收藏夹中存在
		  private boolean isInFavorite(int dstID, Context context){
			  // Looks dstID up in the favorite ids read through FavoriteHelper from the context. A
			  // null array counts as not found, and the loop checks every entry instead of
			  // stopping at the first match.
			  boolean ret = false;
			  FavoriteHelper fhelper = new FavoriteHelper();
			  int favoriteArray[] = fhelper.getUserFavoriteID(fhelper.getJSONArray_favorite(context));
			  if(favoriteArray != null){
					for(int i = 0; i < favoriteArray.length; i++){
						if(dstID == favoriteArray[i])
							ret = true;
					}
					return ret;
				}
			  else
				return ret;
		  }
		  
		  //将通话记录状态设置为2
		  public void setFocusStatus(Integer callID){
			  // Sends callID with a fixed newStatus of 2 to "setcallrecordstatus" and ignores the
			  // response. Any JSON, parse or IO error is only printed, so callers cannot tell
			  // whether the update succeeded.
			  JSONObject json = new JSONObject();
			  try {
				json.put("callID",callID);
				json.put("newStatus", 2);
				new CommandSender().getResponse("setcallrecordstatus", json);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		  }
}
