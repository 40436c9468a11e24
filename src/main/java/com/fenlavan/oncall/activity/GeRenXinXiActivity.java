/*
 * Edits the current user's profile. onCreate first parses cartypes.xml from the assets into
 * strArray, which later feeds the car-type autocomplete. initPara fills the fields from bundle
 * extras, and for drivers it also fills the car fields. Submit is checked by checkPara, then a
 * cancellable progress dialog is shown and SubmitTask runs. SubmitTask calls LoginManager's driver
 * or passenger update and reacts to its result code. Pressing Home backgrounds the app and posts a
 * notification.
 */
package com.fenlavan.oncall.activity;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenlavan.oncall.adapter.AutoCompleteAdapter;
import com.fenlavan.oncall.helper.NotificationHelper;
import com.fenlavan.oncall.helper.myContentHandler;
import com.fenlavan.oncall.mywidgets.MyAutoCompleteTextView;
import com.fenlavan.oncall.user.LoginManager;
import com.fenlavan.oncall.user.User;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class GeRenXinXiActivity extends CActivity{
	/**
	 * Holds the form's views once initPara has looked them up.
	 */
	ViewHolder vh;
	/**
	 * Car type names in document order, used as the autocomplete source.
	 */
	String[] strArray;
	/**
	 * Replaced on each submit by setMyProgressDialog; onPostExecute dismisses whichever dialog was
	 * created last.
	 */
	ProgressDialog progressDialog;
	LoginManager loginMgr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gerenxinxi);
		// This must come before init, because initButton builds its adapter from strArray.
		getCarTypeInfoFromXML();
		init();
	}

	@Override
	protected void initPara() {
		
		loginMgr=LoginManager.getInstance(this);
		vh=new ViewHolder();
		vh.et_name=(EditText) findViewById(R.id.et_name);
		vh.et_password=(EditText) findViewById(R.id.et_mima);
		vh.et_carnum=(EditText) findViewById(R.id.et_carnum);
		vh.et_carcolor=(MyAutoCompleteTextView) findViewById(R.id.et_carcolor);
		vh.et_cartype=(AutoCompleteTextView) findViewById(R.id.et_cartype);
		vh.bt_submit=(Button) findViewById(R.id.btn_submit);
		vh.ll_driverinfo=(LinearLayout) findViewById(R.id.ll_driverinfo);
		vh.et_name.setText((String)getBundlePara("name"));
		vh.et_password.setText((String)getBundlePara("psw"));
		if(User.getMySelf().getType().equals(User.Type.driver)){
			vh.ll_driverinfo.setVisibility(View.VISIBLE);
			String carnum=(String)getBundlePara("carnum");
			// Only the last three characters of the plate are kept, so "ABC1234" shows as "234".
			// The extra must hold at least three characters, or substring throws.
			carnum=carnum.substring(carnum.length()-3,carnum.length());
			vh.et_carnum.setText(carnum);
			vh.et_carcolor.setText((String)getBundlePara("carcolor"));
			vh.et_cartype.setText((String)getBundlePara("cartype"));
		}
	}

	@Override
	protected void initListener() {
		ocl = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.btn_submit:
					// Invalid input stops here with a toast, before any dialog or task is created.
					if(!checkPara(User.getMySelf().getType())){
						Toast.makeText(GeRenXinXiActivity.this, "请完整填写数据", Toast.LENGTH_SHORT).show();
						return;
					}
					setMyProgressDialog("正在提交...");
					final SubmitTask task = new SubmitTask();
					// Cancelling the dialog cancels the task with interruption, so onPostExecute
					// is skipped and no result message appears.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							task.cancel(true);
						}
					});
					progressDialog.show();
					
					// The argument is ignored; doInBackground reads everything from the views.
					task.execute(0);
					break;
				}
			}
		};
	}

	@Override
	protected void initButton() {
		addListener(R.id.btn_submit);
		AutoCompleteAdapter<String> adapter = new AutoCompleteAdapter<String>(this,R.layout.auto_cartype_item, strArray);
		vh.et_cartype.setAdapter(adapter);
		
		//初始化车牌颜色备选列表
		String[] myStrArray = {"白色","黑色","蓝色","黄色","红色","绿色","银灰色"};
		ArrayAdapter<String> myadapter = new ArrayAdapter<String>(this,R.layout.auto_cartype_item, myStrArray);
		vh.et_carcolor.setAdapter(myadapter);
		//给点击下拉列表按钮设置事件响应
		ImageButton bt_colorlist = (ImageButton)findViewById(R.id.ib_colorlist);
		bt_colorlist.setOnClickListener(new View.OnClickListener() {  //按钮点击事件
			public void onClick(View v) {
				// The soft keyboard is hidden first so it does not cover the dropdown.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   //强制隐藏键盘
				imm.hideSoftInputFromWindow(vh.et_carcolor.getWindowToken(), 0);	
				
				// The button toggles the list: a second tap closes it.
				if(vh.et_carcolor.isDropdown()){
					vh.et_carcolor.dismissDropDown();
				}else{
					vh.et_carcolor.showDropDown();
				}
			}
		});
	}

	@Override
	protected void initHandler() {
		
	}
	
	protected void setMyProgressDialog(String message){
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		// Cancellable means Back can cancel the dialog, which triggers the cancel listener set in
		// the click handler.
		progressDialog.setCancelable(true);
	}
	
	class ViewHolder{
		EditText et_name;   //司机姓名
		EditText et_password;  //密码
		EditText et_carnum;   //车牌号
		MyAutoCompleteTextView et_carcolor;  //车牌颜色
		AutoCompleteTextView et_cartype;   //车型
		Button bt_submit;  //提交
		LinearLayout ll_driverinfo;
	}
	
	/**
	 * 读取cartypes.xml，获得所有车型信息
	 */
	public void getCarTypeInfoFromXML(){
		// Parsing uses SAX with myContentHandler. I/O, SAX and configuration errors are only
		// printed, and the asset stream is closed in the finally block even when parsing fails.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		XMLReader reader = null;
		myContentHandler contentHandler = null;
		try {
			SAXParser parser = factory.newSAXParser();
			reader = parser.getXMLReader();
			contentHandler = new myContentHandler();
			reader.setContentHandler(contentHandler);
			try {
				InputStream is = getAssets().open("cartypes.xml");
				try {
					reader.parse(new InputSource(is));
				} finally {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		// This runs even after a caught error. If creating the parser failed, contentHandler is
		// still null at this point.
		List<String> list = contentHandler.getList();
		strArray = new String[list.size()];
		for(int i=0;i<list.size();i++){
			strArray[i] = list.get(i);
		}
	}
	
	
	/**
	 * 检查各字段是否为空或长度过小
	 */
	private boolean checkPara(final User.Type userType) {
		boolean tag = true;
		String name = vh.et_name.getText().toString();
		String password = vh.et_password.getText().toString();
		String carnum = vh.et_carnum.getText().toString();
		String carcolor = vh.et_carcolor.getText().toString();
		String cartype = vh.et_cartype.getText().toString();
		// The name must be non-empty and the password at least 4 characters, so "abc" is rejected.
		// The empty-password test is already covered by the length test.
		if(name.equals("")||password.equals("")||password.length()<4){
			tag = false;
		}else{
			// Any non-passenger type must also give a colour, a car type and a plate of at least 3
			// characters.
			if(!userType.equals(User.Type.passenger)){   //司机
				if(carnum.equals("")||carcolor.equals("")||cartype.equals("")||carnum.length()<3)
					tag = false;
			}
		}
		return tag;
	}
	
	/**
	 * 提交信息
	 */
	class SubmitTask extends AsyncTask<Integer,Integer,Integer>{
		@Override
		protected Integer doInBackground(Integer... params) {
			User.Type type=User.getMySelf().getType();
			if(type.equals(User.Type.driver)){				
				Integer i;
				// The background thread reads the EditText contents directly. The customer ID
				// comes from Constant rather than the form.
				i = loginMgr.updateDriverInfo(vh.et_name.getText().toString(),vh.et_password.getText().toString(),Integer.valueOf(Constant.CustomerIDValue), vh.et_carnum.getText().toString(), vh.et_carcolor.getText().toString(), vh.et_cartype.getText().toString());
				return i;
			}
			else{
				Integer i=loginMgr.updatePassengerInfo(vh.et_name.getText().toString(), vh.et_password.getText().toString(), Integer.valueOf(Constant.CustomerIDValue));
				return i;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			
			// 0 means success and closes the screen, and -1 asks the user to retry. Any other code
			// only dismisses the dialog.
			if(result == 0){
				Toast.makeText(GeRenXinXiActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
				finish();
			}else if(result == -1){
				Toast.makeText(GeRenXinXiActivity.this, "修改失败，请重试...", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	/**
     * Activity出现在HOME的上面；
     * 
     */
    @Override
    public void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD); 
    }
    
    /**
     * 当按下Home键就跳到后台，并且设置Notification来回到此程序；
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if(keyCode == KeyEvent.KEYCODE_HOME){
    		Log.d("hidige", "按下了home");
    		Intent home = new Intent(Intent.ACTION_MAIN);  
    		home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		home.addCategory(Intent.CATEGORY_HOME);
    		startActivity(home);
    		
    		/*添加后台运行通知*/
    		NotificationHelper nh = new NotificationHelper();
    		// Drivers get the main notification with the car icon; any other type gets the
    		// passenger one.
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
