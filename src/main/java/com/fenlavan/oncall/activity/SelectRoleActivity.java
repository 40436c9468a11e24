/*
 * Entry screen that sends an already-registered user straight to LoginManager's initial screen and
 * otherwise lets them choose driver or passenger. Before that choice it records the resources and
 * screen size in Constant. The choice sets the user's type, stores a customer ID whose leading
 * digit marks the role, and opens that role's first screen.
 */
package com.fenlavan.oncall.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.fenlavan.oncall.activity.direction.DirectionActivity;
import com.fenlavan.oncall.activity.driver.SearchPassengerActivity;
import com.fenlavan.oncall.user.LoginManager;
import com.fenlavan.oncall.user.User;

public class SelectRoleActivity extends CActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.selectrole);

		// These globals are set before the registration check, so they are filled even when this
		// screen finishes at once.
		Constant.res = this.getResources();
		getScreenSize();
		LoginManager mgr = LoginManager.getInstance(this);
		/*只有是一个新用户时才显示这个界面，否则直接登录*/ 
		if (mgr.hasRegister()) {
			Intent intent = new Intent();
			intent.setClass(this, mgr.getInitClass());
			startActivity(intent);
			finish();
		} else {
			init();
		}

}
	@Override
	protected void initPara() {
		
		}
	@Override
	protected void initListener() {
		ocl = new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				selectRole(arg0.getId());
			}
		};
	}
	/**
	 * Any id other than the driver button is treated as the passenger choice.
	 */
	protected void selectRole(int id) {
		Intent intent = new Intent();
		// 司机
		if (id == R.id.selectrole_imgbtn_driver) {
			User.getMySelf().setType(User.Type.driver);
			intent.setClass(SelectRoleActivity.this, SearchPassengerActivity.class);
			
			creatRandomCustomerID("2");//前缀1表示乘客   2表示司机
		}
		// 乘客
		else {
			User.getMySelf().setType(User.Type.passenger);
			intent.setClass(SelectRoleActivity.this, DirectionActivity.class);
			creatRandomCustomerID("1");//前缀1表示乘客   2表示司机
		}
		
		startActivity(intent);
		finish();

	}
	@Override
	protected void initButton() {
		ImageButton ibtn = (ImageButton) findViewById(R.id.selectrole_imgbtn_driver);
		ibtn.setOnClickListener(ocl);

		ImageButton ibtn1 = (ImageButton) findViewById(R.id.selectrole_imgbtn_passenger);
		ibtn1.setOnClickListener(ocl);
	}
	@Override
	protected void initHandler() {
		
		
	}
	protected void getScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		Constant.SCREEN_WIDTH = dm.widthPixels;
		Constant.SCREEN_HEIGHT = dm.heightPixels;
	}
	/**
	 * Stores a nine-digit customer ID whose first digit is the role prefix. The random part is
	 * (Math.random()*9+1)*10000000, which lies between 10000000 and 99999999. For example, prefix
	 * "2" with 12345678 gives 212345678, which still fits in an int.
	 */
	private void creatRandomCustomerID(String driverOrPassenger) {
		SharedPreferences sp = getSharedPreferences("FENLAVAN_ONCALL", MODE_PRIVATE);
		if (!sp.contains("randomCustomerID")) {
			//生成随机数
			int random=(int) ((Math.random()*9+1)*10000000);
			
			Integer randomCustomerID = Integer.valueOf (driverOrPassenger+random);
			
		
			SharedPreferences.Editor editor =sp.edit();
			editor.putInt("randomCustomerID", randomCustomerID);
			editor.commit();

		} else {
			String rID = Integer.valueOf(sp.getInt("randomCustomerID", 0)).toString();

			//判断是否有前缀   和登陆栏一致就不用生成了
			if (!rID.startsWith(driverOrPassenger)) {
				//随机生成一个randomID
				//生成随机数
				int random=(int) ((Math.random()*9+1)*10000000);
	
				Integer randomCustomerID =Integer.valueOf (driverOrPassenger+random);
				
				
				SharedPreferences.Editor editor =sp.edit();
				editor.putInt("randomCustomerID", randomCustomerID);
				editor.commit();
				
				Log.d("hidige", "重新生成了randomID,randomID = " + randomCustomerID);
			}
		}
	}
	@Override
	public void onAttachedToWindow() {
		 super.onAttachedToWindow();
		// 设为锁屏窗口类型，以便拦截home键
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
	}
	/**
	 * Home is swallowed and only logged; other keys take their normal path.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//home键屏蔽
				if ( keyCode == KeyEvent.KEYCODE_HOME) {
					Log.d("hidige","按下了home");
					return true;
				} else {
					return super.onKeyDown(keyCode, event);
				}
		
	}
}
