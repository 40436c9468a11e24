/*
 * Covers startup. WelcomeActivity first fails against a dead server address and then recovers;
 * SelectRoleActivity is checked for a new user of each role and for an already registered user;
 * and the passenger's path is followed into the guide screen. pick() builds a fresh role screen
 * for every pick, so repeated picks show what the preferences keep between them.
 */
package com.fenlavan.oncall.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenlavan.oncall.AppTest;
import com.fenlavan.oncall.activity.direction.DirectionActivity;
import com.fenlavan.oncall.activity.driver.SearchPassengerActivity;
import com.fenlavan.oncall.activity.passenger.SearchDriverActivity;
import com.fenlavan.oncall.communicate.CommandSender;
import com.fenlavan.oncall.user.LoginManager;
import com.fenlavan.oncall.user.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StartupRoleTest extends AppTest {

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("FENLAVAN_ONCALL", 0);
	}

	/** Picks a role on a fresh SelectRoleActivity and returns the screen it starts. */
	private static Intent pick(int button) {
		Activity role = Robolectric.buildActivity(SelectRoleActivity.class).setup().get();
		// a window type changed after attach is refused from Android 4.0 on
		assertEquals(WindowManager.LayoutParams.TYPE_BASE_APPLICATION, role.getWindow().getAttributes().type);
		role.findViewById(button).performClick();
		// Picking a role finishes the role screen, and the intent it started is returned.
		assertTrue(role.isFinishing());
		return shadowOf(role).getNextStartedActivity();
	}

	@Test
	public void showsRetryWhenTheServerIsUnreachableAndRetriesOnceItAnswers() throws Exception {
		// The real address is saved so that both the retry and the finally block can put it back.
		String url = CommandSender.myself.URL2;
		CommandSender.myself.URL2 = "http://127.0.0.1:" + freePort() + "/hidige/";
		try {
			WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
			TextView text = welcome.findViewById(R.id.tv_progressBar1);
			View retry = welcome.findViewById(R.id.button1);
			// The "fetch failed, check the network" text appears only after the request fails, so
			// the test waits for it.
			assertTrue(until(() -> "获取失败！请检查网络。".contentEquals(text.getText())));
			assertEquals(View.VISIBLE, retry.getVisibility());
			assertFalse(welcome.isFinishing());
			// The address is restored before the retry tap, so the retry reaches the server.
			CommandSender.myself.URL2 = url;
			retry.performClick();
			// The retry resets the text to "fetching configuration" and hides the button as soon
			// as it is tapped, before the request answers.
			assertEquals("正在获取配置信息...", text.getText().toString());
			assertEquals(View.INVISIBLE, retry.getVisibility());
			assertTrue(until(welcome::isFinishing));
			assertEquals(SelectRoleActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		} finally {
			CommandSender.myself.URL2 = url;
		}
	}

	@Test
	public void newUserPicksARoleAndGetsARandomIdOfThatRole() throws Exception {
		assertEquals(SearchPassengerActivity.class.getName(), pick(R.id.selectrole_imgbtn_driver).getComponent().getClassName());
		assertEquals(User.Type.driver, User.getMySelf().getType());
		// The random id is stored as an int; for a driver it has nine digits and starts with 2.
		String driverId = "" + prefs().getInt("randomCustomerID", 0);
		assertTrue(driverId, driverId.matches("2\\d{8}"));

		Intent guide = pick(R.id.selectrole_imgbtn_passenger);
		assertEquals(User.Type.passenger, User.getMySelf().getType());
		int passengerId = prefs().getInt("randomCustomerID", 0);
		// For a passenger the random id also has nine digits, starting with 1.
		assertTrue(("" + passengerId).matches("1\\d{8}"));
		// A second passenger pick keeps the id drawn by the first.
		pick(R.id.selectrole_imgbtn_passenger);
		assertEquals(passengerId, prefs().getInt("randomCustomerID", 0));

		// the guide: a dot turns its page; a tap on the last page leads to the passenger map
		DirectionActivity direction = Robolectric.buildActivity(DirectionActivity.class, guide).setup().get();
		ViewGroup dots = direction.findViewById(R.id.llayout);
		ViewGroup pages = direction.findViewById(R.id.ScrollLayout);
		// Tapping the third dot turns to the third page; the chosen dot is disabled and the others
		// are enabled.
		dots.getChildAt(2).performClick();
		assertFalse(dots.getChildAt(2).isEnabled());
		assertTrue(dots.getChildAt(0).isEnabled());
		assertFalse(direction.isFinishing());
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point with no move count as a tap, and on the last page
		// that tap opens the passenger map.
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		assertTrue(direction.isFinishing());
		assertEquals(SearchDriverActivity.class.getName(), shadowOf(direction).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registeredUserGoesStraightToHisMap() throws Exception {
		// This stored registered state is what makes the role screen finish at once and skip the
		// choice.
		prefs().edit().putBoolean("hasRegister", true).putString("type", "passenger").putString("customerID", "1001").commit();
		Activity role = Robolectric.buildActivity(SelectRoleActivity.class).setup().get();
		assertTrue(role.isFinishing());
		assertEquals(SearchDriverActivity.class.getName(), shadowOf(role).getNextStartedActivity().getComponent().getClassName());
		// The stored customerID is loaded into Constant.CustomerIDValue when the role screen
		// starts.
		assertEquals("1001", Constant.CustomerIDValue);
		assertTrue(LoginManager.getInstance(role).hasRegister());
	}
}
