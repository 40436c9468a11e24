/*
 * Base activity whose init() runs four abstract setup hooks in a fixed order: handler, parameters,
 * listener, buttons. Because initListener comes before initButton, subclasses can assign ocl and
 * then attach it to views with addListener.
 */
package com.fenlavan.oncall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

public abstract class CActivity extends Activity {

	protected Bundle bundle;
	protected Handler handler;
	protected View.OnClickListener ocl;

	abstract protected void initPara();

	abstract protected void initListener();

	abstract protected void initButton();

	abstract protected void initHandler();

	protected void init() {
		initHandler();
		initPara();
		initListener();
		initButton();
	}

	/**
	 * Extras are read from the launching Intent once and cached in bundle for later lookups.
	 */
	protected Object getBundlePara(String key) {
		if (bundle == null) {
			Intent intent = this.getIntent();
			bundle = intent.getExtras();
		}
		return bundle.get(key);
	}

	protected void startIntent(Class<?> cls, Bundle bundle) {

		Intent intent = new Intent();
		intent.setClass(getApplication(), cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivityForResult(intent, 0);
	}

	protected void addListener(int btnId) {

		View button = (View) findViewById(btnId);
		button.setOnClickListener(ocl);
	}
}
