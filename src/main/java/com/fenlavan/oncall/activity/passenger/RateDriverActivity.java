/*
 * Passenger screen for rating a driver after a trip: it reads three star ratings and a chosen
 * price and sends them as a "writerate" request, or sends a "/submitignore" request when the user
 * skips. The driver and trip IDs come from the launching bundle, while the current trip held by
 * PublishManager sets the price range of the gallery and replaces the bundle's trip ID when one is
 * present. Both paths finish this screen and call exit on MyActivityManager; confirming also
 * cancels the current publish.
 */
package com.fenlavan.oncall.activity.passenger;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlavan.oncall.activity.CActivity;
import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.adapter.PriceAdapter;
import com.fenlavan.oncall.communicate.CommandSender;
import com.fenlavan.oncall.helper.MyActivityManager;
import com.fenlavan.oncall.publich.Publish;
import com.fenlavan.oncall.publich.PublishManager;

import java.io.IOException;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**评价司机
 * 
 */
public class RateDriverActivity extends CActivity {

	/**司机ID*/
	String driverID;
	/**行程ID*/
	String publishId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.passenger_rate_new);
		
		init();
	}
	
	@Override
	protected void initPara() {
		driverID = (String)getBundlePara("driverID");
		publishId = (String)getBundlePara("publishID");
	}
	
	@Override
	protected void initListener() {
		// ocl must be assigned before initButton runs, because initButton hands it to both
		// buttons.
		ocl = new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.passengerrate_btn_confirm:
						// rate runs before cancelPublish, so it still reads the current publish's
						// ID and the views are still on screen.
						rate();
						Toast.makeText(RateDriverActivity.this, "谢谢您的反馈", Toast.LENGTH_SHORT).show();
						finish();
						MyActivityManager.getInstance().exit();
						PublishManager.getInstance().cancelPublish();
						break;
						
					case R.id.passengerrate_btn_ignore:
						ignore();
						MyActivityManager.getInstance().exit();
						break;
				}
			}
		};
	}

	protected void rate(){
		RatingBar ratingBar = (RatingBar)this.findViewById(R.id.rateBar_safe);               
		float safe = ratingBar.getRating();            
		ratingBar = (RatingBar)this.findViewById(R.id.rateBar_comfort);               
		float comfort = ratingBar.getRating();        
		ratingBar = (RatingBar)this.findViewById(R.id.rateBar_service);               
		float service = ratingBar.getRating();      
		// The price is the integer shown by the gallery item currently selected, so that view must
		// be a TextView holding only an integer.
		Gallery gallery = (Gallery)findViewById(R.id.passengerrate_gallery_price1);
		TextView text = (TextView) gallery.getSelectedView();  
		int price = Integer.parseInt(text.getText().toString());
		

		JSONObject passengerJS = new JSONObject();
		try {
			passengerJS.put("userID", Constant.CustomerIDValue);
			// A current publish overrides the trip ID passed in the bundle.
			if(PublishManager.getInstance().getPublish() != null){
				publishId = PublishManager.getInstance().getPublish().getId();
			}
			
			passengerJS.put("publishID", publishId);
			passengerJS.put("driverID", driverID);
			// Overall rate is the plain mean of the three ratings, e.g. 5, 4 and 3 give 12 / 3.0 =
			// 4.0.
			passengerJS.put("rate", (safe+comfort+service)/3.0);
			passengerJS.put("comment", "");
			passengerJS.put("saferate", safe);
			passengerJS.put("comfortrate", comfort);
			passengerJS.put("servicerate", service);
			passengerJS.put("price", price);
			
		} catch (JSONException e1) {
			// A JSONException only prints a trace, and the partly filled object is still sent
			// below.
			e1.printStackTrace();
		}
		
		try {
			// The reply is discarded, and each failure only prints a trace, so the caller goes on
			// to show the thank-you toast either way.
			new CommandSender().getJSonObj("writerate", passengerJS);
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void initButton() {
		Button btn = (Button)this.findViewById(R.id.passengerrate_btn_confirm);
		btn.setOnClickListener(ocl);
		btn = (Button)this.findViewById(R.id.passengerrate_btn_ignore);
		btn.setOnClickListener(ocl);
		
		Gallery gallery = (Gallery)findViewById(R.id.passengerrate_gallery_price1);  
		// Requires PublishManager to hold a publish, since its price is read without a null check.
		Publish p = PublishManager.getInstance().getPublish();
		int price = p.getPrice();
        // A trip price of 30 gives the adapter bounds 20 and 45, and position 10 is preselected
        // below.
        PriceAdapter adapter = new PriceAdapter(this,price - 10,price + 15); 
        gallery.setAdapter(adapter); 
        gallery.setSelection(10);
	}

	@Override
	protected void initHandler() {
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
 
		// Back sends the ignore request and exits all tracked activities before default handling
		// runs; other keys go to default handling only.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ignore();
			MyActivityManager.getInstance().exit();
		}

	    return super.onKeyDown(keyCode, event); 

    } 
	
	/**
	 * Sends the current publish's ID and the driver ID to "/submitignore", then shows a toast and
	 * finishes. Unlike rate, it has no fallback to the bundle's trip ID, so a current publish must
	 * exist.
	 */
	protected void ignore() {
		JSONObject json4CustomerSubmitServCancelJS = new JSONObject();
		try {
			json4CustomerSubmitServCancelJS.put("id",
					PublishManager.getInstance().getPublish().getId());
			json4CustomerSubmitServCancelJS.put("driverID", driverID);
		
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			new CommandSender().getResponse(
					"/submitignore", json4CustomerSubmitServCancelJS);

		} catch (ParseException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}	
		
		// The toast and finish run even when the request threw, because those exceptions are only
		// printed.
		Toast.makeText(RateDriverActivity.this, "您已忽略本次评价", Toast.LENGTH_SHORT).show();
		finish();
	}
}
