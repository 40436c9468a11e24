/*
 * Lets a driver choose an income amount from a price gallery and submit it for the current
 * publish. initButton fills the gallery with a range around the publish's price and attaches ocl,
 * so initListener must build ocl first. On a click, the listener packs the driver id, publish id
 * and selected amount into JSON, disables the button and hands the JSON to SubmitIncomeTask. The
 * task's outcome either closes the dialog with a result code or re-enables the button.
 */
package com.fenlavan.oncall.activity.driver;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlavan.oncall.activity.CActivity;
import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.adapter.PriceAdapter;
import com.fenlavan.oncall.communicate.CommandSender;
import com.fenlavan.oncall.publich.Publish;
import com.fenlavan.oncall.publich.PublishManager;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomeDialog extends CActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.income);
        init();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}

	@Override
	protected void initPara() {
		
	}

	@Override
	protected void initListener() {
		ocl = new View.OnClickListener(){

			public void onClick(View arg0) {
			
				//提交收入到服务器
				JSONObject json=new  JSONObject();
				try {
					json.put("driverID", Constant.CustomerIDValue);
					json.put("publishID", PublishManager.getInstance().getPublish().getId());
					Gallery gallery = (Gallery)findViewById(R.id.gallery_price);
					// The selected gallery view must be a TextView, and its text is sent as it is
					// shown.
					json.put("income", ((TextView)(gallery.getSelectedView())).getText().toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The request runs in SubmitIncomeTask; the button waits for its answer.
				arg0.setEnabled(false);
				new SubmitIncomeTask().execute(json);
				
			}
			
		};
	}

	/**
	 * Submits the income off the UI thread. Only an answered submission sets the result and
	 * finishes; a network or parsing failure is shown and the dialog stays for another try.
	 */
	private class SubmitIncomeTask extends AsyncTask<JSONObject, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(JSONObject... params) {
			CommandSender instance=new  CommandSender() ;
			
			try {
				// null: the answer was not a JSON object
				return instance.getJSonObj("submitincome",params[0]) != null;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Every caught exception ends here, so all failures report false.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// This result code tells the caller that the income was submitted.
				setResult(Constant.RETURN_FROM_PRICEDIALOG);
				finish();
			} else {
				Toast.makeText(IncomeDialog.this, "通信失败，请检查网络连接！", Toast.LENGTH_SHORT).show();
				// Re-enabling the button lets the user retry after a failure.
				findViewById(R.id.btn_confirm).setEnabled(true);
			}
		}
	}

	@Override
	protected void initButton() {
		Gallery gallery = (Gallery) findViewById(R.id.gallery_price);
		
		PublishManager publishMgr = PublishManager.getInstance();
		Publish publish = publishMgr.getPublish();
		
		int price = publish.getPrice();
		int minPrice;
		
		// Worked example: a price of 50 gives a range from 40 to 70, and a price of 20 gives a
		// range from 10 to 40.
		if(price > 30){
			minPrice = price - 10;
		}
		else{
			minPrice = 10;
		}
		
		PriceAdapter adapter = new PriceAdapter(this, minPrice, price+20);
		gallery.setAdapter(adapter);
		// The position is the price's offset from minPrice, which is 10 for both examples above.
		gallery.setSelection(price-minPrice);
		
		Button button = (Button) findViewById(R.id.btn_confirm);
		button.setOnClickListener(ocl);
	}

	@Override
	protected void initHandler() {
		
	}

}
