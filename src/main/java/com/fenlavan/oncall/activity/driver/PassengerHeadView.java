/*
 * Shows another user's publish details, a call button, a greeting button and a merged history of
 * greetings and calls read from the local "hiHistory_db" store. The User comes from the view's
 * tag, so setTag must be called before init, which fills the fields and wires the buttons. Both
 * buttons send an unregistered user to DirectLoginActivity. Otherwise a call is placed and
 * recorded locally. A greeting is recorded locally and then sent to the server by SayHiTask under
 * a cancellable progress dialog.
 */
package com.fenlavan.oncall.activity.driver;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlavan.oncall.activity.DirectLoginActivity;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.adapter.CommunicateHistoryItemAdapter;
import com.fenlavan.oncall.helper.HiHistoryModelComparator_ASC;
import com.fenlavan.oncall.publich.Publish;
import com.fenlavan.oncall.store.HiHistoryManager;
import com.fenlavan.oncall.store.HiHistoryModel;
import com.fenlavan.oncall.user.CallManager;
import com.fenlavan.oncall.user.CommunicateHistoryItem;
import com.fenlavan.oncall.user.CommunicateManager;
import com.fenlavan.oncall.user.LoginManager;
import com.fenlavan.oncall.user.User;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 带有headerview的用户界面，
 * 含有用户的基本资料和与用户沟通的界面
 */
public class PassengerHeadView extends LinearLayout {

	private User user;
	private Context context;
	private TextView tv_desName;
	private TextView tv_pubTime;
	private ProgressDialog progressDialog;//处理过程中的对话框
	private CommunicateManager comMgr;//服务器通信处理类
	private ImageButton ib_call;//电话按钮
	private Button bt_hi;//打招呼按钮
	private ListView list_history;
	private CommunicateHistoryItemAdapter chItemAdapter;

	public PassengerHeadView(Context context) {
		super(context);
		this.context=context;
		comMgr=CommunicateManager.getInstance(context);

		//设置好该布局文件
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated into this view, so the findViewById calls below find its
		// children.
		inflater.inflate(R.layout.passengerheadview, this);
		
		//找到布局中的按钮
		//电话按钮
		ib_call=(ImageButton)findViewById(R.id.passengerheadview_ib_call);
		//打招呼按钮
		bt_hi=(Button)findViewById(R.id.passengerheadview_bt_hi);

		tv_desName = (TextView) findViewById(R.id.tv_desname);
		tv_pubTime = (TextView) findViewById(R.id.tv_pubtime);

		list_history =(ListView) findViewById(R.id.list_history);

	}

	public void init(){
		user=(User)getTag();

		LinearLayout ll = (LinearLayout)findViewById(R.id.ll_publishinfo);
		// When the user has no publish, the whole publish section is hidden.
		if(!user.isHasPublish()){
			ll.setVisibility(GONE);
		}
		else{
			Publish pub = user.getPublish();
			tv_desName.setText(pub.getDstName());
			// The minute is zero-padded, so 9:05 shows as 9:05.
			tv_pubTime.setText(""+pub.getPubTime().getHours()+":"+String.format("%02d", pub.getPubTime().getMinutes()));
		}
		
		//设置电话按钮
		setCall(context,user.getId(),user.getPhoneNumber());
		//设置打招呼按钮
		setHi();
		//检查是否是 卡卡用户
		checkKankan();

		//设置列表
		setList();

	}

	public void setCall(final Context context,final String id, final String phonenum){
		ib_call.setOnClickListener(new OnClickListener(){
			 
			@Override
			public void onClick(View v) {
				LoginManager loginMgr = LoginManager.getInstance(context);
				if(!loginMgr. hasRegister()){
					Intent intent = new Intent(context, DirectLoginActivity.class);
					context.startActivity(intent);
					Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show(); 
				}
				else{
					// The call is placed before it is recorded. Both ids are parsed with
					// Integer.valueOf, so they must be decimal numbers.
					new CallManager().call(context,id,phonenum);	
					//在这里 记录下来
					HiHistoryManager hhMgr = new HiHistoryManager(context, "hiHistory_db");
					hhMgr.insertCallHistory(Integer.valueOf(User.getMySelf().getId()), Integer.valueOf(id));
				}
			}
		});
		
	}

