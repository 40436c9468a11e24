/*
 * Drives the passenger map's options menu under Robolectric. Each test opens the map the way the
 * app does, through the role screen, then picks menu items and checks the dialogs they raise,
 * finding each dialog by the text of its mainmsg title view. Every map controller is kept in maps
 * so that closeMaps can end it after the test. The FENLAVAN_ONCALL preferences carry the first-use
 * flag from one opening of the map to the next within a test. The update test points
 * CommandSender.myself.URL2 at an unused local port and then restores it.
 */
package com.fenlavan.oncall.activity.passenger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.TextView;

import com.fenlavan.oncall.AppTest;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.activity.SelectRoleActivity;
import com.fenlavan.oncall.activity.VersionInfoActivity;
import com.fenlavan.oncall.communicate.CommandSender;
import com.fenlavan.oncall.helper.MyVersionManager;
import com.fenlavan.oncall.user.LoginManager;
import com.fenlavan.oncall.user.User;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PassengerMapMenuTest extends AppTest {

	/**
	 * Opens the same preferences file that the first-use test checks for is_first_use.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("FENLAVAN_ONCALL", 0);
	}

	/**
	 * Holds every map built by map(), in order, so that each one can be torn down after its test.
	 */
	private final List<ActivityController<?>> maps = new ArrayList<>();

	/** Stops the map's background loops, which would outlive the test. */
	@After
	public void closeMaps() {
		for (ActivityController<?> c : maps) c.pause().stop().destroy();
	}

	/** The passenger map as the app opens it: the role screen first (a new user picks passenger). */
	private SearchDriverActivity map() throws Exception {
		set(MyVersionManager.class, "myMgr", null);
		Activity role = Robolectric.buildActivity(SelectRoleActivity.class).setup().get();
		// The role screen may finish during setup; the passenger button is clicked only when it is
		// still open.
		if (!role.isFinishing()) role.findViewById(R.id.selectrole_imgbtn_passenger).performClick();
		maps.add(Robolectric.buildActivity(SearchDriverActivity.class).setup());
		return (SearchDriverActivity) maps.get(maps.size() - 1).get();
	}

	/** The latest shown dialog with this title, or null. */
	private static Dialog dialog(String title) {
		// A later match overwrites found, so among dialogs with the same title the last one shown
		// wins. Dialogs that are hidden or have no mainmsg view are skipped.
		Dialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView t = d.findViewById(R.id.mainmsg);
			if (d.isShowing() && t != null && title.equals(t.getText().toString())) found = d;
		}
		return found;
	}

	private static String msg(Dialog d) {
		// The dialog must have a msg TextView; the cast and getText rely on it being present.
		return ((TextView) d.findViewById(R.id.msg)).getText().toString();
	}

	/** A passenger registered through the app's LoginManager with the given referral code (or none). */
	private static String register(String phone, String referral) throws Exception {
		// register is given textedCode(phone), so the verification request for that phone is sent
		// first.
		LoginManager m = LoginManager.getInstance(RuntimeEnvironment.getApplication());
		m.getVerifyNum(phone);
		// The empty-string concatenation turns register's return value into a String. The referral
		// test uses that string as the passenger's id and referral code.
		return "" + m.register(phone, User.Type.passenger, "周乘客", "1357", "1357", textedCode(phone), null, null, null, referral);
	}

	@Test
	public void firstUseShowsTheSystemNoticeOnce() throws Exception {
		map();
		assertTrue(until(() -> dialog("系统通知") != null));
		assertTrue(msg(dialog("系统通知")).startsWith("欢迎使用嗨的哥"));
		// By the time the notice shows, is_first_use has already been written false, so a second
		// map skips the notice.
		assertFalse(prefs().getBoolean("is_first_use", true));
		dialog("系统通知").findViewById(R.id.btn).performClick();
		map();
		// This wait is not asserted; it only gives the second map time to raise its startup
		// dialogs before the notice is checked for.
		until(() -> dialog("检查更新") != null);
		assertNull(dialog("系统通知"));
	}

	@Test
	public void updateCheckFromTheMenuDownloadsTheNewApk() throws Exception {
		SearchDriverActivity map = map();
		assertTrue(until(() -> dialog("检查更新") != null)); // the check at start
		// The saved URL is restored in finally, so later steps still reach the working address
		// even if an assertion fails.
		String url = CommandSender.myself.URL2;
		CommandSender.myself.URL2 = "http://127.0.0.1:" + freePort() + "/hidige/";
		try { // no version from an unreachable server: the checking dialog still closes
			// Menu item 2 opens a list. Item 1 of that list checks for updates and item 0 opens
			// version info.
			map.onOptionsItemSelected(new RoboMenuItem(2));
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			Dialog checking = ShadowDialog.getLatestDialog();
			assertTrue(until(() -> !checking.isShowing()));
		} finally {
			CommandSender.myself.URL2 = url;
		}
		map.onOptionsItemSelected(new RoboMenuItem(2));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The condition also requires that the update dialog is the newest one shown, so the
		// dialog left over from startup is not taken for it.
		assertTrue(until(() -> dialog("检查更新") != null && ShadowDialog.getLatestDialog() == dialog("检查更新")));
		Dialog update = dialog("检查更新");
		assertTrue(msg(update), msg(update).startsWith("发现新版本v2.0，请下载更新后使用\n更新内容：\n"));
		update.findViewById(R.id.btn1_h).performClick();
		File apk = new File(Environment.getExternalStorageDirectory(), "hidige_update.apk");
		Intent[] install = new Intent[1];
		// getNextStartedActivity consumes each intent, so any started activity that is not
		// ACTION_VIEW is dropped and polling goes on.
		assertTrue(until(() -> (install[0] = shadowOf(map).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(install[0].getAction())));
		assertEquals(apk.getPath(), install[0].getData().getPath());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertTrue(apk.length() > 0);
	}

	@Test
	public void versionInfoShowsTheInstalledVersion() throws Exception {
		SearchDriverActivity map = map();
		map.onOptionsItemSelected(new RoboMenuItem(2));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent intent = shadowOf(map).getNextStartedActivity();
		assertEquals(VersionInfoActivity.class.getName(), intent.getComponent().getClassName());
		Activity info = Robolectric.buildActivity(VersionInfoActivity.class, intent).setup().get();
		assertEquals("1.0", ((TextView) info.findViewById(R.id.versioninfo_tv_version)).getText().toString());
		info.findViewById(R.id.versioninfo_btn_return).performClick();
		assertTrue(info.isFinishing());
	}

	@Test
	public void referralCodeInfoAndInviteSms() throws Exception {
		// The first passenger's id is his referral code; registering a second passenger with it
		// makes his referral count 1.
		String phone = newPhone(), id = register(phone, null);
		register(newPhone(), id);
		set(LoginManager.class, "mgr", null);
		// The LoginManager singleton is cleared just before this line, so login runs on a fresh
		// manager.
		assertTrue(LoginManager.getInstance(RuntimeEnvironment.getApplication()).login(phone, "1357"));
		freshInstall();
		SearchDriverActivity map = map();
		map.onOptionsItemSelected(new RoboMenuItem(1));
		assertTrue(until(() -> dialog("我的推荐码") != null));
		Dialog invite = dialog("我的推荐码");
		assertEquals("您的推荐码：" + id + "\n您推荐的总人数:1", msg(invite));
		TextView to = invite.findViewById(R.id.et_phonenum);
		// 12345 is too short for a phone number, so the invite is refused with a toast.
		to.setText("12345");
		invite.findViewById(R.id.btn_invite).performClick();
		assertEquals("请填写正确的手机号码", ShadowToast.getTextOfLatestToast());
		String friend = newPhone();
		to.setText(friend);
		invite.findViewById(R.id.btn_invite).performClick();
		assertTrue(until(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast())));
		// The SMS body must name the inviter and carry 推荐码 followed by his id.
		String sms = smsSentTo(friend).getJSONObject(0).getString("body");
		assertTrue(sms, sms.contains("周乘客") && sms.contains("推荐码" + id));
		invite.findViewById(R.id.btn_invite).performClick();
		assertTrue(until(() -> "请勿重复发送".equals(ShadowToast.getTextOfLatestToast())));
	}
}
