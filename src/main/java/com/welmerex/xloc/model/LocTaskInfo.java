package com.welmerex.xloc.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The location task: which app the fixes are recorded for, how often (seconds) and under which
 * report id. Loaded by init from the preferences "xloc_task" (keys appid, interval, reportid).
 */
public class LocTaskInfo {
	public static final String PREFS = "xloc_task";
	private static LocTaskInfo global;

	public String applicationid = "";
	public int interval = 300;
	public String reportid = "";
	private boolean inited;

	public static synchronized LocTaskInfo getGlobal() {
		if (global == null) {
			global = new LocTaskInfo();
		}
		return global;
	}

	/** The task, loaded on first use. */
	public static synchronized LocTaskInfo getGlobal(Context context) {
		LocTaskInfo task = getGlobal();
		if (!task.inited) {
			task.init(context);
		}
		return task;
	}

	public synchronized void init(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		applicationid = prefs.getString("appid", context.getPackageName());
		interval = Math.max(1, prefs.getInt("interval", 300));
		reportid = prefs.getString("reportid", "");
		inited = true;
	}

	@Override
	public String toString() {
		return "LocTaskInfo[app=" + applicationid + ", interval=" + interval + "s, report=" + reportid + "]";
	}
}
