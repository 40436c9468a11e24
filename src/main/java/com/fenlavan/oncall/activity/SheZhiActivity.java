/*
 * Settings screen with two buttons: one loads the signed-in account's details in the background
 * and opens GeRenXinXiActivity with them, the other opens MyPreferenceActivity. The details button
 * first checks registration through LoginManager and sends an unregistered user to
 * DirectLoginActivity instead. GetMyInfoTask fills the shared field myself off the UI thread, and
 * its onPostExecute reads it back on the UI thread. progressDialog is built by setMyProgressDialog
 * just before the task starts and is dismissed when the task finishes. The Home key is intercepted
 * to return to the launcher and post a background notification chosen by user type.
 */
package com.fenlavan.oncall.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.fenlavan.oncall.helper.NotificationHelper;
import com.fenlavan.oncall.user.CommunicateManager;
import com.fenlavan.oncall.user.LoginManager;
import com.fenlavan.oncall.user.User;

public class SheZhiActivity extends CActivity {

	/**
	 * Written by GetMyInfoTask.doInBackground and read in onPostExecute, which runs after it on
	 * the UI thread.
	 */
	User myself;
	/**
	 * A new dialog replaces this one on every details click; cancelling it cancels the running
	 * task through the listener set below.
	 */
	ProgressDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shezhi);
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
				case R.id.bt_geren:
					if(!LoginManager.getInstance(SheZhiActivity.this).hasRegister())
					{
						startIntent(DirectLoginActivity.class, null);
						Toast.makeText(SheZhiActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
						break;
					}
					// A new task is built per click, since an AsyncTask instance can be executed
					// only once.
					final GetMyInfoTask task = new GetMyInfoTask();
					setMyProgressDialog("正在获取个人信息");
					progressDialog.show();
					// cancel(true) interrupts the worker, and a cancelled AsyncTask runs
					// onCancelled instead of onPostExecute, so no details screen opens.
					progressDialog.setOnCancelListener(new OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							task
							.cancel(true);
						}
					});
					// doInBackground ignores this argument.
					task.execute(0);
					
					
					break;

				case R.id.bt_tixing:
					finish();
					startIntent(MyPreferenceActivity.class, null);
					break;

				default:
					break;
				}
			}
		};
	}

	@Override
	protected void initButton() {
		addListener(R.id.bt_geren);
		addListener(R.id.bt_tixing);
	}

	@Override
	protected void initHandler() {
		
	}
	

	protected void setMyProgressDialog(String msg) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(msg);
		progressDialog.setCancelable(true);
	}
	
	class GetMyInfoTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			// Stays 0 for a passenger and becomes 1 for a driver; onPostExecute uses it to choose
			// which fields to pass on.
			Integer result = 0;
			CommunicateManager comMgr = CommunicateManager	
					.getInstance(SheZhiActivity.this);
			if (User.getMySelf().getType().equals(User.Type.driver)) {
				myself = comMgr
						.getDriverinfoByID(Integer
								.valueOf(Constant.CustomerIDValue));
				result = 1;
			}
			else
			{
				myself = comMgr.getUserInfoByID(Integer
					.valueOf(Constant.CustomerIDValue));
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(result == 0)
			{
				finish();
				Bundle bundle = new Bundle();
				bundle.putString("name", myself.getName());
				bundle.putString("psw", myself.getPassword());
				
				progressDialog.dismiss();
				
				startIntent(GeRenXinXiActivity.class, bundle);
			}
			else if(result == 1)
			{
				finish();
				Bundle bundle = new Bundle();
				bundle.putString("name", myself.getName());
				bundle.putString("psw", myself.getPassword());
				bundle.putString("carnum", myself.getCarnum());
				bundle.putString("carcolor", myself.getCarcolor());
				bundle.putString("cartype", myself.getCartype());
				progressDialog.dismiss();
				startIntent(GeRenXinXiActivity.class, bundle);
			}
			
		}

	}
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Below API 14 the window type is set to TYPE_KEYGUARD, which on those versions lets
		// onKeyDown receive KEYCODE_HOME.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			this.getWindow().setType(
                WindowManager.LayoutParams.TYPE_KEYGUARD);
	}
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Stays true for Home, so the key counts as handled; every other key goes to the default
    	// handling.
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