	public void setHi(){
		HiHistoryManager hhMgr= new HiHistoryManager(context, "hiHistory_db");
		// When a greeting was sent recently, the button is disabled and no listener is attached at
		// all.
		if(hhMgr.hasGreetingRecently(Integer.valueOf(user.getId()))){
			bt_hi.setEnabled(false);
			bt_hi.setText("已经打过招呼");
		}
		else{
			bt_hi.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					LoginManager loginMgr = LoginManager.getInstance(context);
					if(!loginMgr. hasRegister()){
						Intent intent = new Intent(context, DirectLoginActivity.class);
						context.startActivity(intent);
						Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show(); 
					}
					else{
						//在这里 记录下来
						HiHistoryManager hhmgr= new HiHistoryManager(context, "hiHistory_db");
						// The local record is written before the server send. The button is
						// disabled whatever the server answers, and a failed send only shows a
						// toast.
						hhmgr.insertHistory(Integer.valueOf(User.getMySelf().getId()), Integer.valueOf(user.getId()));
						Log.d("hidige", "招呼记录存到本地数据库了");

						SayHiTask task=new SayHiTask();
						// The dialog is created before execute, so progressDialog is set by the
						// time onPostExecute dismisses it.
						showMyProgressDialog("正在发送...",task);
						task.execute(0);
						bt_hi.setEnabled(false);
						bt_hi.setText("已经打过招呼");
						
						//更新列表
						setList();
					}
				}
			});
		}
	}

	//检查是否是卡卡用户
	public void checkKankan(){
		// The call button is hidden when the user's Kankan value is 1.
		if((user.getKankan()).intValue()==1){//如果是卡卡用户,就隐藏电话按钮
			ib_call.setVisibility(GONE); 
		}
	}

	/**
	 * 设置历史沟通记录的列表
	 */
	public void setList(){
		List<CommunicateHistoryItem> list= new ArrayList<CommunicateHistoryItem>();

		//查询通话数据库
		HiHistoryManager hhmgr= new HiHistoryManager(context, "hiHistory_db");
		List<HiHistoryModel> list_hi;
		List<HiHistoryModel> list_call;
		
		list_hi = new ArrayList<HiHistoryModel>();
		list_call = new ArrayList<HiHistoryModel>();
		
		list_hi=hhmgr.getHiHistoryByID(Integer.valueOf(user.getId()));
		Log.d("hidige", "对方的ID是:"+user.getId());
		list_call=hhmgr.getCallHistoryByID(Integer.valueOf(user.getId()));
		// Call records are appended to the greeting list, so list_hi holds both kinds of record
		// from here on.
		list_hi.addAll(list_call);

		//对list排序（按照时间）
		Collections.sort(list_hi, new HiHistoryModelComparator_ASC());

		//把记录增加到item
		for(HiHistoryModel hiHistoryModel :list_hi){
			// The stored time is read as epoch milliseconds.
			Date date = new Date(hiHistoryModel.getTime());
			//设置日期格式
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.CHINA);
			CommunicateHistoryItem temp_item;
			// Outgoing records are passed 1 and incoming records 0. The label depends on whether
			// the record is a call or a greeting.
			if(hiHistoryModel.isOutMsg()){//如果是调出记录
				if(hiHistoryModel.isType_call()){
					temp_item=new CommunicateHistoryItem(1, "电话呼出", df.format(date));
				}
				else{
					temp_item=new CommunicateHistoryItem(1, "打招呼", df.format(date));
				}
			}
			else{//调入记录
				if(hiHistoryModel.isType_call()){
					temp_item=new CommunicateHistoryItem(0, "电话呼入", df.format(date));
				}
				else{
					temp_item=new CommunicateHistoryItem(0, "打招呼", df.format(date));
				}
			}
			list.add(temp_item);
		}

		//把list的东西显示到列表中去
		Log.d("hidige", "list_hi的大小是"+list_hi.size()+";list_call的大小是"+list_call.size()+";list的大小是"+list.size());

		chItemAdapter= new CommunicateHistoryItemAdapter(context , list);
		list_history.setAdapter(chItemAdapter);
	}

	
	
	//发送连接给服务器的类
	private class SayHiTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			// A return of 0 from sayHiToUser means success, and any other value becomes -1.
			if(comMgr.sayHiToUser(Integer.valueOf(user.getId()))==0){
				return Integer.valueOf(0);//发送成功
			}
			else{
				return Integer.valueOf(-1);//发送不成功
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// The dialog is dismissed either way; -1 also shows that the greeting was not sent.
			progressDialog.dismiss();
			if(result.intValue()!=0){
				Toast.makeText(context, "发送失败", Toast.LENGTH_SHORT).show();
			}
		}

	}
	
	//显示进度条
	private void showMyProgressDialog(String message,final AsyncTask task){
		progressDialog=new ProgressDialog(context);
		progressDialog.setMessage(message);
		// Being cancelable lets the back key close the dialog.
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling interrupts the task. AsyncTask then skips onPostExecute, so the toast
				// does not appear.
				task.cancel(true);
			}

		});
		progressDialog.show();
	}

}
