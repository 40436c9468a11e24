/*
 * Lets a new user register as a driver, or sign in through LoginActivity instead, on a screen
 * whose car-type suggestions come from an XML asset. Tapping the verification-code label checks
 * the phone number and then requests an SMS code on a background thread. The result comes back to
 * the UI thread as handler messages, and a success starts a 60-second countdown that keeps the
 * label disabled. register() checks the fields locally, calls LoginManager.register, and maps its
 * result code to an error dialog or to the next screen.
 */
package com.fenlavan.oncall.activity;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenlavan.oncall.activity.driver.SearchPassengerActivity;
import com.fenlavan.oncall.activity.passenger.SearchDriverActivity;
import com.fenlavan.oncall.adapter.AutoCompleteAdapter;
import com.fenlavan.oncall.helper.CustomDialog;
import com.fenlavan.oncall.helper.NotificationHelper;
import com.fenlavan.oncall.helper.myContentHandler;
import com.fenlavan.oncall.mywidgets.MyAutoCompleteTextView;
import com.fenlavan.oncall.user.LoginManager;
import com.fenlavan.oncall.user.User;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/*
 * 司机的注册窗口，同时伴有登陆效果
 */
public class RegisterDriverActivity extends CActivity {
	/**
	 * Main-thread handler built by initHandler(); both background work and the countdown reach the
	 * UI only through it.
	 */
	Handler handler;
	// 进度条
	ProgressDialog progressDialog = null;
	MyAutoCompleteTextView myatv;
	/**
	 * Car-type names parsed from cartypes.xml; this must be filled before initButton builds the
	 * car-type adapter from it.
	 */
	String[] strArray;
	// 获取发送验证码倒计时的线程
	Thread thread;
	/**
	 * Countdown seconds left, decremented by the countdown runnable after each tick message.
	 */
	int time;
	TextView tv_temp ;
	User.Type type;
	LocationManager locationManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register_driver);
		getCarTypeInfoFromXML();
		init();
	}
	// 获取车的类型信息
	public void getCarTypeInfoFromXML() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = null;
		XMLReader reader = null;
		myContentHandler handler = null;
		try {
			// 创建SAX分析器
			parser = factory.newSAXParser();// SAXParser是个抽象类，实际创建的是他之类
			// 得到SAX解析的XMLReader（原生态）
			reader = parser.getXMLReader();
			// 设定内容处理器为自定义
			handler = new myContentHandler();
			// 为XMLReader容器设定ContentHandler
			reader.setContentHandler(handler);
			// 分析打开xml得到流
			try {
				InputStream is = getAssets().open("cartypes.xml");
				try {
					// 分析
					reader.parse(new InputSource(is));
				} finally {
					// Closes the asset stream even when parse() throws.
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		// 分析结果由content保存
		List<String> list = handler.getList();
		strArray = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			strArray[i] = list.get(i);
		}
	}

	@Override
	protected void initPara() {
		// 选择的用户类型
		type = User.getMySelf().getType();
	}

	@Override
	protected void initListener() {
		ocl = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.register_driver_btn_register:
					register();
					break;
				case R.id.driver_btn_login:
					startIntent(LoginActivity.class, null);
					break;
				case R.id.driver_textView_getVerifyNum:
					// 先验证电话号码
					if (verifyPhoneNum()) {
						// Kept so that MESSAGE_PGBAR_SUCCESS can disable this view and MESSAGE_VERIFY
						// can update its countdown text.
						tv_temp = (TextView) v;
						progressDialog = ProgressDialog.show(
								RegisterDriverActivity.this, null, "短信发送中...");
						// 获取验证码
						new Thread(new Runnable() {
							@Override
							public void run() {
								// getVerifyNum() queues MESSAGE_PGBAR_FAILD or MESSAGE_PGBAR_SUCCESS
								// before MESSAGE_PGBAR_DISMISS is sent, so the result dialog appears
								// before the progress dialog is dismissed.
								getVerifyNum();
								Message msg_pgBar = new Message();
								msg_pgBar.what = Constant.MESSAGE_PGBAR_DISMISS;
								// It is sent whether or not the request succeeded, so the
								// progress dialog always closes.
								handler.sendMessage(msg_pgBar);
							}
						}).start();
						//　计时发送验证码
						time = 60;
						thread = new Thread();
						// The countdown is only built here; the MESSAGE_PGBAR_SUCCESS handler
						// starts it, so it runs only after the SMS request succeeds. The first run
						// happens on this new thread, and each later run is posted to the
						// main-thread handler one second apart.
						thread = new Thread(new Runnable() {
							@Override
							public void run() {
								Message msg = new Message();
								msg.what = Constant.MESSAGE_VERIFY;
								msg.arg1 = time;
								handler.sendMessage(msg);
								time--;
								// Trace: a run with time 0 sends 0 and re-posts; the next run
								// sends -1, time becomes -2, and the label is enabled again on
								// that final run.
								if (time>=-1) {
									handler.postDelayed(this, 1000);
								} else {
									tv_temp.setEnabled(true);
								}
							}
						});
					}
					break;
				default:
					break;
				}
			}
		};

	}
	
	// 获取验证码
	protected void getVerifyNum() {
		// 获取输入的手机号
		String phoneNumber = ((TextView) findViewById(R.id.register_driver_text_phone))
				.getText().toString();
		// Reports the outcome through the handler: MESSAGE_PGBAR_FAILD on failure,
		// MESSAGE_PGBAR_SUCCESS on success.
		boolean verify = LoginManager.getInstance(this).getVerifyNum(
				phoneNumber);
		if (!verify) {
			Message msg = new Message();
			msg.what = Constant.MESSAGE_PGBAR_FAILD;
			handler.sendMessage(msg);
		} else {
			Message msg = new Message();
			msg.what = Constant.MESSAGE_PGBAR_SUCCESS;
			handler.sendMessage(msg);
		}
	}

	// 注册操作
	protected void register() {

		String name = ((TextView) findViewById(R.id.register_driver_text_name))
				.getText().toString();
		String phoneNumber = ((TextView) findViewById(R.id.register_driver_text_phone))
				.getText().toString();
		String carNumber = ((TextView) findViewById(R.id.register_driver_text_carNumber))
				.getText().toString();
		String verifyNumber = ((TextView) findViewById(R.id.register_driver_text_verification))
				.getText().toString();
		String carnum = ((TextView) findViewById(R.id.register_driver_text_carnum))
				.getText().toString();
		String cartype = ((TextView) findViewById(R.id.register_driver_text_cartype))
				.getText().toString();
		String carcolor = ((MyAutoCompleteTextView) findViewById(R.id.register_driver_text_carcolor))
				.getText().toString();

		String referralCode_Str = ((TextView) findViewById(R.id.register_driver_text_referralcode))
				.getText().toString();
		// An empty referral code is sent as null, not as an empty string.
		if (referralCode_Str.equals("")) {
			referralCode_Str = null;
		}
		if (checkNullData(name, phoneNumber, carNumber, verifyNumber, carnum)) {
			// Each check only sets a minimum length. For example, a phone "13800000000" passes,
			// but "2380000000" (10 digits, wrong prefix) fails on both counts.
			if (carnum.length() < 3) {
				showConfirmDialog("请填写车牌号的后三位");
			} else if (verifyNumber.length() < 4) {
				showConfirmDialog("请填写四位验证码");
			} else if (carNumber.length() < 4) {
				showConfirmDialog("请正确填写您的身份证号后四位");
			} else if (phoneNumber.length() < 11 || !phoneNumber.startsWith("1")) {
				showConfirmDialog("请正确填写您的真实手机号码");
			} else {
				LoginManager loginMgr = LoginManager.getInstance(this);
				int resultCode = loginMgr.register(phoneNumber, type, name,
						carNumber, carNumber, verifyNumber, carnum, cartype,
						carcolor, referralCode_Str);
				// Codes 1, 2 and 3 are errors. Any other value counts as success, and for a driver
				// that value is shown to the user as their referral code.
				if (resultCode == 1) {
					showConfirmDialog("您输入信息中有非法字符");
				}
				else if (resultCode == 2) {
					showConfirmDialog("网络错误，请确定网络连接已经打开");
				}
				else if (resultCode ==3)
				{
					showConfirmDialog("注册失败，请确定验证码和推荐码正确且手机号未被注册");
				}
				// 用户注册成功
				else  {
					if (type == User.Type.driver) {
						// 显示推荐码
						SuccessDialog("注册成功！您的推荐码是：" + resultCode);
					} else {
						// 跳转到找司机界面
						Intent intent = new Intent();
						intent.setClass(RegisterDriverActivity.this,
								SearchDriverActivity.class);
						startActivity(intent);
						finish();
					}
				}
			}
		} else {
			showConfirmDialog("带红色*的是必填项，请完整填写。");
		}
	}

	@Override
	protected void initButton() {
		// Registration is wired directly to ocl; the login and verification-code views go through
		// addListener.
		Button bRegister = (Button) findViewById(R.id.register_driver_btn_register);
		bRegister.setOnClickListener(ocl);

		addListener(R.id.driver_btn_login);
		addListener(R.id.driver_textView_getVerifyNum);

		// 车型联想功能
		AutoCompleteTextView atv = (AutoCompleteTextView) findViewById(R.id.register_driver_text_cartype);
		AutoCompleteAdapter<String> adapter = new AutoCompleteAdapter<String>(
				this, R.layout.auto_cartype_item, strArray);
		atv.setAdapter(adapter);

		// 颜色选择功能
		String[] myStrArray = { "白色", "黑色", "蓝色", "黄色", "红色",
				 "绿色", "银灰色" };
		myatv = (MyAutoCompleteTextView) findViewById(R.id.register_driver_text_carcolor);
		final ArrayAdapter<String> myadapter = new ArrayAdapter<String>(this,
				R.layout.auto_cartype_item, myStrArray);
		myatv.setAdapter(myadapter);
		ImageButton bt_colorlist =(ImageButton) findViewById(R.id.register_driver_bt_colorlist);
		// Hides the soft keyboard, then toggles the colour dropdown so the list can be opened
		// without typing.
		bt_colorlist.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm =(InputMethodManager)getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(myatv.getWindowToken(), 0);
				if (myatv.isDropdown()) {
					myatv.dismissDropDown();
				}else {
					myatv.showDropDown();
				}
			}
		});
	}

	// 验证电话号码是否合理
	protected boolean verifyPhoneNum() {
		String phoneNumber = ((TextView) findViewById(R.id.register_driver_text_phone))
				.getText().toString();
		// 手机号11位，且以1开头
		if (phoneNumber.length() < 11 || !phoneNumber.startsWith("1")) {
			showConfirmDialog("请正确填写您的真实手机号码");
			return false;
		}
		return true;
	}

	/**
	 * Returns true only when all five fields are non-empty. Car type, car colour and referral code
	 * are not required here.
	 */
	protected boolean checkNullData(String name, String phoneNumber,
			String cardNumber, String verifyNumber, String carnum) {
		if (name.equals("") || phoneNumber.equals("") || cardNumber.equals("")
				|| verifyNumber.equals("") || carnum.equals("")) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void initHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// MESSAGE_PGBAR_DISMISS closes the progress dialog, MESSAGE_PGBAR_FAILD and
				// MESSAGE_PGBAR_SUCCESS report the SMS request, MESSAGE_VERIFY is one countdown tick.
				case Constant.MESSAGE_PGBAR_DISMISS:
					progressDialog.dismiss();
					break;
				case Constant.MESSAGE_PGBAR_FAILD:
					showConfirmDialog("获取失败，请确定手机号正确及网络通畅");
					break;
				case Constant.MESSAGE_PGBAR_SUCCESS:
					showConfirmDialog("短信验证码已发送，请注意查收");
					// Keeps the label disabled until the countdown's final tick enables it again.
					tv_temp.setEnabled(false);
					thread.start();
					break;
				case Constant.MESSAGE_VERIFY:
					tv_temp = (TextView) findViewById(R.id.driver_textView_getVerifyNum);
					// A negative tick, which is only the -1 sent last, restores the original
					// label. Every other tick shows the seconds left.
					if (msg.arg1<0) {
						tv_temp.setText("获取短信");
					}else {
						tv_temp.setText(msg.arg1 + "秒后重新获取");
					}
					break;
				}
			}
		};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// myType is read again at this point, but the driver branch tests type, which initPara()
		// stored earlier. If neither matches, RETURN_FROM_REGISTER tells the caller to show role
		// selection.
		if (resultCode == Constant.RETURN_FROM_LOGIN) {
			User.Type myType =User.getMySelf().getType();
			//如果用户类型已经是乘客，直接跳转至乘客页面登陆
			if (myType!=null && myType==User.Type.passenger) {
				startIntent(SearchDriverActivity.class, null);
				finish();
			}
			//如果已经是司机，只需要登陆
			else if (type==User.Type.driver) {
				Intent intent = new Intent();
				intent.setClass(RegisterDriverActivity.this,
						SearchPassengerActivity.class);
				startActivity(intent);
				finish();
			}
			//都不是，说明是新用户，显示的是身份选择社会
			else {
				setResult(Constant.RETURN_FROM_REGISTER);
				finish();
			}
		}
	}

	protected void showConfirmDialog(String msg) {
		final CustomDialog dialog = new CustomDialog(this,
				CustomDialog.AlertType.DIALOG_ONEBUTTON);
		dialog.initBtn1("确定", new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.initMsg("提示", msg);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * One-button dialog whose confirm both closes it and opens SearchPassengerActivity with
	 * fromLogin set to true, then finishes this screen.
	 */
	protected void SuccessDialog(String msg) {
		final CustomDialog dialog = new CustomDialog(this,
				CustomDialog.AlertType.DIALOG_ONEBUTTON);
		dialog.initBtn1("确定", new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				// 跳转到等待接单界面
				Intent intent = new Intent();
				intent.setClass(RegisterDriverActivity.this,
						SearchPassengerActivity.class);
				intent.putExtra("fromLogin", true);
				startActivity(intent);
				finish();
			}
		});
		dialog.initMsg("注册成功", msg);
		dialog.setCancelable(false);
		dialog.show();
	}
	/**
	 * Per the comment below, the keyguard window type is only applied on versions older than Ice
	 * Cream Sandwich.
	 */
	@Override
	public void onAttachedToWindow() {
		 super.onAttachedToWindow();
		// 设为锁屏窗口类型，以便拦截home键
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
	}
	/**
	 * Home is consumed: it opens the launcher itself and posts a background-running notification,
	 * choosing the driver or the passenger variant from the current user's type. Every other key
	 * goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//home键屏蔽
				if ( keyCode == KeyEvent.KEYCODE_HOME) {
					Log.d("hidige","按下了home");			
			        Intent i= new Intent(Intent.ACTION_MAIN);
			        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            i.addCategory(Intent.CATEGORY_HOME);
		            startActivity(i);
		          //创建状态拦通知栏
				   	 NotificationHelper nh=new NotificationHelper();   			
					 if(User.getMySelf().getType() == User.Type.driver)
					 {
						 nh.AddMainNotification(this,R.drawable.icon_car, 0, "嗨的哥打车正在后台运行",false);
					   
					 }
					 else
					 {
						 nh.addPassengerBackgroundNotification(this, R.drawable.user, 0, "嗨的哥打车正在后台运行");
						
					 }
		            return true;
				} else {
					return super.onKeyDown(keyCode, event);
				}
	}
}
