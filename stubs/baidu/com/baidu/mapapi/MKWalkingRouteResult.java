// Stands in for the Baidu map SDK 1.x (com.baidu.mapapi): local, no network, no key check.
package com.baidu.mapapi;

/** No search here produces one. */
public class MKWalkingRouteResult {
}
