/*
 * Dialog-style activity listing recent calls from CallManager.getRecentCall, with a driver or
 * passenger adapter chosen by the current user's type. Tapping a row returns that call's
 * destination ID under result code RETURN_FROM_CALLDIALOG, marks the user unavailable and closes.
 * Unlike AllCallDialog, it leaves the call's focus status unchanged. Before Ice Cream Sandwich the
 * window is typed as keyguard so Home reaches onKeyDown. There it opens the home screen and posts
 * a background notification for the user's type.
 */
package com.fenlavan.oncall.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlavan.oncall.adapter.CallListAdapter;
import com.fenlavan.oncall.adapter.PassengerCallListAdapter;
import com.fenlavan.oncall.helper.NotificationHelper;
import com.fenlavan.oncall.user.Call;
import com.fenlavan.oncall.user.CallManager;
import com.fenlavan.oncall.user.User;
import com.fenlavan.oncall.user.User.Type;

public class CallDialog extends CActivity {

	CallManager callMgr = new CallManager();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.calldialog);
		init();
	}

	@Override
	protected void initPara() {

	}

	@Override
	protected void initListener() {

	}

	@Override
	protected void initButton() {
		if (User.getMySelf().getType().equals(Type.driver)) {
			((TextView) findViewById(R.id.textView1)).setText("请选择您需要定位的乘客");
		}
		ListView list = (ListView) findViewById(R.id.listView1);
		if (User.getMySelf().getType().equals(Type.driver)) {
			CallListAdapter adapter = new CallListAdapter(callMgr.getRecentCall(), this);
			list.setAdapter(adapter);
		} else {
			PassengerCallListAdapter adapter = new PassengerCallListAdapter(callMgr.getRecentCall(), this);
			list.setAdapter(adapter);
		}

		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The row position goes straight to callMgr.getCall; getIntent() is reused as the
				// result Intent, so the caller receives the original extras plus dstID.
				Call call = callMgr.getCall(arg2);
				String dstID = call.getDstId();
				Bundle bundle = new Bundle();
				bundle.putString("dstID", dstID);
				Intent intent = getIntent();
				intent.putExtras(bundle);
				// The result code is RETURN_FROM_CALLDIALOG rather than RESULT_OK, so callers must
				// test for that value.
				setResult(Constant.RETURN_FROM_CALLDIALOG, intent);
				User.getMySelf().setState(User.State.unavailable, CallDialog.this);
				finish();
			}
		});
	}

	@Override
	protected void initHandler() {

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// keyguard window type, so that the home key reaches onKeyDown
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {

		case KeyEvent.KEYCODE_HOME:
			Log.d("hidige", "按下了home");
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			NotificationHelper nh = new NotificationHelper();
			if (User.getMySelf().getType().equals(Type.driver)) {
				nh.AddMainNotification(this, R.drawable.icon_car, 0, "嗨的哥打车正在后台运行", false);
			} else {
				nh.addPassengerBackgroundNotification(this, R.drawable.user, 0, "嗨的哥打车正在后台运行");
			}
			// Home is reported as consumed. Any other key gets default Activity handling,
			// including back, which closes the dialog with no result set and so reports
			// RESULT_CANCELED.
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;

	}

}
