package com.fenlavan.oncall.overlay;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.user.User;

import java.util.List;

public class PassengerAroundOverlay_ListPara extends UserAroundOverlay_ListPara {

	public PassengerAroundOverlay_ListPara(Drawable marker, List<User> userList,
			MapView mapView, Handler handler) {
		super(marker, userList, mapView,handler);
	}

	
	@Override
	protected boolean onTap(int i) {
		// pass the tapped user to the handler
		Message msg = new Message();
		msg.what=Constant.SHOW_PASSENGERINFO;
		// userList is a List here, so the user is read with get rather than by array index.
		msg.obj=userList.get(i);
		handler.sendMessage(msg);
		
		Log.d("hidige","发送消息了");
		
		// Consumes the tap, so the base item handling does not run.
		return true;
	}
	@Override
	public boolean onTap(GeoPoint gPoint, MapView mapView) {
		// The base class sends 171 for any map tap, before it looks for a hit marker.
		return super.onTap(gPoint, mapView);
	}
}
