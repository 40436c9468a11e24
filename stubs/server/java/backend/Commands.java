// Stands in for the app's backend server: the state behind every /hidige/<command> answer, kept in memory.
package backend;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps every customer, call record, published ride, income, favourite and pending code in
 * in-memory maps, so a restart loses all of it. handle answers each command name, mostly with JSON
 * text built through obj, where a null value leaves its key out. The position and state commands
 * turn an unknown positive id into a guest customer. Nearby searches use great-circle distance in
 * km, with x as longitude and y as latitude. Publishing a ride, or a passenger logging in who
 * wants a taxi, pushes a notice to nearby non-static drivers whose state is 1. Registration by
 * code takes three steps: getverifynumwithoutsend reserves a code, receiveSms binds it to the
 * sender's phone, and checkregister reads the result.
 */
class Commands {
	static final String NO_PHONE = "00000000000"; // the app's mark of an unregistered user
	static final double PUSH_KM = 5.0; // the largest radius the app asks about
	static final long DAY = 86400000L;

	static class Customer {
		int id, curstate, kankan = 1;
		boolean driver, registered, staticDriver;
		String phone = NO_PHONE, password = "", name, carnum = "", cartype = "", carcolor = "";
		Integer referredBy;
		long weiboUid = -1, posTime, loginTime;
		Double x, y;
	}

	static class Rate {
		int driver;
		double rate, safe, comfort, service;
		String comment;
	}

	static class Call {
		int id, src, des, status; // status 0 new, 1 not ridden, 2 tracked
		long start, at;
		Rate rate;
		boolean ignored;
	}

	static class Publish {
		int id, user, driver = -1, bid, ref, status; // status 0 active, 1 cancelled, 2 finished
		long start, publishTime, end;
		double sx, sy, dx, dy;
		String dest, destSearch, wait;
		Double income;
		Rate rate;
		boolean ignored;
	}

	static class Income {
		int driver;
		double amount;
		long time;
	}

	final BackendServer srv;
	final Map<String, String> config = new HashMap<>();
	final Map<Integer, Customer> customers = new LinkedHashMap<>();
	final Map<Integer, Call> calls = new LinkedHashMap<>();
	final Map<Integer, Publish> publishes = new LinkedHashMap<>();
	final List<Income> incomes = new ArrayList<>();
	final Map<Integer, Map<Integer, Long>> favourites = new HashMap<>();
	final Map<String, String> verifyCodes = new HashMap<>(); // phone -> code
	final Map<String, int[]> oneKey = new HashMap<>(); // code -> {customerID, returnCode}, null while no SMS came
	final Map<String, Long> invites = new HashMap<>();
	final Random random = new Random();
	int nextCustomer = 1001, nextRecord = 1; // calls and publishes share one counter (submitignore)

	Commands(BackendServer srv, int httpPort, int xmppPort) {
		this.srv = srv;
		config.put("apiKey", "hidige");
		config.put("xmppHost", BackendServer.HOST);
		config.put("xmppPort", String.valueOf(xmppPort));
		config.put("newVersion", "2.0");
		config.put("apkUrl", "http://" + BackendServer.HOST + ":" + httpPort + "/files/hidige_update.apk");
		config.put("updateInfo", "嗨的哥2.0：打招呼和叫车更快，修正了若干问题。");
		config.put("systemNotification", "欢迎使用嗨的哥！发布目的地后，附近的司机会收到您的打车请求。");
		config.put("mobileGateway", "10690000");
	}

