/*
 * Shows a nearby driver's greeting: the driver's name, car number, colour and type, the greeting
 * time and four star ratings, all read from the launching bundle. initPara copies the extras into
 * fields and initButton fills the views from them, so initPara has to run first. The call button
 * dials the driver through CallManager with the driver's id and phone and then closes the screen;
 * the return button only closes it.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlavan.oncall.activity.CActivity;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.helper.NotificationHelper;
import com.fenlavan.oncall.user.CallManager;
import com.fenlavan.oncall.user.User;

import java.util.Date;

public class ShowHiActivity extends CActivity {

	/**
	 * Passed to CallManager together with phone when the call button is pressed.
	 */
	String id;
	String phone;
	String name;
	double rate;
	double saferate;
	double servicerate;
	double comfortrate;
	String carcolor;
	String cartype;
	String carnum;
	String time;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hi_info);
		init();
	}
	@Override
	protected void initPara(){
		id = (String) getBundlePara("id");
		name = (String) getBundlePara("name");
		// The rating extras are cast to Double and unboxed into double fields, so they must be
		// present as Double values.
		rate = (Double) getBundlePara("rate");
		phone = (String) getBundlePara("phone");
		saferate = (Double) getBundlePara("saferate");
		servicerate = (Double) getBundlePara("servicerate");
		comfortrate = (Double) getBundlePara("comfortrate");
		carnum = (String) getBundlePara("carnum");
		cartype = (String) getBundlePara("cartype");
		carcolor = (String) getBundlePara("carcolor");
		Long t = (Long) getBundlePara("time");
		// t is taken as epoch milliseconds, and hours and minutes are read in local time, minutes
		// padded to two digits. For example, 09:05 shows as "9:05".
		Date to = new Date(t);
		time = to.getHours()+":"+String.format("%02d", to.getMinutes());
	}

	@Override
	protected void initListener() { 
		ocl = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.driverinfo_ib_call:
					CallManager cm = new CallManager();
					// The screen is closed right after the call is placed.
					cm.call(ShowHiActivity.this, id, phone);
					finish();
					break;
				
				case R.id.btn_return:
					finish();
					break;
					
				}
			}  

		};
	}
	@Override
	protected void initButton() {
		this.addListener(R.id.driverinfo_ib_call);
		this.addListener(R.id.btn_return);
		TextView tv_cNum = (TextView) findViewById(R.id.driverinfo_tv_carnum);
		tv_cNum.setText(this.carnum);
		TextView tv_cColor = (TextView) findViewById(R.id.driverinfo_tv_carcolor);
		tv_cColor.setText(this.carcolor);
		TextView tv_cTpye = (TextView) findViewById(R.id.driverinfo_tv_cartype);
		tv_cTpye.setText(this.cartype);
		TextView tv_msg = (TextView) findViewById(R.id.msg);
		// The greeting line combines the driver's name with the time formatted in initPara.
		tv_msg.setText("附近的"+this.name+"在 "+this.time+" 向您打招呼");
		ImageView iv_rate = (ImageView) findViewById(R.id.driverinfo_rate);
		// Each of the four ratings picks its own star image through setRateResource.
		this.setRateResource(iv_rate, this.rate);
		ImageView iv_Saferate = (ImageView) findViewById(R.id.driverinfo_saferate);
		this.setRateResource(iv_Saferate, this.saferate);
		ImageView iv_Servicerate = (ImageView) findViewById(R.id.driverinfo_servicerate);
		this.setRateResource(iv_Servicerate, this.servicerate);
		ImageView iv_Comforttate = (ImageView) findViewById(R.id.driverinfo_comfortrate);
		this.setRateResource(iv_Comforttate, this.comfortrate);
		
	}

	@Override
	protected void initHandler() {
		
	}
	/**
	 * Buckets a rating into one to five stars, with each upper bound inclusive: 0 and 1.0 give one
	 * star, 3.5 gives four, and 5.0 gives five. Values below 0 or above 5 match no branch, so the
	 * image stays as the layout set it.
	 */
	public void setRateResource(ImageView iv_rate, Double rate) {
		if (rate >= 0 && rate <= 1) {
			iv_rate.setImageResource(R.drawable.rate_1star);
		} else if (rate > 1 && rate <= 2) {
			iv_rate.setImageResource(R.drawable.rate_2star);
		} else if (rate > 2 && rate <= 3) {
			iv_rate.setImageResource(R.drawable.rate_3star);
		} else if (rate > 3 && rate <= 4) {
			iv_rate.setImageResource(R.drawable.rate_4star);
		} else if (rate > 4 && rate <= 5) {
			iv_rate.setImageResource(R.drawable.rate_5star);
		} 
	}

	@Override
	public void onAttachedToWindow() 
	{ 
	    super.onAttachedToWindow(); 
	  
	    // Same pre-API-14 keyguard window type as the other passenger screens, so the HOME key
	    // reaches onKeyDown.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	    	this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD); 
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// HOME opens the home screen and posts a background notification chosen by user type, and
		// returns true so the platform does not handle the key again.
		if (keyCode == KeyEvent.KEYCODE_HOME ){//如果是HOME键
            Log.d("hidige", "按下了home");
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
            NotificationHelper notificationHelper = new NotificationHelper();
            if (User.getMySelf().getType().equals(User.Type.driver)) {
            	 notificationHelper.AddMainNotification(ShowHiActivity.this, R.drawable.icon_car,0,"嗨的哥打车正在后台运行",false);
			}else{
				notificationHelper.addPassengerBackgroundNotification(ShowHiActivity.this, R.drawable.user, 0, "嗨的哥打车正在后台运行");
			}
            
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
	} 
}
