/*
 * Exercises the passenger map and every screen reached from it under Robolectric. Drivers, rides
 * and lookups go straight to the server through CommandSender, while the passenger is registered
 * through the app's LoginManager. Screens are built by open(), which records each controller so
 * closeScreens can destroy it. Location fixes go through the shadow LocationManager, and map taps
 * turn coordinates into pixels with the MapView projection. next() consumes started intents, so
 * reads have to follow the order in which screens start. JUnit makes a new instance for each test,
 * so each test gets its own random lat and lon, keeping its users apart from other tests' users.
 */
package com.fenlavan.oncall.activity.passenger;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MapView;
import com.fenlavan.oncall.AppTest;
import com.fenlavan.oncall.activity.AllCallDialog;
import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.activity.DirectLoginActivity;
import com.fenlavan.oncall.activity.HistoryActivity;
import com.fenlavan.oncall.activity.NeverRateDialogStepOne;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.activity.SelectRoleActivity;
import com.fenlavan.oncall.activity.SheZhiActivity;
import com.fenlavan.oncall.activity.VersionInfoActivity;
import com.fenlavan.oncall.activity.driver.StartActivity;
import com.fenlavan.oncall.adapter.DriverAdapter;
import com.fenlavan.oncall.communicate.CommandSender;
import com.fenlavan.oncall.publich.PublishManager;
import com.fenlavan.oncall.service.PassengerBackgroundService;
import com.fenlavan.oncall.store.BriefSearchManager;
import com.fenlavan.oncall.user.CallManager;
import com.fenlavan.oncall.user.CommunicateManager;
import com.fenlavan.oncall.user.LoginManager;
import com.fenlavan.oncall.user.User;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The passenger's map and everything reached from it, against the backend replacement. */
public class SearchDriverActivityTest extends AppTest {
	/**
	 * Every controller built by open(), destroyed after each test.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();
	/** This test's own spot, far enough from other tests' customers, within reach of the map stand-in's places. */
	private final double lat = 39.65 + Math.random() * 0.5, lon = 116.05 + Math.random() * 0.7;

	/**
	 * Clears three app singletons so that no manager survives from an earlier test. Also gives
	 * Constant the app resources and a fixed 320 by 470 screen size.
	 */
	@Before
	public void appStatics() throws Exception {
		set(com.fenlavan.oncall.helper.MyActivityManager.class, "instance", null);
		set(com.fenlavan.oncall.helper.MyVersionManager.class, "myMgr", null);
		set(CommunicateManager.class, "mgr", null);
		Constant.res = app().getResources();
		Constant.SCREEN_WIDTH = 320;
		Constant.SCREEN_HEIGHT = 470;
	}

