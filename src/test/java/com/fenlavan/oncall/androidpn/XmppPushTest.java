/*
 * Drives the push path end to end in Robolectric: each test opens a map or role screen, creates
 * the services it started, waits for the XMPP client to log in, then sends backend commands and
 * polls the shadow NotificationManager or the started activities until the pushed notice or screen
 * shows up. The driver tests go through openDriverMap, which seeds a location fix and a stored
 * position before the map screen starts. All three tests reach startServicesAndLogIn, which keeps
 * the push service controller in a field so stopClient can destroy it. Notice ids are asserted
 * directly: 0 and 1 for the registered driver, 2 for the unregistered one, 0 for the passenger.
 */
package com.fenlavan.oncall.androidpn;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.fenlavan.oncall.AppTest;
import com.fenlavan.oncall.activity.DirectLoginActivity;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.activity.SelectRoleActivity;
import com.fenlavan.oncall.activity.driver.SearchPassengerActivity;
import com.fenlavan.oncall.activity.passenger.SearchDriverActivity;
import com.fenlavan.oncall.activity.passenger.ShowHiActivity;
import com.fenlavan.oncall.helper.ConfigurationHelper;
import com.fenlavan.oncall.helper.NotificationHelper;
import com.fenlavan.oncall.user.LoginManager;
import com.fenlavan.oncall.user.User;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes travel server → XMPP → Smack client → NotificationPacketListener → broadcast → receiver → notice or screen. */
public class XmppPushTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * A random point with latitude in [39.8, 40.0) and longitude in [116.2, 116.5); JUnit builds a
	 * new instance for each test, so each test gets its own point.
	 */
	private final double lat = 39.8 + Math.random() * 0.2, lon = 116.2 + Math.random() * 0.3;
	/**
	 * Set in startServicesAndLogIn and replaced there on a login retry, so stopClient always
	 * destroys the latest client.
	 */
	private ServiceController<NotificationService> push;
	/**
	 * Assigned by openDriverMap or directly by the passenger test; the first test replays the
	 * notice tap on it with newIntent.
	 */
	private ActivityController<?> map;

	@Before
	public void configured() throws Exception {
		// These NotificationHelper counters are static and outlive a test; the tests assert exact
		// values such as 2 and 0, so each test starts them from zero.
		NotificationHelper.driver_time = NotificationHelper.new_publish = NotificationHelper.unregisterDriver_timer = 0;
		// what WelcomeActivity's GetConfigTask fetches and stores
		ConfigurationHelper cfg = ConfigurationHelper.getInstance();
		// commit writes synchronously, so the host and port are stored before any screen or
		// service is built.
		app.getSharedPreferences("SERVER_CONFIGURATION", Context.MODE_PRIVATE).edit()
				.putString("xmppHost", cfg.getConfiguration("xmppHost"))
				.putString("xmppPort", cfg.getConfiguration("xmppPort")).commit();
	}

	@After
	public void stopClient() throws Exception {
		// Either controller may still be null if a test failed before setting it.
		if (push != null) push.destroy();
		if (map != null) map.destroy();
	}

	@Test
	public void registeredDriverIsToldOfPassengersNearbyAndNewRides() throws Exception {
		LoginManager mgr = LoginManager.getInstance(app);
		String phone = newPhone();
		assertTrue(mgr.getVerifyNum(phone));
		String code = textedCode(phone);
		mgr.register(phone, User.Type.driver, "张师傅", "123456", "", code, "京A12345", "桑塔纳", "白色", null);
		// The role screen is not clicked here; openDriverMap asserts that the activity it started
		// is the driver map.
		SearchPassengerActivity driver = openDriverMap(selectRole().get());

		// A nine-character id beginning with 1, e.g. random 0.5 gives 10000000 + 44999999 =
		// 54999999 and so "154999999".
		String passenger = "1" + (10000000 + (int) (Math.random() * 89999999));
		send("changeState", "customerID", passenger, "curstate", 1);
		long t = System.currentTimeMillis();
		// The passenger sits 0.001 degrees of longitude east of the driver, about 85 m at this
		// latitude (111 km × 0.001 × cos 39.9°).
		send("submitlogininfo", "customerID", passenger, "curX", lon + 0.001, "curY", lat, "kankan", 0, "driver", false);
		assertTrue(await(() -> shadowOf(nm).getNotification(0) != null));
		System.out.println("cxck push to notice: " + (System.currentTimeMillis() - t) + " ms");
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("有1位乘客在您附近登录", n.extras.getString(Notification.EXTRA_TEXT));
		// getSavedIntent gives the intent behind the notice's PendingIntent; delivering it to the
		// open map with newIntent stands for the tap, after which driver_time must be back to 0.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(SearchPassengerActivity.class.getName(), tap.getComponent().getClassName());
		map.newIntent(tap);
		assertEquals(0, NotificationHelper.driver_time);
		// The last overlay on the map is taken as the passenger layer, and at least one marker is
		// expected in it.
		List<Overlay> overlays = ((MapView) driver.findViewById(R.id.bmapView)).getOverlays();
		assertTrue(((ItemizedOverlay<?>) overlays.get(overlays.size() - 1)).size() > 0);

		send("userpublish", "userID", passenger, "srcPosX", lon + 0.001, "srcPosY", lat, "desPosX", 116.46,
				"desPosY", 39.91, "destinationName", "国贸", "destinationSearchName", "国贸", "waitPlace", "路口",
				"bidPrice", 50, "refrencePrice", 40);
		// The ride request gets its own notice, id 1, next to the nearby-passenger notice 0.
		assertTrue(await(() -> shadowOf(nm).getNotification(1) != null));
		assertEquals("有1条新的乘车请求", shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void unregisteredDriverIsAskedToLogIn() throws Exception {
		SelectRoleActivity role = selectRole().get();
		((ImageButton) role.findViewById(R.id.selectrole_imgbtn_driver)).performClick();
		// Without an account, clicking the driver button is what makes the role screen start the
		// driver map that openDriverMap then reads.
		openDriverMap(role);

		String passenger = "1" + (10000000 + (int) (Math.random() * 89999999));
		// This time the passenger is 0.001 degrees north, about 111 m.
		send("submitlogininfo", "customerID", passenger, "curX", lon, "curY", lat + 0.001, "kankan", 0, "driver", false);
		assertTrue(await(() -> shadowOf(nm).getNotification(2) != null));
		send("userpublish", "userID", passenger, "srcPosX", lon, "srcPosY", lat, "desPosX", 116.46, "desPosY", 39.91,
				"destinationName", "国贸", "destinationSearchName", "国贸", "waitPlace", "", "bidPrice", 0, "refrencePrice", 40);
		// Both passenger messages share notice 2: the first posts it and the second reposts it
		// with the count, so the text is read only after the counter reaches 2.
		assertTrue(await(() -> NotificationHelper.unregisterDriver_timer == 2));
		Notification n = shadowOf(nm).getNotification(2);
		assertEquals("有2条乘客消息，登录后查看", n.extras.getString(Notification.EXTRA_TEXT));

		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		// The tapped notice leads to the login screen, whose setup shows the toast and clears the
		// counter.
		Robolectric.buildActivity(DirectLoginActivity.class, tap).setup();
		assertEquals("登录后才能与乘客联系", ShadowToast.getTextOfLatestToast());
		assertEquals(0, NotificationHelper.unregisterDriver_timer);
	}

	@Test
	public void passengerGetsTheDriversGreetingAsPopupOrNotice() throws Exception {
		SelectRoleActivity role = selectRole().get();
		((ImageButton) role.findViewById(R.id.selectrole_imgbtn_passenger)).performClick();
		map = Robolectric.buildActivity(SearchDriverActivity.class).setup();
		startServicesAndLogIn();
		// The passenger has no account here, so its id is the random one the screens stored under
		// randomCustomerID.
		String passenger = "" + app.getSharedPreferences("FENLAVAN_ONCALL", 0).getInt("randomCustomerID", 0);

		// another phone: a registered driver greets him
		String phone = newPhone();
		send("getverifynum", "phoneNum", phone);
		String code = textedCode(phone);
		// The driver's id comes from the register reply's customerID and becomes the greeting's
		// sender.
		String driver = new JSONObject(send("register", "phoneNum", phone, "password", "1", "pin", "1", "name", "王师傅", "sex", false,
				"driver", true, "verifyNum", code, "carnum", "543", "cartype", "捷达", "carcolor", "红色")).getString("customerID");
		// Drops activities started so far, so the next one read comes from the greeting.
		shadowOf(app).clearNextStartedActivities();
		send("greeting", "desID", passenger, "srcID", driver);
		// A one-element array lets the lambda keep the intent it found.
		Intent[] hi = new Intent[1];
		assertTrue(await(() -> (hi[0] = shadowOf(app).getNextStartedActivity()) != null));
		assertEquals(ShowHiActivity.class.getName(), hi[0].getComponent().getClassName());
		ShowHiActivity screen = Robolectric.buildActivity(ShowHiActivity.class, hi[0]).setup().get();
		assertTrue(((TextView) screen.findViewById(R.id.msg)).getText().toString().startsWith("附近的王师傅在 "));
		// The plate registered as 543 is shown with a fixed prefix and three asterisks in front of
		// the digits.
		assertEquals("京***543", ((TextView) screen.findViewById(R.id.driverinfo_tv_carnum)).getText().toString());

		// popups switched off in the settings: a notice instead
		app.getSharedPreferences("com.fenlavan.oncall.activity_preferences", 0).edit()
				.putBoolean("checkbox_preference_window", false).commit();
		send("greeting", "desID", passenger, "srcID", driver);
		assertTrue(await(() -> shadowOf(nm).getNotification(0) != null));
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("有司机向您打招呼", n.extras.getString(Notification.EXTRA_TEXT));
		// Tapping the notice carries the greeting driver's id under "id".
		assertEquals(driver, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("id"));
	}

	private ActivityController<SelectRoleActivity> selectRole() {
		return Robolectric.buildActivity(SelectRoleActivity.class).setup();
	}

	/** Opens the driver's map from the intent the role screen started, with a fix where the driver is. */
	private SearchPassengerActivity openDriverMap(SelectRoleActivity role) throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// A current time matters because MKLocationManager.start passes on the newest last known
		// fix over the GPS and network providers.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// stored by the map's handler (101) on an earlier fix; SubmiLogininfoTask reads it
		app.getSharedPreferences("FENLAVAN_ONCALL", 0).edit().putInt("MyPosLatitudeE6", (int) (lat * 1E6))
				.putInt("MyPosLongitudeE6", (int) (lon * 1E6)).commit();
		Intent next = shadowOf(role).getNextStartedActivity();
		assertEquals(SearchPassengerActivity.class.getName(), next.getComponent().getClassName());
		// Built from the started intent so its extras reach the screen.
		map = Robolectric.buildActivity(SearchPassengerActivity.class, next).setup();
		startServicesAndLogIn();
		// the driver is online (changeState) and placed (submitlogininfo) before passengers come
		assertTrue(await(() -> ShadowLog.getLogsForTag("hidige").stream()
				.anyMatch(l -> l.msg.equals("SubmiLogininfoTask:doInBackground"))));
		return (SearchPassengerActivity) map.get();
	}

	/** Creates the services the screen started, as the platform would, and waits for the XMPP login. */
	private void startServicesAndLogIn() throws Exception {
		Intent i;
		// Robolectric queues started services without creating them; this loop takes each queued
		// intent and creates its service.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
			if (c == NotificationService.class)
				push = Robolectric.buildService(NotificationService.class, i).create();
			else
				Robolectric.buildService(c, i).create();
		}
		for (int attempt = 1; ; attempt++) {
			// The failure count is taken before waiting, so only a new failure line ends the wait;
			// an old one would return at once.
			long failed = logs("XMPP connection failed");
			await(() -> logs("logged in as") > 0 || logs("XMPP connection failed") > failed);
			if (logs("logged in as") > 0) return;
			// the stand-in XMPP server now and then drops a stream restart: restart the push client, as the map screens do
			assertTrue("XMPP login failed", attempt < 3);
			push.destroy();
			// The first intent was already consumed from the queue, so the restart builds a fresh
			// explicit intent.
			push = Robolectric.buildService(NotificationService.class, new Intent(app, NotificationService.class)).create();
		}
	}

	private static long logs(String start) {
		// Counts the XmppManager log lines with the given prefix; callers compare counts, not
		// single lines.
		return ShadowLog.getLogsForTag("Androidpn_XmppManager").stream().filter(l -> l.msg.startsWith(start)).count();
	}

	/** until(), for up to 30 s (the first XMPP login loads Smack and TLS). */
	private static boolean await(BooleanSupplier done) throws Exception {
		// Short-circuit: stops at the first round that sees the condition, and returns false only
		// if all three rounds time out.
		return until(done) || until(done) || until(done);
	}
}
