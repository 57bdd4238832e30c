/*
 * Builds a device identifier, checks network connectivity, measures the screen, and loads the
 * first stored site. getUniqueID combines hashes of the telephony device id and the secure Android
 * id, and getHexString formats each hash. getScreenSize writes the screen fields of CyvaToEnv.
 * hasUserData calls openDataBase, which replaces the shared myDBHelper, and then copies one site
 * into CyvaToSiteInfo.
 */
package com.cyvato.android.util;

import android.app.Activity;
import android.content.Context;
import android.database.SQLException;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.WebDAVSite;
import com.cyvato.android.service.db.DataBaseHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class DeviceUtils {
	private static final String tag = "DeviceUtils";
	/**
	 * Replaced on every openDataBase call and read by hasUserData right after, so it holds the
	 * helper from the most recent call.
	 */
	private static DataBaseHelper myDBHelper;
	
	/**
	 * Returns two dash-grouped hex hashes joined by a dash, such as "xxxx-xxxx-xxxx-xxxx". Either
	 * source falls back to a placeholder string when it is unavailable or throws, so a result is
	 * still produced.
	 */
	public static String getUniqueID( Context ctx) {
		String device_id = "no-imei";
		String android_id = "no-android-id";
		
		try {
			TelephonyManager telephonyManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
			device_id = telephonyManager.getDeviceId();
			if (device_id == null) {
				device_id = "no-imei";
			}
		} catch (Exception ex) {
		}
	
		try {
			android_id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (android_id == null) {
				android_id = "no-android-id";
			}
		} catch (Exception ex) {
		}
		
		// Fixed fallback that is returned only if building the hash string throws.
		String result = "0101-0101-0202-0202";
		try {
			result = getHexString(device_id.hashCode()) + "-" + getHexString(android_id.hashCode());
		} catch (Exception ex) {
			
		}

		return result;
	}
	
	// 8 hex digits, zero-padded, grouped by 4 with dashes
	private static String getHexString(int hashInt) {
		String result = "";
		String temp = Integer.toHexString(hashInt);
		int zerocount = 8 - temp.length();
		char[] zeroindays = new char[zerocount];
		Arrays.fill(zeroindays, '0');
		temp = new String(zeroindays) + temp; 
		int count = 0;
		// Walks the digits from right to left and puts a dash in front of each group of four,
		// which leaves an extra dash at the front after the 8th digit.
		for (int i = temp.length() - 1; i >= 0; --i) {
			count++;
			result = temp.substring(i, i + 1) + result;
			if (count == 4) {
				count = 0;
				result = "-" + result;
			}
		}
		if (result.startsWith("-")) {
			result = result.substring(1, result.length());
		}
		
		return result;
	}
    
    /**
     * Returns true as soon as any network reports the CONNECTED state. It returns false when there
     * is no ConnectivityManager, no network info, or no connected network.
     */
    public static boolean isConnection(Context ctx)
    {
        boolean aConnected = false;
        
        ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo[] aNetworkInfo = connectivity.getAllNetworkInfo();
            if(aNetworkInfo != null){
            	for (NetworkInfo aTarget : aNetworkInfo){
                	if(aTarget.getState() == NetworkInfo.State.CONNECTED){
                			return true;
                	}
                }
            }
            
        }
                
        
        return aConnected;
    }
    
	/**
	 * Fills CyvaToEnv.SCREEN_WIDTH, SCREEN_HEIGHT, SCREEN_DENSITY and IS_LARGE_SCREEN_SIZE. Call it
	 * before anything reads them.
	 */
	public static void getScreenSize(Activity ctx) {
		DisplayMetrics dm = new DisplayMetrics();
		Display mDisplay = ctx.getWindowManager().getDefaultDisplay();
		mDisplay.getMetrics(dm);
		float widthDpi = dm.xdpi;
		float heightDpi = dm.ydpi;
		
		Log.i("here", "widthDpi: " + widthDpi);
		Log.i("here", "heightDpi: " + heightDpi);
		Log.i("here", "sdk version: " + Build.VERSION.SDK_INT);
		Log.i("here", "density" + dm.density);
		
		// From JELLY_BEAN_MR1 the real display size is used, which includes areas that widthPixels
		// and heightPixels may leave out.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Point sizePoint = new Point();
			mDisplay.getRealSize(sizePoint);
			CyvaToEnv.SCREEN_WIDTH = sizePoint.x;
			CyvaToEnv.SCREEN_HEIGHT = sizePoint.y;
		} else {
			CyvaToEnv.SCREEN_WIDTH = dm.widthPixels;
			CyvaToEnv.SCREEN_HEIGHT = dm.heightPixels; 
		}

		CyvaToEnv.SCREEN_DENSITY = dm.density;
		Log.i("here", "Screen Width: " + CyvaToEnv.SCREEN_WIDTH);
		Log.i("here", "Screen Height: " + CyvaToEnv.SCREEN_HEIGHT);
		
		
		// Pixels divided by the physical dots per inch give inches. For example, 1080x1920 at 480
		// dpi gives 2.25 by 4.0 inches.
		float widthInches = (float)CyvaToEnv.SCREEN_WIDTH / widthDpi;
		float heightInches = (float)CyvaToEnv.SCREEN_HEIGHT / heightDpi;
		
		Log.i("here", "widthInches: " + widthInches);
		Log.i("here", "heightInches: " + heightInches);
		
		double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
		
		// In that example the diagonal is sqrt(2.25² + 4.0²) ≈ 4.59 inches, so the screen is not
		// counted as large. Only diagonals over 6 inches count as large.
		if(diagonalInches > 6.0) {
			CyvaToEnv.IS_LARGE_SCREEN_SIZE = true;
		} else {
			CyvaToEnv.IS_LARGE_SCREEN_SIZE = false;
		}
		
		Log.i("here", "IS_LARGE_SCREEN_SIZE ? " + CyvaToEnv.IS_LARGE_SCREEN_SIZE);
		Log.i("here", "diagonalInches: " + diagonalInches);
	}
    
    /**
     * Copies only the first stored site into the CyvaToSiteInfo static fields. With no sites it
     * returns false and leaves those fields as they were.
     */
    public static boolean hasUserData (Context context) {
    	// Must run first, because it sets the myDBHelper that getSites is called on.
    	openDataBase(context);
		List<WebDAVSite> sites = myDBHelper.getSites();
		boolean isSet = false;
		if (sites.size() == 0 ) {
			return  false;
		}else {
			CyvaToSiteInfo.PHONE_NUM = sites.get(0).getDisplayName();
			CyvaToSiteInfo.URL = sites.get(0).getUrl();
			CyvaToSiteInfo.USERNAME = sites.get(0).getUsername();			
			CyvaToSiteInfo.PASSWORD = sites.get(0).getPassword();
			CyvaToSiteInfo.ID = sites.get(0).getId();
			CyvaToSiteInfo.LIST_SORT = sites.get(0).getListSortType().toInt();
			CyvaToSiteInfo.ANIMATION_STATE = sites.get(0).getAnimationState();
			isSet = true;
		}
		return isSet;
	}
    /**
     * An IOException from createDataBase is turned into an Error. An SQLException from
     * openDataBase is passed on to the caller.
     */
    private static void openDataBase(Context context) {
		myDBHelper = DataBaseHelper.newInstance(context);

		try {

			myDBHelper.createDataBase();

		} catch (IOException ioe) {

			throw new Error("Unable to create database");

		}

		try {

			myDBHelper.openDataBase();

		} catch (SQLException sqle) {

			throw sqle;

		}

	}
}
