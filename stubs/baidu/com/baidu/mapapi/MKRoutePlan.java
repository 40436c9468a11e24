// Stands in for the Baidu map SDK 1.x (com.baidu.mapapi): local, no network, no key check.
package com.baidu.mapapi;

public class MKRoutePlan {
	private final int distance;
	private final MKRoute[] routes;

	MKRoutePlan(int distance, MKRoute... routes) {
		this.distance = distance;
		this.routes = routes;
	}

	/** In metres. */
	public int getDistance() {
		return distance;
	}

	public MKRoute getRoute(int index) {
		return routes[index];
	}
}
