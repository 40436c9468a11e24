/*
 * Shows details of User.focusUser with a call button and a return button, and both of them close
 * the dialog. ocl switches on the clicked view's id.
 */
package com.fenlavan.oncall.activity.driver;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.fenlavan.oncall.activity.CActivity;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.publich.Publish;
import com.fenlavan.oncall.user.CallManager;
import com.fenlavan.oncall.user.User;

public class PassengerInfoDialog extends CActivity {

	User user;
	Publish publish;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.passengerinfo_new);
        init();
	}
	
	@Override
	protected void initPara() {
		// User.focusUser must be set before this dialog opens.
		user = User.focusUser;
	}

	@Override
	protected void initListener() {
		ocl = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.btn_call:
					// The call is started, and then the dialog closes.
					new CallManager().call(PassengerInfoDialog.this,user.getId(),user.getPhoneNumber());
					finish();
					break;
				case R.id.psginfo_btn_return:
					finish();
					break;
				}
			}
			
		};
	}

	@Override
	protected void initButton() {
	}

	@Override
	protected void initHandler() {
		
	}
	
}
