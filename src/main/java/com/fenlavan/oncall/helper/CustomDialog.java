/*
 * Shows a dialog with a transparent background in one of four layouts chosen by AlertType, filled
 * with a heading, an optional message and one or two buttons. onCreate reads the values stored by
 * initMsg, initBtn1 and initBtn2 when it builds the view, so callers set them before show(). In
 * the invite layout, a phone number that passes a basic check starts InviteTask on a background
 * thread. InviteTask asks LoginManager to send the invite, shows a toast for the outcome and
 * dismisses the progress dialog.
 */
package com.fenlavan.oncall.helper;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.user.LoginManager;

public class CustomDialog extends Dialog {

	private ProgressDialog progressDialog;
	private Context context;
	private String mainmsg;
	private String msg;
	private String btn1msg;
	private String btn2msg;
	View.OnClickListener listener1;
	View.OnClickListener listener2;
	/**
	 * The constructor always overwrites this default with the caller's type.
	 */
	private AlertType type = AlertType.DIALOG_ONEBUTTON;
	Button btn1 = null;
	Button btn2 = null;
	TextView tv = null;

	public enum AlertType {
		DIALOG_ONEBUTTON, DIALOG_TWOBUTTON_H, DIALOG_TWOBUTTON_V, DIALOG_INVITE
	}

	public CustomDialog(Context context, AlertType type) {
		super(context);
		this.context = context;
		this.type = type;
		// Fully transparent, so only the layout's own shape is visible.
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * mainmsg is always shown. msg appears only when it is non-null and not "", so passing ""
	 * hides the second line.
	 */
	public void initMsg(String main, String msg) {
		this.mainmsg = main;
		this.msg = msg;
	}

	/**
	 * In DIALOG_INVITE the text and listener go to the R.id.btn button, not the invite button;
	 * onCreate builds the invite button's handler itself.
	 */
	public void initBtn1(String btname, View.OnClickListener listener) {
		this.listener1 = listener;
		this.btn1msg = btname;
	}

	/**
	 * Only the two horizontal and vertical two-button layouts read these values; the one-button
	 * and invite layouts ignore them.
	 */
	public void initBtn2(String btname, View.OnClickListener listener) {
		this.listener2 = listener;
		this.btn2msg = btname;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		switch (type) {
			case DIALOG_INVITE : {
				this.setContentView(R.layout.customdialog_invite);

				// btn1 is reassigned to the invite button further down, so after onCreate the
				// field points at the invite button rather than this one.
				btn1 = (Button) findViewById(R.id.btn);
				btn1.setOnClickListener(listener1);
				btn1.setText(btn1msg);

				tv = (TextView) findViewById(R.id.mainmsg);
				tv.setText(mainmsg);
				tv.setVisibility(View.VISIBLE);

				if (msg != null && !msg.equals("")) {
					tv = (TextView) findViewById(R.id.msg);
					tv.setText(msg);
					tv.setVisibility(View.VISIBLE);
				}

				// et is final so that the anonymous click handler can read the typed number when
				// it is tapped.
				final EditText et = (EditText) findViewById(R.id.et_phonenum);

				btn1 = (Button) findViewById(R.id.btn_invite);
				btn1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String phonenum = et.getText().toString();
						// A number is accepted when it is non-empty, at least 11 characters long
						// and starts with "1". For example, an 11-digit string beginning with 1
						// passes, while a 10-digit one gets only the toast. Longer input also
						// passes, because the length is only a lower bound.
						if (!phonenum.equals("") && (phonenum != null) && phonenum.length() >= 11
								&& phonenum.startsWith("1")) {
							// Each valid tap creates a new progress dialog in the field, so
							// onPostExecute dismisses the most recently created one.
							setMyProgressDialog("正在处理请求...");
							progressDialog.show();
							InviteTask it = new InviteTask();
							it.execute(et.getText().toString());
						} else {
							Toast.makeText(context, "请填写正确的手机号码", Toast.LENGTH_SHORT).show();
						}
					}

				});
			}
				break;
			case DIALOG_ONEBUTTON :
				this.setContentView(R.layout.customdialog_one);

				btn1 = (Button) findViewById(R.id.btn);
				btn1.setOnClickListener(listener1);
				btn1.setText(btn1msg);

				tv = (TextView) findViewById(R.id.mainmsg);
				tv.setText(mainmsg);
				tv.setVisibility(View.VISIBLE);

				if (msg != null && !msg.equals("")) {
					tv = (TextView) findViewById(R.id.msg);
					tv.setText(msg);
					tv.setVisibility(View.VISIBLE);
				}
				break;
			case DIALOG_TWOBUTTON_H :
				this.setContentView(R.layout.customdialog_horizontal);

				btn1 = (Button) findViewById(R.id.btn1_h);
				btn2 = (Button) findViewById(R.id.btn2_h);
				btn1.setOnClickListener(listener1);
				btn2.setOnClickListener(listener2);
				btn1.setText(btn1msg);
				btn2.setText(btn2msg);

				tv = (TextView) findViewById(R.id.mainmsg);
				tv.setText(mainmsg);
				tv.setVisibility(View.VISIBLE);

				if (msg != null && !msg.equals("")) {
					tv = (TextView) findViewById(R.id.msg);
					tv.setText(msg);
					tv.setVisibility(View.VISIBLE);
				}
				break;
			case DIALOG_TWOBUTTON_V :
				this.setContentView(R.layout.customdialog_vertical);

				btn1 = (Button) findViewById(R.id.btn1_v);
				btn2 = (Button) findViewById(R.id.btn2_v);
				btn1.setOnClickListener(listener1);
				btn2.setOnClickListener(listener2);
				btn1.setText(btn1msg);
				btn2.setText(btn2msg);

				tv = (TextView) findViewById(R.id.mainmsg);
				tv.setText(mainmsg);
				tv.setVisibility(View.VISIBLE);

				if (msg != null && !msg.equals("")) {
					tv = (TextView) findViewById(R.id.msg);
					tv.setText(msg);
					tv.setVisibility(View.VISIBLE);
				}
				break;
		}

	}

	/**
	 * Runs the invite off the UI thread and turns LoginManager's integer result into a toast on
	 * the UI thread. The codes are 0 for sent, -4 for a bad number format and -7 for already sent;
	 * any other value means failure. Every branch dismisses progressDialog.
	 */
	private class InviteTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			LoginManager loginMgr = LoginManager.getInstance(context);
			int ret = loginMgr.sendInviteSMS(params[0]);
			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 0) {
				Toast.makeText(context, "发送成功", Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
			} else if (result == -4) {
				Toast.makeText(context, "手机号格式不正确", Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
			} else if (result == -7) {
				Toast.makeText(context, "请勿重复发送", Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
			} else {
				Toast.makeText(context, "发送失败", Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
			}
		}

	}

	/**
	 * Replaces progressDialog with a new cancelable one; the caller is responsible for calling
	 * show().
	 */
	protected void setMyProgressDialog(String message) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(true);
	}
}
