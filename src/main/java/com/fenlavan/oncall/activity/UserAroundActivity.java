/*
 * Base map screen that shows the user's own position on a Baidu map and leaves drawing nearby
 * users to subclasses. initPara builds the MapView, location overlay, MapManager and GPS
 * singleton, and the lifecycle methods then turn location tracking and map-centre listening on and
 * off and stop the nearby-user search on destroy. It also runs the update flow: compare versions,
 * prompt with a dialog, download on a worker thread under a progress dialog, then hand the file to
 * the installer. Inner AsyncTasks do the network calls off the UI thread and share mapMgr,
 * checkPd, snMgr and the version fields with the activity.
 */
package com.fenlavan.oncall.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.fenlavan.oncall.helper.CustomDialog;
import com.fenlavan.oncall.helper.DownloadHelper;
import com.fenlavan.oncall.helper.MyParaManager;
import com.fenlavan.oncall.helper.MyVersionManager;
import com.fenlavan.oncall.helper.SystemNotificationManager;
import com.fenlavan.oncall.mapmanager.GPS;
import com.fenlavan.oncall.mapmanager.MapManager;
import com.fenlavan.oncall.user.CallManager;
import com.fenlavan.oncall.user.SystemNotificationData;
import com.fenlavan.oncall.user.User;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Subclasses supply listeners, buttons, handlers and the drawing of nearby users; initPara,
 * initPoi, onResume and onPause are final, so subclasses cannot change the map and location
 * wiring.
 */
public abstract class UserAroundActivity extends CMapActivity {
	
	
	protected CallManager 		callMgr  	= new CallManager();
	/**
	 * Created in initPara and null before that; onResume, onDestroy, showMyLoc and the login and
	 * focus tasks all dereference it.
	 */
	protected MapManager		mapMgr		;				// 地图管理类
    
	
	/*
	 * 2. 初始化系统参数
	 */
	@Override
	protected final void initPara() {
		// 返回一个MapView对象
		super.mapView   = (MapView) findViewById(R.id.bmapView);
		// The overlay needs the MapView found just above, and MapManager and GPS both receive this
		// same overlay, so these steps must keep their order.
		super.myLocOverlay = new MyLocationOverlay(this, mapView);
		mapMgr	= new MapManager(super.myLocOverlay, this);
		
		// The nearby-user search starts as soon as the manager exists; onDestroy stops it again.
		mapMgr.startSearchUserAround();
		// 对GPS对象进行设置
    	GPS gps	= GPS.getInstance();
    	gps.setMylocOverlay(myLocOverlay);
	}
	
	
	/*
	 * 3. 设置地图中心
	 */
	@Override
	protected void setMapCenter() {
		GPS gps		= GPS.getInstance();
		// The inherited map handler is registered with the GPS singleton before the map is centred
		// on the position GPS currently holds.
		gps.addHandler(super.mapHandler);
		
		super.mapController.setCenter(gps.getMyPos());
	}
	
	/*
	 * 4. 设置地图展示的倍数
	 */
	@Override
	protected void setMapZoom() {
		// Fixed zoom level of 15 for every map built on this class.
		super.mapController.setZoom(15);
	}
	
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	
	
	/******************************  对ACTIVITY生命周期的重写   ***************************************/
	@Override
	protected final void onResume() {
		// Each resume refreshes my position through mapMgr, re-enables the overlay and restarts
		// map-centre listening; onPause only turns location off again.
		super.onResume();
		
		// 更新我的位置
		GPS.getInstance().updateMyPosition(super.mapMgr);
		
		// 地图重新显示的时候，开启定位
		myLocOverlay.enableMyLocation();
		
		// 重新开启对地图中心点的监听
		mapMgr.startListenMapCenter(super.mapView);
	}
	
	@Override
	protected final void onPause() {
		super.onPause();
		// 页面隐藏的时候关闭定位
		myLocOverlay.disableMyLocation();
	}
	/**
	 * Searching and centre listening are stopped before the superclass teardown runs, while mapMgr
	 * is still usable.
	 */
	@Override
	protected void onDestroy() {
		// 先停止搜索周围用户
		mapMgr.stopSearchUserAround();
		
		// 停止对地图中心点的监听
		mapMgr.stopListenMapCenter();
		
		super.onDestroy();
	}
	
	
	/******************************  ACTIVITY   ***************************************/
	@Override
	protected abstract void initListener();
	
	@Override
	protected abstract void initButton();

