/*
 * After a Sina Weibo login, shows two checkboxes and a confirm button. The checkboxes keep the
 * isGuanzhu and isShare flags in step. The button closes the screen, then follows through
 * MySinaWeiboManager if isGuanzhu is set and posts a fixed promotional text if isShare is set.
 * initButton attaches ocl and occl, so initListener must have built them before it runs.
 */
package com.fenlavan.oncall.activity.sinaweibo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.fenlavan.oncall.activity.CActivity;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.helper.MySinaWeiboManager;

public class AfterLoginActivity extends CActivity {

	/** 非重组件定义 */
	MySinaWeiboManager sinaMgr;
	CompoundButton.OnCheckedChangeListener occl;
	/**
	 * Both flags start true to match the checkboxes. initButton checks the boxes before attaching
	 * occl, so no change callback fires for that first check.
	 */
	boolean isShare=true;
	boolean isGuanzhu=true;
	
	
	/** 页面生命周期回调 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sinaweibo_afterlogin);
		init();		
	}
	
	/** 初始化函数 */
	@Override
	protected void initPara() {
		
	}
	@Override
	protected void initListener() {
		ocl=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.sinaweibo_afterlogin_btn1:
					// finish() only ends the activity after this handler returns, so the follow
					// and share calls below still run with this activity as their context.
					AfterLoginActivity.this.finish();
					if(isGuanzhu){
						guanzhu();
					}
					if(isShare){
						sinaMgr=MySinaWeiboManager.getInstance();
						String content="我正在使用“快车通”免费打车软件。有了它提前预约司机、随时打车一键呼叫、查询路线价格都不再困难啦！你也来看看吧。请关注#的哥故事#，关注“@快车通官方”官方网站。 登陆http://www.taxi-app.example/ 免费下载应用。 ";
						sinaMgr.share2weibo(AfterLoginActivity.this, content, null);
					}
					break;
				}
			}
		};
		occl=new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				switch(buttonView.getId()){
				case R.id.sinaweibo_afterlogin_cb1:
					if(isChecked){
						isGuanzhu=true;
					}else{
						isGuanzhu=false;
					}
					break;
				case R.id.sinaweibo_afterlogin_cb2:
					if(isChecked){
						isShare=true;
					}else{
						isShare=false;
					}
					break;
				}
			}
		};
	}
	@Override
	protected void initButton() {
		CheckBox cb=(CheckBox)findViewById(R.id.sinaweibo_afterlogin_cb1);
		cb.setChecked(true);
		cb.setOnCheckedChangeListener(occl);
		cb = (CheckBox)findViewById(R.id.sinaweibo_afterlogin_cb2);
		cb.setChecked(true);
		cb.setOnCheckedChangeListener(occl);
		Button bt=(Button)findViewById(R.id.sinaweibo_afterlogin_btn1);
		bt.setOnClickListener(ocl);
	}
	@Override
	protected void initHandler() {
	}
	
	/** 内部函数 */
	private void guanzhu(){
		sinaMgr=MySinaWeiboManager.getInstance();
		int resultcode = sinaMgr.guanzhu(this);
		// Only a result of 0 shows the success toast; any other code passes silently.
		if(resultcode==0){
			Toast.makeText(this, "关注成功！", Toast.LENGTH_SHORT).show();
		}
	}
	

	
}
