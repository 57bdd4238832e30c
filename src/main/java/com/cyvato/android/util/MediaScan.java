/*
 * Asks Android's MediaScannerConnection to scan a directory path: either the app's local directory
 * from CyvaToEnv or the root of external storage. Both methods return once the request is made and
 * log the path. No completion callback is passed to the scanner.
 */
package com.cyvato.android.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import com.cyvato.android.environment.CyvaToEnv;

public class MediaScan {
	
	private static final String tag = "MediaScan";
	
	public MediaScan() {
	}
	
	/**
	 * Asks the media scanner to scan the app's local directory so it
	 * re-reads it.
	 */
	public static void FavoriteMediaScan(Context context) {

		String aPath = CyvaToEnv.CYVATO_LOCAL_DIR;

		MediaScannerConnection.scanFile(context, new String[] { aPath }, null, null);

		Log.d(tag, "media scan path = " + aPath);

	}
	
	/**
	 * Same request as FavoriteMediaScan, but for the whole external storage root.
	 */
	public static void SDMediaScan(Context context) {

		String aPath = Environment.getExternalStorageDirectory().getAbsolutePath();

		MediaScannerConnection.scanFile(context, new String[] { aPath }, null, null);

		Log.d(tag, "media scan path = " + aPath);
	}
	
}
