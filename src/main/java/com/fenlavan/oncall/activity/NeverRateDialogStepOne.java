/*
 * Lets the user pick one of the calls returned by CallManager.getNeverRateCall. onCreate shows a
 * progress dialog and runs ChangeStateTask, which sets the user unavailable. When that finishes it
 * starts DataTask, which loads callList. With no calls the activity finishes and MyActivityManager
 * exits; otherwise the layout is set and init() runs. Picking a call opens
 * NeverRateCallRecordDialog and gives every other listed call status 1 through StatusTask. The
 * mei_da_che button marks them all. Cancelling the progress dialog stops both tasks and exits.
 */
package com.fenlavan.oncall.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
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

import com.fenlavan.oncall.activity.passenger.NeverRateCallRecordDialog;
import com.fenlavan.oncall.adapter.NeverRateCallListAdapter;
import com.fenlavan.oncall.communicate.CommandSender;
import com.fenlavan.oncall.helper.MyActivityManager;
import com.fenlavan.oncall.helper.NotificationHelper;
import com.fenlavan.oncall.user.Call;
import com.fenlavan.oncall.user.CallManager;
import com.fenlavan.oncall.user.User;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;

import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NeverRateDialogStepOne extends CActivity{
	
	protected CallManager callMgr = new CallManager();
	/**
	 * DataTask replaces this with the fetched list, which may be null. The adapter, the item
	 * listener and setOtherCallRecordStatus all read this field.
	 */
	protected LinkedList<Call> callList = new LinkedList<Call>();
	protected AdapterView.OnItemClickListener oicl;
	ProgressDialog progressDialog;
	/**
	 * Both tasks are kept in fields so the dialog's cancel listener can stop them.
	 */
	ChangeStateTask csTask;
	DataTask dTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// No layout is set here. The dialog is the only UI until DataTask sets
		// neverratedialog_step1.
		setMyProgressDialog("正在关闭...");
		progressDialog.show();
		csTask = new ChangeStateTask();
		csTask.execute(0);
	}

	@Override
	protected void initPara() {
		
	}

	@Override
	protected void initListener() {
		ocl = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				switch(v.getId()) {
				case R.id.mei_da_che:
					//如果有残留的
					new StatusTask().execute(-1);
					// The -1 passed as the selected ID matches no call unless one carries ID -1,
					// so every listed call is sent with status 1.
					finish();
					MyActivityManager.getInstance().exit();
				}
			}
		};
		
		oicl = new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Call call_temp = callList.get(position);
				Intent intent = new Intent();	
				
				Date date = call_temp.getCallTime_date();								
				// getMonth is zero-based, hence the +1, and only the minutes are padded. Month 2,
				// day 5, 9:07 gives "3月5日 9:07".
				String timeStr = (date.getMonth() + 1) + "月" + date.getDate() + "日" + " " + date.getHours() + ":" + String.format("%02d", date.getMinutes());
				intent.putExtra("time", timeStr);
				
				intent.putExtra("dstName", call_temp.getDstName());
				intent.putExtra("dstID", call_temp.getDstId());
				intent.putExtra("youCall", call_temp.isYouCall());
				intent.putExtra("callID", call_temp.getCallID());
				intent.setClass(NeverRateDialogStepOne.this, NeverRateCallRecordDialog.class);   
				startActivity(intent);
				
				//除了自己 ，其他的都设为1
				new StatusTask().execute(callList.get(position).getCallID());
				
				// finish runs right after startActivity. StatusTask carries on with its own
				// background work.
				finish();
			}
		};
		
	}

	@Override
	protected void initButton() {
		
		ListView list = (ListView)findViewById(R.id.listView1);
		NeverRateCallListAdapter adapter = new NeverRateCallListAdapter(callList,this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(oicl);
		
		addListener(R.id.mei_da_che);
		
		
	}


	@Override
	protected void initHandler() {
		
	}
	
	/**
	 * Sends, as the setcallrecordstatus command with newStatus 1, a JSON array of every listed
	 * call ID except selectedCallID. j counts only the IDs added, so the array has no gaps: IDs 5,
	 * 7 and 9 with 7 selected give [5, 9]. Each exception is printed and swallowed, and nothing is
	 * returned to the caller. It sends over the network, so it is only called from StatusTask's
	 * background thread.
	 */
	protected void setOtherCallRecordStatus(int selectedCallID) {
		JSONArray array = new JSONArray();
	    int j = 0;
		for(int i = 0; i<callList.size(); i++){
			Call temp = callList.get(i);
			if(temp.getCallID() == selectedCallID)
				continue;
			else{
				try {
					array.put(j,temp.getCallID());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				j++;
			}
		}	
		JSONObject json = null;
		try {
			
			json = new JSONObject();
			
			json.put("callIDArray", array);
			json.put("newStatus", 1);
						
			new CommandSender().getResponse("setcallrecordstatus",json);
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean ret = false;
		
		//disable back button
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			return false;
		}
		
		//go home and show the background notification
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
    
    protected void setMyProgressDialog(String message) {

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);		
        progressDialog.setCancelable(true);
        // Cancelling stops csTask and, once it exists, dTask, then finishes and exits through
        // MyActivityManager.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				csTask.cancel(true);
				if(dTask != null) //dTask 还没有创建的时候用户按了返回
					dTask.cancel(true);
				finish();
				MyActivityManager.getInstance().exit();
			}
        });
    }
	
    @Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			getWindow().setType(
	    	WindowManager.LayoutParams.TYPE_KEYGUARD);
	}
    
    protected class ChangeStateTask extends AsyncTask<Integer, Integer, Integer> {

		public ChangeStateTask() {
			
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			
			User myself = User.getMySelf();			
		
			// The activity is passed to setState. Its boolean becomes 0 on success and 1 on
			// failure.
			boolean ret = myself.setState(User.State.unavailable, NeverRateDialogStepOne.this);
			if( ret == true ) 
				return 0;
			else 		
				return 1;
				
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
			// The result is not checked, so DataTask starts after either outcome. dTask is only
			// assigned here, once ChangeStateTask completes.
			dTask = new DataTask();
			dTask.execute(0);			
			super.onPostExecute(result);		
		}
		
	}
	
	class DataTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				// params[0] is a delay in milliseconds. DataTask is started with 0, so there is no
				// wait.
				Thread.sleep(params[0]);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}		
			
			callList = callMgr.getNeverRateCall();
			
			// 1 means there is at least one call to show. A null or empty list gives 0, which ends
			// the activity in onPostExecute.
			if( callList != null && callList.size() != 0  ) 
				return 1;
			else 		
				return 0;
		}
		@Override
		protected void onPostExecute(Integer result) {					
			if(result == 0 ) {
				finish();
				MyActivityManager.getInstance().exit();
			}
			else if(result == 1){
				progressDialog.dismiss();
				setContentView(R.layout.neverratedialog_step1);				
				init();
			}

			super.onPostExecute(result);		
		}
		
		
	}
	
	/** Sends setOtherCallRecordStatus off the UI thread; params[0] is the selected call ID. */
	class StatusTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected Integer doInBackground(Integer... params) {
			setOtherCallRecordStatus(params[0]);
			// The result is unused because onPostExecute is not overridden.
			return null;
		}
	}
	
}
