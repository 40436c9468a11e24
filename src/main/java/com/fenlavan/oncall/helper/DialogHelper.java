/*
 * Shows the registration-choice, one-key-registration and GPS prompts, all built from
 * CustomDialog. One-key registration sends an SMS made of a role prefix plus a verification number
 * to a gateway. A worker thread then polls the server for up to 15 counted rounds, 3 s apart, to
 * see whether the number became registered. The worker never touches views; it posts codes to the
 * handler, which creates or dismisses the shared progress dialog, shows toasts and starts the next
 * activities.
 */
package com.fenlavan.oncall.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Toast;

import com.fenlavan.oncall.activity.AfterOnekeyRegisterActivity;
import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.activity.RegisterActivity;
import com.fenlavan.oncall.activity.driver.SearchPassengerActivity;
import com.fenlavan.oncall.activity.passenger.SearchDriverActivity;
import com.fenlavan.oncall.user.LoginManager;
import com.fenlavan.oncall.user.User;

/**
 * Builds the registration and GPS dialogs. The handler posts to the thread that created this
 * object and uses the constructor's context, which must be an Activity for SMS_REGISTER_SUCCESS.
 */
public class DialogHelper {
	// 上下文
	private Context mycontext;

	// 等待条
	private ProgressDialog progressDialog;

	public DialogHelper(Context context) {
		this.mycontext = context;
	}

