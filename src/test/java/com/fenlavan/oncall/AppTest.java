package com.fenlavan.oncall;

import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app in Robolectric against the backend replacement, started once per JVM on free ports. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@BeforeClass
	public static void backend() throws Exception {
		if (System.getProperty("hidige.port") == null) {
			int http = freePort(), xmpp = freePort();
			backend.BackendServer.start(http, xmpp);
			System.setProperty("hidige.ip", "127.0.0.1");
			System.setProperty("hidige.port", "" + http);
		}
	}

	/** The app keeps its session in singletons and statics; each test starts as a fresh install. */
	@Before
	public void freshInstall() throws Exception {
		set(com.fenlavan.oncall.user.LoginManager.class, "mgr", null);
		set(com.fenlavan.oncall.user.User.class, "mySelf", null);
		set(com.fenlavan.oncall.user.User.class, "focusUser", null);
		set(com.fenlavan.oncall.mapmanager.GPS.class, "gps", null);
		set(com.fenlavan.oncall.mapmanager.MapManager.class, "bMapMgr", null);
		set(com.fenlavan.oncall.publich.PublishManager.class, "mgr", null);
		com.fenlavan.oncall.activity.Constant.CustomerIDValue = "";
	}

	protected static void set(Class<?> c, String field, Object value) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	protected static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Runs the main looper until the condition holds, letting background threads (AsyncTask, HTTP) work. */
	protected static boolean until(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** A raw request to the backend replacement (for what the app itself does not send: the SMS gateway). */
	protected static String http(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("hidige.port") + path).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A phone number no test has used yet. */
	protected static String newPhone() {
		return "138" + (10000000 + new java.util.Random().nextInt(90000000));
	}

	/** What another phone's app sends: a command with these fields, through the app's own CommandSender. */
	protected static String send(String command, Object... kv) throws Exception {
		JSONObject q = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			q.put((String) kv[i], kv[i + 1]);
		return new com.fenlavan.oncall.communicate.CommandSender().getResponse(command, q);
	}

	/** The last verify code the server texted to the phone. */
	protected static String textedCode(String phone) throws Exception {
		JSONArray sms = smsSentTo(phone);
		return sms.getJSONObject(sms.length() - 1).getString("body").replaceAll("\\D", "");
	}

	/** The texts the server's SMS gateway sent to a phone, oldest first. */
	protected static JSONArray smsSentTo(String phone) throws Exception {
		return new JSONArray(http("GET", "/sms/sent?to=" + phone, null));
	}

	/** Hands the SMS gateway an incoming text. */
	protected static String smsReceive(String from, String body) throws Exception {
		return http("POST", "/sms/receive", new JSONObject().put("from", from).put("body", body).toString());
	}
}
