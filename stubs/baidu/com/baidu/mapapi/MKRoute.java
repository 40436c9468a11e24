// Stands in for the Baidu map SDK 1.x (com.baidu.mapapi): local, no network, no key check.
package com.baidu.mapapi;

/**
 * The points a route goes through, start to end.
 */
public class MKRoute {
	final GeoPoint[] points;

	MKRoute(GeoPoint... points) {
		this.points = points;
	}
}
