/*
 * A reusable view that inflates driverinfoview_new into itself and keeps references to its name,
 * rating, car and call-button children. Callers fill it through the setters after construction.
 * setCall attaches the call button's listener, and each new call replaces the previous listener
 * with one bound to the given context, id and phone.
 */
package com.fenlavan.oncall.activity.passenger;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlavan.oncall.activity.DirectLoginActivity;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.user.CallManager;
import com.fenlavan.oncall.user.CommunicateManager;
import com.fenlavan.oncall.user.LoginManager;

public class DriverInfoView extends LinearLayout{
	
	private TextView tName;
	private ImageView iv_rate;
	private TextView tCarnum;
	private TextView tCartype;
	private TextView tCarcolor;
	
	private ImageButton ib_call;
	
	public DriverInfoView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout's views as children, so the
		// findViewById calls below search the inflated tree.
		inflater.inflate(R.layout.driverinfoview_new, this);
		
		tName = (TextView) findViewById(R.id.driverinfoview_tv_name);
		iv_rate = (ImageView) findViewById(R.id.driverinfoview_iv_rate);
		tCarnum = (TextView) findViewById(R.id.driverinfoview_tv_carnum);
		tCartype = (TextView) findViewById(R.id.driverinfoview_tv_cartype);
		tCarcolor = (TextView) findViewById(R.id.driverinfoview_tv_carcolor);
		
		ib_call = (ImageButton) findViewById(R.id.driverinfoview_ib_call);
	}

	/**
	 * Makes the same decision as the dialog's call button. On the fixed phone string, a registered
	 * user greets the driver via sayHiToUser, which needs id to parse as an integer; otherwise
	 * DirectLoginActivity opens. Any other number is dialled by CallManager. The arguments are
	 * captured as finals when the listener is bound.
	 */
	public void setCall(final Context context,final String id,final String phonenum){
		ib_call.setOnClickListener(new OnClickListener(){
		public void onClick(View v) {
			if(phonenum.equals("00000000000")){
				LoginManager loginMgr = LoginManager.getInstance(context);
				if(loginMgr.hasRegister()){
					Toast.makeText(context, "该司机尚未注册",
							Toast.LENGTH_SHORT).show();
					CommunicateManager comMgr =  CommunicateManager.getInstance(context);
				    comMgr.sayHiToUser(Integer.valueOf(id));
				}else{
					Intent intent = new Intent();
					intent.setClass(context, DirectLoginActivity.class);
					context.startActivity(intent);
					Toast.makeText(context, "请先登录",
							Toast.LENGTH_SHORT).show();
				}
			}else{
				CallManager callMgr = new CallManager();
				callMgr.call(context, id, phonenum);
			}	
		}
	});
	}
	
	/**
	 * Uses the same bands as DriverInfoDialog.setRateResource: for example, 4.0 shows four stars
	 * and 4.01 shows five. Values out of range or NaN leave the image unchanged, and a null throws
	 * on unboxing.
	 */
	public void setRate(Double rate){
		if(rate >= 0 && rate <= 1){
			iv_rate.setImageResource(R.drawable.rate_1star);
		}else if(rate > 1 && rate <= 2){
			iv_rate.setImageResource(R.drawable.rate_2star);
		}else if(rate > 2 && rate <= 3){
			iv_rate.setImageResource(R.drawable.rate_3star);
		}else if(rate > 3 && rate <= 4){
			iv_rate.setImageResource(R.drawable.rate_4star);
		}else if(rate > 4 && rate <= 5){
			iv_rate.setImageResource(R.drawable.rate_5star);
		}
	}
	
	public void setCarcolor(String carcolor){
		tCarcolor.setText(carcolor);
	}
	
	public void setCartype(String cartype){
		tCartype.setText(cartype);
	}
	
	public void setCarnum(String carnum){
		tCarnum.setText(carnum);
	}
	
	public void setName(String name){
		tName.setText(name);
	}
	
}
