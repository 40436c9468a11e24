/*
 * Sorts HiHistoryModel entries by getTime() so that smaller times come first. For example, times
 * 100 and 200 compare as -1, which places 100 first.
 */
package com.fenlavan.oncall.helper;

import com.fenlavan.oncall.store.HiHistoryModel;

import java.util.Comparator;

public class HiHistoryModelComparator_ASC implements Comparator<HiHistoryModel> {

	@Override
	public int compare(HiHistoryModel object1, HiHistoryModel object2) {
		Long time1=object1.getTime();
		Long time2=object2.getTime();
		// longValue() makes the equality test compare values rather than Long references.
		return (time1>time2)?1:((time1.longValue()==time2.longValue())?0:-1);
	}

}
