/*
 * Runs the registration screen: it reads the form fields when needed, checks them and submits them
 * through LoginManager. A verification-code request runs on a background thread and reports back
 * through handler, which shows a result dialog and dismisses the progress dialog. On success,
 * handler starts the 60-second countdown thread that the click prepared, so the countdown and the
 * button state both depend on that message. After a successful registration or Sina Weibo login,
 * the user type chooses the next screen. Pressing Home is intercepted to show the launcher and
 * post a background notification.
 */
package com.fenlavan.oncall.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.fenlavan.oncall.activity.driver.SearchPassengerActivity;
import com.fenlavan.oncall.activity.passenger.SearchDriverActivity;
import com.fenlavan.oncall.helper.CustomDialog;
import com.fenlavan.oncall.helper.CustomDialog.AlertType;
import com.fenlavan.oncall.helper.MySinaWeiboManager;
import com.fenlavan.oncall.helper.NotificationHelper;
import com.fenlavan.oncall.user.LoginManager;
import com.fenlavan.oncall.user.User;

/**
 * 注册界面Activity
 * 
 * */
public class RegisterActivity extends CActivity {

	/**
	 * Built in initHandler and tied to the looper of the thread that runs it. Background results
	 * and every countdown tick after the first arrive here, so dialog and TextView changes happen
	 * on that thread.
	 */
	Handler handler;
	/**
	 * Seconds left in the countdown. The click resets it to 60 and the countdown Runnable
	 * decrements it.
	 */
	int time;
	/**
	 * Holds the get-code TextView. It is disabled when a send succeeds and re-enabled when the
	 * countdown ends.
	 */
	TextView tv_temp;
	Thread thread;
	MySinaWeiboManager sinaMgr;
	/**
	 * User type captured once in initPara. register and onActivityResult branch on this snapshot.
	 */
	User.Type type;
	LocationManager locationManager;
	
