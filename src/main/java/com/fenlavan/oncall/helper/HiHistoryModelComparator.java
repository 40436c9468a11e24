/*
 * Sorts HiHistoryModel entries by getTime() so that larger times come first. For example, times
 * 200 and 100 compare as -1, which places 200 before 100.
 */
package com.fenlavan.oncall.helper;

import com.fenlavan.oncall.store.HiHistoryModel;

import java.util.Comparator;

// 按照降序排列
public class HiHistoryModelComparator implements Comparator<HiHistoryModel> {

	@Override
	public int compare(HiHistoryModel object1, HiHistoryModel object2) {
		Long time1=object1.getTime();
		Long time2=object2.getTime();
		// Equality uses longValue() because == on two Long objects compares references.
		return (time1>time2)?-1:((time1.longValue()==time2.longValue())?0:1);
	}

}
