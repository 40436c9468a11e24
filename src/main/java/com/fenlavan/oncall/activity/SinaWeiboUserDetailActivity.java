/*
 * Asks the server to send an SMS verification code to the entered phone number, then submits the
 * number and code together with the customer ID and UID stored in shared preferences. The send
 * runs on a worker thread that reports back only through handler messages. The handler shows the
 * result, dismisses the progress dialog and starts a once-a-second countdown that relabels the
 * send view and keeps it disabled until the countdown ends. Submission calls
 * LoginManager.verifyPhoneNum on the UI thread; on success it stores the returned code and the
 * passenger type, then shows a dialog that closes the screen. The Home key is intercepted as on
 * the other screens.
 */
package com.fenlavan.oncall.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlavan.oncall.helper.NotificationHelper;
import com.fenlavan.oncall.user.LoginManager;
import com.fenlavan.oncall.user.User;

public class SinaWeiboUserDetailActivity extends CActivity {
	/**
	 * Shown while a send request is in flight; MESSAGE_PGBAR_DISMISS closes it.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * The send-code view. It is disabled during the countdown and enabled again when the countdown
	 * ends.
	 */
	TextView tv_temp;
	/**
	 * Built anew on each click because a Thread can be started only once; MESSAGE_PGBAR_SUCCESS
	 * starts it.
	 */
	Thread thread;
	/**
	 * Seconds left. The countdown runnable writes it and the handler reads it back as msg.arg1.
	 */
	int time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sinaweibouserdetail);
		init();
	}
	
	@Override
	protected void initPara() {
		
	}

	@Override
	protected void initListener() {
		
		ocl = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				switch (v.getId()) {
				
				case R.id.sinaweibodetail_textView_getVerifyNum:

					// An invalid number stops here with a dialog, and no request is sent.
					if(verifyPhoneNum()){
						tv_temp = (TextView) v;
						progressDialog = ProgressDialog.show(
								SinaWeiboUserDetailActivity.this, null, "短信发送中...");					
						// The request runs off the UI thread. getVerifyNum posts MESSAGE_PGBAR_FAILD
						// or MESSAGE_PGBAR_SUCCESS before this MESSAGE_PGBAR_DISMISS, so the result is
						// handled before the progress dialog is dismissed.
						new Thread(new Runnable() {

							public void run() {
								getVerifyNum();
								Message msg_pgBar = new Message();
								msg_pgBar.what = Constant.MESSAGE_PGBAR_DISMISS;
								handler.sendMessage(msg_pgBar);
							}
						}).start();
						// Reset on every click. The countdown is only built here; it is started by
						// MESSAGE_PGBAR_SUCCESS, so nothing counts down after a failed send.
						time = 60;
						thread = new Thread();
						// countdown, started once the SMS has been sent
						thread = new Thread(new Runnable() {
							
							// The first run happens on the started thread. Each later run is
							// posted to handler and so runs on the UI thread, which is where
							// setEnabled(true) finally happens. Trace from 60: it sends 60, 59,
							// down to 0, then -1, which restores the label, and it stops once time
							// reaches -2, about 61 seconds after the start.
							public void run() {
								Message msg = new Message();
								msg.what = Constant.MESSAGE_VERIFY;
								msg.arg1 = time;
								handler.sendMessage(msg);
								time--;
								if(time >= -1)
									handler.postDelayed(this, 1000);
								else 
									tv_temp.setEnabled(true);
							}
						});
					}
					break;
				case R.id.sinaweibodetail_btn_submit:
					submit();
					break;
				default:
					break;
				}
			}

		};
		
	}

	@Override
	protected void initButton() {
		// One listener serves both views and tells them apart by view id.
		tv_temp = (TextView)findViewById(R.id.sinaweibodetail_textView_getVerifyNum);
		tv_temp.setOnClickListener(ocl);
		
		Button bt_temp = (Button)findViewById(R.id.sinaweibodetail_btn_submit);
		bt_temp.setOnClickListener(ocl);
	}

	@Override
	protected void initHandler() {
		
		handler = new Handler() {

			// Runs on the UI thread, so dialogs and view changes requested from worker threads
			// happen here.
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Constant.MESSAGE_PGBAR_DISMISS:
					// Always arrives after MESSAGE_PGBAR_FAILD or MESSAGE_PGBAR_SUCCESS from the same worker.
					progressDialog.dismiss();
					break;
				case Constant.MESSAGE_PGBAR_FAILD:
					showConfirmDialog("获取失败，请确定手机号正确及网络通畅");
					break;
				case Constant.MESSAGE_PGBAR_SUCCESS:
					showConfirmDialog("短信验证码已发送，请注意查收");
					tv_temp.setEnabled(false);
					// Starts the countdown built by the click that sent this request.
					thread.start();
					break;
				case Constant.MESSAGE_VERIFY:
					// An arg1 below zero means the countdown is over and the original label
					// returns; otherwise the label shows the seconds left.
					tv_temp = (TextView) findViewById(R.id.sinaweibodetail_textView_getVerifyNum);
					if(msg.arg1<0)
						tv_temp.setText("获取短信");
					else
						tv_temp.setText(msg.arg1+"秒后重新获取");
					break;
				}
			}

		};
		
	}
	
	/**
	 * Its button only closes the dialog; the screen stays open.
	 */
	protected void showConfirmDialog(String str) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				SinaWeiboUserDetailActivity.this);
		builder.setMessage(str);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Unlike showConfirmDialog, confirming here also finishes the activity.
	 */
	protected void showCompleteDialog(String str) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				SinaWeiboUserDetailActivity.this);
		builder.setMessage(str);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.create().show();
	}

	protected boolean verifyPhoneNum(){
		TextView tv_phoneNum = (TextView)findViewById(R.id.sinaweibodetail_text_phone);
		String phoneNumber = tv_phoneNum.getText().toString();

		// Accepts any text of at least 11 characters that starts with "1"; this check looks at
		// nothing else.
		if(phoneNumber.length() < 11 || !phoneNumber.startsWith("1")) {
			showConfirmDialog("请正确填写您的真实手机号码");
			return false;
		}
		else
			return true;
	}

	/**
	 * Runs on the worker thread and reports back only through the handler: MESSAGE_PGBAR_FAILD on
	 * failure, MESSAGE_PGBAR_SUCCESS on success.
	 */
	protected void getVerifyNum() {
		TextView tv_phoneNum = (TextView)findViewById(R.id.sinaweibodetail_text_phone);
		String phoneNumber = tv_phoneNum.getText().toString();
		
		// A blocking call on the worker thread. Its boolean decides which message is posted.
		boolean result = LoginManager.getInstance(
				SinaWeiboUserDetailActivity.this).getVerifyNum(phoneNumber);
		if (!result) {
			Message msg = new Message();
			msg.what = Constant.MESSAGE_PGBAR_FAILD;
			handler.sendMessage(msg);
		} else {
			Message msg = new Message();
			msg.what = Constant.MESSAGE_PGBAR_SUCCESS;
			handler.sendMessage(msg);
		}
	}
	

	private void submit() {
		EditText et_phoneNum = (EditText)findViewById(R.id.sinaweibodetail_text_phone);
		String phoneNumber = et_phoneNum.getText().toString();
		EditText et_verifyNum = (EditText)findViewById(R.id.sinaweibodetail_text_verification);
		String verifyNumber = et_verifyNum.getText().toString();
		
		// customerID and UID are read from the private FENLAVAN_ONCALL preferences, with empty
		// strings when a key is absent.
		SharedPreferences pre = getSharedPreferences("FENLAVAN_ONCALL", MODE_PRIVATE);
		String customerID = pre.getString("customerID", "");
		String uid = pre.getString("UID", "");

		// The checks run in order: both fields non-empty, then a code of at least four characters,
		// then the same phone rule as verifyPhoneNum. Only after all three does the server get
		// asked.
		if (checkNullData(verifyNumber,phoneNumber)) {
			if(verifyNumber.length()<4) {
				showConfirmDialog("请填写四位验证码");
			}else if (phoneNumber.length() >= 11 && phoneNumber.startsWith("1")) {
				LoginManager loginMgr = LoginManager.getInstance(this);
				int resultcode = loginMgr.verifyPhoneNum(
						phoneNumber, 
						verifyNumber,
						Integer.parseInt(customerID),
						uid,
						this);
				
				// -1 means failure. Any other value is saved as a string, so 1234 becomes "1234"
				// under referralcode, and type is set to passenger.
				if (resultcode != -1) {
					SharedPreferences.Editor editor = pre.edit();
					editor.putString("referralcode", Integer.valueOf(resultcode).toString());
					editor.putString("type", User.Type.passenger.toString());
					editor.commit();
					showCompleteDialog("验证成功！");
				}
				else
					showConfirmDialog("验证码错误！");
			}
			else
			{
				showConfirmDialog("请正确填写您的真实手机号码");
			}


		} else {
			showConfirmDialog("请完整填写各项内容！");
		}

	}

	protected boolean checkNullData(String verifyNumber,String phoneNumber) {
		// True only when neither string is empty; whitespace counts as content.
		return (!verifyNumber.equals("")) && (!phoneNumber.equals(""));
	}
	

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Switching to TYPE_KEYGUARD below API 14 is what lets onKeyDown see KEYCODE_HOME there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// True for Home, so the key is consumed; other keys use the default result.
		boolean flag = true;
		// Home key: go to the launcher and show a "running in background" notification
    	if (keyCode == KeyEvent.KEYCODE_HOME) {
    		 Log.d("hidige", "按下了home");
    		 Intent intent = new Intent(Intent.ACTION_MAIN);
    		 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		 intent.addCategory(Intent.CATEGORY_HOME);
    		 startActivity(intent);
    		 NotificationHelper nh = new NotificationHelper();
    		 if(User.getMySelf().getType().equals(User.Type.driver))
      			nh.AddMainNotification(this, R.drawable.icon_car, 0, "嗨的哥打车正在后台运行",
            			false);
      		  else
      			 nh.addPassengerBackgroundNotification(this, R.drawable.user, 0, "嗨的哥打车正在后台运行");
    	}
    	else
    	{
    		flag=super.onKeyDown(keyCode, event);
    	}
        return flag;
	}

	
}