	@Override
	protected abstract void initHandler();
	
	
	@Override
	protected final void initPoi() {
		// 告诉地图view，我的位置在显示的时候要怎么显示
		super.mapView.getOverlays().add(super.myLocOverlay);
	}
	
	
	
	
	
	
	/**********************************************
	 * 这里仅仅操作我的位置，周围用户的结果交给子类更新显示。
	 **********************************************/
	
	protected final void showMyLoc() {
		// The overlay returns null until it has a fix, which leads to the toast instead of a
		// search.
		GeoPoint gMyloc		= super.myLocOverlay.getMyLocation();
		if(gMyloc == null){
			Toast.makeText(this, "无法获取你的位置", Toast.LENGTH_SHORT).show();
		}
		else{
			// Coordinates go to the search in E6 form, degrees times one million (39.9 becomes
			// 39900000), with the radius from getMaxDistance. The call runs on the caller's
			// thread, and its array goes straight to the subclass.
			mapController.animateTo(gMyloc);
			
			
			// 请求我周围用户的位置
			User userAround[]	= mapMgr.getUserAround(gMyloc.getLatitudeE6(), gMyloc.getLongitudeE6(), super.getMaxDistance());
			updateUserAroundPosition(userAround);
		}
	}
	
	
	/*
	 *  将周围用户显示到界面上
	 */
	protected abstract void updateUserAroundPosition(User [] userAround); 
	
	
	
	
	
	//软件更新使用
	protected ProgressDialog checkPd;
	/**
	 * Shared with CheckVersionTask: its doInBackground writes both, and its onPostExecute reads
	 * remoteVersion for the dialog text. checkNewVersion uses locals of the same names and leaves
	 * these untouched.
	 */
	private String localVersion;
	private String remoteVersion;
	/**
	 * Worker started by the most recent downloadNewAPK call.
	 */
	Thread thread;
	

