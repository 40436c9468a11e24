/*
 * Holds one call-history entry: the other party's id and name, when the call happened and whether
 * this user placed it. The driver's car details, rating, position and the record id are filled
 * only through the full constructor.
 */
package com.fenlavan.oncall.user;

import com.fenlavan.oncall.time.Time;

import java.util.Date;

//联系人数据结构
public class Call {
	private String dstId;// 对方的id
	private String dstName;
	/**
	 * Built as a Date from the epoch milliseconds passed to a constructor, so it marks the moment
	 * of the call rather than a duration.
	 */
	private Date callTime;
	/**
	 * CallManager sets this true only when the server's state for the entry is "output".
	 */
	private boolean youCall;
	
	//司机要用的信息
	private String carnum;//车牌号码;
	private String cartype;
	private String carcolor;
	private Double averate;
	
	private Double curX,curY;
	
	//通话记录唯一id
	private Integer callID;//通话记录的唯一表示符
	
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

	public String getDstId() {

		return dstId;
	}

	public String getDstName() {
		return dstName;
	}

	public Integer getCallID() {
		return callID;
	}

	public void setCallID(Integer callID) {
		this.callID = callID;
	}

	public Call(String dstId, String dstName, long time, boolean isYouCall,
			String carnum, String cartype, String carcolor, Double averate,
			Double curX, Double curY, Integer callID) {

		this.dstId = dstId;
		this.dstName = dstName;
		this.callTime = new Date(time);
		this.youCall = isYouCall;
		this.carnum = carnum;
		this.cartype = cartype;
		this.carcolor = carcolor;
		this.averate = averate;
		this.curX = curX;
		this.curY = curY;
		this.callID = callID;
	}

	/**
	 * Leaves carnum, cartype, carcolor, averate, curX, curY and callID null, so callers must not
	 * assume driver fields exist on entries built this way.
	 */
	public Call(String dstId, String dstName, long time, boolean isYouCall) {
		this.dstId = dstId;
		this.dstName = dstName;
		this.callTime = new Date(time);
		this.youCall = isYouCall;
	}
	
	/**
	 * Returns the whole minutes elapsed since the call as text, truncated by integer division: a
	 * call made 150000 ms ago gives "2", and a call time in the future gives zero or a negative
	 * count.
	 */
	public String getCallTime() {
		long time = (Time.getCurrentTime() - callTime.getTime()) / 1000 / 60;
		return time + "";
	}
	
	public void setCallTime(Date callTime){
		this.callTime = callTime;
	}
	
	/**
	 * Gives the stored Date itself, while getCallTime only exposes it as elapsed minutes.
	 */
	public Date getCallTime_date(){
		return this.callTime;
	}

	public boolean isYouCall() {
		return youCall;
	}
	
	public String getCallTimeBefore(){
		return getCallTime();
	}
}
