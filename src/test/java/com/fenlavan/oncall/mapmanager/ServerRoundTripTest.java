/*
 * Runs the app's LoginManager, MapManager and PublishManager against the backend: two accounts are
 * registered, the passenger logs in and submits a position, then the driver logs in and looks
 * around that point, before and after the passenger publishes a ride. Each login switches
 * User.getMySelf(), so the order of the login calls decides whose request each later call makes. A
 * second test checks that MapManager hands one error message to every added handler.
 */
package com.fenlavan.oncall.mapmanager;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.mapapi.GeoPoint;
import com.fenlavan.oncall.AppTest;
import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.publich.PublishManager;
import com.fenlavan.oncall.user.LoginManager;
import com.fenlavan.oncall.user.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app's own CommandSender, LoginManager and MapManager against the backend replacement. */
public class ServerRoundTripTest extends AppTest {

	private static String account(LoginManager m, User.Type type, String name) throws Exception {
		String phone = newPhone();
		assertTrue(m.getVerifyNum(phone));
		String code = textedCode(phone);
		// A wrong code must give 3; it is picked to differ from the real one: "1111" if the texted
		// code is "0000", else "0000".
		assertEquals(3, m.register(phone, type, name, "8888", "8888", "0000".equals(code) ? "1111" : "0000", null, null, null, null));
		// The right code registers and returns an id above 1000; the same phone again gives 3.
		assertTrue(m.register(phone, type, name, "8888", "8888", code, "321", "捷达", "红色", null) > 1000);
		assertEquals(3, m.register(phone, type, name, "8888", "8888", code, null, null, null, null));
		return phone;
	}

	/** What the driver's map asks for around a point, radius given as the visible width in metres. */
	private static User around(MapManager mgr, double lat, double lon, int metres) {
		User[] users = mgr.getUserAround((int) (lat * 1E6), (int) (lon * 1E6), metres);
		// The spot is far from every other test's users, so more than one user around it fails the
		// test.
		assertTrue(users.length <= 1);
		return users.length == 0 ? null : users[0];
	}

	@Test
	public void passengerPositionAndPublishReachADriver() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LoginManager m = LoginManager.getInstance(app);
		String passenger = account(m, User.Type.passenger, "吴乘客"), driver = account(m, User.Type.driver, "郑师傅");
		// The wrong password is refused before the right one is accepted.
		assertFalse(m.login(passenger, "9999"));
		assertTrue(m.login(passenger, "8888"));
		String me = Constant.CustomerIDValue;
		assertTrue(User.getMySelf().setState(User.State.available, app));
		// a spot 30 km off every other test's place, where nobody else stands
		double lat = 40.2 + new Random().nextInt(1000) / 1E4, lon = 116.9;
		app.getSharedPreferences("FENLAVAN_ONCALL", 0).edit().putInt("MyPosLatitudeE6", (int) (lat * 1E6))
				.putInt("MyPosLongitudeE6", (int) (lon * 1E6)).commit();
		MapManager mgr = new MapManager(null, app);
		assertTrue(mgr.submitMyLoc());

		assertTrue(m.login(driver, "8888"));
		assertEquals(User.Type.driver, User.getMySelf().getType());
		// 0.01 degrees north is about 1.1 km, inside the 3 km radius.
		User seen = around(mgr, lat + 0.01, lon, 3000);
		assertEquals(me, seen.getId());
		assertEquals("吴乘客", seen.getName());
		// Allows one microdegree of difference.
		assertEquals((int) (lon * 1E6), seen.getLongitude(), 1);
		assertFalse(seen.isHasPublish());
		assertNull(around(mgr, lat + 0.05, lon, 3000)); // 5.5 km off, 3 km radius

		assertTrue(m.login(passenger, "8888"));
		// The passenger's current point is set to the submitted spot before the ride is published.
		GPS.getInstance().getMyPos().setLatitudeE6((int) (lat * 1E6));
		GPS.getInstance().getMyPos().setLongitudeE6((int) (lon * 1E6));
		PublishManager.getInstance().initPublish("北京站", "北京站", User.getMySelf());
		PublishManager.getInstance().getPublish().setPosition(new GeoPoint(39902800, 116427000));
		PublishManager.getInstance().getPublish().sendToServer();

		assertTrue(m.login(driver, "8888"));
		// The driver now looks from the passenger's own point and must see the published
		// destination.
		seen = around(mgr, lat, lon, 3000);
		assertTrue(seen.isHasPublish());
		assertEquals("北京站", seen.getPublish().getDstName());
	}

	@Test
	public void everyScreenHandlerGetsTheMessage() throws Exception {
		MapManager mgr = new MapManager(null, RuntimeEnvironment.getApplication());
		List<Object> got = new ArrayList<>();
		// Two handlers on the main looper; both must get the same message.
		for (int i = 0; i < 2; i++)
			mgr.addHandler(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message m) {
					got.add(m.obj);
				}
			});
		mgr.sendErrorMessage("请检查网络连接");
		// Runs the queued messages so both handlers have run before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("请检查网络连接", "请检查网络连接"), got);
	}
}
