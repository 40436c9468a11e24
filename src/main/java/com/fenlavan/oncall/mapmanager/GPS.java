/*
 * Tracks the device position and pushes location changes to registered handlers. After
 * updateMyPosition registers the listener, each fix goes to every handler in the inherited list as
 * an UPDATE_MY_POSITION message followed by a SUBMIT_LOGININFO message. The position getters
 * prefer the overlay's current point and fall back to the cached position.
 */
package com.fenlavan.oncall.mapmanager;

import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MyLocationOverlay;
import com.fenlavan.oncall.activity.Constant;

import java.util.Iterator;

public class GPS extends Manager{
	/**
	 * Single shared instance, created by the first getInstance call.
	 */
	static GPS gps;
	MyLocationOverlay overlay;
	/**
	 * Cached position in degrees times one million, returned until a fix or an overlay point
	 * replaces it.
	 */
	private GeoPoint myPos = new GeoPoint(39980491, 116356391);
	
	public static GPS getInstance(){
		if(gps == null)
			gps = new GPS();
		return gps;
	}
	
	public void setMylocOverlay(MyLocationOverlay overlay){
		this.overlay = overlay;
		Log.i("OnCallGPS", "set Overlay");
	}
	
	protected void sendPosition(Location loc, Handler handler){
		Message msg = new Message();
		msg.what = Constant.UPDATE_MY_POSITION;
		// Degrees are scaled to integer microdegrees and the cast truncates, so a latitude of
		// 31.5000019 becomes 31500001.
		msg.arg1 = (int) (loc.getLatitude() * 1E6);
		msg.arg2 = (int) (loc.getLongitude() * 1E6);
		myPos.setLatitudeE6(msg.arg1);
		myPos.setLongitudeE6(msg.arg2);
		handler.sendMessage(msg);
	}
	protected void submitLogininfo(Handler handler){
		Message msg = new Message();
		msg.what = Constant.SUBMIT_LOGININFO;
		handler.sendMessage(msg);	
	}
	
	public void updateMyPosition(BMapManager mapMgr){
		mapMgr.getLocationManager().requestLocationUpdates(ll);
	}
	
    LocationListener ll = new LocationListener() {  
        @Override
        public void onLocationChanged(Location location) {  
            if (location != null) {  
            	Log.i("OnCallGPS", "---------------------location changed!!!");
            	Iterator<Handler> it = handlerList.iterator();
            	while(it.hasNext()){ 
            		Handler handler = it.next();
            		// Null entries are removed through the iterator rather than the list, which
            		// keeps the loop valid while they are dropped.
            		if(handler != null) {
            			sendPosition(location, handler);
            			submitLogininfo(handler);
            		} else
            			it.remove();
            	}            	
            }             
        }  
    }; 
	
	public GeoPoint getMyPos(){
		if(overlay != null){
			GeoPoint point;
			// A non-null overlay point also replaces the cached position, so later calls still
			// return it if the overlay then yields null.
			if(null != (point = overlay.getMyLocation())){				
				myPos = point;
				Log.i("OnCallGPS", "point坐标："+point.getLatitudeE6()+"------"+point.getLongitudeE6());
				return point;
			}
		}
		Log.i("OnCallGPS", "22point坐标："+myPos.getLatitudeE6()+"------"+myPos.getLongitudeE6());
		return myPos;
	}
	
	public int getLatitude(){
		if(overlay != null){
			GeoPoint point = overlay.getMyLocation();
			if(point != null){
				myPos = point;
				return point.getLatitudeE6();
			}
		}
		return myPos.getLatitudeE6();
	}
	
	public int getLongitude(){
		if(overlay != null){
			GeoPoint point = overlay.getMyLocation();
			if(point != null){
				Log.i("OnCallGPS", "point不为null");
				myPos = point;
				return point.getLongitudeE6();
			}
		}
		Log.i("OnCallGPS", "point为null");
		return myPos.getLongitudeE6();
	}
}
