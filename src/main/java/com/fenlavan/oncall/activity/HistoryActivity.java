/*
 * Shows the user's call history and opens a detail screen for a tapped entry. onCreate shows a
 * progress dialog and starts HistoryTask, which loads historyList from HistoryManager on a
 * background thread. Its onPostExecute dismisses the dialog and calls the inherited init().
 * initButton reads historyList, so it must not run before the load finishes. The Home key is
 * consumed: the launcher is opened and a background notification is posted.
 */
package com.fenlavan.oncall.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlavan.oncall.adapter.HistoryAdapter;
import com.fenlavan.oncall.helper.NotificationHelper;
import com.fenlavan.oncall.history.History;
import com.fenlavan.oncall.history.HistoryManager;
import com.fenlavan.oncall.user.User;

import java.util.LinkedList;

public class HistoryActivity extends CActivity{
	
	HistoryManager historyMgr = new HistoryManager();
	/**
	 * Null until HistoryTask.doInBackground assigns the fetched list.
	 */
	LinkedList<History> historyList;
	ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.history_new);
		// onPostExecute dismisses this dialog. It runs on the UI thread only after onCreate
		// returns, so show() below always happens before the dismiss.
		setMyProgressDialog("正在查询...");
		HistoryTask task = new HistoryTask();
		task.execute(0);	
		progressDialog.show();
	}

	@Override
	protected void initPara() {
		
	}

	@Override
	protected void initListener() {
		ocl = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
			
		};		
	}

	@Override
	protected void initButton() {
		
		ListView historyListView = (ListView)findViewById(R.id.history_list_history);
		TextView tv_empty= (TextView)findViewById(R.id.history_listempty);
		// An empty result shows the empty-state text. The adapter is still attached, so the list
		// simply has no rows.
		if(historyList.size()==0) {
			tv_empty.setVisibility(View.VISIBLE);
		}
		
		HistoryAdapter adapter = new HistoryAdapter(this, historyList);	
		historyListView.setAdapter(adapter);
		
		historyListView.setOnItemClickListener(new ListView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	Integer driverID;
            	// use the ID of the other party in the call
            	if(historyList.get(position).isCaller()) {
            		driverID = historyList.get(position).getDesID();
            	}
            	else {
            		driverID = historyList.get(position).getSrcID();
            	}            	
            	showHistoryDetail(driverID, historyList.get(position).getCallID(), historyList.get(position).getSiteName());                
            }
        });
		
		addListener(R.id.btn_return);	
	}
	
	/**
	 * putInt unboxes driverID and callID, so a null ID throws NullPointerException here. The
	 * extras go under the keys driverID, callID and name.
	 */
	protected void showHistoryDetail(Integer driverID, Integer callID, String name) {
		Bundle bundle = new Bundle();  
		bundle.putInt("driverID", driverID);
		bundle.putInt("callID", callID);
		bundle.putString("name", name);
		
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(this,DetailedHistoryActivity.class);
		startActivity(intent);
	}

	@Override
	protected void initHandler() {
		
	}
	
	
	@Override
	protected void onDestroy() {
		saveRecord();		
		super.onDestroy();
	}

	private void saveRecord() {
		
	}
	
	protected void setMyProgressDialog(String message) {

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);	
        // The dialog can be cancelled, but no cancel listener is set. HistoryTask keeps running
        // and init() still runs when it finishes.
        progressDialog.setCancelable(true);
        
    }
	
	public class HistoryTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			historyList = historyMgr.getHistoryList("");
			// Always returns 0, so onPostExecute always dismisses the dialog and calls init().
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(result==0)
			{
				progressDialog.dismiss();
				init();
			}
		}
		
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Before Android 4.0 the window type is changed once the window is attached; later
		// versions refuse that. onKeyDown below handles KEYCODE_HOME itself.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			getWindow().setType(
	    	WindowManager.LayoutParams.TYPE_KEYGUARD);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Home is consumed. The launcher starts as a new task, and a notification is posted:
		// drivers get the car icon and everyone else the user icon. Returning true skips
		// super.onKeyDown.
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
