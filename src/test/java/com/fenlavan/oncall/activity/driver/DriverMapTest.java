/*
 * Exercises the driver's map, SearchPassengerActivity, and the screens it opens: the duty toggle,
 * passenger markers and their bubbles, taking a passenger who called, the route, arrival and fare,
 * logging of incoming calls, history, income statistics and the menu. Passengers exist only on the
 * server side; they are created by send() requests, as their own apps would make them, around a
 * random spot per test. The driver's app is entered through the role screen or the login wall, and
 * its position comes from simulated GPS fixes. Every map built by next() is recorded in opened and
 * torn down after each test, and close() also restores the server address.
 */
package com.fenlavan.oncall.activity.driver;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.fenlavan.oncall.AppTest;
import com.fenlavan.oncall.activity.CallDialog;
import com.fenlavan.oncall.activity.DetailedHistoryActivity;
import com.fenlavan.oncall.activity.DirectLoginActivity;
import com.fenlavan.oncall.activity.HistoryActivity;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.activity.SelectRoleActivity;
import com.fenlavan.oncall.activity.SheZhiActivity;
import com.fenlavan.oncall.activity.StasticActivity;
import com.fenlavan.oncall.activity.VersionInfoActivity;
import com.fenlavan.oncall.androidpn.NotificationService;
import com.fenlavan.oncall.calculator.WholeCalculater;
import com.fenlavan.oncall.communicate.CommandSender;
import com.fenlavan.oncall.mapmanager.MapManager;
import com.fenlavan.oncall.overlay.PassengerAroundOverlay_ListPara;
import com.fenlavan.oncall.service.SearchLoginPassengerService;
import com.fenlavan.oncall.store.HiHistoryManager;
import com.fenlavan.oncall.user.CallManager;
import com.fenlavan.oncall.user.User;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The driver's side: the passenger map and the screens it opens, against the backend replacement. */
public class DriverMapTest extends AppTest {
	/**
	 * One generator shared by all instances, used both for each test's spot and for guest ids.
	 */
	static final Random RND = new Random();
	/** This test's own spot, far from other tests' customers. */
	final double lat = 30 + RND.nextDouble() * 8, lon = 100 + RND.nextDouble() * 15;
	/**
	 * Controllers of the maps started through next(), which close() runs through pause, stop and
	 * destroy.
	 */
	final List<ActivityController<?>> opened = new ArrayList<>();
	/**
	 * The address as it was when the test instance was created; close() and the tests that call
	 * serverOutOfReach put it back.
	 */
	final String server = CommandSender.myself.URL2;

	/** Destroying the maps stops their position loops, which would otherwise keep posting. */
	@After
	public void close() {
		CommandSender.myself.URL2 = server;
		for (ActivityController<?> c : opened)
			c.pause().stop().destroy();
	}

	/** Points the app at a port where no server listens. */
	private static void serverOutOfReach() throws Exception {
		CommandSender.myself.URL2 = "http://127.0.0.1:" + freePort() + "/hidige/";
	}

