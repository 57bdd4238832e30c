package com.cyvato.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.cyvato.android.environment.CyvaToEnv;

public class MediaScan {
	
	private static final String tag = "MediaScan";
	
	public MediaScan() {
	}
	
	/**
	 * Broadcasts a media-mounted intent for the app's local directory so the media scanner
	 * re-reads it.
	 */
	public static void FavoriteMediaScan(Context context) {

		String aPath = "file://" + CyvaToEnv.CYVATO_LOCAL_DIR;

		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
				.parse(aPath)));

		Log.d(tag, "media scan path = " + aPath);

	}
	
	public static void SDMediaScan(Context context) {

		String aPath = "file://" + Environment.getExternalStorageDirectory();

		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
				.parse(aPath)));

		Log.d(tag, "media scan path = " + aPath);
	}
	
}
