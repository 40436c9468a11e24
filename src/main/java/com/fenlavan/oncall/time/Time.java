/*
 * Reads the clock in epoch milliseconds and computes whole-minute differences between two dates.
 */
package com.fenlavan.oncall.time;

import java.util.Date;

public class Time {
	public static long getCurrentTime() {
		return new Date().getTime();
	}

	public static int before(Date a, Date b) {
		return (int) ((a.getTime() - b.getTime()) / 1000 / 60);
	}

}
