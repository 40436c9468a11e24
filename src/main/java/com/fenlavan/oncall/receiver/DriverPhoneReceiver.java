/*
 * Records incoming calls from known users. When the phone starts ringing, the caller's number is
 * looked up through CommunicateManager; on a match, a type-1 row goes into the hiHistory_db
 * history with the caller as source and the local user as destination. Outgoing-call broadcasts
 * reach onReceive but are ignored.
 */
package com.fenlavan.oncall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fenlavan.oncall.store.HiHistoryManager;
import com.fenlavan.oncall.user.CommunicateManager;
import com.fenlavan.oncall.user.User;

public class DriverPhoneReceiver extends BroadcastReceiver {
	CommunicateManager comMgr;
	/**
	 * Set at the start of each onReceive so getCallerCustomerID can reach CommunicateManager
	 * without taking a parameter.
	 */
	Context context;
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context=context;
		//如果不是拨打电话
        if (!intent.getAction().equals(
                "android.intent.action.NEW_OUTGOING_CALL")) {
        	//如果是来电
            if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                // Only the ringing state is handled; idle and off-hook states fall through the
                // switch with no effect.
                switch (tm.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                	String incoming_number=intent.getStringExtra("incoming_number");
                	Log.i("hidige", "RINGING :"+incoming_number);
                	//将打电话记录插入数据库
                	// 判断电话是否是乘客的电话
                	Integer callerID=getCallerCustomerID(incoming_number);
                	// A null id means no user matched the number, so nothing is stored.
                	if (callerID!=null) {
            			HiHistoryManager hhMgr=new HiHistoryManager(context, "hiHistory_db");
                		hhMgr.insertCallHistory(callerID, Integer.valueOf(User.getMySelf().getId()));
					}
                    break;
                }
            }
        }
	}
	
	private Integer getCallerCustomerID(String phonenum){
		comMgr=CommunicateManager.getInstance(context);
		User user=new User();
		user=comMgr.getUserInfoByPhone(phonenum);
		// The user's string id is parsed with Integer.valueOf, which throws NumberFormatException
		// if it is not numeric.
		return user == null ? null : Integer.valueOf(user.getId());
		
	}

}
