/* Stands in for the Sina Weibo SDK and its sign-in service: signing in opens AuthActivity, which hands back this device's account (a uid made once and kept); posting a status and following answer success for a signed-in account. */
package com.weibo.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class Weibo {

	/** Called on the sign-in page, which finishes right after; the page's result goes to the activity that asked. */
	public interface AuthListener {
		void onComplete(Activity authPage, String uid, String screenName);
	}

	static AuthListener listener;
	static String session;

	public static void authorize(Activity activity, AuthListener l) {
		listener = l;
		activity.startActivityForResult(new Intent(activity, AuthActivity.class), 0);
	}

	/** Restores a saved session (the uid of a signed-in account). */
	public static void setSession(String uid) {
		session = uid;
	}

	/** Posts a status; 0 on success. */
	public static int update(String status, String picPath) {
		if (session == null) {
			return -1;
		}
		Log.i("weibo", session + " posts: " + status);
		return 0;
	}

	/** Follows an account; 0 on success. */
	public static int follow(String screenName) {
		if (session == null) {
			return -1;
		}
		Log.i("weibo", session + " follows " + screenName);
		return 0;
	}
}