	/**
	 * The prompt cannot be cancelled, so the user has to pick a button. The first closes it and
	 * starts downloadNewAPK with url, and the second only closes it. versioncode and versionInfo
	 * appear only in the message.
	 */
	protected void showDownLoadDialog(final String url, final String versionInfo, final String versioncode){
		final CustomDialog dialog = new CustomDialog(this,CustomDialog.AlertType.DIALOG_TWOBUTTON_H);
		
		dialog.initBtn1("马上更新",new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				downloadNewAPK(url);
			}
		});
		dialog.initBtn2("以后再说",new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.initMsg("检查更新", "发现新版本v"+versioncode+"，请下载更新后使用\n更新内容：\n"+versionInfo);
		dialog.setCancelable(false);
		dialog.show();
	}
	
	
	// 检查更新
	protected void checkNewVersion(){
		// Same test as CheckVersionTask, but synchronous on the calling thread. Any remote version
		// string that differs from the local one, older or newer, opens the dialog; a null or
		// empty remote version shows nothing.
		MyVersionManager versionMgr = MyVersionManager.getInstance(this);
		String localVersion	 = versionMgr.getLocalVersion();
		String remoteVersion = versionMgr.getNewVersion();
	
		// 判断远程的版本是不是为空
		if( remoteVersion != null && ! remoteVersion.equals("")){
			// 判断版本是不是一致 
			if( ! localVersion.equals(remoteVersion)){
				showDownLoadDialog(versionMgr.getCurUrl(), versionMgr.getUpdateInfo(), remoteVersion);
			}
		}
	}
	
	
	
	/**
	 * The progress dialog is shown first and passed with the url to the helper on a worker thread.
	 * Cancel sets the helper's stop flag and closes the dialog, so the install after the
	 * two-second pause is skipped.
	 */
	protected void downloadNewAPK(final String url){
		System.out.println("下载地址："+url);
		final DownloadHelper dh = new DownloadHelper();
		
		final ProgressDialog pd;    //进度条对话框
		pd = new ProgressDialog(this);
	    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    pd.setMessage("正在下载更新");
	    pd.setCancelable(false);
	    pd.setButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dh.setStop(true);
				pd.dismiss();
			}
		});
	    pd.show();
		
		thread = new Thread(){
			@Override
			public void run(){
			 try{
				  // Cleared before each download, so a cancel from an earlier run does not block
				  // this one.
				  dh.setStop(false);
				  File file = dh.downloadApk(url,pd);
				  sleep(2000);
				  if(!dh.isStop()){
					  installApk(file);
				  }
				  pd.dismiss(); //结束掉进度条对话框
				}catch(Exception e){
				  e.printStackTrace();
				  pd.dismiss();
				  // The catch runs on the worker thread, so the failure toast is posted to the UI
				  // thread.
				  runOnUiThread(new Runnable(){
					  public void run(){
						  Toast.makeText(UserAroundActivity.this, "下载失败，请检查网络", Toast.LENGTH_SHORT).show();
					  }
				  });
				}
			}
		};
		thread.start();
	}
	
	
	// 删除已经下载的apk
    protected void deleteApk(){
    	// Fixed file name in the root of external storage. A missing file is skipped, and the
    	// result of delete is not checked.
    	File myFile = new File(Environment.getExternalStorageDirectory().toString() + "/"+"hidige_update.apk");  
    	if(myFile.exists())  
    	{  
    		myFile.delete( );    	
    	} 
    	
    }
	
	protected void installApk(File file) { 
		// ACTION_VIEW with the APK MIME type on a file URI lets the system package installer open
		// the downloaded file.
		Intent intent = new Intent(); 
		//执行动作 
		intent.setAction(Intent.ACTION_VIEW); 
		//执行的数据类型 
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive"); 
		startActivity(intent); 
	} 
	
	
	
	
	
	
	
	/*******************************  系统消息使用  **********************************/
	protected SystemNotificationManager snMgr;
	// 获取系统消息
	protected void getSystemNotification(){
		//是否首次使用
		SharedPreferences	sp	= getSharedPreferences("FENLAVAN_ONCALL", MODE_PRIVATE);
		// The flag defaults to true, so the first call after install starts the fetch. It is set
		// to false as soon as the task starts, not when the task succeeds, so later calls never
		// fetch again even if this one failed.
		if(sp.getBoolean("is_first_use", true)){
			GetSystemNotificationTask getNotiTask = new GetSystemNotificationTask();
			getNotiTask.execute(0);
			
			// 更新设置数据
			SharedPreferences.Editor e  = sp.edit();
			e.putBoolean("is_first_use", false);
			e.commit();
		}
	}
	
	//获取系统消息
	protected class GetSystemNotificationTask extends AsyncTask<Integer, Integer, SystemNotificationData>{
		public GetSystemNotificationTask(){
		}
		
		@Override
		protected SystemNotificationData doInBackground(Integer... arg0) {
			// snMgr is assigned here on the background thread and stays on the activity.
			snMgr = SystemNotificationManager.getInstance(UserAroundActivity.this);
			SystemNotificationData snData = snMgr.getNewSystemNotification();
			return snData;
		}
		
		@Override
		protected void onPostExecute(SystemNotificationData snData) {
			super.onPostExecute(snData);
			// Only return code 0 shows the notice; any other code shows nothing.
			if(snData.getReturnCode()==0){
				final CustomDialog dialog = new CustomDialog(UserAroundActivity.this,CustomDialog.AlertType.DIALOG_ONEBUTTON);
				dialog.initBtn1("关闭",new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.initMsg("系统通知", snData.getContent());
				dialog.show();
			}
		}
		
	}
	
	/*******************************  提交登录信息  **********************************/
	protected class SubmiLogininfoTask extends AsyncTask<Integer, Integer, Integer>{
		public SubmiLogininfoTask(){
		}
		@Override
		protected Integer doInBackground(Integer... arg0) {
			// The task needs a first execute argument, because running it with none throws here.
			// The value goes unchanged to submitLoginInfo, and the task returns nothing.
			int kankan = arg0[0];
			
			mapMgr.submitLoginInfo(kankan);
			Log.d("hidige", "SubmiLogininfoTask:doInBackground");
			return null;
		}
	}
	
	
	
	
	/******************************* 获取我的推荐码  **********************************/
	protected class ReferralInfoTask extends AsyncTask<Integer, Integer, Integer>{
		public ReferralInfoTask(){
		}
		
		@Override
		protected Integer doInBackground(Integer... arg0) {
			MyParaManager pMgr = MyParaManager.getInstance(UserAroundActivity.this);
			// The current user's id must parse as an int, or parseInt throws on the background
			// thread.
			int ReferralNum = pMgr.getReferralCodeInfo(Integer.parseInt(User.getMySelf().getId()));
			return ReferralNum;
		}
		
		@Override
		protected void onPostExecute(Integer ReferralNum ) {
			super.onPostExecute(ReferralNum);
			// checkPd is dismissed without a null check, so it must be set before this task runs.
			// The code shown comes from preferences, with a placeholder when none is stored.
			checkPd.dismiss();
			final CustomDialog dialog = new CustomDialog(UserAroundActivity.this,CustomDialog.AlertType.DIALOG_INVITE);
			dialog.initBtn1("返回",new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			SharedPreferences pre=getSharedPreferences("FENLAVAN_ONCALL", Context.MODE_PRIVATE);
			String referralcode = pre.getString("referralcode", "未知");
			dialog.initMsg("我的推荐码", "您的推荐码："+referralcode+"\n您推荐的总人数:"+ReferralNum);
			dialog.show();
			
		}
		
	}
	

	
	/******************************* 设置随机客户状态  **********************************/
	protected class SetRandomCustomerStatusTask extends AsyncTask<Integer, Integer, Integer>{
		public SetRandomCustomerStatusTask(){
		}
	
		@Override
		protected Integer doInBackground(Integer... arg0) {
			// Status is randomised first, then the user is marked available, both off the UI
			// thread.
			User.getMySelf().setRandomCustomerStatus(UserAroundActivity.this);
			User.getMySelf().setState(User.State.available,UserAroundActivity.this);
			return null;
		}
	}
	
	
	/**
	 * CheckVersionTask 检查软件更新版本
	 * 在doInBackground中，写处理逻辑
	 * 在onPostExecute中，写后续处理
	 */
	protected class CheckVersionTask extends AsyncTask<Integer, Integer, Integer>{
		public CheckVersionTask(){
		}

	    /**
	     * Execute argument 0 means an automatic check and 1 a manual one. Results: 0 no remote
	     * version, 1 automatic with a new version, 2 manual with a new version, 3 same version
	     * with a non-zero argument, 4 automatic and up to date. Example: execute(1) with local 1.2
	     * and remote 1.3 returns 2. A differing version with any other argument returns 0.
	     */
	    @Override
		protected Integer doInBackground(Integer... arg0) {
	    	MyVersionManager versionMgr	= MyVersionManager.getInstance(UserAroundActivity.this);
	    	localVersion = versionMgr.getLocalVersion();
	    	remoteVersion = versionMgr.getNewVersion();
	    	
			//没有远程数据的情况
	    	if( remoteVersion == null || remoteVersion.equals("")){
	    		return 0;
	    	}
	    	
			
			//远程版本和本地版本一致
			if(localVersion.equals(remoteVersion)){
				if(arg0[0]==0){
					return 4;  //不更新软件错误编码
				}else{
					return 3;  //不更新软件错误编码
				}
			}
			
			if(arg0[0] == 1){
				return 2;	// 手动检查更新，有新版本的情况
			}else if(arg0[0] == 0){
				return 1;  //自动更新错误编码
			}
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result){
			MyVersionManager versionMgr = MyVersionManager.getInstance(UserAroundActivity.this);
			// Result 1 shows the dialog and leaves checkPd alone. Results 2 and 3 dismiss checkPd
			// without a null check, so a manual check needs it set. Result 4 does nothing. The
			// dialog text takes remoteVersion from the field written in doInBackground.
			if(result  == 1 || result == 2){
				//通过Dialog提示用户
				if(result==2){
					checkPd.dismiss();
					showDownLoadDialog(versionMgr.getCurUrl(), versionMgr.getUpdateInfo(), remoteVersion);
				} else{
					showDownLoadDialog(versionMgr.getCurUrl(), versionMgr.getUpdateInfo(), remoteVersion);
				}
			}else if(result == 0){
				// 自动检查时没有进度框
				if(checkPd != null)
					checkPd.dismiss();
			}else if(result == 3){
				checkPd.dismiss();
				final CustomDialog dialog = new CustomDialog(UserAroundActivity.this,CustomDialog.AlertType.DIALOG_ONEBUTTON);
				dialog.initBtn1("确定",new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.initMsg("检查更新", "您使用的已经是最新版本");
				dialog.show();
			}
			super.onPostExecute(result);
		}
	}

	/** Looks up a user's position off the UI thread and moves the map there; failures are only logged. */
	public class FocusUserTask extends AsyncTask<String, Integer, GeoPoint> {
		@Override
		protected GeoPoint doInBackground(String... params) {
			try {
				// params[0] is the identifier passed to getUserPosition; a null from any caught
				// error leaves the map where it is.
				return mapMgr.getUserPosition(params[0]);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(GeoPoint userLoc) {
			if (userLoc != null)
				mapController.animateTo(userLoc);
		}
	}
}
