/*
 * Counts this application's processes that the system reports at foreground importance. It walks
 * ActivityManager's running-process list and matches each process name exactly against
 * applicationName. Both helpers run the same loop: the first also logs every process's importance
 * while counting, and the second returns the count.
 */
package com.cyvato.android.security;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class HomeKeyForeBackgroundSwitch extends Activity {
	public final int createCount = 1;
	public Boolean defaultCheckBoxStatus = false;
	public int defaultCheckBoxNumber = 0;
	public String defaultPassword = "";
	public int HomeKeyCount = 0;
	private static final String TAG = " Back process is .....";
	public boolean backgroundApplication = false;
	/**
	 * Compared with contentEquals, so only an exact process-name match counts; a process whose
	 * name only starts with this value is not counted.
	 */
	public String applicationName = "com.cyvato.android";

	// Counts foreground processes belonging to this application
	private void homeKeyForeground() {

		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		int totalForegroundApp = 0;
		List<RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
		for (RunningAppProcessInfo appProcess : procInfos) {
			Log.v("APP onSTART...", "APP...." + appProcess.importance);
			// Only the exact foreground level counts; visible or service-level processes of this
			// application are skipped.
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				Log.v("Foreground App", appProcess.processName);
				String tempApplicationName = appProcess.processName;
				if (tempApplicationName.contentEquals(applicationName)) {
					totalForegroundApp++;
				}
			}

		}

	}

	/**
	 * Returns how many processes named applicationName are at foreground importance, so 0 means
	 * none of them is in the foreground.
	 */
	private int homeKeyBackground() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		int totalForegroundApp = 0;
		List<RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
		for (RunningAppProcessInfo appProcess : procInfos) {
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				Log.v("Background App on Stop", appProcess.processName);
				String tempApplicationName = appProcess.processName;
				if (tempApplicationName.contentEquals(applicationName)) {
					totalForegroundApp++;
				}
			}
		}

		return totalForegroundApp;
	}

}
