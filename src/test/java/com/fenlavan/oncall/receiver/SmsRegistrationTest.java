/*
 * Feeds SMS broadcasts through the app's receiver as the radio hands them over: deliver packs a
 * sender and text into a pdu, sends an ordered RECEIVE_SMS_ACTION broadcast and idles the main
 * looper so the receivers run. The first test gets the gateway's reply to a registration code and
 * delivers it, expecting the account to be stored and the role screen to go to the passenger map;
 * reusing the code gives a failure toast and leaves the stored id as it was. The second test
 * checks that texts from another number change no registration state and still reach a later
 * receiver.
 */
package com.fenlavan.oncall.receiver;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.SmsMessage;

import com.fenlavan.oncall.AppTest;
import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.activity.SelectRoleActivity;
import com.fenlavan.oncall.activity.passenger.SearchDriverActivity;
import com.fenlavan.oncall.user.LoginManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SmsRegistrationTest extends AppTest {

	/** An incoming text as the radio hands it over: a GSM SMS-DELIVER pdu (UCS-2) from the gateway. */
	private static void deliver(String text) {
		// The sender number used for gateway replies.
		deliver("10690000", text);
	}

	private static void deliver(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		pdu.writeBytes(new byte[] { 0, 4, (byte) from.length(), (byte) 0x81 });
		// Two digits per byte, the second in the high half: "10690000" gives 0x01, 0x96, 0x00,
		// 0x00; the odd "13912345678" ends with 0xF8.
		for (int i = 0; i + 1 <= from.length(); i += 2) // semi-octets, odd length padded with F
			pdu.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 15) << 4 | from.charAt(i) - '0');
		// The last byte is the body length in bytes, two per character in UTF-16BE.
		pdu.writeBytes(new byte[] { 0, 8, 0x21, 0x10, 0x10, 0, 0, 0, 0, (byte) body.length });
		pdu.writeBytes(body);
		// The "pdus" extra is an Object[] of byte[], the form the platform uses.
		Intent sms = new Intent(Constant.RECEIVE_SMS_ACTION).putExtra("pdus", new Object[] { pdu.toByteArray() });
		// Ordered, so a receiver could abort it; idle then runs every receiver.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(sms, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gatewayReplyTextStoresTheAccount() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String phone = newPhone();
		String code = LoginManager.getInstance(app).getStringVerifyNum();
		set(LoginManager.class, "mgr", null);
		// The last text the gateway sent to the phone must be 201, an id, "passenger" and the
		// phone number, joined by dashes.
		smsReceive(phone, "101-" + code);
		JSONArray sent = smsSentTo(phone);
		String reply = sent.getJSONObject(sent.length() - 1).getString("body");
		assertTrue(reply, reply.matches("201-\\d+-passenger-" + phone));

		deliver(reply);
		assertEquals("嗨的哥注册成功", ShadowToast.getTextOfLatestToast());
		SharedPreferences p = app.getSharedPreferences("FENLAVAN_ONCALL", 0);
		// The id is the second dash-separated field, e.g. "201-57-passenger-…" gives "57".
		String id = reply.split("-")[1];
		assertTrue(p.getBoolean("hasRegister", false));
		assertEquals(id, p.getString("customerID", null));
		assertEquals(phone, p.getString("phoneNumber", null));
		assertEquals(id, Constant.CustomerIDValue);
		Activity role = Robolectric.buildActivity(SelectRoleActivity.class).setup().get();
		// With hasRegister stored, the role screen goes straight to the passenger map.
		assertEquals(SearchDriverActivity.class.getName(), shadowOf(role).getNextStartedActivity().getComponent().getClassName());

		// the same code a second time: the gateway answers 200 and nothing changes
		deliver(smsReceive(newPhone(), "101-" + code));
		assertEquals("嗨的哥注册失败", ShadowToast.getTextOfLatestToast());
		assertEquals(id, p.getString("customerID", null));
	}

	@Test
	public void textsFromOtherPhonesChangeNothingAndReachTheInbox() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<String> inbox = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				// Decodes with the platform's own parser, which also checks deliver's encoding.
				inbox.add(SmsMessage.createFromPdu((byte[]) ((Object[]) i.getExtras().get("pdus"))[0]).getMessageBody());
			}
		}, new IntentFilter(Constant.RECEIVE_SMS_ACTION));
		// A reply-shaped text from an ordinary number: no toast, no stored registration, and the
		// broadcast still reaches this receiver.
		deliver("13912345678", "201-3-号楼-楼下等你");
		deliver("13912345678", "晚上一起吃饭");
		assertEquals(List.of("201-3-号楼-楼下等你", "晚上一起吃饭"), inbox);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(app.getSharedPreferences("FENLAVAN_ONCALL", 0).getBoolean("hasRegister", false));
		assertEquals("", Constant.CustomerIDValue);
	}
}
