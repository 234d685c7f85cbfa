package com.obtatra.spdkeyb.tools;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

// 记住每个界面，退出应用时全部关闭
public class ExitApplication {

	private static ExitApplication instance;
	private List<Activity> activityList = new ArrayList<Activity>();

	public static synchronized ExitApplication getInstance() {
		if (instance == null) {
			instance = new ExitApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}
}
