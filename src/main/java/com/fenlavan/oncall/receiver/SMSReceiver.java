/*
 * Consumes the registration-result SMS sent by the server's gateway. Each PDU in the broadcast is
 * decoded and its body split on "-". Only bodies starting with 201 or 200 that come from the
 * gateway number given by LoginManager are acted on, and those are withheld from other receivers.
 * A 201 result saves the new identity to the FENLAVAN_ONCALL preferences, LoginManager, Constant
 * and User.getMySelf(); both results show a toast and post a status message to the GPS singleton.
 */
package com.fenlavan.oncall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.telephony.SmsMessage;
import android.widget.Toast;

import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.mapmanager.GPS;
import com.fenlavan.oncall.mapmanager.MapManager;
import com.fenlavan.oncall.user.LoginManager;
import com.fenlavan.oncall.user.User;

/*
 * 用于接收载有司机乘客身份的短信
 * */


public class SMSReceiver extends BroadcastReceiver {
	/**
	 * Instance shared through getInstance; the public constructor still lets the system create
	 * separate instances.
	 */
	static SMSReceiver smsreceiver;
	MapManager mapMgr;
	GPS gps;
	
	public SMSReceiver() {
		// Each instance holds the GPS singleton that receives the registration result messages.
		gps = GPS.getInstance();
	}

	public static SMSReceiver getInstance(){
		if(smsreceiver ==null)
			smsreceiver = new SMSReceiver();
		return smsreceiver;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle=intent.getExtras();
		// A multipart SMS arrives as several PDUs, and each part is parsed and checked on its own.
		Object[] messages=(Object[])bundle.get("pdus");
		SmsMessage[] smsMessage=new SmsMessage[messages.length];
		for(int i=0;i<messages.length;i++)
		{
			smsMessage[i]=SmsMessage.createFromPdu((byte[])messages[i]);
			
			//短信内容为String型
			String content=smsMessage[i].getMessageBody();
			String[] str_array = content.split("-");
			//如果短信内容为201-customerID-type-phonenum，则为注册成功；200为注册失败
			String SmsStatus=str_array[0];
			//只认服务器短信网关发来的注册结果，其他短信照常交给别的应用
			if ((!SmsStatus.equals("201") && !SmsStatus.equals("200"))
					|| !smsMessage[i].getOriginatingAddress().equals(LoginManager.getInstance(context).getMobileGateway()))
				continue;
			//让收到的注册结果短信别人收不到
			this.abortBroadcast();
			if (SmsStatus.equals("201")) {
				// A body of the form 201-id-type-phone splits into four parts at indices 0 to 3; a
				// shorter body throws ArrayIndexOutOfBoundsException here.
				String customerID   = str_array[1];
				String type = str_array[2];
				String phonenum = str_array[3];
				
				//存入preference
				SharedPreferences pre=context.getSharedPreferences("FENLAVAN_ONCALL", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor=pre.edit();
				
				editor.putString("type", type);
				editor.putString("phoneNumber",phonenum);
				editor.putString("customerID", customerID);
				editor.putString("referralcode", customerID);
				editor.putString("state", "unavailable");
				editor.putString("name", "未知");
				
				// commit writes every value put on this editor, not only hasRegister.
				editor.putBoolean("hasRegister",true).commit();
				LoginManager.getInstance(context).setHasRegister(true);
				Constant.CustomerIDValue=customerID;
				//保存到静态类中
				User.getMySelf().setId(customerID);
				//检查网关时已从preference读过身份，这里一并更新
				User.getMySelf().setType(User.Type.valueOf(type));
				// type must match a User.Type constant name exactly, otherwise valueOf above has
				// already thrown IllegalArgumentException.
				Toast.makeText(context, "嗨的哥注册成功", Toast.LENGTH_SHORT).show();
				Message msg = new Message();
				msg.what = Constant.SMS_REGISTER_SUCCESS;
				gps.sendMessage(msg);
			}
			else if(SmsStatus.equals("200")){		
				Toast.makeText(context, "嗨的哥注册失败", Toast.LENGTH_SHORT).show();
				Message msg = new Message();
				msg.what = Constant.SMS_REGISTER_FAILD;
				gps.sendMessage(msg);
			}
			
			
		}
	}

}