	ProgressDialog progressDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题栏
		setContentView(R.layout.register_new);
		init();

	}

	@Override
	protected void initPara() {
		type = User.getMySelf().getType();
	}

	@Override
	protected void initListener() {
		ocl = new OnClickListener() {

			@Override
			public void onClick(View v) {

				switch (v.getId()) {
				case R.id.btn_login:
					startIntent(LoginActivity.class, null);
					break;
				case R.id.textView_getVerifyNum: // 点击后获取验证码
					// verifyPhoneNum shows its own dialog for a bad number, so nothing is sent and
					// no countdown is prepared.
					if(!verifyPhoneNum()){
						break;
					}
					tv_temp = (TextView) v;
					progressDialog = ProgressDialog.show(RegisterActivity.this, null, "短信发送中...");
					// start new thread to send http request
					new Thread(new Runnable() {
						// MESSAGE_PGBAR_DISMISS is sent after getVerifyNum has queued MESSAGE_PGBAR_FAILD
						// or MESSAGE_PGBAR_SUCCESS, so the result dialog is handled before the
						// progress dialog is dismissed.
						public void run() {
							getVerifyNum();
							Message msg_pgBar = new Message();
							msg_pgBar.what = Constant.MESSAGE_PGBAR_DISMISS;
							handler.sendMessage(msg_pgBar);
						}
					}).start();
					// Countdown is prepared here but only started by MESSAGE_PGBAR_SUCCESS, so it runs only
					// after the code was actually sent. A fresh Thread is built on every click
					// because a Thread can be started once.
					time = 60;
					thread = new Thread();
					thread = new Thread(new Runnable() {
						public void run() {
							Message msg = new Message();
							msg.what = Constant.MESSAGE_VERIFY;
							msg.arg1 = time;
							handler.sendMessage(msg);
							time--;
							// Trace from 60: the ticks send 60 down to 0, then -1, which restores
							// the original label. After -1 is sent, time becomes -2, the loop
							// stops and the button is enabled again. The first tick runs on the
							// new thread and later ones run through handler.postDelayed.
							if (time >= -1)
								handler.postDelayed(this, 1000);
							else // 时间结束启用获取验证码功能
								tv_temp.setEnabled(true);
						}
					});
					break;

				case R.id.register_btn_register: // 注册
					register(); // 判断是否可以注册
					break;
				case R.id.ib_sinaweibo_login: // 新浪微博登陆
					sinaMgr = MySinaWeiboManager.getInstance();
					sinaMgr.login(RegisterActivity.this, RegisterActivity.this);
					break;
				default:
					break;
				}

			}

		};

	}

	
	/**
	 * Runs on the background thread started by the click. It only reads the phone field and
	 * reports through handler, leaving all UI work to handleMessage.
	 */
	protected void getVerifyNum() {
		TextView tv = (TextView)findViewById(R.id.register_text_phone);	
		String phoneNumber = tv.getText().toString();
		boolean verify = LoginManager.getInstance(this).getVerifyNum(phoneNumber); // true sending,false fail
		if(!verify){
			Message msg = new Message();
			msg.what = Constant.MESSAGE_PGBAR_FAILD;
			handler.sendMessage(msg);
		}else{
			Message msg = new Message();
			msg.what = Constant.MESSAGE_PGBAR_SUCCESS;
			handler.sendMessage(msg);
		}
		
	}

	/**
	 * Checks run in order: any empty required field, a code shorter than 4 characters, an ID field
	 * shorter than 4, then a phone number that is too short or lacks a leading 1. The first
	 * failure shows its dialog and nothing is submitted. The referral code is optional and is
	 * never checked.
	 */
	protected void register() {
		
		TextView tv = (TextView)findViewById(R.id.register_text_name);	
		String name = tv.getText().toString();
		tv = (TextView)findViewById(R.id.register_text_phone);
		String phoneNumber = tv.getText().toString();
		tv = (TextView)findViewById(R.id.register_text_carNumber);
		String carNumber = tv.getText().toString();
		tv = (TextView)findViewById(R.id.register_text_verification);
		String verifyNumber = tv.getText().toString();		
		tv = (TextView)findViewById(R.id.register_text_referralcode);
		String referralCode_Str = tv.getText().toString();	
		
		if (checkNullData(name, phoneNumber, carNumber, verifyNumber)) {
			if (verifyNumber.length() < 4)
				showConfirmDialog("请填写四位验证码");
			else if (carNumber.length() < 4)
				showConfirmDialog("请正确填写您的身份证号后四位");
			else if (phoneNumber.length() >= 11 && phoneNumber.startsWith("1")) {
				/* 提交数据 */
				LoginManager loginMgr = LoginManager.getInstance(this);
				int resultCode = loginMgr.register(phoneNumber, type, name, carNumber, carNumber, verifyNumber, null, null,null,referralCode_Str);
			
				
					// Results 1, 2 and 3 are errors. Any other value counts as success, and for a
					// non-driver that value is shown as the referral code; for example, a result
					// of 5210 is displayed as 5210.
					if (resultCode == 1) {
						showConfirmDialog("您输入信息中有非法字符");
					} else if (resultCode == 2) {
						showConfirmDialog("网络错误，请确定网络连接已经打开");
					} else if (resultCode == 3) {
						showConfirmDialog("注册失败，请确定验证码和推荐码正确且手机号未被注册");
					} else {
						// Drivers go straight to passenger search and this screen closes. Everyone
						// else must first confirm the success dialog.
						if (type == User.Type.driver) {
							// 注册成功
							Intent intent = new Intent();
							intent.setClass(RegisterActivity.this,
									SearchPassengerActivity.class);
							startActivity(intent);
							finish();
						} else {
							SuccessDialog("注册成功！您的推荐码是："+resultCode);
						}
					}
				}else {
				showConfirmDialog("请正确填写您的真实手机号码");
			}
		} else {
			showConfirmDialog("带红色*的是必填项，请完整填写。");
		}

	}
	
	@Override
	protected void initButton() {
		Button bRegister = (Button) findViewById(R.id.register_btn_register);
		bRegister.setOnClickListener(ocl);
		addListener(R.id.btn_login);
		addListener(R.id.textView_getVerifyNum);
		addListener(R.id.ib_sinaweibo_login);
	}

	@Override
	protected void initHandler() {
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				
					case Constant.MESSAGE_PGBAR_DISMISS:
						progressDialog.dismiss();
					break;
				
				case Constant.MESSAGE_PGBAR_FAILD:
					 showConfirmDialog("获取失败，请确定手机号正确及网络通畅");
					 break;
				case Constant.MESSAGE_PGBAR_SUCCESS:
					showConfirmDialog("短信验证码已发送，请注意查收");
					// The button is disabled before the countdown starts so it can't be tapped
					// mid-count. The countdown's last tick re-enables it.
					tv_temp.setEnabled(false);
					thread.start();
					break;
				case Constant.MESSAGE_VERIFY:
					// The view is looked up again on each tick, so the shared field always points
					// at the current get-code view.
					tv_temp = (TextView) findViewById(R.id.textView_getVerifyNum);
					if (msg.arg1 < 0)
						tv_temp.setText("获取短信");
					else
						tv_temp.setText(msg.arg1 + "秒后重新获取");
					break;
				default:
					break;
				}

			}
		};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// RETURN_FROM_LOGIN marks a successful Sina Weibo login; this Activity returns
		// RETURN_FROM_REGISTER to its caller for a non-driver.
		if (resultCode == Constant.RETURN_FROM_LOGIN) {
			// Login 新浪微博成功
			User.Type myType = User.getMySelf().getType();
			// A passenger login goes straight to driver search. Otherwise the outcome depends on
			// the type captured in initPara, not on the type just logged in.
			if (myType != null && myType == User.Type.passenger) {
				// 面板为passenger 直接进入搜索界面
				startIntent(SearchDriverActivity.class, null);
				finish();
			} else {
				
					if (type == User.Type.driver) {
						Intent in = new Intent();
						in.setClass(RegisterActivity.this, SearchPassengerActivity.class);
						startActivity(in);
						finish();
					} else {
						setResult(Constant.RETURN_FROM_REGISTER);
						finish();
					}
			}
		}
	}

	/**
	 * Not cancelable, so the single button, which only dismisses the dialog, is the only way out.
	 */
	protected void showConfirmDialog(String msg) {
		final CustomDialog dialog = new CustomDialog(this,
				AlertType.DIALOG_ONEBUTTON);
		dialog.initBtn1("确定", new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}

		});
		dialog.initMsg("提示", msg);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Like showConfirmDialog, but the button also opens SearchDriverActivity with fromLogin set to
	 * true and closes this screen. The navigation happens only after the user confirms.
	 */
	protected void SuccessDialog(String msg) {
		final CustomDialog dialog = new CustomDialog(this,
				AlertType.DIALOG_ONEBUTTON);
		dialog.initBtn1("确定", new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				
				Intent intent = new Intent();
				intent.setClass(RegisterActivity.this,
						SearchDriverActivity.class);
				intent.putExtra("fromLogin", true);
				startActivity(intent);
				
				finish();
			}

		});
		dialog.initMsg("注册成功", msg);
		dialog.setCancelable(false);
		dialog.show();
	}

	protected boolean verifyPhoneNum() {
		TextView tv = (TextView)findViewById(R.id.register_text_phone);
		String phoneNumber = tv.getText().toString();
		// Same phone rule as register: at least 11 characters with a leading 1. Longer input is
		// accepted and the characters are not checked to be digits.
		if (!(phoneNumber.length() >=11 && phoneNumber.startsWith("1"))) {
			showConfirmDialog( "请正确填写您的真实手机号码");
			return false;
		}
		return true;
		
	}
	protected boolean checkNullData(String name, String phoneNumber,
			String carNumber, String verifyNumber) {
		// Only exactly empty strings fail, so input made only of spaces passes.
		if (name.equals("") || phoneNumber.equals("") || carNumber.equals("")
				|| verifyNumber.equals(""))
			return false;
		return true;
	}
	
	/* 获得相对全屏覆盖的权限 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Below Ice Cream Sandwich, giving the window the keyguard type lets onKeyDown receive
		// KEYCODE_HOME. On later versions the window type is left unchanged.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)   { 
	       boolean flag=false;
	      switch(keyCode){ 
	      case KeyEvent.KEYCODE_HOME: 
              Log.d("hidige", "按下了home"); 
              // Starting the home screen here and returning true replaces the default Home
              // handling. The notification keeps the running app reachable from the status bar.
              Intent intent= new Intent(Intent.ACTION_MAIN);  
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);                            
              intent.addCategory(Intent.CATEGORY_HOME);                                        
              startActivity(intent);  
              NotificationHelper nh = new NotificationHelper();
              // A user whose type is not set yet (null) gets the passenger notification.
              User.Type t = User.getMySelf().getType();
              if (t == User.Type.driver){
            	  nh.AddMainNotification(this, R.drawable.icon_car, 0,"嗨的哥打车正在后台运行", false);
              } else {
            	  nh.addPassengerBackgroundNotification(this, R.drawable.user, 0,"嗨的哥打车正在后台运行");
              }
              flag=true; 
              break; 
	     default: 
	         // Every other key, such as Back, keeps its default handling.
	         flag= super.onKeyDown(keyCode,event); 
	         break; 
	     }
	     return flag; 
	 } 
}
