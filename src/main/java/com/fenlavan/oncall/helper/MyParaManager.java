/*
 * Requests referral-code information for a customer. The id goes out with the
 * "getreferralcodeinfo" command through CommandSender, and the integer "ret" field of the reply is
 * returned. When a protocol, I/O or JSON exception is caught, the result stays at its initial
 * value of 0.
 */
package com.fenlavan.oncall.helper;

import android.content.Context;

import com.fenlavan.oncall.communicate.CommandSender;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class MyParaManager {

	private static MyParaManager myMgr;

	/**
	 * The context passed on the first call is kept for every later caller.
	 */
	public static MyParaManager getInstance(Context context) {
		if (myMgr == null) {
			myMgr = new MyParaManager(context);
		}
		return myMgr;
	}

	Context context;

	public MyParaManager(Context context) {
		this.context = context;

	}

	public int getReferralCodeInfo(Integer customerID) {

		int ret = 0;
		JSONObject json = new JSONObject();
		JSONObject requestObj = new JSONObject();
		try {
			json.put("id", customerID);
			CommandSender sender = new CommandSender();
			JSONObject responseObj = sender.getJSonObj("getreferralcodeinfo",
					json);
			ret = responseObj.getInt("ret");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;

	}
}
