/*
 * A map screen that shows a publish's destination, distance and preferred price, then draws a
 * driving route. initPara chooses the publish: the driver's focus user's publish, or
 * PublishManager's publish when the screen was opened by the route button or the user is not a
 * driver. initPoi registers the search listener and posts CAL_ROUTINE after 2000 ms. The handler
 * then runs searchRoutine, which gets start and end points from MapManager and starts a driving
 * search. The listener draws the route, zooms, adds the distance to the publish and refreshes the
 * distance and price text. The arrive button returns RESULT_OK.
 */
package com.fenlavan.oncall.activity.driver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.RouteOverlay;
import com.fenlavan.oncall.activity.CMapActivity;
import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.calculator.MonthCalculator;
import com.fenlavan.oncall.mapmanager.MapManager;
import com.fenlavan.oncall.mapmanager.RoutPlan;
import com.fenlavan.oncall.publich.Publish;
import com.fenlavan.oncall.publich.PublishManager;
import com.fenlavan.oncall.user.User;

import java.util.List;

/**
 *1.获取目的地
 *2.设置起点终点
 *3.设置路径
 *4.路径计算
 *5.更新button
 */
public class StartActivity extends CMapActivity {

	MKSearch mkSearch;
	Publish publish;
	User dstUser;//如果用户是司机，而且是点开一个乘客的信息后，进入这个界面的
	
	MonthCalculator monthCalculator;
	int zoomLastActivity;
	
	int latitude=-1,longitude=-1;
	boolean fromRouteBtn=false;
	
	Bundle bundle=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//消除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.driver_start_new);
		
		init();
		
		// The code assumes the MapView's child 2 is its zoom controls. A bottom padding of 100
		// lifts them.
		ZoomControls zoomControls = (ZoomControls) mapView.getChildAt(2);
		zoomControls.setPadding(0, 0, 0, 100);

		ImageView imageView = (ImageView) mapView.getChildAt(1);
		mapView.removeViewAt(1);
		
	}
	
	@Override
	protected void initPara() {
		bundle=getIntent().getExtras();
		if(bundle != null){
			// A missing key reads as false.
			fromRouteBtn=bundle.getBoolean("fromRouteBtn");
		}
		if(fromRouteBtn){
			publish = PublishManager.getInstance().getPublish();
		}
		else{
			//这里需要判断当前的user的type，如果是driver，那么用dstUser然后dstuser有一个获得“publish”的方法
			if(User.getMySelf().getType().equals(User.Type.driver)){
				dstUser = User.focusUser;
				publish = dstUser.getPublish();
			}else
				publish = PublishManager.getInstance().getPublish();
		}
		
		/*
		 * 把publish放到文件中去
		 */
		if(bundle!=null){
			publish.sendToLocateFile(this);
		}
		
	}

	@Override
	protected void initListener() {
		ocl = new View.OnClickListener(){

			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.driver_start_btn_arrive:
					setResult(RESULT_OK);
					finish();
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	protected void initHandler() {
		mapHandler = new Handler(){
			public void handleMessage(Message msg){
				switch(msg.what){
				// Posted by initPoi to start the driving route search.
				case Constant.CAL_ROUTINE:
					searchRoutine();
					break;
				default:
					break;
				}
			}
		};
	}
	
	@Override
	protected void initButton() {
		Button button = (Button) findViewById(R.id.driver_start_btn_arrive);
		button.setOnClickListener(ocl);
		
		TextView text_temp = (TextView)findViewById(R.id.driverstart_tv_destination);
		text_temp.setText(publish.getDstName());
		
		TextView text = (TextView)findViewById(R.id.textView2);
		// Here the distance is compared in kilometres.
		if(publish.getDistance() < 1){
			text.setText("小于1公里");
		}
		else{
			text.setText(""+publish.getDistance()+"公里");
		}
		
		text = (TextView)findViewById(R.id.textView4);
		text.setText(""+publish.getPreferencePrice()+"元");
	}
	
	@Override
	protected void setMapCenter() {
	}


	@Override
	protected void setMapZoom() {

	}

	@Override
	protected void initPoi(){
		mkSearch = new MKSearch();
		
		mkSearch.init(mapMgr, new MKSearchListener(){
			//回调驾车线路查询方法
			public void onGetDrivingRouteResult(MKDrivingRouteResult res,
					int error) {
				if(error == 0 && res != null){
					mapView = (MapView) findViewById(R.id.bmapView);
					RouteOverlay routeOverlay = new RouteOverlay(StartActivity.this, mapView);
	                // Only the first route of the first plan is drawn.
	                routeOverlay.setData(res.getPlan(0).getRoute(0));
	                
	                List<Overlay> overLays = mapView.getOverlays();
	                overLays.add(routeOverlay);
	                calZoom(res.getStart().pt, res.getEnd().pt);
	                
	                TextView text = (TextView)findViewById(R.id.textView2);
	                // The result distance is in metres, and integer division truncates it. For
	                // example, 2500 shows as 2 km, and anything under 1000 is replaced on the next
	                // line.
	                text.setText(""+(res.getPlan(0).getDistance()/1000)+"公里");

	                if(res.getPlan(0).getDistance()<1000){
	                	text.setText("小于1公里");
	                }
	                
	                // The price label is read again after the distance is added, so it reflects
	                // the updated publish.
	                publish.addDistance(res.getPlan(0).getDistance());
	                
	                text = (TextView) findViewById(R.id.textView4);
	                text.setText(""+publish.getPreferencePrice()+"元");
				}
				else{
					Toast.makeText(StartActivity.this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
				}
				
			}

			//回调POI搜索方法
			public void onGetPoiResult(MKPoiResult result, int arg1, int arg2) {
			}
			
			public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {
			}
			
			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {
				
			}
			
			@Override
			public void onGetAddrResult(MKAddrInfo arg0, int arg1) {
				
			}
			
		});
		
		// 延时后开始查询驾车路线
		mapHandler.sendEmptyMessageDelayed(Constant.CAL_ROUTINE, 2000);
	}
	
	private void searchRoutine(){
		MapManager mgr = new MapManager(null, StartActivity.this);
		RoutPlan routinePlan = mgr.getRoutPlan(publish);
		
		MKPlanNode startNode = new MKPlanNode();
		startNode.pt = routinePlan.getStartPoint();
		MKPlanNode endNode = new MKPlanNode();
		endNode.pt = routinePlan.getEndPoint();
		
		// Both route ends are searched within the same fixed city.
		mkSearch.drivingSearch("北京", startNode, "北京", endNode);
	}
}
