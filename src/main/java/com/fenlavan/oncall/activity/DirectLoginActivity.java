/*
 * The login screen. When it is opened with needToast set, it shows a prompt and resets a static
 * timer in NotificationHelper. It then registers itself with MyActivityManager before init. The
 * login button sends the typed phone and password to LoginManager. On success, AfterLogin routes
 * to the search screen that fits the user's type. The two register buttons open either a
 * quick-register dialog or a full registration form. Pressing Home backgrounds the app and posts a
 * notification.
 */
package com.fenlavan.oncall.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.fenlavan.oncall.activity.driver.SearchPassengerActivity;
import com.fenlavan.oncall.activity.passenger.SearchDriverActivity;
import com.fenlavan.oncall.helper.DialogHelper;
import com.fenlavan.oncall.helper.MyActivityManager;
import com.fenlavan.oncall.helper.NotificationHelper;
import com.fenlavan.oncall.user.LoginManager;
import com.fenlavan.oncall.user.User;

public class DirectLoginActivity extends CActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_new);
		
		// The extra defaults to false, so an ordinary launch skips the toast and the timer reset.
		if(getIntent().getBooleanExtra("needToast", false)){
			Toast.makeText(this, "登录后才能与乘客联系", Toast.LENGTH_LONG).show();
			// unregisterDriver_timer is static, so this reset is seen by every other user of
			// NotificationHelper.
			NotificationHelper.unregisterDriver_timer = 0;
		}
		
		// Registration happens before init, so the activity is tracked even before its views are
		// wired.
		MyActivityManager.getInstance().addActivity(this);
		init();
	}

	@Override
	protected void initPara() {
		
	}

	@Override
	protected void initListener() {
		ocl = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.btn_login:    //app登录
					LoginManager loginMgr = LoginManager.getInstance(DirectLoginActivity.this);
					String phone = ((EditText)findViewById(R.id.edit_phone)).getText().toString();
					String password = ((EditText)findViewById(R.id.edit_password)).getText().toString();
					// login returns a plain boolean. Any failure shows the same wrong-credentials
					// toast.
					if(loginMgr.login(phone,password)){
						AfterLogin();
					}else{
						Toast.makeText(DirectLoginActivity.this,"用户名密码错误", Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.btn_fast:    //打开快速注册界面
					DialogHelper dh = new DialogHelper(DirectLoginActivity.this);
					// The dialog is given this activity as its context.
					dh.AKeyRegisterDialog(DirectLoginActivity.this);
					
					break;
				case R.id.btn_slow:    //打开原来的注册界面
					// User type picks the registration form: drivers get RegisterDriverActivity,
					// every other type, and a null one, RegisterActivity.
					if(User.getMySelf().getType() == User.Type.driver)
						startIntent(RegisterDriverActivity.class,null);
					else
						startIntent(RegisterActivity.class,null);
				}
			}
		};
	}

	@Override
	protected void initButton() {
		// These three IDs are the ones handled by the switch in initListener.
		addListener(R.id.btn_login);
		addListener(R.id.btn_fast);
		addListener(R.id.btn_slow);
	}

	@Override
	protected void initHandler() {
		
	}

	/**
	 * 登录后的操作
	 */
	private void AfterLogin() {
		// A passenger goes to SearchDriverActivity and a driver to SearchPassengerActivity, both
		// with fromLogin=true. Any other value, including null, just closes the screen.
		User.Type myType = User.getMySelf().getType();
		if(myType != null && myType == User.Type.passenger){  //做为乘客登录了
			Intent intent = new Intent();
			intent.setClass(this, SearchDriverActivity.class);
			intent.putExtra("fromLogin", true);
			startActivity(intent);
			// Finishing removes the login screen, so Back from the search screen does not return
			// here.
			finish();
		}else if(myType == User.Type.driver){   //做为司机登录了
			Intent intent = new Intent();
			intent.setClass(this, SearchPassengerActivity.class);
			intent.putExtra("fromLogin", true);
			startActivity(intent);
			finish();
		}else{    //User.getMySelf.getType()为null
			finish();
		}
	}
	
	/*
     * Activity出现在HOME的上面；
     * 
     */
    @Override
    public void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD); 
    }
    
    /**
     * 当按下Home键就跳到后台，并且设置Notification来回到此程序；
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if(keyCode == KeyEvent.KEYCODE_HOME){
    		Log.d("hidige", "按下了home");
    		Intent home = new Intent(Intent.ACTION_MAIN);  
    		home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		home.addCategory(Intent.CATEGORY_HOME);
    		startActivity(home);
    		
    		/*添加后台运行通知*/
    		NotificationHelper nh = new NotificationHelper();
    		// Comparing with == rather than equals lets a null type fall through to the passenger
    		// notification without throwing.
    		if(User.getMySelf().getType() == User.Type.driver)
    			nh.AddMainNotification(this, R.drawable.icon_car, 0, "嗨的哥打车正在后台运行",false);
    		else
    			nh.addPassengerBackgroundNotification(this, R.drawable.user, 0, "嗨的哥打车正在后台运行");
    		
    		return true;
    	}
    	else{
    		return super.onKeyDown(keyCode, event);
    	}    
    }	
}
