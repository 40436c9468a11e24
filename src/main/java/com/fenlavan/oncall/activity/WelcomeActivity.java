/*
 * Splash screen that fetches three server settings in the background, stores them in preferences
 * and moves on to role selection, or shows a retry button when a setting is missing. A gesture
 * overlay is matched against a bundled gesture library, and a confident star gesture changes the
 * command sender's second server URL.
 */
package com.fenlavan.oncall.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlavan.oncall.communicate.CommandSender;
import com.fenlavan.oncall.helper.ConfigurationHelper;

import java.util.ArrayList;

public class WelcomeActivity extends Activity {
	
	private GestureLibrary libraray;
	private Button		button1;
	private ProgressBar progressBar1;
	private TextView	tv_progressBar1;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.welcome);
        
        // The screen finishes when the gesture library fails to load from the raw resource.
        libraray = GestureLibraries.fromRawResource(this, R.raw.gestures);
        libraray.load();
        if (!libraray.load())
        {
        	finish();
        }
        
        GestureOverlayView gestureOverlayView = (GestureOverlayView) findViewById(R.id.gestures);
        gestureOverlayView
                .addOnGesturePerformedListener(new GestureListener());
        
        button1 = (Button) findViewById(R.id.button1);
        // The listener runs only on a click, after the progress views below have been found. A
        // retry hides the button, shows progress and starts a new GetConfigTask.
        button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressBar1.setVisibility(View.VISIBLE);
				tv_progressBar1.setText("正在获取配置信息...");
				button1.setVisibility(View.INVISIBLE);
				GetConfigTask getConfigTask = new GetConfigTask();
				getConfigTask.execute(0);
			}
		});
        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        tv_progressBar1 = (TextView) findViewById(R.id.tv_progressBar1);
        
        GetConfigTask getConfigTask = new GetConfigTask();
		getConfigTask.execute(0);
    }
    
	public class GestureListener implements GestureOverlayView.OnGesturePerformedListener {

		@Override
		public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {

			ArrayList<Prediction> predictions = libraray.recognize(gesture);
			if (!predictions.isEmpty()) {
				Prediction prediction = predictions.get(0);
				// Only the first prediction is checked. Above a score of 2.0, only a gesture named
				// star does anything; a score of 2.0 or less shows the other toast.
				if (prediction.score > 2.0) {
					if ("star".equals(prediction.name)) {
						Toast.makeText(WelcomeActivity.this, "嗨的哥", Toast.LENGTH_LONG)
								.show();
						// The system property hidige.url2 overrides the built-in default URL.
						CommandSender.myself.setURL2(System.getProperty("hidige.url2", "http://203.0.113.10:8280/hidige/"));
					}
				} else {
					Toast.makeText(WelcomeActivity.this, "爱车客", Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}
    
    private class GetConfigTask extends AsyncTask<Integer, Integer, Integer>{
		@Override
		protected Integer doInBackground(Integer... params) {
			// A missing setting returns -1 before anything is written, so the preferences keep
			// their earlier values unless all three new ones arrive.
			SharedPreferences pre_server_configuration	= WelcomeActivity.this.getSharedPreferences("SERVER_CONFIGURATION", Context.MODE_PRIVATE);
			
			String apiKey = ConfigurationHelper.getInstance().getConfiguration(
					"apiKey");
			if(apiKey == null)
				return -1;
			String port = ConfigurationHelper.getInstance().getConfiguration(
					"xmppPort");
			if(port == null)
				return -1;
			String host = ConfigurationHelper.getInstance().getConfiguration(
					"xmppHost");
			if(host == null)
				return -1;
			SharedPreferences.Editor editor = pre_server_configuration.edit();    //获取编辑器  
            editor.putString("apiKey", apiKey );  
            editor.putString("xmppPort", port);
            editor.putString("xmppHost", host);
            editor.commit();  
            // All three values are non-null here, so the task waits three seconds and returns 0;
            // an interrupted sleep is only logged and still returns 0.
            if (apiKey != null && port != null
					&& host != null){
            	try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return 0;
            }else{
            	try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            	return -1;
            }
		}

		@Override
		protected void onPostExecute(Integer result) {
			// -1 brings back the retry button with a failure message. 0 opens role selection and
			// finishes this screen so it leaves the back stack. Any other value changes nothing.
			if(result == -1){
				button1.setVisibility(View.VISIBLE);
				progressBar1.setVisibility(View.GONE);
				tv_progressBar1.setText("获取失败！请检查网络。");
			} else if(result == 0){
				Intent intent = new Intent(WelcomeActivity.this, SelectRoleActivity.class);
				WelcomeActivity.this.startActivity(intent);
				finish();
			}
			super.onPostExecute(result);
		}
	}
}
