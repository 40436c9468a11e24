/*
 * Fetches one configuration value from the server. The key goes out as "config_Key" with the
 * "getconfiguration" command through CommandSender, and the reply's "config_Value" string is
 * returned. The result is null when the reply is null or when a JSON, protocol or I/O exception is
 * caught and logged.
 */
package com.fenlavan.oncall.helper;

import android.util.Log;

import com.fenlavan.oncall.communicate.CommandSender;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationHelper {

	private static ConfigurationHelper myself;

	/**
	 * The instance is created on the first call, and every later call returns that same object.
	 * The public constructor still allows separate instances.
	 */
	public static ConfigurationHelper getInstance() {
		if (myself == null) {
			myself = new ConfigurationHelper();
		}
		return myself;
	}

	public ConfigurationHelper() {
	}

	public String getConfiguration(String config_key) {
		String config_value = null;
		JSONObject json = new JSONObject();
		JSONObject requestObj = new JSONObject();
		try {
			json.put("config_Key", config_key);
			CommandSender sender = new CommandSender();
			JSONObject responseObj = sender.getJSonObj("getconfiguration", json);
			if (responseObj != null) {
				config_value = responseObj.getString("config_Value");
			}
		} catch (JSONException e) {
			Log.e("hidige", "JSONException错误", e);
		} catch (ClientProtocolException e) {
			Log.e("hidige", "ClientProtocolException错误", e);
		} catch (IOException e) {
			Log.e("hidige", "IOException错误", e);
		}

		return config_value;
	}
}
