/*
 * Sends commands to an HTTP server as JSON POST requests and returns the reply as a string, a
 * JSONObject or a JSONArray. getResponse makes the request; getJSonObj and getJSonArray call it
 * and differ only in how they parse the reply and what they return when parsing fails. The base
 * address is built once from two system properties, and every request reads it from the shared
 * myself instance.
 */
package com.fenlavan.oncall.communicate;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandSender {

	// the settings hidige.ip and hidige.port point the app at another server
	static final String IP = System.getProperty("hidige.ip", "203.0.113.23");
	static final String PORT = System.getProperty("hidige.port", "8080");

	/**
	 * getResponse reads URL2 from this instance, so setURL2 changes requests only when called on
	 * myself.
	 */
	public static CommandSender myself = new CommandSender();
	
	public String URL2 = "http://"+IP+":"+PORT+"/hidige/";

	public String getURL2() {
		return URL2;
	}

	public void setURL2(String uRL2) {
		URL2 = uRL2;
	}

	
	/**
	 * 根据命令名称和给定的json对象来请求一个返回Json对象的接口
	 * 
	 * @param CommandName
	 * @param senJson
	 * @return 返回的结果转换成一个json对象
	 */
	public JSONObject getJSonObj(String CommandName, JSONObject senJson) throws ClientProtocolException, IOException, JSONException{
		
		// Network errors and non-200 replies propagate as exceptions; only a reply that is not a
		// JSON object turns into null, which callers must check.
		String response = getResponse(CommandName, senJson);
		
		JSONObject obj;
		try {
			obj = new JSONObject(response);
		} catch (Exception e) {
			e.printStackTrace();
			obj = null;
		}
		return obj;
	}
	
	/**
	 * 根据命令名称和给定的json对象来请求一个返回Json数组的接口
	 * 
	 * @param CommandName
	 * @param senJson
	 * @return 返回的结果转换成一个json数组
	 */
	public JSONArray getJSonArray(String CommandName, JSONObject senJson) throws ParseException, IOException 
	{
		String response = getResponse(CommandName,senJson);
		
		JSONArray rest;
		try {
			rest = new JSONArray(response);
		} catch (Exception e) {
			// A reply that is not a JSON array gives an empty array, so callers cannot tell it
			// from a real empty result.
			rest = new JSONArray();
		}
		
		return rest;
	}
	
	/**
	 * 根据命令名称和给定的json对象来请求一个接口
	 * 
	 * @param CommandName
	 * @param senJson
	 * @return 返回的结果转换成一个字符串
	 */
	public String getResponse(String CommandName, JSONObject senJson) throws ParseException, IOException 
	{
		HttpParams httpParameters = new BasicHttpParams();
		
		HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");

		// The command name is appended directly to URL2, so URL2 must end with a slash.
		HttpPost request = new HttpPost(myself.URL2+CommandName);
		Header[] headers = initHeader();
		request.setHeaders(headers);

		StringEntity entity = null;

		try {
			entity = new StringEntity(senJson.toString(), HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		request.setEntity(entity);
		
		HttpClient httpClient = new DefaultHttpClient(httpParameters);

		HttpResponse response = httpClient.execute(request);

		int resultCode = response.getStatusLine().getStatusCode();
		
		// Any status other than 200 throws an IOException with no message, so callers see it the
		// same way as a network failure.
		if (resultCode != HttpStatus.SC_OK) {
			throw new IOException();
		}
		
		String strResult = "";

		// Every backslash in the body is removed before the outer quotes are cut, e.g. the body
		// "{\"a\":1}" becomes "{"a":1}" and then {"a":1}.
		strResult = resultCode == HttpStatus.SC_OK ?
				EntityUtils.toString(response.getEntity(), "UTF-8")
				.replace("\\", "") : "";
		
		// strip the surrounding quotes of the returned string
		if(strResult.length() >= 2)
			strResult = strResult.substring(1,strResult.length()-1);
				
		return strResult;
	}
	
	private Header[] initHeader(){
		
		// Host and Origin are built from IP and PORT, not from URL2, so they keep naming the
		// default server after setURL2.
		Header[] headers = {
				new BasicHeader("Host", IP+":"+PORT),
				new BasicHeader("Connection", "Keep-Alive"),
				new BasicHeader("Origin", "http://"+IP+":"+PORT),
				new BasicHeader("X-Requested-With", "XMLHttpRequest"),
				new BasicHeader("Content-Type", "application/json;charset=UTF-8"),
				new BasicHeader("Accept", "application/json,text/javascript,*/*; q=0.01"),
				new BasicHeader("User-Agent", "Apache-HttpClient/UNAVAILABLE(java 1.4)")
			};
		
		return headers;
	}
	
}
