/*
 * Singleton list of opened activities; exit finishes them all at once.
 */
package com.fenlavan.oncall.helper;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 登记打开的界面，exit()时一并关闭
 */
public class MyActivityManager {

	private static MyActivityManager instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	public static MyActivityManager getInstance() {
		if (instance == null)
			instance = new MyActivityManager();
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/** 关闭所有登记的界面 */
	public void exit() {
		for (Activity activity : activityList)
			activity.finish();
		// Clearing after finishing means a second exit finishes nothing twice.
		activityList.clear();
	}
}
