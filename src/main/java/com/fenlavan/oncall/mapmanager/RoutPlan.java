/*
 * Holds a route request: start and end points plus the destination's display name and search name.
 * The constructor sets these, getters read them, and MapManager.getRoutPlan builds it from a
 * publish.
 */
package com.fenlavan.oncall.mapmanager;

import com.baidu.mapapi.GeoPoint;

public class RoutPlan 
{
	GeoPoint startPoint;
	GeoPoint endPoint;
	String dstName;
	String dstSearchName;
	public RoutPlan(GeoPoint startPoint,GeoPoint endPoint,String dstName,String dstSearchName) 
	{
		this.startPoint = startPoint;
		this.endPoint = endPoint;
		this.dstName = dstName;
		this.dstSearchName = dstSearchName;	
	}
	public GeoPoint getStartPoint()
	{
		return startPoint;
	}
	public GeoPoint getEndPoint() 
	{
		return endPoint;
	}
	public String getDstName() 
	{
		return dstName;
	}
	public String getDstSearchName() 
	{
		return dstSearchName;
	}
}
