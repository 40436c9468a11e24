/*
 * Shows a dialog that asks the user to rate a finished call, then reports the choice to the
 * server. The caller's intent supplies the driver id and name, the call time, the direction and
 * the call id; initPara reads them, and initButton puts them on screen and registers the submit
 * and ignore buttons. Submitting sends the three star ratings and their mean as writerate, and
 * ignoring sends the call id as submitignore. Both paths show a toast, finish and then call
 * MyActivityManager's exit. Back acts as ignore, and Home sends the app to the launcher and posts
 * a background notification.
 */
package com.fenlavan.oncall.activity.passenger;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlavan.oncall.activity.CActivity;
import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.communicate.CommandSender;
import com.fenlavan.oncall.helper.MyActivityManager;
import com.fenlavan.oncall.helper.NotificationHelper;
import com.fenlavan.oncall.user.User;

import java.io.IOException;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class NeverRateCallRecordDialog extends CActivity {

	TextView tv;
	Intent intent_come;
	/**
	 * Kept as the raw extra string and sent unchanged in the rating.
	 */
	String driverID;
	String driverName;
	String time;
	boolean youCall;
	Integer callID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.neverratedialog_for_call);
		init();
	}

	@Override
	protected void initPara() {
		intent_come = getIntent();
		driverID = intent_come.getStringExtra("dstID");
		driverName = intent_come.getStringExtra("dstName");
		time = intent_come.getStringExtra("time");
		// A missing youCall extra counts as an outgoing call, and a missing callID becomes 0.
		youCall = intent_come.getBooleanExtra("youCall", true);
		callID=intent_come.getIntExtra("callID", 0);
	}

	@Override
	protected void initListener() {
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
	protected void initButton() {
		// tv is reused for three views; the values shown here must already have been filled by
		// initPara.
		tv = (TextView) findViewById(R.id.neverrate_tv_drivername);
		tv.setText(driverName);
		tv = (TextView) findViewById(R.id.neverrate_tv_date);
		tv.setText(time);
		tv = (TextView) findViewById(R.id.neverrate_tv_state);
		if (youCall) {
			tv.setText("呼出");
		} else {
			tv.setText("呼入");
		}
		// These two ids are the cases handled by the switch in ocl.
		addListener(R.id.neverrate_bt_submit);
		addListener(R.id.neverrate_bt_ignore);
	}

	@Override
	protected void initHandler() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // Back with no repeat runs ignore, which finishes the dialog. The key then still reaches
		 // super.onKeyDown, because only the Home branch returns early.
		 if ((keyCode == KeyEvent.KEYCODE_BACK)&& event.getRepeatCount() == 0) 
		   { 
			 ignore();
		    } 
		//监听Home键
	    if(keyCode == KeyEvent.KEYCODE_HOME) {
	        Log.d("hidige", "按下了home");
	        Intent intent = new Intent(Intent.ACTION_MAIN);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addCategory(Intent.CATEGORY_HOME);
	        startActivity(intent);
	        
			NotificationHelper nh = new NotificationHelper();
	        
	    	// The notification style depends on whether the signed-in user is a driver or a
	    	// passenger.
	    	if(User.getMySelf().getType().equals(User.Type.driver))
	    		nh.AddMainNotification(this, R.drawable.icon_car, 0, "嗨的哥打车正在后台运行", false);
	    	else
	    		nh.addPassengerBackgroundNotification(this, R.drawable.user, 0, "嗨的哥打车正在后台运行");
	        
	    	
	        return true;//表示已经处理完毕，按键不往下传
	    }else
	    	return super.onKeyDown(keyCode, event);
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
			json.put("callID", callID);
			json.put("driverID", driverID);
			// The overall rate is the plain mean of the three bars; for example, 4, 5 and 3 give
			// 4.0.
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
			// The reply is discarded and failures are only logged, so the thank-you toast and exit
			// run whether or not the rating reached the server.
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
		MyActivityManager.getInstance().exit();
	}

	private void ignore() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", callID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// As in rate, the outcome of submitignore does not change what follows.
			new CommandSender().getResponse("submitignore", json);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Toast.makeText(this, "您已忽略对" + driverName + "的评价。", Toast.LENGTH_SHORT)
				.show();
		finish();
		MyActivityManager.getInstance().exit();
	}
	@Override
	public void onAttachedToWindow() { 
	super.onAttachedToWindow(); 
	// Before Android 4.0 the window type is set here, after the window is attached, and again on
	// every attach. The Home branch in onKeyDown depends on the key reaching this window.
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
	} 
}
