/*
 * Shows a rating dialog for an unrated publish record handed over through Deliver.obj4 and reports
 * the result to the server. Only the first record of that array is shown and acted on; onCreate
 * picks it before init runs. initlistener must run before initButton, because initButton gives ocl
 * to both buttons. Submit sends the three ratings and their mean as writerate, and ignore sends
 * the publish id as submitignore; both show a toast and finish without reading the reply. Back
 * counts as ignore.
 */
package com.fenlavan.oncall.activity.passenger;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.activity.Deliver;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.communicate.CommandSender;
import com.fenlavan.oncall.user.NeverRatePublish;

import java.io.IOException;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class NeverRatePublishDialog_new extends Activity {

	TextView tv_drivername;
	TextView tv_date;
	TextView tv_starttime;
	TextView tv_endtime;
	TextView tv_desitination;
	Button bt_submit;
	Button bt_ignore;

	String driverID;
	String publishId;

	View.OnClickListener ocl;

	NeverRatePublish[] nrpArray;
	NeverRatePublish theFirstNrp;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.neverratedialog);
		// The cast and the index assume obj4 holds a non-empty NeverRatePublish array; an empty
		// one throws here.
		nrpArray = (NeverRatePublish[]) Deliver.obj4;
		theFirstNrp = nrpArray[0];
		init();
	}

	private void init() {
		initlistener();
		initButton();
	}

	private void initButton() {
		tv_drivername = (TextView) findViewById(R.id.neverrate_tv_drivername);
		tv_drivername.setText(theFirstNrp.getDrivername());
		tv_date = (TextView) findViewById(R.id.neverrate_tv_date);
		// The date comes from the end time. getYear counts from 1900 and getMonth from 0, so a
		// month value of 0 shows as 1.
		tv_date.setText(theFirstNrp.getEndTime().getYear() + 1900 + "年"
				+ (theFirstNrp.getEndTime().getMonth() + 1) + "月"
				+ theFirstNrp.getEndTime().getDate() + "日");
		tv_starttime = (TextView) findViewById(R.id.neverrate_tv_starttime);
		// Minutes and seconds are zero-padded, so 09:05:03 shows as 9:05:03.
		tv_starttime.setText(theFirstNrp.getStartTime().getHours() + ":"
				+ String.format("%02d", theFirstNrp.getStartTime().getMinutes()) + ":"
				+ String.format("%02d", theFirstNrp.getStartTime().getSeconds()));
		tv_endtime = (TextView) findViewById(R.id.neverrate_tv_endtime);
		tv_endtime.setText(theFirstNrp.getEndTime().getHours() + ":"
				+ String.format("%02d", theFirstNrp.getEndTime().getMinutes()) + ":"
				+ String.format("%02d", theFirstNrp.getEndTime().getSeconds()));
		bt_submit = (Button) findViewById(R.id.neverrate_bt_submit);
		bt_submit.setOnClickListener(ocl);
		bt_ignore = (Button) findViewById(R.id.neverrate_bt_ignore);
		bt_ignore.setOnClickListener(ocl);

	}

	protected void rate() {
		RatingBar rb = (RatingBar) findViewById(R.id.neverrate_rateBar_safe);
		float saferate = rb.getRating();
		rb = (RatingBar) findViewById(R.id.neverrate_rateBar_comfort);
		float comfortrate = rb.getRating();
		rb = (RatingBar) findViewById(R.id.neverrate_rateBar_service);
		float servicerate = rb.getRating();
		// JSON
		JSONObject json = new JSONObject();
		try {
			json.put("userID", Constant.CustomerIDValue);
			// Both ids are sent as strings here, while ignore sends the publish id as whatever
			// object getPublishID returns.
			publishId = theFirstNrp.getPublishID().toString();
			driverID = theFirstNrp.getDriverID().toString();
			json.put("publishID", publishId);
			json.put("driverID", driverID);
			// The rate is the mean of the three bars; for example, 5, 4 and 3 give 4.0.
			double rate = (saferate + comfortrate + servicerate) / 3.0;
			json.put("rate", rate);
			json.put("comment", "");
			json.put("saferate", saferate);
			json.put("comfortrate", comfortrate);
			json.put("servicerate", servicerate);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// The response and any failure are ignored, so the toast and finish always follow.
			new CommandSender().getJSonObj("writerate", json);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Toast.makeText(this, "谢谢您的反馈", Toast.LENGTH_SHORT).show();
		finish();
	}

	private void ignore() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", theFirstNrp.getPublishID());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			new CommandSender().getResponse("submitignore", json);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Toast.makeText(this,
				"您已忽略对" + theFirstNrp.getDrivername() + "的评价。",
				Toast.LENGTH_SHORT).show();
		finish();
	}

	private void initlistener() {
		ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.neverrate_bt_submit:
					rate();
					break;
				case R.id.neverrate_bt_ignore:
					ignore();
					break;

				default:
					break;
				}
			}
		};

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// ignore has already finished the activity before the back key is passed on to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			ignore();
		}
		return super.onKeyDown(keyCode, event);
	}
}
