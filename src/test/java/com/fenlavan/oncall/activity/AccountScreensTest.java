/*
 * Drives the account screens through Robolectric: the login screen and the login wall, the
 * passenger and driver registration forms, the settings profile, one-key SMS registration, Sina
 * Weibo login and the reminder preference. Each test checks both what the screens show and what
 * the app wrote to the "FENLAVAN_ONCALL" preferences file. Most tests first fix the role with
 * role() or create a complete account with account(), because the screens branch on the type of
 * User.getMySelf(). Each screen started by another is read from the shadow's next started intent
 * and built from that same intent by next(), so its extras arrive as the app set them. offlineTap
 * points CommandSender.myself.URL2 at a port nobody listens on and restores it afterwards, which
 * is how the failure branches are reached.
 */
package com.fenlavan.oncall.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fenlavan.oncall.AppTest;
import com.fenlavan.oncall.activity.driver.SearchPassengerActivity;
import com.fenlavan.oncall.activity.passenger.SearchDriverActivity;
import com.fenlavan.oncall.activity.passenger.ShowHiActivity;
import com.fenlavan.oncall.activity.sinaweibo.AfterLoginActivity;
import com.fenlavan.oncall.communicate.CommandSender;
import com.fenlavan.oncall.service.PassengerBackgroundService;
import com.fenlavan.oncall.mywidgets.MyAutoCompleteTextView;
import com.fenlavan.oncall.user.CommunicateManager;
import com.fenlavan.oncall.user.LoginManager;
import com.fenlavan.oncall.user.User;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AccountScreensTest extends AppTest {

	/**
	 * Mode 0 is Context.MODE_PRIVATE; this is the file where the app keeps its login state, such
	 * as hasRegister, customerID, type and name.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("FENLAVAN_ONCALL", 0);
	}

	/** An account registered through the app's LoginManager (password 4321); the device then starts afresh with the given role. */
	private String account(User.Type type, boolean loggedIn) throws Exception {
		String phone = newPhone();
		LoginManager m = LoginManager.getInstance(RuntimeEnvironment.getApplication());
		// The code is requested for this phone before registering, as the form does, so textedCode
		// has a code to return for it.
		m.getVerifyNum(phone);
		// The arguments after the role are the name, the password and its repeat, the code, then
		// 123, 捷达 and 白色, which settingsShowAndSaveTheProfile reads back as car number, car type
		// and car colour.
		m.register(phone, type, "王师傅", "4321", "4321", textedCode(phone), "123", "捷达", "白色", null);
		// Clearing the preferences removes what registration stored, so the account exists on the
		// server while the device is logged out; with loggedIn true the stored login is kept.
		if (!loggedIn) prefs().edit().clear().commit();
		// The role is set after freshInstall, so it is the role the next screen sees.
		freshInstall();
		role(type);
		return phone;
	}

	/** What SelectRoleActivity leaves behind: the LoginManager made, then the role picked. */
	private static void role(User.Type type) {
		LoginManager.getInstance(RuntimeEnvironment.getApplication());
		User.getMySelf().setType(type);
	}

	/**
	 * Building the activity from the started intent passes its extras to onCreate; if nothing was
	 * started, the intent is null and the assertion line throws.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/**
	 * If the latest dialog has no msg view, this returns an empty string, so a test fails on a
	 * text mismatch rather than on a null pointer.
	 */
	private static String dialogMsg() {
		TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.msg);
		return msg == null ? "" : msg.getText().toString();
	}

	/**
	 * Sets the text directly and bypasses the field's input type, which only keyed() exercises.
	 */
	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Types on the keyboard: only what the field's input type takes arrives. */
	private static String keyed(Activity a, int id, String keys) {
		TextView field = a.findViewById(id);
		// The field takes focus first so that the key events below land in it.
		field.requestFocus();
		// Each character becomes virtual-keyboard key events. For example "CX08" yields events for
		// C, X, 0 and 8, and a numeric field keeps only "08".
		for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(keys.toCharArray()))
			field.dispatchKeyEvent(e);
		return field.getText().toString();
	}

	/** Taps the button with the server out of reach (a free port) and waits for the toast. */
	private static boolean offlineTap(View button, String toast) throws Exception {
		String url = CommandSender.myself.URL2;
		// The request fails because nothing answers on this port, which sends the screen down its
		// failure path.
		CommandSender.myself.URL2 = "http://127.0.0.1:" + freePort() + "/hidige/";
		try {
			button.performClick();
			// Returns the result of the wait instead of asserting it, so the caller's assertion
			// names the step that failed.
			return until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// The address is restored in finally, so a failed wait does not leave later steps or
			// tests on the dead port.
			CommandSender.myself.URL2 = url;
		}
	}

	@Test
	public void registeredPhoneAndPasswordLogIn() throws Exception {
		String phone = account(User.Type.passenger, false);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.edit_phone, phone);
		// A wrong password for an existing phone shows the username/password error toast and keeps
		// the screen open.
		type(login, R.id.edit_password, "1111");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("用户名密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		type(login, R.id.edit_password, "4321");
		login.findViewById(R.id.btn_login).performClick();
		// 144 is the result code LoginActivity finishes with after a successful login; the Weibo
		// page returns the same code later in this file.
		assertEquals(144, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());
		assertTrue(prefs().getBoolean("hasRegister", false));
		// The stored customerID and the in-memory Constant.CustomerIDValue must agree after login.
		assertEquals(Constant.CustomerIDValue, prefs().getString("customerID", null));

		// a driver through the login wall lands on his map
		phone = account(User.Type.driver, false);
		// Unlike LoginActivity, the login wall does not return a result; it starts the role's map
		// itself.
		DirectLoginActivity wall = Robolectric.buildActivity(DirectLoginActivity.class).setup().get();
		type(wall, R.id.edit_phone, phone);
		type(wall, R.id.edit_password, "4321");
		wall.findViewById(R.id.btn_login).performClick();
		Intent map = shadowOf(wall).getNextStartedActivity();
		assertEquals(SearchPassengerActivity.class.getName(), map.getComponent().getClassName());
		// The fromLogin extra tells the map it was opened by a login, and the role is stored as
		// the text "driver".
		assertTrue(map.getBooleanExtra("fromLogin", false));
		assertEquals("driver", prefs().getString("type", null));
	}

	@Test
	public void beforeAnyRoleIsReadTheFormsOpenAndHomeWorks() throws Exception {
		DirectLoginActivity wall = Robolectric.buildActivity(DirectLoginActivity.class).setup().get();
		// No role has been picked, so each screen below must open with a null type.
		assertNull(User.getMySelf().getType());
		wall.findViewById(R.id.btn_slow).performClick();
		RegisterActivity form = next(wall, RegisterActivity.class);
		// The same check runs on the login wall, the passenger form and the driver form.
		for (Activity a : new Activity[] { wall, form, Robolectric.buildActivity(RegisterDriverActivity.class).setup().get() }) {
			// onKeyDown returning true means the screen consumed the home key, and what it started
			// is an intent with the home category.
			assertTrue(a.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
			assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		}
	}

	@Test
	public void passengerRegistersWithTheTextedCode() throws Exception {
		role(User.Type.passenger);
		RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		String phone = newPhone();
		type(form, R.id.register_text_phone, phone);
		TextView getCode = form.findViewById(R.id.textView_getVerifyNum);
		getCode.performClick();
		// The confirmation dialog ("SMS verification code sent") appears only after the request
		// answers, so the test waits for it.
		assertTrue(until(() -> "短信验证码已发送，请注意查收".equals(dialogMsg())));
		// After a code is sent, the get-code button is disabled.
		assertFalse(getCode.isEnabled());
		type(form, R.id.register_text_name, "张三");
		// For a passenger this field holds the last four digits of the ID card, and 5678 becomes
		// the password, as the login at the end of the test shows.
		type(form, R.id.register_text_carNumber, "5678");
		type(form, R.id.register_text_verification, textedCode(phone));
		form.findViewById(R.id.register_btn_register).performClick();
		// The success dialog shows the new customer id as the referral code, so the expected text
		// is built from the stored id.
		String id = prefs().getString("customerID", null);
		assertEquals("注册成功！您的推荐码是：" + id, dialogMsg());
		// Pressing the success dialog's button is what starts the passenger map.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn).performClick();
		Intent map = shadowOf(form).getNextStartedActivity();
		assertEquals(SearchDriverActivity.class.getName(), map.getComponent().getClassName());
		assertTrue(map.getBooleanExtra("fromLogin", false));
		// Logging in with the phone and the ID digits proves those digits were saved as the
		// password.
		assertTrue(LoginManager.getInstance(form).login(phone, "5678"));
		assertEquals(id, Constant.CustomerIDValue);
	}

	@Test
	public void registrationFormRefusesIncompleteOrWrongInput() throws Exception {
		role(User.Type.passenger);
		RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Each row carries one fault, checked in this order: an empty name, a two-digit code, a
		// two-digit ID tail, a ten-digit phone starting with 2, and finally well-formed fields
		// with a code never requested for that phone, which the server rejects.
		String[][] cases = { // phone, name, ID4, code, message
				{ newPhone(), "", "5678", "1234", "带红色*的是必填项，请完整填写。" },
				{ newPhone(), "张三", "5678", "12", "请填写四位验证码" },
				{ newPhone(), "张三", "56", "1234", "请正确填写您的身份证号后四位" },
				{ "2381234567", "张三", "5678", "1234", "请正确填写您的真实手机号码" },
				{ newPhone(), "张三", "5678", "1234", "注册失败，请确定验证码和推荐码正确且手机号未被注册" } };
		for (String[] c : cases) {
			type(form, R.id.register_text_phone, c[0]);
			type(form, R.id.register_text_name, c[1]);
			type(form, R.id.register_text_carNumber, c[2]);
			type(form, R.id.register_text_verification, c[3]);
			// The same form is reused for every row, and each click replaces the latest dialog
			// that dialogMsg reads.
			form.findViewById(R.id.register_btn_register).performClick();
			assertEquals(c[4], dialogMsg());
		}
		// The get-code button checks the phone too: the ten-digit 1381234567 is refused before any
		// code is requested.
		type(form, R.id.register_text_phone, "1381234567");
		form.findViewById(R.id.textView_getVerifyNum).performClick();
		assertEquals("请正确填写您的真实手机号码", dialogMsg());
		// None of the refused attempts marked the device as registered.
		assertFalse(prefs().getBoolean("hasRegister", false));
		// the referral code is a number: letters never reach LoginManager's parseInt
		assertEquals("08", keyed(form, R.id.register_text_referralcode, "CX08"));
		type(form, R.id.register_text_phone, newPhone());
		type(form, R.id.register_text_referralcode, "13812345678"); // a phone number, past an int
		form.findViewById(R.id.register_btn_register).performClick();
		// 13812345678 is larger than Integer.MAX_VALUE (2147483647), and the form answers with the
		// illegal-characters message.
		assertEquals("您输入信息中有非法字符", dialogMsg());
	}

	@Test
	public void driverRegistersWithHisCar() throws Exception {
		role(User.Type.driver);
		RegisterDriverActivity form = Robolectric.buildActivity(RegisterDriverActivity.class).setup().get();
		// The car type field offers a fixed suggestion list; its size and first entry pin that
		// list down.
		ListAdapter types = ((AutoCompleteTextView) form.findViewById(R.id.register_driver_text_cartype)).getAdapter();
		assertEquals(18, types.getCount());
		assertEquals("桑塔纳", types.getItem(0));
		MyAutoCompleteTextView colour = form.findViewById(R.id.register_driver_text_carcolor);
		// The list button opens the colour field's dropdown, which offers seven colours.
		form.findViewById(R.id.register_driver_bt_colorlist).performClick();
		assertTrue(colour.isPopupShowing());
		assertEquals(7, colour.getAdapter().getCount());
		String phone = newPhone();
		type(form, R.id.register_driver_text_phone, phone);
		form.findViewById(R.id.driver_textView_getVerifyNum).performClick();
		assertTrue(until(() -> "短信验证码已发送，请注意查收".equals(dialogMsg())));
		type(form, R.id.register_driver_text_name, "李师傅");
		type(form, R.id.register_driver_text_carNumber, "2468");
		type(form, R.id.register_driver_text_verification, textedCode(phone));
		// The driver form's referral field filters keys the same way as the passenger form's.
		assertEquals("08", keyed(form, R.id.register_driver_text_referralcode, "CX08"));
		// The field is emptied again, so registration goes ahead with no referral code.
		type(form, R.id.register_driver_text_referralcode, "");
		// Only the last three characters of the plate are asked for, so two are refused.
		type(form, R.id.register_driver_text_carnum, "78");
		form.findViewById(R.id.register_driver_btn_register).performClick();
		assertEquals("请填写车牌号的后三位", dialogMsg());
		type(form, R.id.register_driver_text_carnum, "789");
		type(form, R.id.register_driver_text_cartype, "桑塔纳");
		colour.setText("银灰色");
		form.findViewById(R.id.register_driver_btn_register).performClick();
		String id = prefs().getString("customerID", null);
		assertEquals("注册成功！您的推荐码是：" + id, dialogMsg());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn).performClick();
		Intent map = shadowOf(form).getNextStartedActivity();
		assertEquals(SearchPassengerActivity.class.getName(), map.getComponent().getClassName());
		assertTrue(map.getBooleanExtra("fromLogin", false));
		// Read back from the server by the new id, the plate comes back as 京*** followed by the
		// three typed digits.
		User me = CommunicateManager.getInstance(form).getDriverinfoByID(Integer.valueOf(id));
		assertEquals("李师傅", me.getName());
		assertEquals("京***789", me.getCarnum());
		assertEquals("桑塔纳", me.getCartype());
		assertEquals("银灰色", me.getCarcolor());
	}

	@Test
	public void settingsShowAndSaveTheProfile() throws Exception {
		// A driver who stays logged in on this device, with the profile that account() registered.
		account(User.Type.driver, true);
		SheZhiActivity settings = Robolectric.buildActivity(SheZhiActivity.class).setup().get();
		settings.findViewById(R.id.bt_geren).performClick();
		// The settings screen finishes once it has started the profile screen, which may happen
		// after the click returns.
		assertTrue(until(settings::isFinishing));
		GeRenXinXiActivity info = next(settings, GeRenXinXiActivity.class);
		assertEquals(View.VISIBLE, info.findViewById(R.id.ll_driverinfo).getVisibility());
		assertEquals("王师傅", ((EditText) info.findViewById(R.id.et_name)).getText().toString());
		// The password field shows the password set at registration.
		assertEquals("4321", ((EditText) info.findViewById(R.id.et_mima)).getText().toString());
		assertEquals("123", ((EditText) info.findViewById(R.id.et_carnum)).getText().toString());
		assertEquals("捷达", ((EditText) info.findViewById(R.id.et_cartype)).getText().toString());
		assertEquals("白色", ((EditText) info.findViewById(R.id.et_carcolor)).getText().toString());
		// An empty required field triggers the incomplete-data toast before anything is sent.
		type(info, R.id.et_carnum, "");
		info.findViewById(R.id.btn_submit).performClick();
		assertEquals("请完整填写数据", ShadowToast.getTextOfLatestToast());
		type(info, R.id.et_carnum, "456");
		type(info, R.id.et_name, "赵师傅");
		// With the server out of reach, the change fails with a retry toast and the screen stays
		// open.
		assertTrue(offlineTap(info.findViewById(R.id.btn_submit), "修改失败，请重试..."));
		assertFalse(info.isFinishing());
		// The same edits are sent again once the address is back, and this time they succeed.
		info.findViewById(R.id.btn_submit).performClick();
		assertTrue(until(info::isFinishing));
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// A successful change writes the name to the preferences as well as to the server.
		assertEquals("赵师傅", prefs().getString("name", null));
		User me = CommunicateManager.getInstance(info).getDriverinfoByID(Integer.valueOf(Constant.CustomerIDValue));
		assertEquals("赵师傅", me.getName());
		assertEquals("京***456", me.getCarnum());

		// a passenger sees no car fields; a guest is sent to log in
		account(User.Type.passenger, true);
		settings = Robolectric.buildActivity(SheZhiActivity.class).setup().get();
		settings.findViewById(R.id.bt_geren).performClick();
		assertTrue(until(settings::isFinishing));
		info = next(settings, GeRenXinXiActivity.class);
		assertEquals("王师傅", ((EditText) info.findViewById(R.id.et_name)).getText().toString());
		// For a passenger, the block of car fields is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.ll_driverinfo).getVisibility());
		// With the preferences cleared, no one is logged in, so the profile button sends the user
		// to the login wall with a please-log-in toast.
		prefs().edit().clear().commit();
		freshInstall();
		settings = Robolectric.buildActivity(SheZhiActivity.class).setup().get();
		settings.findViewById(R.id.bt_geren).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertEquals(DirectLoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void oneKeyRegistrationBySmsThenTheProfile() throws Exception {
		role(User.Type.passenger);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_fast).performClick();
		// Pressing btn1_h in the dialog sends the registration SMS; it goes out later, so the test
		// waits for it.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn1_h).performClick();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertTrue(until(() -> sms.getLastSentTextMessageParams() != null));
		assertEquals("10690000", sms.getLastSentTextMessageParams().getDestinationAddress());
		String text = sms.getLastSentTextMessageParams().getText(), phone = newPhone();
		// Only the shape of the text is checked; the text is passed as the failure message so a
		// mismatch shows it.
		assertTrue(text, text.matches("101-\\d+"));
		// The text is handed back as coming from a fresh phone number, and that number becomes the
		// account's phone.
		smsReceive(phone, text);
		// Up to three waits are allowed, because finishing the registration after the SMS can take
		// longer than one wait.
		for (int i = 0; i < 3 && !login.isFinishing(); i++)
			until(login::isFinishing);
		assertTrue(login.isFinishing());
		assertEquals("注册成功,请在个人信息中设置密码", ShadowToast.getTextOfLatestToast());
		assertEquals(phone, prefs().getString("phoneNumber", null));
		assertTrue(prefs().getBoolean("hasRegister", false));
		// Started intents come out in start order, so the profile screen is read first and the map
		// beneath it second.
		AfterOnekeyRegisterActivity profile = next(login, AfterOnekeyRegisterActivity.class); // on top of the map
		Intent map = shadowOf(login).getNextStartedActivity();
		assertEquals(SearchDriverActivity.class.getName(), map.getComponent().getClassName());
		assertTrue(map.getBooleanExtra("fromLogin", false));
		assertEquals(phone, ((TextView) profile.findViewById(R.id.onekeyregister_text_phonenum)).getText().toString());
		profile.findViewById(R.id.onekeyregister_btn_finish).performClick();
		assertEquals("请完整填信息", ShadowToast.getTextOfLatestToast());
		type(profile, R.id.onekeyregister_text_name, "孙乘客");
		// The ID digits become the password, as the login with 9876 at the end shows.
		type(profile, R.id.onekeyregister_text_idnum, "9876");
		// With the server unreachable, saving the profile fails and the screen stays open.
		assertTrue(offlineTap(profile.findViewById(R.id.onekeyregister_btn_finish), "修改失败，请重试..."));
		assertFalse(profile.isFinishing());
		profile.findViewById(R.id.onekeyregister_btn_finish).performClick();
		assertTrue(until(profile::isFinishing));
		assertEquals(SearchDriverActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		assertEquals("孙乘客", prefs().getString("name", null));
		// Logging in with the ID digits succeeds, and the stored name is still the one set on the
		// profile screen.
		assertTrue(LoginManager.getInstance(profile).login(phone, "9876"));
		assertEquals("孙乘客", prefs().getString("name", null));
	}

	@Test
	public void sinaWeiboLoginThenFollowAndPhoneVerification() throws Exception {
		role(User.Type.passenger);
		RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		form.findViewById(R.id.ib_sinaweibo_login).performClick();
		// The Weibo button starts its page for a result; the page's class is loaded by name from
		// the intent, and the page is built with that intent.
		Intent auth = shadowOf(form).getNextStartedActivityForResult().intent;
		Activity page = Robolectric.buildActivity(Activity.class.getClassLoader().loadClass(auth.getComponent().getClassName()).asSubclass(Activity.class), auth).setup().get();
		// The page finishes with 144, the code the form treats as a successful login.
		assertEquals(144, shadowOf(page).getResultCode());
		// Robolectric does not pass results between activities, so the form is handed the page's
		// result by hand.
		shadowOf(form).receiveResult(auth, 144, null);
		assertTrue(form.isFinishing());
		assertEquals(SearchDriverActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		String id = prefs().getString("customerID", null);
		assertTrue(prefs().getBoolean("hasRegister", false));
		// A Weibo user's phone is not yet verified; the default true makes this assertion fail if
		// the flag was never written.
		assertFalse(prefs().getBoolean("CheckedSinaWeiboUser", true));
		assertNotNull(prefs().getString("UID", null));

		// Besides its result, the Weibo page started the after-login screen, which is read from
		// the page's own started intents.
		AfterLoginActivity after = next(page, AfterLoginActivity.class);
		after.findViewById(R.id.sinaweibo_afterlogin_btn1).performClick();
		assertEquals("关注成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(after.isFinishing());

		SinaWeiboUserDetailActivity verify = Robolectric.buildActivity(SinaWeiboUserDetailActivity.class).setup().get();
		String phone = newPhone();
		type(verify, R.id.sinaweibodetail_text_phone, phone);
		verify.findViewById(R.id.sinaweibodetail_textView_getVerifyNum).performClick();
		// This screen uses a standard AlertDialog, so the message is read from its shadow instead
		// of from a msg view.
		assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "短信验证码已发送，请注意查收".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
		String code = textedCode(phone);
		// This picks a code that cannot match: 2222 when the texted code is 1111, otherwise 1111.
		type(verify, R.id.sinaweibodetail_text_verification, code.equals("1111") ? "2222" : "1111");
		verify.findViewById(R.id.sinaweibodetail_btn_submit).performClick();
		assertEquals("验证码错误！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		type(verify, R.id.sinaweibodetail_text_verification, code);
		verify.findViewById(R.id.sinaweibodetail_btn_submit).performClick();
		assertEquals("验证成功！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(prefs().getBoolean("CheckedSinaWeiboUser", false));
		assertEquals(phone, prefs().getString("phoneNumber", null));
		// After verification, the stored referral code equals the customer id stored at login.
		assertEquals(id, prefs().getString("referralcode", null));
	}

	@Test
	public void reminderPreferenceChoosesWindowOrNotification() throws Exception {
		account(User.Type.driver, true);
		// The driver's own id is used as the greeter, so the name looked up for the greeting is
		// his own, 王师傅.
		String greeter = Constant.CustomerIDValue;
		Application app = RuntimeEnvironment.getApplication();
		// The service is created so that the greeting broadcast has a receiver.
		Robolectric.buildService(PassengerBackgroundService.class).create();
		Intent hi = new Intent(Constant.ACTION_PASSENGER_SHOW_NOTIFICATION).putExtra("srcID", greeter);
		app.sendBroadcast(hi);
		// Broadcasts are delivered on the main looper, which is idled before checking the outcome.
		shadowOf(Looper.getMainLooper()).idle();
		// With the default reminder setting, a greeting opens ShowHiActivity as a window.
		Intent window = shadowOf(app).getNextStartedActivity();
		assertEquals(ShowHiActivity.class.getName(), window.getComponent().getClassName());
		assertEquals("王师傅", window.getStringExtra("name"));

		SheZhiActivity sheZhi = Robolectric.buildActivity(SheZhiActivity.class).setup().get();
		sheZhi.findViewById(R.id.bt_tixing).performClick();
		MyPreferenceActivity settings = next(sheZhi, MyPreferenceActivity.class);
		ListView list = settings.getListView();
		// Clicking the first row of the preference list switches the reminder from window to
		// notification.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		app.sendBroadcast(hi);
		shadowOf(Looper.getMainLooper()).idle();
		// After the switch, the same greeting starts no activity and posts a notification instead.
		assertNull(shadowOf(app).getNextStartedActivity());
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("有司机向您打招呼", shadowOf(n).getContentText().toString());
	}
}
