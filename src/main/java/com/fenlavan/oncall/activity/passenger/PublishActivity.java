/*
 * Lets a passenger complete a ride request held by the PublishManager singleton. The screen shows
 * the destination, distance and suggested price, offers pickers for price and arrival time, and
 * sends the request. initPara fetches the manager, and initButton reads the current Publish from
 * it to fill the screen. Pressing publish calls pubish, which copies the chosen time, price and
 * waiting place into that Publish and sends it; on success the user becomes available and the
 * screen moves to WaitDriverActivity. Cancel just finishes, and Home sends the app to the launcher
 * and posts a background notification.
 */
package com.fenlavan.oncall.activity.passenger;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlavan.oncall.activity.CActivity;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.adapter.PriceAdapter;
import com.fenlavan.oncall.helper.NotificationHelper;
import com.fenlavan.oncall.publich.Publish;
import com.fenlavan.oncall.publich.PublishManager;
import com.fenlavan.oncall.user.User;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class PublishActivity extends CActivity {

	PublishManager publishMgr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.passenger_publish_new);
		init();
	}

	@Override
	protected void initPara() {
		publishMgr = PublishManager.getInstance();
	}

	@Override
	protected void initListener() {
		ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.publish_btn_publish:
					// sendToLocateFile runs after pubish returns, including when sending failed
					// and the screen stays open.
					pubish();
					Publish publish = publishMgr.getPublish();
					publish.sendToLocateFile(PublishActivity.this);
					break;
				case R.id.publish_btn_cancel:
					finish();
					break;
				}
			}
		};
	}

	/**
	 * The selected gallery items must be TextViews with purely numeric text, or parseInt throws.
	 * A network failure shows a toast; any send failure returns without changing state or leaving
	 * the screen.
	 */
	protected void pubish() {
		Publish publish = publishMgr.getPublish();
		// 设置选择的时间和价格
		Gallery gallery = (Gallery) findViewById(R.id.publish_gallery_time);
		TextView text = (TextView) gallery.getSelectedView();
		int time = Integer.parseInt(text.getText().toString());
		gallery = (Gallery) findViewById(R.id.publish_gallery_price);
		text = (TextView) gallery.getSelectedView();
		int price = Integer.parseInt(text.getText().toString());
		EditText edit = (EditText) findViewById(R.id.publish_text_whereToWait);
		String whereToWait = edit.getText().toString();
		// The Publish is updated before sending, so it keeps the chosen values even when the send
		// fails.
		publish.setInfo(time, price, whereToWait);

		try {
			publish.sendToServer();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Toast.makeText(this, "发布失败，请检查网络。", Toast.LENGTH_SHORT).show();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "发布失败，请检查网络。", Toast.LENGTH_SHORT).show();
			return;
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		// Marking the user available and moving to the waiting screen happen only after
		// sendToServer returns normally.
		User.getMySelf().setState(User.State.available, this);
		Intent intent = new Intent();
		intent.setClass(this, WaitDriverActivity.class);
		startActivity(intent);
		this.finish();
	}

	@Override
	protected void initButton() {
		Button button;
		button = (Button) findViewById(R.id.publish_btn_publish);
		button.setOnClickListener(ocl);
		button = (Button) findViewById(R.id.publish_btn_cancel);
		button.setOnClickListener(ocl);

		Publish publish = publishMgr.getPublish();

		AutoScrollTextView sview = (AutoScrollTextView) findViewById(R.id.scrollText_dstName);
		sview.init(getWindowManager());
		sview.setText(publish.getDstName());
		sview.startScroll();

		TextView view = (TextView) findViewById(R.id.publish_label_distance);

		// 显示距离
		if (publish.getDistance() < 1) {
			view.setText("距    离：小于" + 1 + "公里");
		} else {
			view.setText("距    离：" + publish.getDistance() + "公里");
		}
		// 显示建议价格
		view = (TextView) findViewById(R.id.publish_label_preferencePrice);
		int prePrice = publish.getPreferencePrice();
		view.setText("建议价：" + prePrice + "元");
		// 初始化价格gallery
		int minPrice = (prePrice - 10) > 10 ? (prePrice - 10) : 10;
		int maxPrice = prePrice + 10;
		PriceAdapter priceAdapter = new PriceAdapter(this, minPrice, maxPrice);
		Gallery gallery = (Gallery) findViewById(R.id.publish_gallery_price);
		gallery.setAdapter(priceAdapter);
		gallery.setSelection(prePrice - minPrice);

		// 初始化到达时间gallery
		PriceAdapter timeAdapter = new PriceAdapter(this, 0, 15);
		gallery = (Gallery) findViewById(R.id.publish_gallery_time);
		gallery.setAdapter(timeAdapter);
		gallery.setSelection(7);
	}

	@Override
	protected void initHandler() {

	}

	@Override
	public void onAttachedToWindow() { 
		super.onAttachedToWindow(); 
		// As in the call dialog, before Android 4.0 the keyguard window type is applied on each
		// attach so the Home branch below can receive the key.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
	} 

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//监听Home键
	    if(keyCode == KeyEvent.KEYCODE_HOME) {
	        Log.d("hidige", "按下了home");
	        Intent intent = new Intent(Intent.ACTION_MAIN);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addCategory(Intent.CATEGORY_HOME);
	        startActivity(intent);
	        
			NotificationHelper nh = new NotificationHelper();
	        
	    	if(User.getMySelf().getType().equals(User.Type.driver))
	    		nh.AddMainNotification(this, R.drawable.icon_car, 0, "嗨的哥打车正在后台运行", false);
	    	else
	    		nh.addPassengerBackgroundNotification(this, R.drawable.user, 0, "嗨的哥打车正在后台运行");
	        
	    	
	        return true;//表示已经处理完毕，按键不往下传
	    }else
	    	return super.onKeyDown(keyCode, event);
	}
}