	/** A finger put down on a view at x, moved to x2 (if elsewhere) and lifted. */
	private static void drag(View v, float x, float x2) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		// For a tap (x2 equal to x) no move is sent, so the view sees only the down and the up.
		if (x2 != x)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x2, 10, 0));
		// The finger lifts at x2, so the drag covers x2 - x pixels.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x2, 10, 0));
	}

	// ---- the other side, as the passengers' apps would talk to the server ----

	/** Registers as the registration form does (code from the SMS); returns {id, phone}. */
	private static String[] register(boolean driver, String name) throws Exception {
		String phone = newPhone();
		send("getverifynum", "phoneNum", phone);
		String code = textedCode(phone);
		// The password and pin are both 1234, which loggedIn types; the name is what history and
		// details display.
		JSONObject r = new JSONObject(send("register", "phoneNum", phone, "password", "1234", "pin", "1234",
				"name", name, "driver", driver, "verifyNum", code, "referralcode", ""));
		// Returns the server's customerID as text, followed by the phone.
		return new String[] { r.get("customerID").toString(), phone };
	}

	private static String guest() {
		// A nine-digit id starting with 1: the random part ranges over 10000000 to 99999999, so
		// for example 23456789 gives "123456789".
		return "1" + (10000000 + RND.nextInt(90000000));
	}

	/** A passenger going online at a point and, with a destination, publishing a ride for 50 yuan. */
	private static void passengerAt(String id, double la, double lo, int kankan, String dest) throws Exception {
		send("changeState", "customerID", id, "curstate", 1);
		// curX carries the longitude and curY the latitude, the reverse of this method's la, lo
		// argument order.
		send("submitlogininfo", "customerID", id, "curX", lo, "curY", la, "kankan", kankan, "driver", false);
		// Without a destination no ride is published. The published destination lies 0.02 degrees
		// north-east of the start, with a bid of 50 and a reference of 40, which the fare dialog
		// and the route screen later show.
		if (dest != null)
			send("userpublish", "userID", id, "startTime", System.currentTimeMillis(), "srcPosX", lo, "srcPosY", la,
					"desPosX", lo + .02, "desPosY", la + .02, "destinationName", dest, "destinationSearchName", dest,
					"waitPlace", "路口", "bidPrice", 50, "refrencePrice", 40);
	}

	/** The ids of the drivers a passenger at this test's spot is shown (available ones only). */
	private String driversSeen() throws Exception {
		// Asks, as a passenger would (driver false), for up to 5 customers within radius 1.0 of
		// this test's spot, and returns the array as JSON text for seen() to search.
		return new CommandSender().getJSonArray("getcustomeraround", new JSONObject().put("curX", lon)
				.put("curY", lat).put("radius", 1.0).put("maxNum", 5).put("driver", false)).toString();
	}

	// ---- the driver's app ----

	private void fix(double la, double lo) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(la);
		l.setLongitude(lo);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(l);
		// The location shadow hands the fix to listeners through the main looper, which is idled
		// here.
		shadowOf(getMainLooper()).idle();
	}

	private <T extends Activity> T next(Activity from, Class<T> c) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(c, i).setup();
		// Only maps are kept, because their position loops must be stopped by close().
		if (c == SearchPassengerActivity.class)
			opened.add(controller);
		return controller.get();
	}

	private SearchPassengerActivity fromRoleChoice() {
		// A driver picked on a fresh role screen is unregistered and carries only a random id.
		SelectRoleActivity role = Robolectric.buildActivity(SelectRoleActivity.class).setup().get();
		role.findViewById(R.id.selectrole_imgbtn_driver).performClick();
		return next(role, SearchPassengerActivity.class);
	}

	private SearchPassengerActivity loggedIn(String phone) {
		// Logs in with the password 1234 set by register(); the login wall starts the map
		// directly.
		DirectLoginActivity login = Robolectric.buildActivity(DirectLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edit_phone)).setText(phone);
		((EditText) login.findViewById(R.id.edit_password)).setText("1234");
		login.findViewById(R.id.btn_login).performClick();
		SearchPassengerActivity map = next(login, SearchPassengerActivity.class);
		// The fix is sent once the map is up, so the map has a position to work from.
		fix(lat, lon);
		return map;
	}

	private static MapView mapView(Activity a) {
		return (MapView) a.findViewById(R.id.bmapView);
	}

	/** Passenger markers drawn: {greeted, not greeted}. */
	private static int[] drawn(MapView m) {
		int[] n = new int[2];
		int i = 0;
		// The first PassengerAroundOverlay_ListPara in overlay order is counted as greeted and the
		// second as not greeted.
		for (Overlay o : new ArrayList<>(m.getOverlays()))
			if (o instanceof PassengerAroundOverlay_ListPara)
				n[i++] = ((PassengerAroundOverlay_ListPara) o).size();
		return n;
	}

	private static GeoPoint centre(MapView m) {
		// The geographic point under the middle pixel of the map view.
		return m.getProjection().fromPixels(m.getWidth() / 2, m.getHeight() / 2);
	}

	private static void assertAt(GeoPoint p, double la, double lo) {
		// E6 values are millionths of a degree; a tolerance of 1E-4 degrees is roughly 11 m of
		// latitude.
		assertEquals(la, p.getLatitudeE6() / 1E6, 1E-4);
		assertEquals(lo, p.getLongitudeE6() / 1E6, 1E-4);
	}

	/** Taps the map just above a point (on a marker's foot) and returns the bubble shown, if any. */
	private static PassengerHeadView tap(MapView m, double la, double lo) {
		// Degrees become E6 integers, for example 30.123456 becomes 30123456.
		Point p = m.getProjection().toPixels(new GeoPoint((int) (la * 1E6), (int) (lo * 1E6)), null);
		long t = SystemClock.uptimeMillis();
		m.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		m.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
		// Idling lets the map add the bubble before the child views are searched.
		shadowOf(getMainLooper()).idle();
		// The bubble is looked for as a PassengerHeadView child of the map; null means the tap hit
		// no marker.
		for (int i = 0; i < m.getChildCount(); i++)
			if (m.getChildAt(i) instanceof PassengerHeadView)
				return (PassengerHeadView) m.getChildAt(i);
		return null;
	}

	private static List<String> rows(ListView list, int textId) {
		List<String> l = new ArrayList<>();
		// Each row's view is built from the adapter, so rows that were never laid out are read as
		// well.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			l.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
		return l;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String dialogText() {
		TextView t = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg);
		// Returns an empty string when the latest dialog has no msg view, as in the other test
		// classes.
		return t == null ? "" : t.getText().toString();
	}

	/** 接客: the passenger who called comes up in CallDialog; picking him focuses him on the map. */
	private CallDialog take(SearchPassengerActivity map) {
		map.findViewById(R.id.btn_take).performClick();
		CallDialog calls = next(map, CallDialog.class);
		ListView list = (ListView) calls.findViewById(R.id.listView1);
		// Picks the first caller in the dialog's list.
		shadowOf(list).performItemClick(0);
		assertTrue(calls.isFinishing());
		// Results are not passed between activities here, so the dialog's result code and intent
		// are handed to the map by hand.
		shadowOf(map).receiveResult(new Intent(map, CallDialog.class), shadowOf(calls).getResultCode(),
				shadowOf(calls).getResultIntent());
		return calls;
	}

	// ---- jobs ----

	@Test
	public void goesOnDutyFromTheRoleChoiceAndKeepsThePassengersAroundLive() throws Exception {
		set(MapManager.class, "driver_first_update", true);
		// A looker (kankan 1) 0.001 degrees north of the driver, with a ride to 西单.
		passengerAt(guest(), lat + .001, lon, 1, "西单");
		SearchPassengerActivity map = fromRoleChoice();
		fix(lat, lon);
		List<String> services = new ArrayList<>();
		// Drains every service the map started, to check that both expected services are among
		// them.
		for (Intent s; (s = shadowOf(map).getNextStartedService()) != null;)
			services.add(s.getComponent().getClassName());
		assertTrue(services.contains(SearchLoginPassengerService.class.getName()));
		assertTrue(services.contains(NotificationService.class.getName()));

		// the position loop: after 10 s it submits the fix (setPos) and draws the passengers around
		MapView m = mapView(map);
		assertAt(centre(m), lat, lon);
		// The wait is tried twice, because the ten-second position loop can outlast a single wait.
		assertTrue(until(() -> drawn(m)[1] == 1) || until(() -> drawn(m)[1] == 1));
		// A driver coming from the role screen is known to the server by his random id.
		String me = "" + map.getSharedPreferences("FENLAVAN_ONCALL", 0).getInt("randomCustomerID", 0);
		assertTrue(seen(me));

		// 我的位置: a second passenger shows up, the map centres on the fix
		passengerAt(guest(), lat - .001, lon, 1, null);
		map.findViewById(R.id.btn_mypos).performClick();
		// Both lookers are now drawn as not greeted.
		assertEquals(2, drawn(m)[1]);
		assertAt(centre(m), lat, lon);
	}

	@Test
	public void workAndRestFollowTheToggle() throws Exception {
		SearchPassengerActivity map = fromRoleChoice();
		fix(lat, lon);
		String me = "" + map.getSharedPreferences("FENLAVAN_ONCALL", 0).getInt("randomCustomerID", 0);
		// As above, the first report can take longer than one wait.
		assertTrue(until(() -> seen(me)) || until(() -> seen(me)));
		Button toggle = (Button) map.findViewById(R.id.btn_changeState);
		// While he works, the toggle offers 休息 (rest); after it is pressed, it offers 开工 (start
		// work) and passengers no longer find him.
		assertEquals("休息", toggle.getText().toString());

		toggle.performClick();
		assertTrue(until(() -> toggle.getText().toString().equals("开工")));
		// While he rests, taking a passenger is disabled.
		assertFalse(map.findViewById(R.id.btn_take).isEnabled());
		assertFalse(seen(me));

		toggle.performClick();
		assertTrue(until(() -> toggle.getText().toString().equals("休息")));
		assertTrue(map.findViewById(R.id.btn_take).isEnabled());
		assertTrue(seen(me));
	}

	private boolean seen(String id) {
		try {
			// In the JSON text the id must sit between ':' and ',', as in ":223456789,", so a
			// longer id that contains the same digits does not match.
			return driversSeen().contains(":" + id + ",");
		} catch (Exception e) {
			// The exception is wrapped so that this method can be used inside until()'s lambdas.
			throw new RuntimeException(e);
		}
	}

	@Test
	public void aTappedPassengerShowsHisRideAndCanBeGreetedAndPhoned() throws Exception {
		// Both parties are registered, so the bubble shows the ride and the call button.
		String[] driver = register(true, "王师傅"), passenger = register(false, "李女士");
		// A passenger (kankan 0) with a ride published to 西单, 0.001 degrees north of the driver.
		passengerAt(passenger[0], lat + .001, lon, 0, "西单");
		SearchPassengerActivity map = loggedIn(driver[1]);
		MapView m = mapView(map);
		// 我的位置 redraws the markers at once, without waiting for the position loop.
		map.findViewById(R.id.btn_mypos).performClick();
		assertEquals(1, drawn(m)[1]);

		PassengerHeadView head = tap(m, lat + .001, lon);
		assertNotNull(head);
		assertEquals("西单", ((TextView) head.findViewById(R.id.tv_desname)).getText().toString());
		assertEquals(View.VISIBLE, head.findViewById(R.id.passengerheadview_ib_call).getVisibility());

		// greeting: kept in the local log, shown in the list, the marker turns "greeted"
		Button hi = (Button) head.findViewById(R.id.passengerheadview_bt_hi);
		hi.performClick();
		// After one greeting the button is disabled and reads "already greeted".
		assertFalse(hi.isEnabled());
		assertEquals("已经打过招呼", hi.getText().toString());
		ListView history = (ListView) head.findViewById(R.id.list_history);
		assertEquals(List.of("打招呼"), rows(history, R.id.tv_content));
		map.findViewById(R.id.btn_mypos).performClick();
		// After the redraw, the passenger counts among the greeted markers.
		assertEquals(1, drawn(m)[0]);

		// phoning: the server records the call, then the dialler rings the passenger
		head.findViewById(R.id.passengerheadview_ib_call).performClick();
		Intent dial = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:" + passenger[1], dial.getDataString());
		// The driver's call is the newest entry in CallManager's list of recent calls.
		assertEquals(passenger[0], new CallManager().getRecentCall().getFirst().getDstId());
		// Tapping the marker again builds a new bubble, whose history now lists the outgoing call
		// as well.
		head = tap(m, lat + .001, lon);
		assertEquals(List.of("打招呼", "电话呼出"), rows((ListView) head.findViewById(R.id.list_history), R.id.tv_content));
	}

	@Test
	public void takesAPassengerWhoCalledLocatesHimShowsTheRouteAndGivesHimUp() throws Exception {
		String[] driver = register(true, "王师傅"), passenger = register(false, "李女士");
		// About 0.004 degrees north and 0.003 east, so centring on the passenger visibly moves the
		// map.
		double pLat = lat + .004, pLon = lon + .003;
		passengerAt(passenger[0], pLat, pLon, 0, "西单");
		SearchPassengerActivity map = loggedIn(driver[1]);
		// Records a call from the passenger to this driver at 16:39 today, which 接客 then lists.
		Calendar afternoon = Calendar.getInstance();
		afternoon.set(Calendar.HOUR_OF_DAY, 16);
		afternoon.set(Calendar.MINUTE, 39);
		send("recordcallinfo", "srcID", passenger[0], "desID", driver[0], "startTime", afternoon.getTimeInMillis());

		CallDialog calls = take(map);
		assertEquals("请选择您需要定位的乘客", text(calls, R.id.textView1));
		// Taking a passenger makes the driver unavailable and sets User.focusUser to that
		// passenger.
		assertEquals(User.State.unavailable, User.getMySelf().getState());
		assertAt(User.focusUser.getPosition(), pLat, pLon);
		assertTrue(map.findViewById(R.id.btn_userPos).isEnabled());
		assertFalse(map.findViewById(R.id.btn_take).isEnabled());
		assertTrue(map.findViewById(R.id.btn_arrive).isEnabled());

		// 乘客位置: asked for off the UI thread, then the map follows
		map.findViewById(R.id.btn_userPos).performClick();
		// Right after the click the map is still on the driver; it moves only once the passenger's
		// position arrives.
		assertAt(centre(mapView(map)), lat, lon);
		assertTrue(until(() -> Math.abs(centre(mapView(map)).getLatitudeE6() / 1E6 - pLat) < 1E-4));
		assertAt(centre(mapView(map)), pLat, pLon);

		// 路线
		map.findViewById(R.id.btn_routine).performClick();
		StartActivity route = next(map, StartActivity.class);
		assertEquals("西单", text(route, R.id.driverstart_tv_destination));
		assertEquals("40元", text(route, R.id.textView4));
		// Three seconds of main-looper time run the route screen's delayed work before the
		// distance, ending in 公里 (kilometres), is awaited.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(until(() -> text(route, R.id.textView2).endsWith("公里")));

		// 放弃
		map.findViewById(R.id.btn_giveup).performClick();
		// Giving up clears the focused passenger and makes the driver available again.
		assertNull(User.focusUser);
		assertTrue(map.findViewById(R.id.btn_take).isEnabled());
		assertFalse(map.findViewById(R.id.btn_userPos).isEnabled());
		assertEquals(User.State.available, User.getMySelf().getState());
	}

	@Test
	public void aNewDriverHasNoOneToTakeAndAPassengerWhoLeftCannotBeTaken() throws Exception {
		String[] driver = register(true, "王师傅"), passenger = register(false, "李女士");
		SearchPassengerActivity map = loggedIn(driver[1]);
		// A new driver has no recorded calls, so 接客 only shows a "not in contact with any
		// passenger" toast and starts nothing.
		map.findViewById(R.id.btn_take).performClick();
		assertEquals("对不起,您还没有和任何乘客联系", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(map).getNextStartedActivity());
		// Menu item 0 opens history, which ends up showing its empty view.
		shadowOf(map).clickMenuItem(0);
		HistoryActivity history = next(map, HistoryActivity.class);
		assertTrue(until(() -> history.findViewById(R.id.history_listempty).getVisibility() == View.VISIBLE));

		// he called, but has no ride published (boarded another car or cancelled)
		passengerAt(passenger[0], lat + .001, lon, 0, null);
		Calendar afternoon = Calendar.getInstance();
		afternoon.set(Calendar.HOUR_OF_DAY, 16);
		afternoon.set(Calendar.MINUTE, 39);
		send("recordcallinfo", "srcID", passenger[0], "desID", driver[0], "startTime", afternoon.getTimeInMillis());
		// The dialog still lists him, but taking him is refused with the "already boarded or
		// cancelled" toast, and nothing is focused.
		take(map);
		assertEquals("该用户已经上车或取消发布", ShadowToast.getTextOfLatestToast());
		assertNull(User.focusUser);
		assertFalse(map.findViewById(R.id.btn_userPos).isEnabled());
		assertFalse(map.findViewById(R.id.btn_arrive).isEnabled());
	}

	@Test
	public void anUnregisteredDriverSeesLookersWithoutPhoneAndMustLogInToGreet() throws Exception {
		// An unregistered looker 0.001 degrees north of the driver.
		passengerAt(guest(), lat + .001, lon, 1, null);
		SearchPassengerActivity map = fromRoleChoice();
		map.findViewById(R.id.btn_mypos).performClick();
		// No fix has arrived yet, so 我的位置 only shows a "cannot get your position" toast.
		assertEquals("无法获取你的位置", ShadowToast.getTextOfLatestToast());
		fix(lat, lon);
		MapView m = mapView(map);
		map.findViewById(R.id.btn_mypos).performClick();
		PassengerHeadView head = tap(m, lat + .001, lon);
		// An unregistered driver sees neither the ride information nor the call button.
		assertEquals(View.GONE, head.findViewById(R.id.ll_publishinfo).getVisibility());
		assertEquals(View.GONE, head.findViewById(R.id.passengerheadview_ib_call).getVisibility());
		// Greeting sends him to the login wall; the button stays enabled and the history stays
		// empty.
		head.findViewById(R.id.passengerheadview_bt_hi).performClick();
		assertEquals(DirectLoginActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertTrue(head.findViewById(R.id.passengerheadview_bt_hi).isEnabled());
		assertEquals(0, ((ListView) head.findViewById(R.id.list_history)).getAdapter().getCount());
	}

	@Test
	public void arrivingReportsTheFareAndEndsTheDeal() throws Exception {
		String[] driver = register(true, "王师傅"), passenger = register(false, "李女士");
		passengerAt(passenger[0], lat + .001, lon, 0, "西单");
		SearchPassengerActivity map = loggedIn(driver[1]);
		Calendar afternoon = Calendar.getInstance();
		afternoon.set(Calendar.HOUR_OF_DAY, 16);
		afternoon.set(Calendar.MINUTE, 39);
		send("recordcallinfo", "srcID", passenger[0], "desID", driver[0], "startTime", afternoon.getTimeInMillis());
		take(map);

		// the deal cannot be ended while the server is out of reach: the passenger stays taken
		serverOutOfReach();
		// The "communication failed" dialog appears; the driver stays unavailable and can press
		// arrive again.
		map.findViewById(R.id.btn_arrive).performClick();
		assertEquals("通信失败，请检查网络连接！", dialogText());
		assertEquals(User.State.unavailable, User.getMySelf().getState());
		assertTrue(map.findViewById(R.id.btn_arrive).isEnabled());
		assertNull(shadowOf(map).getNextStartedActivity());
		CommandSender.myself.URL2 = server;

		map.findViewById(R.id.btn_arrive).performClick();
		// Once the deal ends, the passenger-position button is hidden.
		assertEquals(View.INVISIBLE, map.findViewById(R.id.btn_userPos).getVisibility());
		IncomeDialog income = next(map, IncomeDialog.class);
		android.widget.Gallery prices = (android.widget.Gallery) income.findViewById(R.id.gallery_price);
		// The fare dialog opens with the published bid of 50 selected.
		assertEquals("50", ((TextView) prices.getSelectedView()).getText().toString());
		// the fare goes off the UI thread; one that did not reach the server is not taken as reported
		serverOutOfReach();
		income.findViewById(R.id.btn_confirm).performClick();
		assertFalse(income.isFinishing());
		assertTrue(until(() -> "通信失败，请检查网络连接！".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(income.isFinishing());
		CommandSender.myself.URL2 = server;
		income.findViewById(R.id.btn_confirm).performClick();
		assertTrue(until(income::isFinishing));
		// 114 is the result code the map receives from the fare dialog.
		assertEquals(114, shadowOf(income).getResultCode());
		// the map stays open for the next ride
		shadowOf(map).receiveResult(new Intent(map, IncomeDialog.class), 114, null);
		assertFalse(map.isFinishing());
		// The map starts a new SearchPassengerActivity for the next ride, without finishing
		// itself.
		assertEquals(SearchPassengerActivity.class.getName(),
				shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		assertEquals(User.State.available, User.getMySelf().getState());

		// Today's income is the 50 just reported, formatted with two decimals.
		assertEquals("50.00", new WholeCalculater().getCurDay());
		// Among the passenger's unrated deals on the server, the first one records this driver and
		// his fare.
		JSONObject deal = new CommandSender().getJSonArray("getneverratepublish",
				new JSONObject().put("id", passenger[0])).getJSONObject(0);
		assertEquals(Integer.parseInt(driver[0]), deal.getInt("driverid"));
		assertEquals(50, deal.getInt("driverincomprice"));

		// Once the passenger publishes again and is taken, the position button shows again.
		passengerAt(passenger[0], lat + .001, lon, 0, "西单");
		take(map);
		assertEquals(View.VISIBLE, map.findViewById(R.id.btn_userPos).getVisibility());
		assertTrue(map.findViewById(R.id.btn_userPos).isEnabled());
	}

	@Test
	public void toolsListOnlyPromisesTools() throws Exception {
		SearchPassengerActivity map = fromRoleChoice();
		map.findViewById(R.id.tools).performClick();
		ToolsDialog tools = next(map, ToolsDialog.class);
		// The tools list holds only its placeholder row, "none yet, stay tuned".
		assertEquals(List.of("暂无，敬请期待"), rows(tools.getListView(), R.id.toolsdialog_item_tv1));
		tools.findViewById(R.id.btn_return).performClick();
		assertTrue(tools.isFinishing());
	}

	@Test
	public void incomingCallsFromCustomersAreLoggedAndUnknownNumbersPassQuietly() throws Exception {
		String[] driver = register(true, "王师傅"), passenger = register(false, "李女士");
		loggedIn(driver[1]);
		Robolectric.buildService(SearchLoginPassengerService.class).create();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING);
		// Opens the same local database, "hiHistory_db", to read back the logged calls.
		HiHistoryManager log = new HiHistoryManager(app, "hiHistory_db");

		// A call from the passenger's number is logged under the passenger's id.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("incoming_number", passenger[1]));
		shadowOf(getMainLooper()).idle();
		assertEquals(1, log.getCallHistoryByID(Integer.valueOf(passenger[0])).size());

		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("incoming_number", "13900000000"));
		shadowOf(getMainLooper()).idle();
		assertEquals(1, log.getCallHistoryByID(Integer.valueOf(driver[0])).size());
	}

	@Test
	public void historyListsTheCallsOfTheMonthAndOpensOnesDetails() throws Exception {
		String[] driver = register(true, "王师傅"), passenger = register(false, "李女士");
		SearchPassengerActivity map = loggedIn(driver[1]);
		Calendar afternoon = Calendar.getInstance();
		afternoon.set(Calendar.HOUR_OF_DAY, 16);
		afternoon.set(Calendar.MINUTE, 39);
		send("recordcallinfo", "srcID", passenger[0], "desID", driver[0], "startTime", afternoon.getTimeInMillis());
		shadowOf(map).clickMenuItem(0);
		HistoryActivity history = next(map, HistoryActivity.class);
		ListView list = (ListView) history.findViewById(R.id.history_list_history);
		// The list is filled asynchronously, so the test waits for its adapter.
		assertTrue(until(() -> list.getAdapter() != null));
		assertEquals(List.of("李女士"), rows(list, R.id.history_text_user));

		shadowOf(list).performItemClick(0);
		DetailedHistoryActivity detail = next(history, DetailedHistoryActivity.class);
		assertEquals("李女士", text(detail, R.id.historydetail_text_drivername));
		// The start time shows the 16:39 recorded above; its seconds vary from run to run.
		assertTrue(text(detail, R.id.historydetail_text_starttime).contains(" 16:39:"));
		// The row's time text matches the start time on the detail screen.
		assertEquals(List.of(text(detail, R.id.historydetail_text_starttime)), rows(list, R.id.history_text_time));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.hu_luo_ping_jia).getVisibility());
		detail.findViewById(R.id.historydetail_btn_call).performClick();
		assertEquals("tel:" + passenger[1], shadowOf(detail).getNextStartedActivity().getDataString());
	}

	@Test
	public void incomeStatisticsShowTheFaresOfTheDayAndTheYear() throws Exception {
		String[] driver = register(true, "王师傅");
		// An income of 35 is submitted for this driver and is his only one, so the day and year
		// totals both read 35.00.
		send("submitincome", "driverID", driver[0], "publishID", "-1", "income", "35");
		SearchPassengerActivity map = loggedIn(driver[1]);
		// Menu item 6 opens the income statistics.
		shadowOf(map).clickMenuItem(6);
		StasticActivity stats = next(map, StasticActivity.class);
		assertEquals("35.00", text(stats, R.id.textView4));
		assertEquals("35.00", text(stats, R.id.textView6));
		// 300 ms of main-looper time let the graph be drawn.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
		android.widget.ImageView graph = stats.findViewById(R.id.stasticGraph);
		android.graphics.drawable.Drawable drawn = graph.getDrawable();
		assertNotNull(drawn);

		// a tap keeps the month shown; two drags of one column to the left show two months later
		java.lang.reflect.Field month = StasticActivity.class.getDeclaredField("month");
		month.setAccessible(true);
		// now runs from 1 to 12, and one column is a twelfth of the graph's width.
		int now = Calendar.getInstance().get(Calendar.MONTH) + 1, column = graph.getWidth() / 12;
		drag(graph, 300, 300);
		assertEquals(now, month.getInt(stats));
		// A drag one and a half columns to the left moves one month forward.
		drag(graph, 300, 300 - column * 1.5f);
		drag(graph, 300, 300 - column * 1.5f);
		// Two months ahead, wrapping around the year: for now = 11, (11 + 1) % 12 + 1 = 1, which
		// is January.
		assertEquals((now + 1) % 12 + 1, month.getInt(stats));
		// A change of month replaces the drawable.
		assertTrue(drawn != graph.getDrawable());
	}

	@Test
	public void menuItemsLeadWhereTheyShould() throws Exception {
		// unregistered: history and referral code ask for a login, 登录 is offered
		SearchPassengerActivity map = fromRoleChoice();
		// A RoboMenu filled by onCreateOptionsMenu shows which items exist.
		RoboMenu menu = new RoboMenu(map);
		map.onCreateOptionsMenu(menu);
		// For an unregistered driver, item 3 is 登录 (log in).
		assertEquals("登录", menu.findItem(3).getTitle());
		// Items 0 and 1 both redirect to the login wall with the please-log-in toast.
		for (int item : new int[] { 0, 1 }) {
			shadowOf(map).clickMenuItem(item);
			assertEquals(DirectLoginActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
			assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		}
		shadowOf(map).clickMenuItem(3);
		assertEquals(DirectLoginActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		shadowOf(map).clickMenuItem(5);
		assertEquals(SheZhiActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		// Item 2 opens a choice dialog: its first entry shows the version info and its second
		// checks for an update.
		shadowOf(map).clickMenuItem(2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(VersionInfoActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		shadowOf(map).clickMenuItem(2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The update check answers with a dialog that announces a new version.
		assertTrue(until(() -> dialogText().startsWith("发现新版本v2.0")));

		// registered: no 登录; history and the referral code open
		String[] driver = register(true, "王师傅");
		map = loggedIn(driver[1]);
		menu = new RoboMenu(map);
		map.onCreateOptionsMenu(menu);
		// A registered driver has no item 3.
		assertNull(menu.findItem(3));
		shadowOf(map).clickMenuItem(0);
		assertEquals(HistoryActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		shadowOf(map).clickMenuItem(1);
		// Item 1 shows the referral code, which equals his customer id, and a referral count of 0.
		assertTrue(until(() -> dialogText().equals("您的推荐码：" + driver[0] + "\n您推荐的总人数:0")));

		// 退出: confirmed, the driver goes off duty and the map closes
		shadowOf(map).clickMenuItem(4);
		// Asks "exit the program?" before doing anything.
		assertEquals("是否退出程序？", dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn1_h).performClick();
		// map was reassigned above and so cannot be captured by the lambda; this copy can.
		SearchPassengerActivity closing = map;
		assertTrue(until(closing::isFinishing));
		// Exiting puts the driver off duty.
		assertEquals(User.State.unavailable, User.getMySelf().getState());
	}
}
