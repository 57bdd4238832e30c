/*
 * Names the upload log table and its columns for the database helper; title, path and date-added
 * reuse the MediaStore image column names, while the other columns are plain string literals.
 */
package com.cyvato.android.service.db;

import android.provider.MediaStore;

public class DBConstants {
	public static final String TABLE_NAME 	   	 = "upload_log";
	public static final String KEY_TITLE		 = MediaStore.Images.ImageColumns.TITLE;
	public static final String KEY_PATH			 = MediaStore.Images.ImageColumns.DATA;
	public static final String KEY_DATE			 = MediaStore.Images.ImageColumns.DATE_ADDED;
	public static final String KEY_DATE_TAKEN	 = "date_taken";
	public static final String KEY_HASH          = "hash";
	public static final String KEY_UPLOAD		 = "upload";
	public static final String KEY_NEW_TITLE	 = "new_title";
	public static final String KEY_DOWNLOAD 	 = "download";
}
