/*
 * Fetches a customer's income figures once, in the constructor, with the getincomeinfo command,
 * and gives them out as two-decimal strings.
 */
package com.fenlavan.oncall.calculator;

import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.communicate.CommandSender;

import java.io.IOException;
import java.text.DecimalFormat;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class WholeCalculater {

	double curDay;
	double curMon;
	double avgDay;
	double avgMon;
	
	public WholeCalculater()
	{
		super();
		
		JSONObject senJson = new JSONObject();
		try {
			senJson.put("id", Constant.CustomerIDValue);
			// The request runs on the thread that constructs the object; on any caught failure the
			// fields keep their default 0 and the getters return 0.00.
			JSONObject retJson = new CommandSender().getJSonObj("getincomeinfo", senJson);
			
			// the response may not be valid JSON, in which case nothing is read
			if (retJson != null) {
				// A missing key throws JSONException, which leaves this and every later field at 0
				// while earlier ones keep their values.
				curDay = retJson.getDouble("curDayIncome");
				curMon = retJson.getDouble("curMonIncome");
				
				avgDay = retJson.getDouble("avgDayPreYearIncome");
				avgMon = retJson.getDouble("avgMonPreYearIncome");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
		} 
	}
	
	private String format(double d)
	{
		// The pattern keeps at least one integer digit and exactly two decimals, e.g. 1234.5 gives
		// 1234.50 and 0.456 gives 0.46.
		DecimalFormat mFormat= new DecimalFormat( "#0.00"); 		
		String result = mFormat.format(d);
		return result;
	}

	public String getCurDay() {
		return format(curDay);
	}

	public String getCurMonth() {
		return format(curMon);
	}

	public String getAvgDay() {
		return format(avgDay);
	}

	public String getAvgMonth() {
		return format(avgMon);
	}

}
