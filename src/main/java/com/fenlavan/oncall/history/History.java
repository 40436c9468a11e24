/*
 * Holds one call-history entry built from a JSON object whose keys match the field names, with a
 * getter and setter for every field. JSON is read only in the constructor; afterwards the setters
 * can overwrite any field.
 */
package com.fenlavan.oncall.history;

import java.sql.Timestamp;

import org.json.JSONException;
import org.json.JSONObject;

public class History {
	private Integer callID;
	private Integer srcID;
	private Integer desID;
	private Timestamp startTime;
	private String siteName;
	private boolean caller;
	private String carnum;
	private String cartype;
	private String carcolor;
	private Double averate;
	private Double curX;
	private Double curY;
	
	/**
	 * All keys are read in field order inside one try block. A missing or mistyped key throws
	 * JSONException at that key, so every field from there on keeps its default: null for the
	 * boxed fields and false for caller. The error is only printed, and the partly filled object
	 * is still created.
	 */
	public History(JSONObject json){
		try {
			this.callID = json.getInt("callID");
			this.srcID = json.getInt("srcID");
			this.desID = json.getInt("desID");
			// The long is passed to Timestamp as milliseconds since the epoch, so a value of 1000
			// becomes one second past the epoch.
			this.startTime = new Timestamp(json.getLong("startTime"));			
			this.siteName = json.getString("siteName");
			this.caller = json.getBoolean("caller");
			this.carnum = json.getString("carnum");
			this.cartype = json.getString("cartype");
			this.carcolor = json.getString("carcolor");
			this.averate = json.getDouble("averate");
			this.curX = json.getDouble("curX");
			this.curY = json.getDouble("curY");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public Integer getCallID() {
		return callID;
	}

	public void setCallID(Integer callID) {
		this.callID = callID;
	}

	public Integer getSrcID() {
		return srcID;
	}

	public void setSrcID(Integer srcID) {
		this.srcID = srcID;
	}

	public Integer getDesID() {
		return desID;
	}

	public void setDesID(Integer desID) {
		this.desID = desID;
	}

	public Timestamp getStartTime() {
		return startTime;
	}

	public void setStartTime(Timestamp startTime) {
		this.startTime = startTime;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public boolean isCaller() {
		return caller;
	}

	public void setCaller(boolean caller) {
		this.caller = caller;
	}

	public String getCarnum() {
		return carnum;
	}

	public void setCarnum(String carnum) {
		this.carnum = carnum;
	}

	public String getCartype() {
		return cartype;
	}

	public void setCartype(String cartype) {
		this.cartype = cartype;
	}

	public String getCarcolor() {
		return carcolor;
	}

	public void setCarcolor(String carcolor) {
		this.carcolor = carcolor;
	}

	public Double getAverate() {
		return averate;
	}

	public void setAverate(Double averate) {
		this.averate = averate;
	}

	public Double getCurX() {
		return curX;
	}

	public void setCurX(Double curX) {
		this.curX = curX;
	}

	public Double getCurY() {
		return curY;
	}

	public void setCurY(Double curY) {
		this.curY = curY;
	}	
}
