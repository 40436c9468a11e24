package com.fenlavan.oncall.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.fenlavan.oncall.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WelcomeActivityTest extends AppTest {

	@Test
	public void fetchesTheConfigurationThenOpensTheRoleChoice() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The fetch completes after setup returns, so the test waits for the finish.
		assertTrue(until(() -> welcome.isFinishing()));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(SelectRoleActivity.class.getName(), next.getComponent().getClassName());
		SharedPreferences config = welcome.getSharedPreferences("SERVER_CONFIGURATION", Context.MODE_PRIVATE);
		assertEquals("127.0.0.1", config.getString("xmppHost", null));
		assertTrue(Integer.parseInt(config.getString("xmppPort", "0")) > 0);
	}
}
