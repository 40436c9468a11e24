/*
 * Shows search-result points on a Baidu map and reports taps to a Handler. Tapping a point sends
 * its MKPoiInfo under POI_ONTAP, and every map tap sends REMOVE_POP.
 */
package com.fenlavan.oncall.overlay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.PoiOverlay;
import com.fenlavan.oncall.activity.Constant;

public class DestinationOverlay extends PoiOverlay{
	MapView mapView;
	Handler handler;
	public DestinationOverlay(Activity activity, MapView mapView, Handler handler) {
		super(activity, mapView);
		this.mapView=mapView;
		this.handler=handler;
		
	}

	@Override
	protected boolean onTap(int i){
		// mList is the superclass's list of shown points, so i indexes it directly.
		MKPoiInfo kPoiInfo = mList.get(i);
		
		// pass the tapped POI to the handler
		Message msg = new Message();
		msg.what=Constant.POI_ONTAP;
		msg.obj=kPoiInfo;
		handler.sendMessage(msg);
		return true;
	}
	@Override
	public boolean onTap(GeoPoint gPoint, MapView mapView) {
		handler.sendEmptyMessage(Constant.REMOVE_POP);
		return super.onTap(gPoint, mapView);
	}
}
