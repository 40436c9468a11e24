/*
 * Shows the details of one past call. initPara reads driverID, callID and name from the launching
 * bundle, loads a HistoryDetail through HistoryManager, and showHistory fills in the start time,
 * the name, the star ratings and a label that depends on the user's role. All clicks go through
 * the shared listener ocl: return closes the screen, call dials the record's phone number, and
 * favorite adds the record's user through FavoriteHelper. The favorite button is hidden for
 * drivers, and for other users when that user ID is already in the stored favorites. Pressing Home
 * sends the app to the launcher and posts a background notification.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlavan.oncall.activity.passenger.FavoriteHelper;
import com.fenlavan.oncall.helper.NotificationHelper;
import com.fenlavan.oncall.history.HistoryDetail;
import com.fenlavan.oncall.history.HistoryManager;
import com.fenlavan.oncall.user.CallManager;
import com.fenlavan.oncall.user.User;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DetailedHistoryActivity extends CActivity{
	/**
	 * driverID and callID together select the record in getHistoryDetail; name is only displayed.
	 */
	Integer driverID;
	Integer callID;
	String name;
	/**
	 * Null until initPara runs; showHistory, the click handler and initButton all read it.
	 */
	HistoryDetail historyDetail;
	FavoriteHelper fhelper=new FavoriteHelper();
	/**
	 * User IDs already saved as favorites, or null when FavoriteHelper returns none.
	 */
	int[] favoriteArray;
	/**
	 * Kept as a field so the click handler can hide the favorite button after a successful add.
	 */
	ImageButton ib2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.historydetail_new);
		init();
	}

	@Override
	protected void initPara() {
		driverID=(Integer)getBundlePara("driverID");
		callID=(Integer)getBundlePara("callID");
		name=(String)getBundlePara("name");
		// The record is loaded synchronously here, and the result is shown straight away.
		historyDetail=new HistoryManager().getHistoryDetail(callID,driverID);
		showHistory(historyDetail);
	}
	
	
	private void showHistory(HistoryDetail hd){
		 // The pattern gives zero-padded fields and a 24-hour clock, so an afternoon start shows
		 // as 14:05:09 rather than 2:05:09.
		 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   
	        Date date = new Date(hd.getStartTime().getTime());  
	        String strDate = sdf.format(date); 
	        
	        TextView text=(TextView) findViewById(R.id.historydetail_text_starttime);
	        text.setText(strDate);
	        TextView text1=(TextView) findViewById(R.id.historydetail_text_drivername);
	        text1.setText(name);
	        // A rate of exactly -1 marks a call with no rating: the rated block is hidden and the
	        // other text view is shown instead.
	        if(hd.getRate().doubleValue()==-1){
	        	((LinearLayout)findViewById(R.id.yi_jing_ping_jia)).setVisibility(View.GONE);
	        	((TextView)findViewById(R.id.hu_luo_ping_jia)).setVisibility(View.VISIBLE);
	        }
	        else{
	        	Double rate=hd.getRate();
	        	Double saferate=hd.getSaferate();
	        	Double servicerate=hd.getServicerate();
	        	Double comfortrate=hd.getComfortrate();
	        	// Each of the four scores is mapped to its own star image independently, so they
	        	// can differ.
	        	setRateImage(rate,R.id.rate);
	 	        setRateImage(saferate,R.id.saferate);
	 	        setRateImage(servicerate,R.id.servicerate);
	 	        setRateImage(comfortrate,R.id.comfortrate);
	        }
	        TextView text2 = (TextView) findViewById(R.id.historydetail_tv_drivername);
	        // Drivers see the passenger-name label and have no favorite button; every other type
	        // sees the driver-name label.
	        if(User.getMySelf().getType().equals(User.Type.driver)){
	        	text2.setText("乘客姓名：");
	        	((ImageButton) findViewById(R.id.historydetail_btn_favorite)).setVisibility(View.GONE);
	        }
	        else{
	        	text2.setText("司机姓名：");
	        }
	}
	
	@Override
	protected void initListener() {
		ocl = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.historydetail_btn_return:
					finish();
					break;
				case R.id.historydetail_btn_favorite:
					// The button is hidden only when addFavorite returns true, so a failed add
					// leaves it available to try again.
					boolean flag = fhelper.addFavorite(historyDetail.getUserID(),DetailedHistoryActivity.this);
					if(flag)
						ib2.setVisibility(View.GONE);
					break;
				case R.id.historydetail_btn_call:
					new CallManager().callNoSave(DetailedHistoryActivity.this, historyDetail.getPhoneNum());
					break;
				}
			}
		};
	}
	
	@Override
	protected void initButton() {
        Button button = (Button) findViewById(R.id.historydetail_btn_return);
        button.setOnClickListener(ocl);
        ImageButton ib = (ImageButton) findViewById(R.id.historydetail_btn_call);
        ib.setOnClickListener(ocl);
        ib2 = (ImageButton) findViewById(R.id.historydetail_btn_favorite);
        // Only non-drivers get the favorite listener and the lookup against stored favorites.
        if (!User.getMySelf().getType().equals(User.Type.driver)) {
			ib2.setOnClickListener(ocl);
			// The stored JSON array is converted into plain IDs. A null result skips the check,
			// and the button stays visible.
			favoriteArray = fhelper.getUserFavoriteID(fhelper.getJSONArray_favorite(DetailedHistoryActivity.this));
			if(favoriteArray!=null){
			for(int i=0; i<favoriteArray.length; i++){
				// The loop keeps running after a match, which is harmless because hiding again has
				// no further effect.
				if(historyDetail.getUserID().intValue()==favoriteArray[i])
					ib2.setVisibility(View.GONE);
			}
			}	
		}
    }

	@Override
	protected void initHandler() {
		
	}

	private void setRateImage(Double rate,int viewID){
	    	ImageView iv_rate=(ImageView) findViewById(viewID);
	    	// The ranges are closed on the upper end: 0–1 gives one star, and (1,2] through (4,5]
	    	// give two to five. For example, 3.5 gives rate_4star. Values below 0 or above 5 leave
	    	// the image unchanged. A null rate throws on unboxing.
	    	if(rate>=0.0&&rate<=1.0)
	        	iv_rate.setImageResource(R.drawable.rate_1star);
	        else if(rate>1.0&&rate<=2.0)
	        		iv_rate.setImageResource(R.drawable.rate_2star);
	        	else if(rate>2.0&&rate<=3.0)
	        		iv_rate.setImageResource(R.drawable.rate_3star);
	        	else if(rate>3.0&&rate<=4.0)
	        		iv_rate.setImageResource(R.drawable.rate_4star);
	        	else if(rate>4.0&&rate<=5.0)
	        		iv_rate.setImageResource(R.drawable.rate_5star);
	    }
	/*
     * Activity出现在HOME的上面；
     * 
     */
    @Override
    public void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	// From API 14 on, the window type is left at its default.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD); 
    }
    
    /**
     * 当按下Home键就跳到后台，并且设置Notification来回到此程序；
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Returning true consumes the Home key, so the superclass never sees it.
    	if(keyCode == KeyEvent.KEYCODE_HOME){
    		Log.d("hidige", "按下了home");
    		Intent home = new Intent(Intent.ACTION_MAIN);
    		home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		home.addCategory(Intent.CATEGORY_HOME);
    		startActivity(home);
    		
    		/*添加后台运行通知*/
    		NotificationHelper nh = new NotificationHelper();
    		// Drivers get the main notification with the car icon; any other type gets the
    		// passenger background notification.
    		if(User.getMySelf().getType().equals(User.Type.driver))
    			nh.AddMainNotification(this, R.drawable.icon_car, 0, "嗨的哥打车正在后台运行",false);
    		else
    			nh.addPassengerBackgroundNotification(this, R.drawable.user, 0, "嗨的哥打车正在后台运行");
    		
    		return true;
    	}
    	else{
    		return super.onKeyDown(keyCode, event);
    	}    
    }	
}
