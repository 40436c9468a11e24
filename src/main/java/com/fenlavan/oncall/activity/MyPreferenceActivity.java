/*
 * Settings screen built from R.xml.preferences. It extends PreferenceActivity rather than
 * CActivity, so it carries its own copy of two behaviours. One is the keyguard window type on
 * pre-4.0 devices. The other is Home-key handling that opens the launcher and posts the background
 * notification for the user's type.
 */
package com.fenlavan.oncall.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.fenlavan.oncall.helper.NotificationHelper;
import com.fenlavan.oncall.user.User;

public class MyPreferenceActivity  extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			getWindow().setType(
	    	WindowManager.LayoutParams.TYPE_KEYGUARD);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Only Home is handled here. Every other key, Back included, goes to PreferenceActivity.
		if(keyCode == KeyEvent.KEYCODE_HOME) {
			Log.d("hidige", "按下了home");
			Intent i= new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			
			NotificationHelper nh = new NotificationHelper();
			if(User.getMySelf().getType().equals(User.Type.driver))
				nh.AddMainNotification(this, R.drawable.icon_car, 0, "嗨的哥打车正在后台运行",false);
			else
				nh.addPassengerBackgroundNotification(this, R.drawable.user, 0, "嗨的哥打车正在后台运行");

			ret = true;
		}else{
			ret = super.onKeyDown(keyCode, event); 
		}				 
		return ret;
	}

}
