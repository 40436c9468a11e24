package com.fenlavan.oncall.calculator;

import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.communicate.CommandSender;

import java.io.IOException;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches twelve monthly averages once. Later calls return the same array.
 */
public class MonthCalculator {

	double[] cache = null;
	
	public double[] calculateYear() {
		
		if(cache != null)
			return cache;
		
		// The cache is set before the request. After any caught failure, zeros are returned and
		// kept for every later call.
		cache = new double[12];
		
		JSONObject senJson = new JSONObject();
		String[] income = null;
		try {
			senJson.put("id", Constant.CustomerIDValue);

			String response = new CommandSender().getResponse("getaveeverymonthincome", senJson);
			
			response = response.replace("[", "");
			response = response.replace("]", "");
			income = response.split(",");
			// The body must split into exactly 12 comma-separated values once the brackets are
			// removed.
			if(income.length!=12)
				throw new IOException();
			for(int i=0;i<12;i++)
			{
				// Reverses the order: the server's last value lands in cache[0].
				String str = income[11-i];
				double value = Double.parseDouble(str);
				cache[i] = value;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			// a value that is not a number: zeros, as for the other failures
			e.printStackTrace();
			cache = new double[12];
		} 
		
		return cache;
	}
	
}