	static JSONObject obj(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]); // null removes the key
		return o;
	}

	static String rc(int code) throws JSONException {
		return obj("returnCode", code).toString();
	}

	/** Ids come as strings or numbers; "" and "-1" mean none. */
	static int id(JSONObject q, String k) {
		try {
			return Integer.parseInt(q.optString(k).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Stored text may hold no quote, backslash or control character (the client strips backslashes). */
	static String text(JSONObject q, String k) {
		return q.optString(k).replaceAll("[\"\\\\\\p{Cntrl}]", "");
	}

	static String phone(String p) {
		p = p.replaceAll("\\D", "");
		return p.length() == 13 && p.startsWith("86") ? p.substring(2) : p;
	}

	static double km(double x1, double y1, double x2, double y2) {
		double f1 = Math.toRadians(y1), f2 = Math.toRadians(y2);
		double h = Math.pow(Math.sin((f2 - f1) / 2), 2)
				+ Math.cos(f1) * Math.cos(f2) * Math.pow(Math.sin(Math.toRadians(x2 - x1) / 2), 2);
		return 2 * 6371.0 * Math.asin(Math.sqrt(h));
	}

	Customer newCustomer(String phone, boolean driver, String name, String password) {
		Customer c = new Customer();
		c.id = nextCustomer++;
		c.registered = true;
		c.phone = phone;
		c.driver = driver;
		c.name = name;
		c.password = password;
		customers.put(c.id, c);
		return c;
	}

	/** A known customer, or a guest made for the random id of an unregistered user ("1..." passenger, "2..." driver). */
	Customer guest(int id, Boolean driver) {
		if (id <= 0)
			return null;
		Customer c = customers.get(id);
		if (c == null) {
			c = new Customer();
			c.id = id;
			c.driver = driver != null ? driver : id / 100000000 == 2;
			c.name = c.driver ? "未注册司机" : "未注册乘客";
			customers.put(id, c);
		}
		return c;
	}

	Customer byPhone(String p) {
		for (Customer c : customers.values())
			if (!p.equals(NO_PHONE) && p.equals(c.phone))
				return c;
		return null;
	}

	Publish active(int user) {
		for (Publish p : publishes.values())
			if (p.user == user && p.status == 0)
				return p;
		return null;
	}

	/** aveRate, avesaferate, avecomfortrate, aveservicerate over every rating of this driver (0 when none). */
	double[] averages(int driver) {
		List<Rate> l = new ArrayList<>();
		for (Call k : calls.values())
			if (k.rate != null && k.rate.driver == driver)
				l.add(k.rate);
		for (Publish p : publishes.values())
			if (p.rate != null && p.rate.driver == driver)
				l.add(p.rate);
		double[] a = new double[4];
		for (Rate r : l) {
			a[0] += r.rate / l.size();
			a[1] += r.safe / l.size();
			a[2] += r.comfort / l.size();
			a[3] += r.service / l.size();
		}
		return a;
	}

	JSONObject driverObj(Customer c, boolean own) throws JSONException {
		double[] a = averages(c.id);
		return obj("customerID", c.id, "phoneNum", c.phone, "name", c.name, "password", own ? c.password : null,
				"curX", c.x, "curY", c.y, "aveRate", a[0], "avesaferate", a[1], "avecomfortrate", a[2],
				"aveservicerate", a[3], "carnum", c.carnum, "cartype", c.cartype, "carcolor", c.carcolor,
				"staticdriver", c.staticDriver);
	}

	JSONObject passengerObj(Customer c, boolean own) throws JSONException {
		Publish p = active(c.id);
		return obj("customerID", String.valueOf(c.id), "curX", c.x, "curY", c.y, "name", c.name, "phoneNum", c.phone,
				"kankan", c.kankan, "password", own ? c.password : "", "hasPublish", p != null,
				"destinationName", p == null ? null : p.dest, "publishTime", p == null ? null : p.publishTime);
	}

	List<Customer> near(double x, double y, double radius, Predicate<Customer> p) {
		List<Customer> l = new ArrayList<>();
		for (Customer c : customers.values())
			if (c.x != null && p.test(c) && km(x, y, c.x, c.y) <= radius)
				l.add(c);
		l.sort(Comparator.comparingDouble(c -> km(x, y, c.x, c.y)));
		return l;
	}

	void pushNear(double x, double y, String title, int src) {
		for (Customer d : near(x, y, PUSH_KM, c -> c.driver && !c.staticDriver && c.curstate == 1 && c.id != src))
			srv.push(d.id, title, String.valueOf(src));
	}

	/** The asker's calls of the window, newest first, as call record and history entry at once. */
	JSONArray records(int me, long window, Predicate<Call> p) throws JSONException {
		List<Call> l = new ArrayList<>();
		for (Call k : calls.values())
			if ((k.src == me || k.des == me) && k.at > System.currentTimeMillis() - window && p.test(k)
					&& customers.containsKey(k.src == me ? k.des : k.src))
				l.add(k);
		l.sort(Comparator.comparingLong((Call k) -> k.start).reversed());
		JSONArray a = new JSONArray();
		for (Call k : l) {
			Customer o = customers.get(k.src == me ? k.des : k.src);
			a.put(obj("state", k.src == me ? "output" : "input", "siteID", String.valueOf(o.id), "siteName", o.name,
					"callTime", k.start, "callID", k.id, "srcID", k.src, "desID", k.des, "startTime", k.start,
					"caller", k.src == me, "carnum", o.carnum, "cartype", o.cartype, "carcolor", o.carcolor,
					"averate", averages(o.id)[0], "curX", o.x == null ? 0.0 : o.x, "curY", o.y == null ? 0.0 : o.y));
		}
		return a;
	}

	/** The answer's JSON text (or plain text), before the wire wrapping. */
	String handle(String cmd, JSONObject q) throws JSONException {
		long now = System.currentTimeMillis();
		Customer c;
		Publish p;
		Call k;
		switch (cmd) {
		case "getconfiguration": {
			String v = config.get(q.optString("config_Key"));
			return v == null ? "null" : obj("config_Value", v).toString();
		}
		case "getmobilegateway":
			return obj("config_Value", config.get("mobileGateway")).toString();
		case "getverifynum": {
			String ph = phone(q.optString("phoneNum"));
			boolean ok = ph.matches("1\\d{10}");
			if (ok) {
				String code = String.format("%04d", random.nextInt(10000));
				verifyCodes.put(ph, code);
				srv.sms(ph, "您的嗨的哥验证码是" + code + "，请在注册页面填写。");
			}
			return obj("ret", ok).toString();
		}
		case "register": {
			String ph = phone(q.optString("phoneNum")), ref = q.optString("referralcode").trim();
			Customer by = ref.isEmpty() ? null : customers.get(id(q, "referralcode"));
			if (!q.optString("verifyNum").equals(verifyCodes.get(ph)) || byPhone(ph) != null
					|| !ref.isEmpty() && (by == null || !by.registered))
				return obj("customerID", -1).toString();
			verifyCodes.remove(ph);
			c = newCustomer(ph, q.optBoolean("driver"), text(q, "name"), text(q, "password"));
			c.carnum = text(q, "carnum");
			c.cartype = text(q, "cartype");
			c.carcolor = text(q, "carcolor");
			c.referredBy = by == null ? null : by.id;
			return obj("customerID", c.id, "myreferralcode", String.valueOf(c.id)).toString();
		}
		case "login":
			c = byPhone(phone(q.optString("phoneNum")));
			if (c == null || !c.registered || !c.password.equals(text(q, "password")))
				return "false";
			c.loginTime = now;
			return obj("customerID", String.valueOf(c.id), "name", c.name, "myreferralcode", String.valueOf(c.id),
					"driver", c.driver, "curState", c.curstate == 1 ? 0 : 1).toString();
		case "getverifynumwithoutsend": {
			String code;
			do
				code = String.valueOf(100000 + random.nextInt(900000));
			while (oneKey.containsKey(code));
			oneKey.put(code, null);
			return obj("verifyNum", code).toString();
		}
		case "checkregister": {
			int[] r = oneKey.get(q.optString("verifyNum"));
			if (r == null)
				return obj("returnCode", -1, "phoneNum", "", "name", "").toString();
			c = customers.get(r[0]);
			return obj("returnCode", r[1], "phoneNum", c.phone, "name", c.name, "customerID", String.valueOf(c.id),
					"myreferralcode", String.valueOf(c.id)).toString();
		}
		case "sinaweiboregister": {
			long uid = q.optLong("sinaweibouid", -1);
			c = null;
			for (Customer w : customers.values())
				if (w.weiboUid == uid)
					c = w;
			if (c == null) {
				c = newCustomer(NO_PHONE, q.optBoolean("driver"), text(q, "name"), text(q, "password"));
				c.weiboUid = uid;
			}
			return obj("customerID", String.valueOf(c.id), "phoneNum", c.phone, "myreferralcode",
					String.valueOf(c.id), "name", c.name).toString();
		}
		case "verifyphonenum": {
			String ph = phone(q.optString("phoneNum"));
			c = customers.get(id(q, "customerID"));
			Customer other = byPhone(ph);
			if (c == null || !q.optString("verifyNum").equals(verifyCodes.get(ph)) || other != null && other != c)
				return obj("customerID", -1).toString();
			verifyCodes.remove(ph);
			c.phone = ph;
			return obj("customerID", c.id, "myreferralcode", c.id, "name", c.name, "phoneNum", c.phone).toString();
		}
		case "updatecustomerinfo":
			c = customers.get(id(q, "customerID"));
			if (c == null)
				return rc(-1);
			c.password = text(q, "password");
			c.name = text(q, "name");
			if (q.has("driver")) {
				c.driver = q.optBoolean("driver");
				c.staticDriver = q.optBoolean("staticDriver");
				c.carnum = text(q, "carnum");
				c.carcolor = text(q, "carcolor");
				c.cartype = text(q, "cartype");
			}
			return rc(0);
		case "sendinvitesms": {
			String ph = phone(q.optString("phoneNum"));
			if (!ph.matches("1\\d{10}"))
				return rc(-4);
			if (invites.containsKey(ph))
				return rc(-7);
			invites.put(ph, now);
			srv.sms(ph, "您的朋友" + text(q, "name") + "邀请您使用嗨的哥打车，注册时请填写推荐码" + text(q, "myreferralcode")
					+ "。下载：" + config.get("apkUrl"));
			return rc(0);
		}
		case "getreferralcodeinfo": {
			int n = 0, me = id(q, "id");
			for (Customer r : customers.values())
				if (r.referredBy != null && r.referredBy == me)
					n++;
			return obj("ret", n).toString();
		}
		case "setPos":
		case "submitlogininfo":
			c = guest(id(q, "customerID"), q.has("driver") ? q.optBoolean("driver") : null);
			if (c == null)
				return rc(-1);
			c.x = q.getDouble("curX");
			c.y = q.getDouble("curY");
			c.posTime = now;
			if (cmd.equals("submitlogininfo")) {
				c.kankan = q.optInt("kankan", 1);
				c.loginTime = now;
				if (!c.driver && c.kankan == 0) // a passenger who wants a taxi
					pushNear(c.x, c.y, "cxck", c.id);
			}
			return rc(0);
		case "changeState":
			c = guest(id(q, "customerID"), null);
			if (c == null)
				return rc(-1);
			c.curstate = q.getInt("curstate");
			return rc(0);
		case "getcustomeraround":
		case "getstaticdriveraround": {
			int me = id(q, "customerID"), max = q.optInt("maxNum", 5);
			boolean statics = cmd.equals("getstaticdriveraround"), askerDriver = q.optBoolean("driver");
			JSONArray a = new JSONArray();
			for (Customer o : near(q.getDouble("curX"), q.getDouble("curY"), q.optDouble("radius", PUSH_KM),
					w -> w.id != me && (statics ? w.driver && w.staticDriver
							: w.driver != askerDriver && !w.staticDriver && w.curstate == 1)))
				if (a.length() < max)
					a.put(o.driver ? driverObj(o, false) : passengerObj(o, false));
			return a.toString();
		}
		case "getcustomerposinfo":
			c = customers.get(id(q, "customerID"));
			if (c != null && q.optBoolean("driver"))
				return driverObj(c, false).toString();
			p = c == null ? null : active(c.id);
			if (p == null)
				return "null"; // boarded, cancelled or never published
			return obj("userID", String.valueOf(c.id), "srcPosX", p.sx, "srcPosY", p.sy, "name", c.name, "phoneNum",
					c.phone, "publishID", String.valueOf(p.id), "startTime", p.start, "desPosX", p.dx, "desPosY",
					p.dy, "destinationName", p.dest, "destinationSearchName", p.destSearch, "refrencePrice", p.ref,
					"bidPrice", p.bid, "waitPlace", p.wait).toString();
		case "getPosInfo":
			c = customers.get(id(q, "id"));
			return c == null || c.x == null ? "{}" : obj("curX", c.x, "curY", c.y).toString();
		case "getdriverinfobyid":
		case "getuserinfobyid":
			c = customers.get(id(q, "id"));
			return c == null ? "{}"
					: (cmd.equals("getdriverinfobyid") ? driverObj(c, true) : passengerObj(c, true)).toString();
		case "getuserinfobyphone":
			c = byPhone(phone(q.optString("phoneNum")));
			return c == null ? "null"
					: (c.driver ? driverObj(c, false) : passengerObj(c, false)).put("driver", c.driver).toString();
		case "greeting":
			srv.push(id(q, "desID"), "dzh", String.valueOf(id(q, "srcID")));
			return rc(0);
		case "recordcallinfo":
			k = new Call();
			k.id = nextRecord++;
			k.src = id(q, "srcID");
			k.des = id(q, "desID");
			k.start = q.optLong("startTime", now);
			k.at = now;
			calls.put(k.id, k);
			return obj("callID", k.id).toString();
		case "getcallinfo":
		case "passengergetcallrecord":
			return records(id(q, "id"), DAY, x -> true).toString();
		case "getneverratecallrecord":
			return records(id(q, "id"), DAY, x -> x.rate == null && !x.ignored && x.status != 1).toString();
		case "gethistoryonemonth":
			return records(id(q, "customerID"), 30 * DAY, x -> true).toString();
		case "setcallrecordstatus": {
			JSONArray a = q.optJSONArray("callIDArray");
			if (a == null)
				a = new JSONArray().put(q.opt("callID"));
			for (int i = 0; i < a.length(); i++)
				if ((k = calls.get(a.optInt(i, -1))) != null)
					k.status = q.getInt("newStatus");
			return rc(0);
		}
		case "getdetailhistory": {
			k = calls.get(id(q, "callID"));
			c = customers.get(id(q, "customerID"));
			if (k == null || c == null)
				return "null";
			Rate r = k.rate;
			return obj("phoneNum", c.phone, "rate", r == null ? -1 : r.rate, "saferate", r == null ? -1 : r.safe,
					"servicerate", r == null ? -1 : r.service, "comfortrate", r == null ? -1 : r.comfort, "time",
					k.start).toString();
		}
		case "userpublish":
			p = new Publish();
			p.id = nextRecord++;
			p.user = id(q, "userID");
			if (active(p.user) != null)
				active(p.user).status = 1; // a new publish replaces the last one
			p.start = q.optLong("startTime", now);
			p.sx = q.getDouble("srcPosX");
			p.sy = q.getDouble("srcPosY");
			p.dx = q.getDouble("desPosX");
			p.dy = q.getDouble("desPosY");
			p.dest = text(q, "destinationName");
			p.destSearch = text(q, "destinationSearchName");
			p.wait = text(q, "waitPlace");
			p.bid = q.optInt("bidPrice");
			p.ref = q.optInt("refrencePrice");
			p.publishTime = now;
			publishes.put(p.id, p);
			pushNear(p.sx, p.sy, "cxfb", p.user);
			return String.valueOf(p.id);
		case "cancelpublish":
			p = publishes.get(id(q, "publishID"));
			if (p != null && p.status == 0)
				p.status = 1;
			return rc(0);
		case "submitdriverid":
			if ((p = publishes.get(id(q, "publishID"))) != null)
				p.driver = id(q, "driverID");
			return rc(0);
		case "finishdeal":
			p = publishes.get(id(q, "publishID"));
			if (p != null && p.status == 0) {
				p.status = 2;
				p.driver = id(q, "customerID");
				p.end = now;
			}
			if ((c = customers.get(id(q, "customerID"))) != null)
				c.curstate = q.optInt("nextState", 1);
			return rc(0);
		case "getneverratepublish": {
			JSONArray a = new JSONArray();
			List<Publish> l = new ArrayList<>(publishes.values());
			for (int i = l.size() - 1; i >= 0; i--) {
				p = l.get(i);
				if (p.user != id(q, "id") || p.status != 2 || p.rate != null || p.ignored)
					continue;
				c = customers.get(p.driver);
				a.put(obj("drivername", c == null ? "" : c.name, "publishid", p.id, "destinationname", p.dest,
						"starttime", p.start, "endtime", p.end, "driverid", p.driver, "refrenceprice", p.ref, "price",
						p.bid, "driverincomprice", p.income == null ? null : (int) Math.round(p.income)));
			}
			return a.toString();
		}
		case "writerate": {
			Rate r = new Rate();
			r.driver = id(q, "driverID");
			r.rate = q.optDouble("rate", 0);
			r.safe = q.optDouble("saferate", 0);
			r.comfort = q.optDouble("comfortrate", 0);
			r.service = q.optDouble("servicerate", 0);
			r.comment = text(q, "comment");
			if (q.has("callID") && (k = calls.get(id(q, "callID"))) != null)
				k.rate = r;
			else if (!q.has("callID") && (p = publishes.get(id(q, "publishID"))) != null)
				p.rate = r;
			else
				return rc(-1);
			return rc(0);
		}
		case "submitignore":
			if ((k = calls.get(id(q, "id"))) != null)
				k.ignored = true;
			else if ((p = publishes.get(id(q, "id"))) != null)
				p.ignored = true;
			return rc(0);
		case "submitincome": {
			Income i = new Income();
			i.driver = id(q, "driverID");
			i.amount = Double.parseDouble(q.optString("income").replaceAll("[^0-9.]", ""));
			i.time = now;
			incomes.add(i);
			if ((p = publishes.get(id(q, "publishID"))) != null)
				p.income = i.amount;
			return rc(0);
		}
		case "getincomeinfo":
		case "getaveeverymonthincome": {
			LocalDate today = LocalDate.now();
			double day = 0, month = 0, year = 0;
			double[] months = new double[12]; // [0] this month, [11] eleven months ago
			for (Income i : incomes) {
				LocalDate d = LocalDate.ofInstant(Instant.ofEpochMilli(i.time), ZoneId.systemDefault());
				int back = (today.getYear() - d.getYear()) * 12 + today.getMonthValue() - d.getMonthValue();
				if (i.driver != id(q, "id"))
					continue;
				day += d.equals(today) ? i.amount : 0;
				month += back == 0 ? i.amount : 0;
				year += d.isAfter(today.minusYears(1)) ? i.amount : 0;
				if (back >= 0 && back < 12)
					months[back] += i.amount;
			}
			if (cmd.equals("getaveeverymonthincome"))
				return new JSONArray(months).toString();
			return obj("curDayIncome", day, "curMonIncome", month, "avgDayPreYearIncome", year / 365,
					"avgMonPreYearIncome", year / 12).toString();
		}
		case "getuserfavorite": {
			JSONArray a = new JSONArray();
			for (int d : favourites.getOrDefault(id(q, "id"), Map.of()).keySet())
				if ((c = customers.get(d)) != null)
					a.put(driverObj(c, false).put("curstate", c.curstate));
			return a.toString();
		}
		case "adduserfavorite":
			c = customers.get(id(q, "driverID"));
			if (c == null || !c.driver || customers.get(id(q, "userID")) == null)
				return "false";
			favourites.computeIfAbsent(id(q, "userID"), u -> new LinkedHashMap<>()).put(c.id, q.optLong("addtime", now));
			return "true";
		case "deleteuserfavorite": {
			Map<Integer, Long> f = favourites.get(id(q, "userID"));
			return f != null && f.remove(id(q, "driverID")) != null ? "true" : "false";
		}
		}
		return "null";
	}

	/** An SMS to the gateway: "101-<code>" (passenger) / "103-<code>" (driver) registers the sender's phone. */
	String receiveSms(String from, String body) {
		if (!body.matches("10[13]-\\d+"))
			return null;
		String ph = phone(from), code = body.substring(4), reply;
		if (!oneKey.containsKey(code) || oneKey.get(code) != null) {
			reply = "200";
		} else {
			Customer c = byPhone(ph);
			int returnCode = 1;
			if (c == null) {
				c = newCustomer(ph, body.startsWith("103"), "未知", "");
				returnCode = 0;
			}
			oneKey.put(code, new int[] { c.id, returnCode });
			reply = "201-" + c.id + "-" + (c.driver ? "driver" : "passenger") + "-" + ph;
		}
		srv.sms(ph, reply);
		return reply;
	}
}
