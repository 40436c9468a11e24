/*
 * Shows one driver's details on a title-less screen and lets the passenger contact that driver.
 * Values come from the launching bundle through getBundlePara in initPara and are stored in
 * fields. initButton then writes them into the layout's text views and rating images, so initPara
 * has to run first. One shared click listener handles two buttons. The return button sets
 * RETURN_FROM_DRIVERINFODIALOG as the result and finishes; the call button either dials through
 * CallManager or, for the fixed phone string tested in onClick, greets the driver or opens the
 * login screen. A Home key press becomes a jump to the launcher plus a background notification.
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
import android.widget.Toast;

import com.fenlavan.oncall.activity.CActivity;
import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.activity.DirectLoginActivity;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.helper.NotificationHelper;
import com.fenlavan.oncall.user.CallManager;
import com.fenlavan.oncall.user.CommunicateManager;
import com.fenlavan.oncall.user.LoginManager;
import com.fenlavan.oncall.user.User;

import java.util.ArrayList;
import java.util.List;

public class DriverInfoDialog extends CActivity {
	
	String name;
	/**
	 * Overall and per-category ratings. initPara fills them from Double bundle values, and
	 * setRateResource draws each one as a star image.
	 */
	double rate;
	double saferate;
	double servicerate;
	double comfortrate;
	String id;
	List<Double> list_rates = new ArrayList<Double>();
	String carnum;
	String carcolor;
	String cartype;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.driverinfo_new);
		init();
	}
	
	/**
	 * Driver phone from the bundle, read in the click listener. It must be non-null by the time
	 * the call button is pressed, or the equals call throws.
	 */
	String phone;
	@Override
	protected void initListener() {
		ocl = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.btn_return:
		    		setResult(Constant.RETURN_FROM_DRIVERINFODIALOG);
					finish();
					break;
				case R.id.driverinfo_ib_call:
					// On a match with this fixed string there is no number to dial. A registered
					// user then greets the driver by numeric id, and an unregistered one is sent
					// to DirectLoginActivity. id must parse as a decimal integer, or
					// Integer.valueOf throws NumberFormatException.
					if(phone.equals("00000000000")){
						LoginManager loginMgr = LoginManager.getInstance(DriverInfoDialog.this);
						if(loginMgr.hasRegister()){
							Toast.makeText(DriverInfoDialog.this, "该司机尚未注册",
									Toast.LENGTH_SHORT).show();
						    CommunicateManager comMgr =  CommunicateManager.getInstance(DriverInfoDialog.this);
		    			    comMgr.sayHiToUser(Integer.valueOf(id));
						}else{
							Intent intent = new Intent();
							intent.setClass(DriverInfoDialog.this, DirectLoginActivity.class);
							startActivity(intent);
							Toast.makeText(DriverInfoDialog.this, "请先登录",
									Toast.LENGTH_SHORT).show();
						}
					}else{
						CallManager callMgr = new CallManager();
						callMgr.call(DriverInfoDialog.this, id, phone);
					}
					// Runs after every call-button branch, so the dialog closes whether a call, a
					// greeting or the login screen follows.
					finish();
					break;
				}
			}
		};
	}

	@Override
	protected void initButton() {
		addListener(R.id.driverinfo_ib_call);
		addListener(R.id.btn_return);
		
		TextView text = (TextView)this.findViewById(R.id.text_name);
		text.setText(name);
		
		TextView text1 = (TextView)this.findViewById(R.id.driverinfo_tv_carnum);
		text1.setText(carnum);
		
		TextView text2 = (TextView)this.findViewById(R.id.driverinfo_tv_carcolor);
		text2.setText(carcolor);
		
		TextView text3 = (TextView)this.findViewById(R.id.driverinfo_tv_cartype);
		text3.setText(cartype);
		
		ImageView iv = (ImageView)this.findViewById(R.id.driverinfo_rate);
		setRateResource(iv, this.rate);
		
		ImageView iv1 = (ImageView)this.findViewById(R.id.driverinfo_saferate);
		setRateResource(iv1, this.saferate);
		
		ImageView iv2 = (ImageView)this.findViewById(R.id.driverinfo_servicerate);
		setRateResource(iv2, this.servicerate);
		
		ImageView iv3 = (ImageView)this.findViewById(R.id.driverinfo_comfortrate);
		setRateResource(iv3, this.comfortrate);
		
	}
	
	@Override
	protected void initPara() {
		id = (String) this.getBundlePara("id");
		name = (String) this.getBundlePara("name");
		// Each rating key must hold a Double. A missing key gives null, and unboxing null into the
		// double field throws NullPointerException.
		rate = (Double) this.getBundlePara("rate");
		phone = (String) this.getBundlePara("phone");
		saferate = (Double) this.getBundlePara("saferate");
		servicerate = (Double) this.getBundlePara("servicerate");
		comfortrate = (Double) this.getBundlePara("comfortrate");
		carnum = (String) this.getBundlePara("carnum");
		cartype = (String) this.getBundlePara("cartype");
		carcolor = (String) this.getBundlePara("carcolor");
	}

	@Override
	protected void initHandler() {

	}
	
	/**
	 * Maps a rating to one of five star images by bands: [0,1] is one star, then (1,2], (2,3],
	 * (3,4] and (4,5]. For example, 3.5 falls in (3,4] and shows four stars. Values below 0, above
	 * 5 or NaN match no band and leave the current image unchanged.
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
	
	/**
	 * Below API 14 the window type is switched to TYPE_KEYGUARD. On those platform versions this
	 * lets KEYCODE_HOME reach onKeyDown.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// keyguard window type
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监听点击home键事件
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Log.d("hidige","按下了home");
			// Home is consumed: the launcher starts in a new task, then a "running in background"
			// notification is posted. The driver or passenger variant is chosen by the signed-in
			// user's type, and returning true stops default handling. Other keys go to the
			// superclass.
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			
			NotificationHelper nh = new NotificationHelper();
			if(User.getMySelf().getType().equals(User.Type.driver)){
				nh.AddMainNotification(DriverInfoDialog.this, R.drawable.icon_car, 0, "嗨的哥打车正在后台运行", false);
			}else{
				nh.addPassengerBackgroundNotification(DriverInfoDialog.this, R.drawable.user, 0, "嗨的哥打车正在后台运行");
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
