/*
 * Holds one trip record with driver, destination, times and prices, filled from a server JSON
 * object by parseFromJson and read or changed through plain getters and setters.
 */
package com.fenlavan.oncall.user;

import java.sql.Timestamp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已经成功但是没有评价记录
 *
 */
public class NeverRatePublish {
	private String drivername;
	/**
	 * Price fields are Integer so price and driverincomeprice can stay null when the reply has no
	 * value for them.
	 */
	private Integer price;
	private Integer refrenceprice;
	private Integer driverincomeprice;
	private Integer driverID;
	private Integer publishID;
	private String destinationname;
	private Timestamp endTime;
	private Timestamp startTime;
	
	
	public Integer getPrice() {
		return price;
	}
	public void setPrice(Integer price) {
		this.price = price;
	}
	public Integer getRefrenceprice() {
		return refrenceprice;
	}
	public void setRefrenceprice(Integer refrenceprice) {
		this.refrenceprice = refrenceprice;
	}
	public Integer getDriverincomeprice() {
		return driverincomeprice;
	}
	public void setDriverincomeprice(Integer driverincomeprice) {
		this.driverincomeprice = driverincomeprice;
	}
	public Integer getDriverID() {
		return driverID;
	}
	public void setDriverID(Integer driverID) {
		this.driverID = driverID;
	}
	public String getDrivername() {
		return drivername;
	}
	public void setDrivername(String drivername) {
		this.drivername=drivername;
	}
	
	
	public Integer getPublishID() {
		return publishID;
	}
	public void setPublishID(Integer publishID) {
		this.publishID = publishID;
	}
	public String getDestinationname() {
		return destinationname;
	}
	public void setDestinationname(String destinationname) {
		this.destinationname = destinationname;
	}
	
	
	public Timestamp getEndTime() {
		return endTime;
	}


	public void setEndTime(Timestamp endTime) {
		this.endTime = endTime;
	}


	public Timestamp getStartTime() {
		return startTime;
	}


	public void setStartTime(Timestamp startTime) {
		this.startTime = startTime;
	}
	
	
	
	
	/**
	 * Reads the required keys in order; a missing or mistyped one stops parsing and is only
	 * printed, leaving that field and all later ones unchanged. starttime and endtime go straight
	 * to the Timestamp(long) constructor as milliseconds.
	 */
	public void parseFromJson(JSONObject neverRatePublishJson){
		try{
		
			drivername=neverRatePublishJson.getString("drivername");
			publishID=neverRatePublishJson.getInt("publishid");
			destinationname=neverRatePublishJson.getString("destinationname");
			startTime=new Timestamp(neverRatePublishJson.getLong("starttime"));
			endTime=new Timestamp(neverRatePublishJson.getLong("endtime"));
			driverID=neverRatePublishJson.getInt("driverid");
			refrenceprice=neverRatePublishJson.getInt("refrenceprice");
			
			// These two keys are optional: a missing key or JSON null leaves the field as it was,
			// null on a new object.
			if(!neverRatePublishJson.isNull("price")){
				price=neverRatePublishJson.getInt("price");
				}
			if(!neverRatePublishJson.isNull("driverincomprice")){
				driverincomeprice=neverRatePublishJson.getInt("driverincomprice");
				}
			
			}
		catch(JSONException e){
			e.printStackTrace();
			}
	}
	
	
	


	
}
