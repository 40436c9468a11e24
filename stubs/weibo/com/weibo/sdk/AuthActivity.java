/* Stands in for the Sina Weibo SDK's sign-in page: signs this device's account in at once (uid made once and kept in the SDK's own preferences) and reports it to Weibo's listener. */
package com.weibo.sdk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Random;

public class AuthActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sp = getSharedPreferences("weibo_sdk", MODE_PRIVATE);
		int uid = sp.getInt("uid", 0);
		if (uid == 0) {
			uid = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
			sp.edit().putInt("uid", uid).commit();
		}
		Weibo.session = String.valueOf(uid);
		Weibo.listener.onComplete(this, Weibo.session, "微博用户" + uid);
		finish();
	}
}