	@After
	public void closeScreens() {
		// A screen that is already finished or destroyed may throw here; the loop carries on so
		// the remaining controllers are still destroyed.
		for (ActivityController<?> c : opened) {
			try {
				c.destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
	}

	@Test
	public void mapGoesOnlineAndKeepsTheTaxisAroundLive() throws Exception {
		// me is the passenger's id, used later to find him in a driver's lookup.
		String me = passenger();
		// 李师傅 moves and stands 0.002 degrees south of the passenger. 王师傅 is registered as static
		// and is later looked for in staticDriverArray.
		String[] car = driver("李师傅", lat - 0.002, lon, false);
		driver("王师傅", lat, lon + 0.003, true);
		open(SelectRoleActivity.class, new Intent());
		// The map is built from the intent that the role screen started.
		SearchDriverActivity map = open(SearchDriverActivity.class, next());
		assertEquals(PassengerBackgroundService.class.getName(),
				shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertTrue(until(() -> dialogWith("系统通知") != null));
		assertNotNull(dialogWith("欢迎使用嗨的哥！发布目的地后，附近的司机会收到您的打车请求。"));
		// The fix comes before the 是 answer, so the map has a position to centre on.
		fix(lat, lon);
		click(dialogWith("是否想打车？"), "是");
		// the first fix centres the map, and the taxis around it come without 我的位置
		assertEquals(lat, center(map).getLatitudeE6() / 1E6, 1E-5);
		// settle waits two seconds so the map's fetch of nearby users can finish before the tap.
		settle();
		tap(map, lat - 0.002, lon);
		assertEquals("李师傅", text(map.driverInfo, R.id.driverinfoview_tv_name));
		assertTrue(until(() -> named(map.staticDriverArray, "王师傅") != null));

		// the driver drives south, the passenger walks north: the next pass of the map shows both
		move(car[0], lat - 0.006, lon);
		fix(lat + 0.001, lon);
		// In E6 units the threshold is lat-0.005. For example, with lat 39.9 the threshold is
		// 39895000: the new spot 39894000 passes and the old 39898000 fails. A second until gives
		// one more full wait for the next refresh pass.
		BooleanSupplier moved = () -> named(map.userArray, "李师傅") != null
				&& named(map.userArray, "李师傅").getLatitude() < (lat - 0.005) * 1E6;
		assertTrue(until(moved) || until(moved));
		tap(map, lat - 0.006, lon);
		assertEquals("李师傅", text(map.driverInfo, R.id.driverinfoview_tv_name));
		// From the driver's side, the passenger must be listed with kankan 0 and with curY from
		// his latest fix, lat+0.001.
		JSONObject seen = around(car[0], lat, lon, me);
		assertEquals(0, seen.getInt("kankan"));
		assertEquals(lat + 0.001, seen.getDouble("curY"), 1E-6);
	}

	@Test
	public void myPositionFollowsTheFixes() throws Exception {
		SearchDriverActivity map = guestMap();
		map.findViewById(R.id.btn_mypos).performClick();
		// Before any fix, the my-position button only shows a toast.
		assertEquals("无法获取你的位置", ShadowToast.getTextOfLatestToast());
		fix(lat, lon);
		map.findViewById(R.id.btn_mypos).performClick();
		assertEquals(lat, center(map).getLatitudeE6() / 1E6, 1E-5);
		fix(lat + 0.01, lon + 0.01);
		map.findViewById(R.id.btn_mypos).performClick();
		assertEquals(lon + 0.01, center(map).getLongitudeE6() / 1E6, 1E-5);
		// The last fix is stored as an int in E6 units; the delta of 1 allows for the truncating
		// cast.
		assertEquals((int) ((lat + 0.01) * 1E6), app().getSharedPreferences("FENLAVAN_ONCALL", 0).getInt("MyPosLatitudeE6", 0), 1);
	}

	@Test
	public void aTappedTaxiIsCalledOrGreeted() throws Exception {
		passenger();
		String[] car = driver("赵师傅", lat + 0.002, lon, false);
		// This driver was signed up through Weibo and has no phone number.
		weiboDriver(lat, lon - 0.003);
		SearchDriverActivity map = map();
		tap(map, lat + 0.002, lon);
		// Clicking the info view under the tapped marker starts DriverInfoDialog, which is built
		// from that intent.
		map.driverInfo.performClick();
		DriverInfoDialog info = open(DriverInfoDialog.class, next());
		assertEquals("赵师傅", text(info, R.id.text_name));
		// The plate is shown as 京*** followed by the car number, which driver() makes from A plus
		// the phone's digits from index 7.
		assertEquals("京***" + car[2], text(info, R.id.driverinfo_tv_carnum));
		assertEquals("捷达", text(info, R.id.driverinfo_tv_cartype));
		info.findViewById(R.id.driverinfo_ib_call).performClick();
		Intent dial = next();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:" + car[1], dial.getData().toString());
		assertTrue(info.isFinishing());
		// The call is recorded, and getFirst returns it as the newest entry.
		assertEquals("赵师傅", new CallManager().getAllRecentCall().getFirst().getDstName());

		tap(map, lat, lon - 0.003);
		map.driverInfo.findViewById(R.id.driverinfoview_ib_call).performClick();
		// The phoneless driver's call is refused: no screen starts and the call list still holds
		// one entry.
		assertEquals("该司机尚未注册", ShadowToast.getTextOfLatestToast());
		assertNull(next());
		assertEquals(1, new CallManager().getAllRecentCall().size());
	}

	@Test
	public void aTaxiAfterAnEmptySlotIsTheOneTapped() throws Exception {
		passenger();
		driver("卫师傅", lat + 0.002, lon, false);
		SearchDriverActivity map = map();
		assertTrue(until(() -> named(map.userArray, "卫师傅") != null));
		// a user the lookup could not give leaves an empty slot before the taxi
		map.updateUserAroundPosition(new User[] { null, named(map.userArray, "卫师傅") });
		// The tap must still resolve to 卫师傅 even though a null entry comes before him.
		tap(map, lat + 0.002, lon);
		assertEquals("卫师傅", text(map.driverInfo, R.id.driverinfoview_tv_name));
	}

	@Test
	public void driverListShowsTheTaxisAndFollowsTheFavourites() throws Exception {
		passenger();
		driver("钱师傅", lat + 0.001, lon, false);
		driver("孙师傅", lat, lon + 0.002, true);
		SearchDriverActivity map = map();
		map.findViewById(R.id.btn_driverlist).performClick();
		DriverListDialog list = open(DriverListDialog.class, next());
		ListView drivers = list.findViewById(R.id.list_driver_unMap);
		// The list fills in the background, so the test polls for the adapter.
		assertTrue(until(() -> drivers.getAdapter() != null));
		View first = row(drivers, "钱师傅"), second = row(drivers, "孙师傅");
		assertEquals("距        离:", text(first, R.id.staticdriver_item_dis_textname));
		// 孙师傅 is made a favourite from the plain list row.
		second.findViewById(R.id.btn_favorite).performClick();
		assertEquals("收藏成功！", ShadowToast.getTextOfLatestToast());

		list.getTabHost().setCurrentTabByTag("Favorite");
		ListView favourites = list.findViewById(R.id.list_driver_favorite);
		// The wait also requires the progress dialog to be closed, so the favourite count is
		// final.
		assertTrue(until(() -> favourites.getAdapter() != null && favourites.getAdapter().getCount() == 1
				&& !list.progressDialog.isShowing()));
		View favourite = row(favourites, "孙师傅");
		assertEquals("大概距离：", text(favourite, R.id.textDIstance_text));
		favourite.findViewById(R.id.btn_favorite).performClick();
		assertEquals("取消成功！", ShadowToast.getTextOfLatestToast());
		// Switching away and back makes the Favorite tab load again, now with nothing to show.
		list.getTabHost().setCurrentTabByTag("StaticDriver");
		list.getTabHost().setCurrentTabByTag("Favorite");
		assertTrue(until(() -> "尚未收藏任何司机".equals(text(list, R.id.driverlistdialog_listempty))));
	}

	@Test
	public void aFavouriteRowBuiltAgainIsStillAFavourite() throws Exception {
		passenger();
		driver("沈师傅", lat + 0.001, lon, false);
		SearchDriverActivity map = map();
		map.findViewById(R.id.btn_driverlist).performClick();
		DriverListDialog list = open(DriverListDialog.class, next());
		ListView drivers = list.findViewById(R.id.list_driver_unMap);
		assertTrue(until(() -> drivers.getAdapter() != null));
		// A second adapter is built directly, with null as its second argument, over the same
		// driver; both row sources are checked.
		DriverAdapter plain = new DriverAdapter(list, null, new User[] { named(list.allDriver, "沈师傅") });
		// each get builds the row afresh, as when it scrolls off the screen and back
		for (Supplier<View> row : List.<Supplier<View>>of(() -> row(drivers, "沈师傅"), () -> plain.getView(0, null, drivers))) {
			row.get().findViewById(R.id.btn_favorite).performClick();
			assertEquals("收藏成功！", ShadowToast.getTextOfLatestToast());
			// A row built again after adding carries true under tag_second on its call button. The
			// next click must therefore remove the favourite rather than add it a second time.
			assertEquals(true, row.get().findViewById(R.id.btn_call).getTag(R.id.tag_second));
			row.get().findViewById(R.id.btn_favorite).performClick();
			assertEquals("取消成功！", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void searchedDestinationIsPublishedAndWaitedFor() throws Exception {
		passenger();
		SearchDriverActivity map = map();
		map.findViewById(R.id.search).performClick();
		SetDestinationActivity set = open(SetDestinationActivity.class, next());
		set.findViewById(R.id.btn_search).performClick();
		// An empty search field is refused with a toast.
		assertEquals("搜索不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) set.findViewById(R.id.editSearch)).setText("北京");
		set.findViewById(R.id.btn_search).performClick();
		SearchDestinationActivity search = open(SearchDestinationActivity.class, next());
		// infoList is set once the place search has answered.
		assertTrue(until(() -> search.infoList != null));
		search.findViewById(R.id.searchdestination_btn_showlist).performClick();
		Intent words = next();
		String[] names = words.getStringArrayExtra("nameArray");
		// At least two names are needed because the second one is picked.
		assertTrue(names.length > 1);
		WordListDialog wordList = open(WordListDialog.class, words);
		shadowOf((ListView) wordList.findViewById(R.id.wordlist_list_destinationName)).performItemClick(1);
		// Robolectric does not pass results between separately built activities, so the word
		// list's result is handed to the search screen by hand.
		shadowOf(search).receiveResult(words, shadowOf(wordList).getResultCode(), shadowOf(wordList).getResultIntent());
		// PublishActivity starts later, so the test uses peek, which does not consume the intent,
		// to wait for it.
		assertTrue(until(() -> shadowOf(app()).peekNextStartedActivity() != null));
		PublishActivity publish = open(PublishActivity.class, next());
		assertEquals(names[1], text(publish, R.id.scrollText_dstName));
		int km = PublishManager.getInstance().getPublish().getDistance();
		// Distances under 1 km read 小于1公里; otherwise whole kilometres are shown, so 5 reads 距
		// 离：5公里.
		assertEquals(km < 1 ? "距    离：小于1公里" : "距    离：" + km + "公里", text(publish, R.id.publish_label_distance));
		publish.findViewById(R.id.publish_btn_publish).performClick();
		WaitDriverActivity waiting = open(WaitDriverActivity.class, next());
		assertEquals("北京", text(waiting, R.id.scrollText_destination));
		String id = PublishManager.getInstance().getPublish().getId();
		// The server holds the same publish id as the passenger's open request.
		assertEquals(id, posInfo(User.getMySelf().getId()).getString("publishID"));
		// The picked name becomes the newest entry in the search history.
		assertEquals(names[1], new BriefSearchManager(waiting, "briefHistory", null, 1).getSearchList("").getFirst());
	}

	@Test
	public void bookmarksAndHistoryAreFilteredAndLeadToPublish() throws Exception {
		passenger();
		fix(lat, lon);
		BriefSearchManager history = new BriefSearchManager(app(), "briefHistory", null, 1);
		// All three entries share one point; the filter 北京 later keeps only two of them.
		for (String place : new String[] { "北京西站", "北京南站", "国贸" }) {
			PublishManager.getInstance().initPublish(place, place, User.getMySelf());
			PublishManager.getInstance().getPublish().setPosition(new GeoPoint(39880000, 116400000));
			history.insertHistory(PublishManager.getInstance().getPublish());
		}
		SetDestinationActivity set = open(SetDestinationActivity.class, new Intent());
		set.findViewById(R.id.btn_searchHistory).performClick();
		ListView list = set.findViewById(R.id.list_destination);
		assertEquals(3, list.getAdapter().getCount());
		EditText edit = set.findViewById(R.id.editSearch);
		edit.setText("北京");
		assertEquals(2, list.getAdapter().getCount());
		row(list, 0).findViewById(R.id.button1).performClick();
		// Both filtered rows are bookmarked; only the last toast is checked.
		row(list, 1).findViewById(R.id.button1).performClick();
		assertEquals("添加至书签", ShadowToast.getTextOfLatestToast());
		edit.setText("");
		// With the filter empty, the bookmark tab shows both bookmarks. 南 then narrows the list to
		// 北京南站, whose item text starts with four spaces.
		set.findViewById(R.id.btn_bookmark).performClick();
		assertEquals(2, list.getAdapter().getCount());
		edit.setText("南");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("    北京南站", list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);
		// Picking the bookmark starts a route search and shows a toast while it runs.
		assertEquals("正在联网计算,请稍后...", ShadowToast.getTextOfLatestToast());
		// an answer without a route keeps the screen for another try; the route found then leads on
		noRoute(set.mksearch);
		assertEquals("搜索错误,请重试或更换终点", ShadowToast.getTextOfLatestToast());
		assertFalse(set.isFinishing());
		assertNull(shadowOf(app()).peekNextStartedActivity());
		assertTrue(until(set::isFinishing));
		assertEquals(PublishActivity.class.getName(), nextScreen());
		assertEquals("北京南站", PublishManager.getInstance().getPublish().getDstName());
	}

	@Test
	public void aBookmarkKeepsItsOwnPlace() throws Exception {
		passenger();
		BriefSearchManager history = new BriefSearchManager(app(), "briefHistory", null, 1);
		for (String place : new String[] { "国贸商城", "国贸" }) {
			PublishManager.getInstance().initPublish(place, place, User.getMySelf());
			// The longitudes differ by name length: 116459604 for 国贸商城 and 116459602 for 国贸. This
			// lets the stored bookmark show which entry it came from. The sleep keeps the two
			// entries' insert times apart.
			PublishManager.getInstance().getPublish().setPosition(new GeoPoint(39908600, 116459600 + place.length()));
			history.insertHistory(PublishManager.getInstance().getPublish());
			Thread.sleep(5);
		}
		// 国贸 is also part of the older 国贸商城: its bookmark keeps 国贸's own search name and place
		SetDestinationActivity set = open(SetDestinationActivity.class, new Intent());
		set.findViewById(R.id.btn_searchHistory).performClick();
		View second = row((ListView) set.findViewById(R.id.list_destination), 1);
		assertEquals("    国贸", text(second, R.id.text1));
		second.findViewById(R.id.button1).performClick();
		Cursor c = history.getReadableDatabase().rawQuery("select dstname, dstSearchName, desposX from bookmark", null);
		assertTrue(c.moveToFirst());
		// The bookmark row must hold 国贸's own name, search name and longitude.
		assertEquals("国贸 国贸 116459602", c.getString(0) + " " + c.getString(1) + " " + c.getInt(2));
		c.close();
	}

	@Test
	public void waitingShowsTheTaxisAndCancelsThePublish() throws Exception {
		passenger();
		String[] car = driver("周师傅", lat + 0.002, lon + 0.001, false);
		SearchDriverActivity map = map();
		PublishActivity publish = publishTo("国贸");
		publish.findViewById(R.id.publish_btn_publish).performClick();
		WaitDriverActivity waiting = open(WaitDriverActivity.class, next());
		assertEquals("国贸", text(waiting, R.id.scrollText_destination));
		// Centring on my position and then settling lets the nearby driver appear on the waiting
		// map.
		waiting.findViewById(R.id.btn_mypos).performClick();
		settle();
		// On the waiting map, tapping a marker starts DriverInfoDialog straight away, with the
		// driver id as extra.
		tap(waiting, lat + 0.002, lon + 0.001);
		Intent info = next();
		assertEquals(DriverInfoDialog.class.getName(), info.getComponent().getClassName());
		assertEquals(car[0], info.getStringExtra("id"));
		waiting.findViewById(R.id.btn_driverlist).performClick();
		assertEquals(DriverListDialog.class.getName(), nextScreen());

		String id = PublishManager.getInstance().getPublish().getId();
		assertEquals(id, posInfo(User.getMySelf().getId()).getString("publishID"));
		// Menu item 1 cancels the publish. The server drops the request, the manager clears it,
		// both screens finish and a new map is started.
		shadowOf(waiting).clickMenuItem(1);
		assertNull(posInfo(User.getMySelf().getId()));
		assertNull(PublishManager.getInstance().getPublish());
		assertTrue(map.isFinishing() && waiting.isFinishing());
		assertEquals(SearchDriverActivity.class.getName(), nextScreen());
	}

	@Test
	public void routeButtonShowsTheRouteAndFare() throws Exception {
		passenger();
		SearchDriverActivity map = map();
		map.findViewById(R.id.btn_route).performClick();
		SetDestinationActivity set = open(SetDestinationActivity.class, next());
		((EditText) set.findViewById(R.id.editSearch)).setText("天坛");
		set.findViewById(R.id.btn_search).performClick();
		SearchDestinationActivity search = open(SearchDestinationActivity.class, next());
		assertTrue(until(() -> search.infoList != null));
		GeoPoint park = search.infoList.get(0).pt;
		// Tapping the first search result's point shows its name in popView.
		tap(search, park.getLatitudeE6() / 1E6, park.getLongitudeE6() / 1E6);
		assertEquals("    天坛公园    ", search.popView.getText().toString());
		search.popView.performClick();
		// 确定 starts the route search. noRoute answers it first with an error, so 错误 is shown and
		// no screen starts yet.
		find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "确定").performClick();
		noRoute(search.mkSearch);
		assertEquals("错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).peekNextStartedActivity());
		assertTrue(until(() -> shadowOf(app()).peekNextStartedActivity() != null));
		StartActivity start = open(StartActivity.class, next());
		// Two seconds of main-looper time let StartActivity fill its distance and fare labels.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		float[] m = new float[1];
		Location.distanceBetween(lat, lon, park.getLatitudeE6() / 1E6, park.getLongitudeE6() / 1E6, m);
		// The cast binds before the division, so the metres are truncated to an int and then
		// integer-divided. For example, 5800.7 m gives 5公里 and 800 m gives 小于1公里.
		int km = (int) m[0] / 1000;
		assertEquals(km < 1 ? "小于1公里" : km + "公里", text(start, R.id.textView2));
		assertEquals(PublishManager.getInstance().getPublish().getPreferencePrice() + "元", text(start, R.id.textView4));
		assertEquals("天坛公园", new BriefSearchManager(start, "briefHistory", null, 1).getSearchList("").getFirst());
	}

	@Test
	public void aCalledDriverIsTrackedUntilCancelled() throws Exception {
		passenger();
		String[] car = driver("吴师傅", lat + 0.01, lon + 0.01, false);
		SearchDriverActivity map = map();
		map.findViewById(R.id.btn_driverpos).performClick();
		// With no call on record, the driver-position button only shows a toast.
		assertEquals("对不起,您还没有和任何司机联系", ShadowToast.getTextOfLatestToast());
		new CallManager().call(map, car[0], car[1]);
		// next() consumes the dial intent so that the following read gets the call list.
		next();
		map.findViewById(R.id.btn_driverpos).performClick();
		Intent calls = next();
		AllCallDialog dialog = open(AllCallDialog.class, calls);
		ListView list = dialog.findViewById(R.id.listView1);
		View row = row(list, 0);
		assertEquals("吴师傅", text(row, R.id.calldialog_item_tv_name));
		assertEquals("呼出", text(row, R.id.calldialog_item_tv_calltypetext));
		assertEquals("京***" + car[2], text(row, R.id.calldialog_item_tv_carnum));
		shadowOf(list).performItemClick(0);
		assertTrue(dialog.isFinishing());
		// The picked call's result is handed to the map by hand; the map then shows the cancel
		// control.
		shadowOf(map).receiveResult(calls, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		View cancel = map.findViewById(R.id.searchdriver_qu_xiao_si_ji);
		assertEquals(View.VISIBLE, cancel.getVisibility());
		// While a driver is tracked, a new driver standing at the passenger's own spot does not
		// get the passenger in his lookup.
		assertTrue(around(driver("郑师傅", lat, lon, false)[0], lat, lon, User.getMySelf().getId()) == null);
		map.findViewById(R.id.btn_driverpos).performClick();
		// the click does not wait for the lookup: the map moves when it answers
		assertEquals(lat, center(map).getLatitudeE6() / 1E6, 1E-5);
		// The map moves to 吴师傅 at lat+0.01 once his position lookup answers.
		assertTrue(until(() -> Math.abs(center(map).getLatitudeE6() / 1E6 - (lat + 0.01)) < 1E-5));
		cancel.performClick();
		assertEquals(View.GONE, cancel.getVisibility());
		// Cancelling hides the control and recentres the map on the passenger.
		assertEquals(lat, center(map).getLatitudeE6() / 1E6, 1E-5);
		map.findViewById(R.id.btn_driverpos).performClick();
		// With tracking over, the button opens the call list again.
		assertEquals(AllCallDialog.class.getName(), nextScreen());
	}

	@Test
	public void finishedRidesAreRatedOrIgnoredAtStartUp() throws Exception {
		String me = passenger();
		String[] car = driver("冯师傅", lat, lon, false);
		// Two finished rides with the same driver are set up; each startup asks about only one of
		// them.
		finishedRide(me, car[0]);
		finishedRide(me, car[0]);
		SearchDriverActivity map = map();
		assertTrue(until(() -> shadowOf(app()).peekNextStartedActivity() != null));
		NeverRatePublishDialog_new rate = open(NeverRatePublishDialog_new.class, next());
		assertEquals("冯师傅", text(rate, R.id.neverrate_tv_drivername));
		((RatingBar) rate.findViewById(R.id.neverrate_rateBar_safe)).setRating(4);
		rate.findViewById(R.id.neverrate_bt_submit).performClick();
		assertEquals("谢谢您的反馈", ShadowToast.getTextOfLatestToast());
		assertTrue(rate.isFinishing());
		map.finish();
		map = map();
		assertTrue(until(() -> shadowOf(app()).peekNextStartedActivity() != null));
		NeverRatePublishDialog_new ignore = open(NeverRatePublishDialog_new.class, next());
		// Back dismisses the second rating and shows the ignore toast.
		ignore.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("您已忽略对冯师傅的评价。", ShadowToast.getTextOfLatestToast());
		map.finish();
		SearchDriverActivity again = map();
		assertTrue(until(() -> !again.progressDialog.isShowing()));
		// On the third startup there is nothing to rate: once the progress dialog closes, no
		// screen is pending.
		assertNull(shadowOf(app()).peekNextStartedActivity());
		assertEquals(4 / 3.0, CommunicateManager.getInstance(map).getDriverinfoByID(Integer.valueOf(car[0])).getRate(), 1E-6);
	}

	@Test
	public void exitRatesTheLastCallThenClosesEveryScreen() throws Exception {
		String me = passenger();
		String[] car = driver("陈师傅", lat, lon, false);
		SearchDriverActivity map = map();
		new CallManager().call(map, car[0], car[1]);
		// Each call's dial intent is consumed, so the queue holds only what the exit starts.
		next();
		new CallManager().call(map, car[0], car[1]);
		next();
		// Menu item 4 is exit and asks for confirmation first.
		shadowOf(map).clickMenuItem(4);
		click(dialogWith("是否退出程序？"), "是");
		NeverRateDialogStepOne step = open(NeverRateDialogStepOne.class, next());
		assertTrue(until(() -> step.findViewById(R.id.listView1) != null));
		// the tap leaves setting the other call's status to a task off the UI thread
		List<Runnable> tasks = new ArrayList<>();
		// Tasks are captured instead of run, and the executor is reset right after the click so
		// later tasks run as usual.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		shadowOf((ListView) step.findViewById(R.id.listView1)).performItemClick(0);
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Both calls stay unrated until the captured task runs; after that, one is left.
		assertEquals(2, unrated(me));
		tasks.forEach(Runnable::run);
		assertEquals(1, unrated(me));
		NeverRateCallRecordDialog record = open(NeverRateCallRecordDialog.class, next());
		assertEquals("陈师傅", text(record, R.id.neverrate_tv_drivername));
		assertEquals("呼出", text(record, R.id.neverrate_tv_state));
		((RatingBar) record.findViewById(R.id.neverrate_rateBar_service)).setRating(5);
		record.findViewById(R.id.neverrate_bt_submit).performClick();
		assertEquals("谢谢您的反馈", ShadowToast.getTextOfLatestToast());
		assertTrue(map.isFinishing() && record.isFinishing() && step.isFinishing());
		// Service is rated 5, and the expected rate is 5/3.
		assertEquals(5 / 3.0, CommunicateManager.getInstance(map).getDriverinfoByID(Integer.valueOf(car[0])).getRate(), 1E-6);

		// nothing left to rate: the exit closes at once
		map = map();
		// Now that every call is rated, step one finishes by itself and the map closes.
		shadowOf(map).clickMenuItem(4);
		click(dialogWith("是否退出程序？"), "是");
		NeverRateDialogStepOne none = open(NeverRateDialogStepOne.class, next());
		assertTrue(until(none::isFinishing));
		assertTrue(map.isFinishing());
	}

	@Test
	public void arrivingAtTheEndOfARideRatesTheTrackedDriver() throws Exception {
		passenger();
		String[] car = driver("褚师傅", lat + 0.003, lon, false);
		SearchDriverActivity map = map();
		PublishActivity publish = publishTo("王府井");
		publish.findViewById(R.id.publish_btn_publish).performClick();
		Intent toWait = next();
		WaitDriverActivity waiting = open(WaitDriverActivity.class, toWait);
		// The waiting screen is told that a driver was called, as the call dialog reports it, with
		// the driver's id under dstID.
		shadowOf(waiting).receiveResult(toWait, Constant.RETURN_FROM_CALLDIALOG, new Intent().putExtra("dstID", car[0]));
		waiting.findViewById(R.id.btn_routine).performClick();
		Intent route = next();
		StartActivity start = open(StartActivity.class, route);
		start.findViewById(R.id.driver_start_btn_arrive).performClick();
		// The arrival result goes back to the waiting screen by hand; the waiting screen then
		// starts the rating for that driver.
		shadowOf(waiting).receiveResult(route, shadowOf(start).getResultCode(), shadowOf(start).getResultIntent());
		Intent rating = next();
		assertEquals(car[0], rating.getStringExtra("driverID"));
		RateDriverActivity rate = open(RateDriverActivity.class, rating);
		// A volume key must not close the rating screen.
		rate.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(rate.isFinishing());
		((RatingBar) rate.findViewById(R.id.rateBar_comfort)).setRating(3);
		rate.findViewById(R.id.passengerrate_btn_confirm).performClick();
		assertEquals("谢谢您的反馈", ShadowToast.getTextOfLatestToast());
		assertTrue(map.isFinishing() && waiting.isFinishing() && rate.isFinishing());
		// Comfort is rated 3, giving a rate of 1.0, and the passenger's ride request is gone from
		// the server.
		assertEquals(1.0, CommunicateManager.getInstance(map).getDriverinfoByID(Integer.valueOf(car[0])).getRate(), 1E-6);
		assertNull(posInfo(User.getMySelf().getId()));
	}

	@Test
	public void aDriversGreetingShowsHisDetails() throws Exception {
		passenger();
		String[] car = driver("蒋师傅", lat, lon, false);
		SearchDriverActivity map = map();
		Intent service = shadowOf(app()).getNextStartedService();
		// The service the map started is created from its intent so it can handle the broadcast.
		Robolectric.buildService(PassengerBackgroundService.class, service).create();
		map.sendBroadcast(new Intent(Constant.ACTION_PASSENGER_SHOW_NOTIFICATION).putExtra("srcID", car[0]));
		// Idling the main looper delivers the broadcast that names the greeting driver by srcID.
		shadowOf(Looper.getMainLooper()).idle();
		Intent hi = next();
		// The greeting screen is started with FLAG_ACTIVITY_NEW_TASK set.
		assertTrue((hi.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		ShowHiActivity show = open(ShowHiActivity.class, hi);
		// The greeting message ends with the time as hours:minutes.
		assertTrue(text(show, R.id.msg).matches("附近的蒋师傅在 \\d+:\\d+ 向您打招呼"));
		assertEquals("捷达", text(show, R.id.driverinfo_tv_cartype));
		assertEquals("红色", text(show, R.id.driverinfo_tv_carcolor));
		show.findViewById(R.id.driverinfo_ib_call).performClick();
		assertEquals("tel:" + car[1], next().getData().toString());
		assertEquals("蒋师傅", new CallManager().getAllRecentCall().getFirst().getDstName());
	}

	@Test
	public void menuItemsLeadWhereTheCodeSays() throws Exception {
		String me = passenger();
		SearchDriverActivity map = map();
		RoboMenu menu = new RoboMenu(map);
		map.onCreateOptionsMenu(menu);
		// A registered passenger's menu has no item 3.
		assertNull(menu.findItem(3));
		shadowOf(map).clickMenuItem(0);
		assertEquals(HistoryActivity.class.getName(), nextScreen());
		shadowOf(map).clickMenuItem(1);
		assertTrue(until(() -> dialogWith("您的推荐码：" + me + "\n您推荐的总人数:0") != null));
		shadowOf(map).clickMenuItem(2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(VersionInfoActivity.class.getName(), nextScreen());
		shadowOf(map).clickMenuItem(2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(until(() -> dialogWith("检查更新") != null));
		// Item 5 opens the settings screen.
		shadowOf(map).clickMenuItem(5);
		assertEquals(SheZhiActivity.class.getName(), nextScreen());

		SearchDriverActivity guest = guestMap();
		menu = new RoboMenu(guest);
		guest.onCreateOptionsMenu(menu);
		// A guest's menu has item 3 titled 登录. Items 0, 1 and 3 each lead to DirectLoginActivity.
		assertEquals("登录", menu.findItem(3).getTitle().toString());
		for (int item : new int[] { 0, 1, 3 }) {
			shadowOf(guest).clickMenuItem(item);
			assertEquals(DirectLoginActivity.class.getName(), nextScreen());
		}
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aGuestMeetsTheLoginWall() throws Exception {
		String[] car = driver("韩师傅", lat + 0.002, lon, false);
		SearchDriverActivity map = guestMap();
		fix(lat, lon);
		map.findViewById(R.id.btn_mypos).performClick();
		settle();
		tap(map, lat + 0.002, lon);
		// A guest's call from the map's info view leads to the login screen.
		map.driverInfo.findViewById(R.id.driverinfoview_ib_call).performClick();
		assertEquals(DirectLoginActivity.class.getName(), nextScreen());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		map.findViewById(R.id.btn_driverlist).performClick();
		DriverListDialog list = open(DriverListDialog.class, next());
		ListView drivers = list.findViewById(R.id.list_driver_unMap);
		assertTrue(until(() -> drivers.getAdapter() != null));
		// Marking a favourite as a guest also leads to login.
		row(drivers, 0).findViewById(R.id.btn_favorite).performClick();
		assertEquals(DirectLoginActivity.class.getName(), nextScreen());
		map.findViewById(R.id.search).performClick();
		SetDestinationActivity set = open(SetDestinationActivity.class, next());
		assertEquals(View.VISIBLE, set.findViewById(R.id.btn_login).getVisibility());
		set.findViewById(R.id.btn_searchHistory).performClick();
		// As a guest, the history button is refused with a toast.
		assertEquals("请先登陆", ShadowToast.getTextOfLatestToast());
		((EditText) set.findViewById(R.id.editSearch)).setText("国贸");
		set.findViewById(R.id.btn_search).performClick();
		SearchDestinationActivity search = open(SearchDestinationActivity.class, next());
		assertTrue(until(() -> search.infoList != null));
		search.findViewById(R.id.searchdestination_btn_showlist).performClick();
		Intent words = next();
		// Result code 131 with index 0 is handed over in place of the word list's own answer.
		shadowOf(search).receiveResult(words, 131, new Intent().putExtra("index", 0));
		assertTrue(until(() -> "请先注册或登录".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(DirectLoginActivity.class.getName(), nextScreen());
		// No call was recorded by any of the guest's attempts.
		assertEquals(0, new CallManager().getAllRecentCall().size());
	}

	// --- the passenger, the drivers and the screens as the app makes them ---

	/** A passenger registered through LoginManager; the app then starts afresh from what it stored. */
	private String passenger() throws Exception {
		// The passenger is named 乘客 plus the phone digits from index 7. Confirm password and
		// referral are empty.
		String phone = newPhone();
		LoginManager mgr = LoginManager.getInstance(app());
		assertTrue(mgr.getVerifyNum(phone));
		mgr.register(phone, User.Type.passenger, "乘客" + phone.substring(7), "pw", "", textedCode(phone), null, null, null, "");
		// The id is read from Constant.CustomerIDValue right after register, before freshInstall.
		// getInstance then rebuilds the manager from what was stored.
		String id = Constant.CustomerIDValue;
		freshInstall();
		LoginManager.getInstance(app());
		return id;
	}

	/** A registered driver on duty at (la, lo), as his own app would set him up: {id, phone, carnum}. */
	private static String[] driver(String name, double la, double lo, boolean statik) throws Exception {
		// carnum is A plus the phone digits from index 7, which the plate checks read back after
		// 京***.
		String phone = newPhone(), carnum = "A" + phone.substring(7);
		CommandSender s = new CommandSender();
		s.getJSonObj("getverifynum", new JSONObject().put("phoneNum", phone));
		JSONObject d = new JSONObject().put("phoneNum", phone).put("password", "pw").put("name", name).put("driver", true)
				.put("carnum", carnum).put("cartype", "捷达").put("carcolor", "红色");
		// register gets a copy of d with verifyNum added, so d stays without it and is reused for
		// updatecustomerinfo.
		String id = s.getJSonObj("register", new JSONObject(d.toString()).put("verifyNum", textedCode(phone))).getString("customerID");
		if (statik)
			s.getResponse("updatecustomerinfo", d.put("customerID", id).put("staticDriver", true));
		move(id, la, lo);
		// curstate 1 puts the driver on duty, as the method comment describes.
		s.getResponse("changeState", new JSONObject().put("customerID", id).put("curstate", 1));
		return new String[] { id, phone, carnum };
	}

	/** A driver signed in with Weibo, so without a phone number. */
	private static String weiboDriver(double la, double lo) throws Exception {
		// A random uid below 1E9 gives each call its own Weibo user.
		String id = new CommandSender().getJSonObj("sinaweiboregister", new JSONObject()
				.put("sinaweibouid", (long) (Math.random() * 1E9)).put("driver", true).put("name", "微博司机")).getString("customerID");
		move(id, la, lo);
		new CommandSender().getResponse("changeState", new JSONObject().put("customerID", id).put("curstate", 1));
		return id;
	}

	private static void move(String id, double la, double lo) throws Exception {
		// curX carries longitude and curY latitude.
		new CommandSender().getResponse("setPos", new JSONObject().put("customerID", id).put("curX", lo).put("curY", la));
	}

	/** What a driver's app learns of this passenger around (la, lo), null when he is not listed. */
	private static JSONObject around(String driver, double la, double lo, String passenger) throws Exception {
		// Asks as a driver, with radius 3 and up to 50 results, then scans the list for the
		// passenger's id.
		JSONArray a = new CommandSender().getJSonArray("getcustomeraround", new JSONObject().put("customerID", driver)
				.put("curX", lo).put("curY", la).put("radius", 3).put("maxNum", 50).put("driver", true));
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getString("customerID").equals(passenger))
				return a.getJSONObject(i);
		return null;
	}

	/** The passenger's open ride request as a driver's app sees it, null when none. */
	private static JSONObject posInfo(String passenger) throws Exception {
		return new CommandSender().getJSonObj("getcustomerposinfo", new JSONObject().put("customerID", passenger).put("driver", false));
	}

	/** How many of the passenger's calls the server still has him rate. */
	private static int unrated(String passenger) throws Exception {
		// The response is parsed as a JSON array, and its length is the count.
		return new JSONArray(send("getneverratecallrecord", "id", passenger)).length();
	}

	/** A ride of this passenger that the driver took and finished. */
	private void finishedRide(String passenger, String driver) throws Exception {
		// Publishes a ride from the test's spot to a point 0.02 degrees east at price 20. The
		// returned publish id is then finished as the given driver.
		String id = new CommandSender().getResponse("userpublish", new JSONObject().put("userID", passenger)
				.put("srcPosX", lon).put("srcPosY", lat).put("desPosX", lon + 0.02).put("desPosY", lat)
				.put("destinationName", "国贸").put("destinationSearchName", "国贸").put("bidPrice", 20).put("refrencePrice", 20));
		new CommandSender().getResponse("finishdeal", new JSONObject().put("publishID", id).put("customerID", driver));
	}

	private static void fix(double la, double lo) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(la);
		l.setLongitude(lo);
		// The fix is stamped with the current time. Idling the main looper delivers it to
		// listeners before this method returns.
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The registered passenger's map, "是" answered, centred on the passenger's fix. */
	private SearchDriverActivity map() throws Exception {
		SearchDriverActivity map = open(SearchDriverActivity.class, new Intent());
		fix(lat, lon);
		click(dialogWith("是否想打车？"), "是");
		// settle gives the centred map time to fetch the users around it.
		settle();
		return map;
	}

	/** The map of a passenger who chose the role but never registered, "只是看看" answered. */
	private SearchDriverActivity guestMap() throws Exception {
		// Clearing the preferences removes any stored login before the role screen runs.
		app().getSharedPreferences("FENLAVAN_ONCALL", 0).edit().clear().commit();
		freshInstall();
		SelectRoleActivity role = open(SelectRoleActivity.class, new Intent());
		role.findViewById(R.id.selectrole_imgbtn_passenger).performClick();
		// Consumes the intent the role screen started, so the map is built from a plain intent.
		next();
		SearchDriverActivity map = open(SearchDriverActivity.class, new Intent());
		click(dialogWith("是否想打车？"), "只是看看");
		return map;
	}

	/** The publish screen as SetDestinationActivity leaves it for a place of the map stand-in. */
	private PublishActivity publishTo(String place) throws Exception {
		fix(lat, lon);
		PublishManager.getInstance().initPublish(place, place, User.getMySelf());
		PublishManager.getInstance().getPublish().setPosition(new GeoPoint(39914900, 116411200));
		// Gives the publish a fixed destination point and 5200 as its distance.
		PublishManager.getInstance().addDistance(5200);
		return open(PublishActivity.class, new Intent());
	}

	/** What the map SDK answers a driving search that finds no route, handed to the screen's listener. */
	private static void noRoute(MKSearch search) throws Exception {
		// Reads MKSearch's private listener field by reflection. Its driving-route callback is
		// then called with a null result and ERROR_RESULT_NOT_FOUND, synchronously on the test
		// thread.
		Field f = MKSearch.class.getDeclaredField("listener");
		f.setAccessible(true);
		((MKSearchListener) f.get(search)).onGetDrivingRouteResult(null, MKSearch.ERROR_RESULT_NOT_FOUND);
	}

	private <T extends Activity> T open(Class<T> c, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(c, intent);
		// The controller is recorded before setup, so a screen that throws during setup is still
		// destroyed after the test.
		opened.add(controller);
		T a = controller.setup().get();
		// Idling runs the main-thread work the screen posted while starting.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static String nextScreen() {
		return next().getComponent().getClassName();
	}

	/** The screen last started, from any context. */
	private static Intent next() {
		// Each call removes the intent from the queue and returns null when none is left, which
		// the tests assert on.
		return shadowOf(app()).getNextStartedActivity();
	}

	private static GeoPoint center(Activity a) {
		MapView v = a.findViewById(R.id.bmapView);
		// The pixel at the centre of the view, converted back to coordinates.
		return v.getProjection().fromPixels(v.getWidth() / 2, v.getHeight() / 2);
	}

	/** Two seconds for the map's centre listener to fetch around where the map now stands. */
	private static void settle() throws Exception {
		long end = System.currentTimeMillis() + 2000;
		// until only passes time here; the two-second deadline is its sole condition.
		until(() -> System.currentTimeMillis() > end);
	}

	/** A finger's tap on the map just above the point, where a marker stands. */
	private static void tap(Activity a, double la, double lo) {
		MapView v = a.findViewById(R.id.bmapView);
		Point p = v.getProjection().toPixels(new GeoPoint((int) (la * 1E6), (int) (lo * 1E6)), null);
		long t = SystemClock.uptimeMillis();
		// The touch lands 4 pixels above the point. Down and up share one time and spot, so it
		// reads as a tap rather than a drag.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 4, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 4, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	private static User named(User[] users, String name) {
		// A null array gives null. Each entry is read with getName, so entries must not be null.
		for (int i = 0; users != null && i < users.length; i++)
			if (name.equals(users[i].getName()))
				return users[i];
		return null;
	}

	/**
	 * Rows are rebuilt by getView on each read. A name that is not found fails the test with the
	 * name as the message.
	 */
	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(text(row(list, i), R.id.text_name)))
				return row(list, i);
		throw new AssertionError(name);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The showing dialog with a view reading text, the latest first. */
	private static Dialog dialogWith(String text) {
		// Looks through the dialogs from newest to oldest and returns the first showing one that
		// has a view with exactly that text.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing() && find(shown.get(i).getWindow().getDecorView(), text) != null)
				return shown.get(i);
		return null;
	}

	private static void click(Dialog d, String label) {
		find(d.getWindow().getDecorView(), label).performClick();
		// Idling runs the work the click posted before the caller's next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search that checks the view itself before its children and needs an exact text
	 * match.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
