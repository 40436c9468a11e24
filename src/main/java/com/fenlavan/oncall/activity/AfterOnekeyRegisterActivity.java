/*
 * Collects a passenger's name and ID-card number after one-key registration and saves them through
 * LoginManager. CActivity.init runs initHandler, initPara (preferences, view holder,
 * LoginManager), initListener and then initButton, which shows the stored phone number and wires
 * the finish button. A click checks both fields, shows a progress dialog and starts updateTask.
 * The task's background step calls updatePassengerInfo. onPostExecute then either opens
 * SearchDriverActivity or shows a failure toast.
 */
package com.fenlavan.oncall.activity;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlavan.oncall.activity.passenger.SearchDriverActivity;
import com.fenlavan.oncall.user.LoginManager;

public class AfterOnekeyRegisterActivity extends CActivity {

	/**
	 * Opened under Constant.PRENAME; supplies the phone number shown on screen and the customer ID
	 * sent with the update.
	 */
	SharedPreferences pre;
	LoginManager loginMgr;
	ProgressDialog progressDialog;
	ViewHodler viewholder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.afteronekeyregister);
		init();
	}

	@Override
	protected void initPara() {
		pre = getSharedPreferences(Constant.PRENAME, MODE_PRIVATE);
		viewholder = new ViewHodler();
		loginMgr = LoginManager.getInstance(this);
	}

	@Override
	protected void initListener() {
		ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.onekeyregister_btn_finish:
					String idcardnum = viewholder.et_idcardnum.getText().toString();
					String name = viewholder.et_name.getText().toString();
					// Either field being empty stops the save with a toast, and no request is
					// sent.
					if (idcardnum.equals("") || name.equals("") || idcardnum == null || name == null) {
						Toast.makeText(AfterOnekeyRegisterActivity.this, "请完整填信息", Toast.LENGTH_SHORT).show();
					} else {
						setMyProgressDialog("正在保存...");
						progressDialog.show();
						updateTask u = new updateTask();
						u.execute(0);
					}
					break;
				default:
					break;
				}
			}

		};
	}

	@Override
	protected void initButton() {
		String phonenum = pre.getString("phoneNumber", "");
		viewholder.tv_phonenum = (TextView) findViewById(R.id.onekeyregister_text_phonenum);
		viewholder.tv_phonenum.setText(phonenum);
		addListener(R.id.onekeyregister_btn_finish);
		viewholder.et_name = (EditText) findViewById(R.id.onekeyregister_text_name);
		viewholder.et_idcardnum = (EditText) findViewById(R.id.onekeyregister_text_idnum);
	}

	@Override
	protected void initHandler() {
	}

	class updateTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			String customerID = pre.getString(Constant.CustomerIDKey, "");
			String idcardnum = viewholder.et_idcardnum.getText().toString();
			String name = viewholder.et_name.getText().toString();
			// 0 means saved; anything else keeps the screen open.
			return loginMgr.updatePassengerInfo(name, idcardnum, Integer.valueOf(customerID));
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Both branches dismiss the dialog; only 0 closes this screen, and finish() removes it
			// so backing out of SearchDriverActivity does not land here again.
			if (result == 0) {
				progressDialog.dismiss();
				finish();
				startIntent(SearchDriverActivity.class, null);
			} else {
				progressDialog.dismiss();
				Toast.makeText(AfterOnekeyRegisterActivity.this, "修改失败，请重试...", Toast.LENGTH_SHORT).show();
			}
		}
	}

	class ViewHodler {
		TextView tv_phonenum;
		EditText et_idcardnum;
		EditText et_name;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super.onKeyDown is never called and false is returned for every key, so Activity's
		// default back handling does not run; a first back press, not an auto-repeat, shows a
		// reminder toast instead.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Toast.makeText(this, "请填写个人信息", Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	protected void setMyProgressDialog(String message) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		// Cancelable, so a back press can dismiss the dialog while updateTask keeps running;
		// onPostExecute still calls dismiss on it afterwards.
		progressDialog.setCancelable(true);
	}
}
