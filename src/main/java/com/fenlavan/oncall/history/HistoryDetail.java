/*
 * Holds the detail of one past call: a user ID, a phone number, an overall rate, three separate
 * rates and a start time. All of them are set through the constructor and exposed through getters
 * and setters.
 */
package com.fenlavan.oncall.history;

import java.sql.Timestamp;

public class HistoryDetail {
	private Integer userID;
	private String phoneNum;
	private Double rate;
	private Double saferate;
	private Double servicerate;
	private Double comfortrate;
	private Timestamp startTime;
	
	/**
	 * Stores each argument as given, without checks, so any of them may be null. HistoryManager
	 * builds one from a server reply but passes its own userID argument, not a value taken from
	 * the reply.
	 */
	public HistoryDetail(Integer userID, String phoneNum, Double rate,
			Double saferate, Double servicerate, Double comfortrate,
			Timestamp startTime) {
		this.userID = userID;
		this.phoneNum = phoneNum;
		this.rate = rate;
		this.saferate = saferate;
		this.servicerate = servicerate;
		this.comfortrate = comfortrate;
		this.startTime = startTime;
	}
		
	public Integer getUserID() {
		return userID;
	}

	public void setUserID(Integer userID) {
		this.userID = userID;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public Double getRate() {
		return rate;
	}

	public void setRate(Double rate) {
		this.rate = rate;
	}

	public Double getSaferate() {
		return saferate;
	}

	public void setSaferate(Double saferate) {
		this.saferate = saferate;
	}

	public Double getServicerate() {
		return servicerate;
	}

	public void setServicerate(Double servicerate) {
		this.servicerate = servicerate;
	}

	public Double getComfortrate() {
		return comfortrate;
	}

	public void setComfortrate(Double comfortrate) {
		this.comfortrate = comfortrate;
	}

	public Timestamp getStartTime() {
		return startTime;
	}

	public void setStartTime(Timestamp startTime) {
		this.startTime = startTime;
	}
	
	
}
