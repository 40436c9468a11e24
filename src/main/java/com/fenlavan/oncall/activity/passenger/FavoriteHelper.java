/*
 * Turns the server's favorite-driver list into either an array of ids or an array of User objects,
 * fetches that list for the stored customer, and adds or removes one favorite driver. The usual
 * path is getJSONArray_favorite followed by one of the two parse methods, which take its result,
 * including null. getJSONArray_favorite returns null when the login manager reports no
 * registration or the request fails. Adding and removing send the current user's id with the
 * driver id, show a toast for the outcome and return true only on a reply of exactly "true".
 */
package com.fenlavan.oncall.activity.passenger;

import android.content.Context;
import android.widget.Toast;

import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.communicate.CommandSender;
import com.fenlavan.oncall.user.LoginManager;
import com.fenlavan.oncall.user.User;

import java.io.IOException;
import java.util.Date;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteHelper {

	/**
	 * Reads customerID from each element into the slot at the same index. An element that fails to
	 * parse leaves 0 there, and a null input yields a one-element array holding 0, so {0} may
	 * stand for a null input.
	 */
	public int[] getUserFavoriteID(JSONArray jsonarray) {
		int[] idFavorite;
		if (jsonarray != null) {
			idFavorite = new int[jsonarray.length()];
			for (int i = 0; i < jsonarray.length(); i++) {
				try {
					idFavorite[i] = jsonarray.getJSONObject(i).getInt(
							"customerID");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			idFavorite = new int[1];
		}
		return idFavorite;
	}

	/**
	 * Each element becomes a User through parseDriver, with curstate 1 mapped to available and any
	 * other value to unavailable. An element that throws leaves a null slot, and a null input
	 * returns null rather than an empty array.
	 */
	public User[] getUserFavoriteDriver(JSONArray jsonarray) {
		User[] userArray_favorite = null;
		if (jsonarray != null) {
			userArray_favorite = new User[jsonarray.length()];
			for (int i = 0; i < jsonarray.length(); i++) {
				User temp = new User();
				try {
					temp.parseDriver(jsonarray.getJSONObject(i));
					if (jsonarray.getJSONObject(i).getInt("curstate") == 1)
						temp.setState(User.State.available);
					else
						temp.setState(User.State.unavailable);
					userArray_favorite[i] = temp;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return userArray_favorite;
	}

	public JSONArray getJSONArray_favorite(Context context) {
		JSONArray jsonarray = null;
		// 初始化登录管理器
		JSONObject json = new JSONObject();
		LoginManager loginMgr = LoginManager.getInstance(context);
		if (loginMgr.hasRegister()) {
			try {
				// The stored customer id is sent under "id" with the getuserfavorite command; a
				// JSON error here still lets the request go out without it.
				json.put("id", Integer.valueOf(Constant.CustomerIDValue));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jsonarray = new CommandSender().getJSonArray("getuserfavorite",
						json);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return jsonarray;
	}

	public boolean addFavorite(int driverID, Context context) {
		JSONObject json = new JSONObject();
		boolean ret = false; 
		try {
			// If getId is not numeric, the NumberFormatException is caught and the request is
			// still sent without userID.
			json.put("userID", Integer.valueOf(User.getMySelf().getId()));
			json.put("driverID", driverID);
			
			Date dateTime = new Date();
			// addtime is the current time in milliseconds since the epoch.
			json.put("addtime", dateTime.getTime());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			String received = new CommandSender().getResponse(
					"adduserfavorite", json);
			if (received.equals("true")) {
				Toast.makeText(context, "收藏成功！",
						Toast.LENGTH_SHORT).show();
				ret = true;
			} else {
				Toast.makeText(context, "收藏失败，请检查网络。",
						Toast.LENGTH_SHORT).show();
			}
		} catch (ClientProtocolException e) {
			// A protocol error only logs and returns false with no toast. ClientProtocolException
			// is a subclass of IOException, so it must be caught first.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context,
					"收藏失败，请检查网络。", Toast.LENGTH_SHORT)
					.show();
		}
		return ret;
	}

	/**
	 * Same request as addFavorite minus addtime, sent as deleteuserfavorite.
	 */
	public boolean deleteFavorite(int driverID, Context context) {
		JSONObject json = new JSONObject();
		boolean ret = false;
		try {
			json.put("userID", Integer.valueOf(User.getMySelf().getId()));
			json.put("driverID", driverID);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			String received = new CommandSender().getResponse(
					"deleteuserfavorite", json);
			if (received.equals("true")) {
				Toast.makeText(context, "取消成功！",
						Toast.LENGTH_SHORT).show();
				ret = true;
			} else {
				Toast.makeText(context,
						"取消收藏失败，请检查网络。", Toast.LENGTH_SHORT).show();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context, "取消收藏失败，请检查网络。",
					Toast.LENGTH_SHORT).show();
		}
		return ret;
	}

}
