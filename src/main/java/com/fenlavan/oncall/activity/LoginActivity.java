/*
 * Login screen. At click time it reads the phone and password fields and passes them to
 * LoginManager. On success it returns Constant.RETURN_FROM_LOGIN to the caller and closes. One
 * register button opens a DialogHelper dialog and the other starts RegisterActivity. Drivers see
 * neither button. Home is consumed the same way as on the other screens: the launcher opens and a
 * notification chosen by user type is posted.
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

import com.fenlavan.oncall.helper.DialogHelper;
import com.fenlavan.oncall.helper.NotificationHelper;
import com.fenlavan.oncall.user.LoginManager;
import com.fenlavan.oncall.user.User;

public class LoginActivity extends CActivity{

	/**
	 * Public and static, set to the current instance in onCreate, so any class can reach the login
	 * screen.
	 */
	public static LoginActivity me_loginActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature to come before setContentView and throws if the
		// order is reversed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		me_loginActivity = this;
		setContentView(R.layout.login_new);
		// No data is loaded first, so init() runs directly here.
		init();
	}

	@Override
	protected void initPara() {
		
	}

	@Override
	protected void initListener() {
		
		ocl = new View.OnClickListener(){
			public void onClick(View v) {
				// One listener serves all three buttons registered in initButton and dispatches on
				// the view ID. Any other ID does nothing.
				switch(v.getId()){
				case R.id.btn_login:
					LoginManager loginMgr = LoginManager.getInstance(LoginActivity.this);
					String phone = ((EditText)findViewById(R.id.edit_phone)).getText().toString();
					String password = ((EditText)findViewById(R.id.edit_password)).getText().toString();
					// login runs synchronously inside the click, and its boolean alone decides
					// between closing and the toast.
					boolean ret = loginMgr.login(phone, password);
					if(ret ==  true){
						// Success reports RETURN_FROM_LOGIN to the caller and closes the screen. On
						// failure the screen stays open and shows a toast.
						setResult(Constant.RETURN_FROM_LOGIN);
						finish();
					}
					else {
						Toast.makeText(LoginActivity.this, "用户名密码错误", Toast.LENGTH_SHORT).show();
					}	
					
					
					break;
				
				case R.id.btn_fast:
					
					DialogHelper dh = new DialogHelper(LoginActivity.this);
					dh.AKeyRegisterDialog(LoginActivity.this);
					break;
				
				case R.id.btn_slow:			
										
					startIntent(RegisterActivity.class, null);
					
					break;
				
				default:
					break;
				}
			}
		};
	}

	@Override
	protected void initButton() {
		addListener(R.id.btn_login);
		addListener(R.id.btn_fast);
		addListener(R.id.btn_slow);
		
		// Drivers keep only the login button. Both register buttons and tv_type are set GONE, so
		// they take no layout space.
		if(User.getMySelf().getType().equals(User.Type.driver)) {
			hideView(R.id.btn_fast);
			hideView(R.id.btn_slow);
			hideView(R.id.tv_type);
		}
		
	}

	@Override
	protected void initHandler() {
		
	}
	
	private void hideView(int viewID) {
		this.findViewById(viewID).setVisibility(View.GONE);
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			getWindow().setType(
	    	WindowManager.LayoutParams.TYPE_KEYGUARD);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Same Home handling as HistoryActivity: start the launcher, post the notification for the
		// user type, and return true.
		if(keyCode == KeyEvent.KEYCODE_HOME) {
			Log.d("hidige", "按下了home");
			Intent i= new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			
			NotificationHelper nh = new NotificationHelper();
			if(User.getMySelf().getType().equals(User.Type.driver))
				nh.AddMainNotification(this, R.drawable.icon_car, 0, "嗨的哥打车正在后台运行",false);
			else
				nh.addPassengerBackgroundNotification(this, R.drawable.user, 0, "嗨的哥打车正在后台运行");

			ret = true;
		}else{
			ret = super.onKeyDown(keyCode, event); 
		}				 
		return ret;
	}
	
}