	/**
	 * The dialogs and the RegisterActivity launch use this parameter, while the handler's toasts
	 * and activity launches use mycontext from the constructor.
	 */
	public void SelectRegisterTypeDialog(final Context context) {

		final CustomDialog dialog = new CustomDialog(context,
				CustomDialog.AlertType.DIALOG_TWOBUTTON_V);

		dialog.initBtn1("一键注册", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				AKeyRegisterDialog(context);

			}
		});
		dialog.initBtn2("详细注册/登录", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(context, RegisterActivity.class);
				context.startActivity(intent);
			}
		});
		dialog.initMsg("请选择注册方式", "");
		dialog.show();
	}

	public void AKeyRegisterDialog(final Context context) {

		final CustomDialog dialog = new CustomDialog(context,
				CustomDialog.AlertType.DIALOG_TWOBUTTON_H);

		dialog.initBtn1("发送短信", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

				// 通知显示等待条
				Message msg = new Message();
				// Handler codes: RECEIVER_REGISTER shows the progress dialog, SMS_REGISTER_FAILD
				// failure, SMS_REGISTER_SUCCESS newly registered, SMS_REGISTER_EXIST number already
				// registered.
				msg.what = Constant.RECEIVER_REGISTER;
				// This message is queued before the thread starts, so the handler creates
				// progressDialog before any later code arrives and tries to dismiss it.
				handler.sendMessage(msg);

				// 开启注册自动检查线程
				Thread checkThread = new Thread(new Runnable() {

					@Override
					public void run() {

						String verifynum = "";

						boolean isGetMobileGateWay = false;

						String mobileGateWay = "";

						// Both the verification number and the gateway come from LoginManager. A
						// missing value, including the literal string "null", skips sending.
						LoginManager lm = LoginManager.getInstance(context);
						verifynum = lm.getStringVerifyNum();

						mobileGateWay = lm.getMobileGateway();
						if (mobileGateWay == null || mobileGateWay.equals("null")
								|| mobileGateWay.equals("")) {
							isGetMobileGateWay = false;
						} else {
							isGetMobileGateWay = true;
						}

						int i = 0;
						// Setting i to 15 reports failure at once and also makes the polling loop
						// below do nothing.
						if (verifynum == null || verifynum.equals("null")
								|| verifynum.equals("") || !isGetMobileGateWay) {
							i = 15;
							Message sendMsg = new Message();
							sendMsg.what = Constant.SMS_REGISTER_FAILD;
							handler.sendMessage(sendMsg);
						} else {
							SmsManager manage = SmsManager.getDefault();
							String headCode;
							// The SMS body is the role prefix followed by the verification number.
							// Drivers use "103-" and everyone else "101-", so a passenger with
							// verifynum "ABC" sends "101-ABC".
							if (User.getMySelf().getType()
									.equals(User.Type.driver)) {
								headCode = "103-";
							} else {
								headCode = "101-";
							}
							manage.sendTextMessage(mobileGateWay, null,
									headCode + verifynum, null, null);
						}
						// Each round sleeps 3 s before asking the server. Only a -1 result
						// advances i. Results 0 and 1 end the loop by setting i to 15, and any
						// other value repeats the round without counting it.
						while (i < 15) {

							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							// 返回值0表示该手机号已注册且为首次设置密码
							// 返回值1表示该手机号已注册且非首次设置密码
							// 返回值-1表示未注册
							int ret = LoginManager.getInstance(context)
									.checkRegister(verifynum);

							if (ret == 0) {
								Message sendMsg = new Message();
								sendMsg.what = Constant.SMS_REGISTER_SUCCESS;
								handler.sendMessage(sendMsg);
								System.out.println("第" + (i + 1) + "次查到了！！！");
								i = 15;
							} else if (ret == 1) {
								Message sendMsg = new Message();
								sendMsg.what = Constant.SMS_REGISTER_EXIST;
								handler.sendMessage(sendMsg);
								i = 15;
							} else if (ret == -1) {

								// Failure is reported only on the last counted round, when i is
								// 14, so 15 unregistered replies in a row produce a single
								// SMS_REGISTER_FAILD.
								if (i == 14) {
									Message sendMsg = new Message();
									sendMsg.what = Constant.SMS_REGISTER_FAILD;
									handler.sendMessage(sendMsg);
								} else {
									System.out.println("第" + (i + 1) + "次轮循未查到");
								}

								i++;
							}
						}

					}

				});
				checkThread.start();

			}
		});
		dialog.initBtn2("取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.initMsg("一键注册", "嗨的哥需要用您的手机向服务器发送一条短信来完成注册，我们不会收取任何费用，"
				+ "只需要向运营商支付普通短信费用，是否发送？");
		dialog.show();

	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Every code except RECEIVER_REGISTER dismisses progressDialog, so each of them relies
			// on RECEIVER_REGISTER having been handled earlier.
			switch (msg.what) {
				case Constant.SMS_REGISTER_FAILD :
					Toast.makeText(mycontext, "注册失败", Toast.LENGTH_SHORT).show();
					progressDialog.dismiss();
					break;
				case Constant.SMS_REGISTER_SUCCESS :
					Toast.makeText(mycontext, "注册成功,请在个人信息中设置密码",
							Toast.LENGTH_LONG).show();
					progressDialog.dismiss();
					((Activity) mycontext).finish();
					// After the current activity finishes, drivers go to SearchPassengerActivity.
					// Everyone else goes to SearchDriverActivity, and AfterOnekeyRegisterActivity
					// is then started on top of it. Both launches carry fromLogin=true.
					if (User.getMySelf().getType().equals(User.Type.driver)) {
						Intent i = new Intent();
						i.setClass(mycontext, SearchPassengerActivity.class);
						i.putExtra("fromLogin", true);
						mycontext.startActivity(i);
					} else {
						Intent i = new Intent();
						i.setClass(mycontext, SearchDriverActivity.class);
						i.putExtra("fromLogin", true);
						mycontext.startActivity(i);
						mycontext.startActivity(new Intent(mycontext, AfterOnekeyRegisterActivity.class));
					}
					break;
				case Constant.SMS_REGISTER_EXIST :
					progressDialog.dismiss();
					// When the number already exists, only a one-button notice is shown and there
					// is no navigation.
					final CustomDialog dialog = new CustomDialog(mycontext,
							CustomDialog.AlertType.DIALOG_ONEBUTTON);
					dialog.initMsg(
							"提示",
							"该手机号码已被注册，您可以选择直接登录。"
									+ "\n" + "忘记密码？请登录http://www.taxiapp.example"
									+ "找回密码");
					dialog.initBtn1("确定", new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
					break;
				case Constant.RECEIVER_REGISTER :
					setMyProgressDialog("正在注册...", mycontext);
					progressDialog.show();
					// Cancelable is turned off after show, so the user cannot dismiss the wait
					// while the polling thread runs.
					progressDialog.setCancelable(false);
					break;
				default :
					break;
			}

		}

	};

	/**
	 * Each call replaces progressDialog, and the handler's other branches dismiss whichever dialog
	 * was created last.
	 */
	protected void setMyProgressDialog(String message, Context context) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(true);
	}

	/**
	 * Starts cls from the constructor's context and adds the extras only when they are non-null.
	 */
	protected void startIntent(Class<?> cls, Bundle extras) {
		Intent intent = new Intent();
		intent.setClass(mycontext, cls);
		if (extras != null) {
			intent.putExtras(extras);
		}
		mycontext.startActivity(intent);

	}

	/**
	 * The confirm button opens the system location settings, where GPS can be switched on.
	 */
	public void CheckGpsDialog(final Context context) {

		final CustomDialog dialog = new CustomDialog(context,
				CustomDialog.AlertType.DIALOG_TWOBUTTON_H);

		dialog.initBtn1("马上去设置", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// Uses this method's context parameter, not mycontext.
				context.startActivity(intent);

			}
		});
		dialog.initBtn2("取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.initMsg("GPS检查", "请先打开GPS模块，否则不能正常显示位置信息");
		dialog.show();

	}

}
