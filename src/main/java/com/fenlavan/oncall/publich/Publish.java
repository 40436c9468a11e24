/*
 * Holds one ride request: destination, wait place, bid, departure time and a suggested price
 * worked out from distance. The User constructor takes the start position from GPS. sendToServer
 * posts the fields and keeps the reply as id, parsePublish fills an instance from a server record,
 * and sendToLocateFile stores it in local history.
 */
package com.fenlavan.oncall.publich;

import android.content.Context;

import com.baidu.mapapi.GeoPoint;
import com.fenlavan.oncall.communicate.CommandSender;
import com.fenlavan.oncall.mapmanager.GPS;
import com.fenlavan.oncall.store.BriefSearchManager;
import com.fenlavan.oncall.user.User;

import java.io.IOException;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class Publish {
	User publisher;
	private String dstName;
	private GeoPoint endPoint;
	private Date time;
	private int price;
	private String dstSearchName;
	private String whereToWait;
	private Date pubTime;
	private GeoPoint startPoint;
	String id;
	int distance;
	int preferencePrice;
	public String getId() {
		return id;
	}

	public Publish(User publisher) {
		this.publisher = publisher;
		this.time= new Date();
		// Read once here; sendToServer reads the GPS again instead.
		startPoint = GPS.getInstance().getMyPos();
	}
	public Publish() {
	}
	public void setDstName(String dstName,String dstSearchName) {
		this.dstName = dstName;
		this.dstSearchName=dstSearchName;
	}
	public void addDistance(int distance){
		// Converts metres to whole kilometres, so 3999 gives 3.
		this.distance=distance/1000;
		calPreferencePrice();	
	}
	private void calPreferencePrice(){
		// Up to 3 km is a flat 10. Past that, the price is 13 plus 2 for each km over 3 for the
		// first 15, then 3 for each km beyond, with 10% added and truncated. For example, 10 km
		// gives 27 and then 29, and 20 km gives 49 and then 53.
		if(distance<=3){
			this.preferencePrice=10;
		}else {
			int caldis=distance-3;
			if (caldis>15){
				this.preferencePrice=30+3+10+(caldis-15)*3;
			}else {
				this.preferencePrice=3+10+caldis*2;				
			}
			this.preferencePrice=(int) (preferencePrice*1.1);
		}
	}
	public void setInfo(int intTime, int price, String whereToWait) {
		Date curTime=new Date();
		// intTime is minutes from now, so 15 adds 900000 ms. time must be non-null, and the
		// no-argument constructor leaves it unset.
		time.setTime(curTime.getTime()+intTime*60*1000);
		this.price = price;
		this.whereToWait = whereToWait;
	}

	public void setPosition(GeoPoint point) {
		endPoint = point;
	}

	public String getDstName() {
		return dstName;
	}

	public GeoPoint getEndPoint() {
		return endPoint;
	}

	public int getTime() {
		// Whole minutes left until the departure time, negative once it has passed.
		return (int)(time.getTime()-new Date().getTime())/1000/60;
	}

	public int getPrice() {
		return price;
	}
	public String getDstSearchName(){
		return dstSearchName;
	}
	public String getWhereToWait() {
		return whereToWait;
	}
	public int getDistance() {
		return distance;
	}
	public int getPreferencePrice() {
		return preferencePrice;
	}
	public User getPublisher() {
		return publisher;
	}
	public Date getStartTime(){
		return time;
	}

	public void sendToServer() throws ClientProtocolException, IOException, JSONException {
		JSONObject json = new JSONObject();
		try {
			//id被服务器赋值啊
			json.put("userID", User.getMySelf().getId());
			json.put("startTime", time.getTime());
			json.put("srcPosX", GPS.getInstance().getLongitude()/1E6);
			json.put("srcPosY", GPS.getInstance().getLatitude()/1E6);
			// GeoPoint stores microdegrees, so dividing by 1E6 sends degrees. endPoint must
			// already have been set.
			json.put("desPosX", endPoint.getLongitudeE6()/1E6);
			json.put("desPosY", endPoint.getLatitudeE6()/1E6);
			json.put("destinationSearchName", dstSearchName);
			json.put("destinationName", dstName);
			json.put("waitPlace", whereToWait);
			json.put("bidPrice", price);
			json.put("refrencePrice", preferencePrice);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String s = new CommandSender().getResponse("userpublish", json);
		id=s;
	}

	/**
	 * Fills this publish from a server JSON record; positions are given in degrees.
	 */
	public void parsePublish(JSONObject json) {
		try {
			id = json.getString("publishID");
			long t = json.getLong("startTime");
			time = new Date(t);
			// Converts degrees back to microdegrees; GeoPoint takes latitude first.
			int x = (int) (json.getDouble("desPosX") * 1E6);
			int y = (int) (json.getDouble("desPosY") * 1E6);
			endPoint = new GeoPoint(y, x);
			x = (int) (json.getDouble("srcPosX") * 1E6);
			y = (int) (json.getDouble("srcPosY") * 1E6);
			startPoint = new GeoPoint(y, x);
			dstName = json.getString("destinationName");
			dstSearchName = json.getString("destinationSearchName");
			preferencePrice = json.getInt("refrencePrice");
			price = json.getInt("bidPrice");
			whereToWait = json.getString("waitPlace");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public GeoPoint getStartPoint() {
		return startPoint;
	}

	public void sendToLocateFile(Context context) {
		BriefSearchManager bPublishHandler = new BriefSearchManager(context,
				"briefHistory", null, 1);
		bPublishHandler.insertHistory(this);
	}

	public Date getPubTime() {
		return pubTime;
	}

	public void setPubTime(Date pubTime) {
		this.pubTime = pubTime;
	}
	
}
