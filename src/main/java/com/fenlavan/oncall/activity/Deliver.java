/*
 * Process-wide static slots that any code can set and later read back.
 */
package com.fenlavan.oncall.activity;

import com.baidu.mapapi.GeoPoint;

public class Deliver {
     
	public static Object obj; // 用于传递复杂参数
	public static Object obj4;
	public static GeoPoint screenCenterGPoint;
	
}
