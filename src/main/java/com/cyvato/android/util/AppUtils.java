package com.cyvato.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

/**
 * <p>
 * A set of utilities
 * </p>
 */
public class AppUtils {

	public static void showToastShort(Activity c, int id) {
		showToastShort(c, c.getText(id).toString());
	}

	public static void showToastShort(Activity c, String msg) {
		Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showToastLong(Activity c, int id) {
		showToastLong(c, c.getText(id).toString());
	}

	public static void showToastLong(Activity c, int msgid_pre, String value, int msgid_past) {
		showToastLong(c, c.getText(msgid_pre).toString() + value + c.getText(msgid_past).toString());
	}

	public static void showToastLong(Activity c, String msg) {
		Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Hides the soft keyboard shown for the given focused view.
	 * 
	 */
	public static void closeKeyboard(Activity c, View v) {
		// use context to get system's input method manager.To do that call the
		// getSystemService() method and pass it the
		// INPUT_METHOD_SERVICE constant. This returns an
		// InputMethodManager instance
		if (v != null) {
			InputMethodManager in = (InputMethodManager) c
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Before calling a method on an InputMethodManager,
			// you need to get the token of the current window.
			in.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * get local Application version from AndroidManifest.xml
	 * 
	 * @return The version
	 */
	public static String getAppVersion(Activity c) {
		String version = "";
		try {
			PackageInfo pInfo = c.getPackageManager().getPackageInfo(
					c.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("U-Sync", "Package Name Not Found");
		}
		return version;
	}

	public static boolean isSecureProtocol(String httpURL) {
		return httpURL.toLowerCase().startsWith("https");
	}

	public static String extractFileFromContent(Activity ma, Uri message) {
		String[] proj = { "_data", "_data", "_data" };
		Cursor c = ma.managedQuery(message, proj, null, null, null);
		String path = "";
		if (c == null) {
			return "file";
		}
		if (c.moveToFirst()) {
			do {
				int nc = c.getColumnCount();
				for (int i = 0; i < nc; i++) {
					String name = c.getColumnName(i);
					path = c.getString(c.getColumnIndex(name));
					if (name.equals("_data")) {
						return path;
					}
				}
			} while (c.moveToNext());
		}
		return "";
	}

}
