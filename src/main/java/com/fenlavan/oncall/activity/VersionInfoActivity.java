/*
 * Shows the installed app's version name and a return button that closes the screen. Below Ice
 * Cream Sandwich it also catches the Home key, switches to the home screen and posts a background
 * notification. initButton uses localversion from initPara and ocl from initListener, so both must
 * run before it.
 */
package com.fenlavan.oncall.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.fenlavan.oncall.helper.NotificationHelper;
import com.fenlavan.oncall.user.User;

public class VersionInfoActivity extends CActivity {

	String localversion = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.versioninfo);
		init();
	}
	
	/**
	 * 获得当前应用程序版本
	 */
	@Override
	protected void initPara() {
		PackageManager pm = getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(VersionInfoActivity.this.getPackageName(), 0);
			// localversion stays null when the package lookup fails.
			localversion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void initListener() {
		ocl = new View.OnClickListener() {

			public void onClick(View v) {
				switch(v.getId()){
				case R.id.versioninfo_btn_return:
					VersionInfoActivity.this.finish();
					break;
				}
			}
		};
	}

	@Override
	protected void initButton() {
		TextView tv_version = (TextView)findViewById(R.id.versioninfo_tv_version);
		tv_version.setText(localversion);
		
		Button bt = (Button)findViewById(R.id.versioninfo_btn_return);
		bt.setOnClickListener(ocl);
	}

	@Override
	protected void initHandler() {
		
	}
	
	
	
	
	

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// 不写这行， 就不发送home键消息
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
	}
	
	@Override	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean pressHomeKey = false;
		
		// Home starts the launcher in a new task and posts a notification chosen by user type: the
		// car icon for drivers, the passenger one otherwise. Returning true consumes the key, and
		// any other key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Log.d("hidige", "按下了home");
			
			//模拟一个Home键
			Intent main = new Intent(Intent.ACTION_MAIN);
			main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			main.addCategory(Intent.CATEGORY_HOME);
			//开启该activity  
			startActivity(main);  
			
			NotificationHelper nh		= new NotificationHelper();
			if(User.getMySelf().getType().equals(User.Type.driver)){
				nh.AddMainNotification(this, R.drawable.icon_car, 0, "嗨的哥打车正在后台运行", false);
			}else{
				nh.addPassengerBackgroundNotification(this, R.drawable.user, 0, "嗨的哥打车正在后台运行");
			}
			
			pressHomeKey = true;
		}else{
			pressHomeKey = super.onKeyDown(keyCode, event);
		}	
		return pressHomeKey;
	}
}
