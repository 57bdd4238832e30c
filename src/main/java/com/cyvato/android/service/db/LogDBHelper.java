/*
 * Opens the upload_log.db SQLite database through SQLiteOpenHelper, which runs onCreate when the
 * file has no schema yet and onUpgrade when the stored version is below DBversion. The log table
 * schema is built from the DBConstants names. The media path column is unique and not null, so a
 * second row for the same file path is rejected by the constraint.
 */
package com.cyvato.android.service.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LogDBHelper extends SQLiteOpenHelper {
	private static final String tag = "LogDBHelper";

	private static final String DBname = "upload_log.db";
	private static final String table_name = DBConstants.TABLE_NAME;
	private static final int DBversion = 1;
	private static final String setting_table_name = "settings";
	// title 表示檔案名稱
	private static final String DBcreate = "create table if not exists "
			+ table_name + " ("
			+ "_id integer primary key autoincrement, "
			+ DBConstants.KEY_TITLE + " text not null, "
			+ DBConstants.KEY_NEW_TITLE + " text not null, "
			+ DBConstants.KEY_PATH + " text unique not null, "
			+ DBConstants.KEY_DATE + " date, "
			+ DBConstants.KEY_DATE_TAKEN + " date, "
			+ DBConstants.KEY_HASH + " text, "
			+ DBConstants.KEY_UPLOAD + " boolean);";
	
	private static final String settingCreate = "create table settings ("
			+ "_id integer primary key autoincrement, "
			+ "title text not null, "
			+ "value text not null);";

	public LogDBHelper(Context context) {
		super(context, DBname, null, DBversion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DBcreate);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(tag, "database update from " + oldVersion + " to " + newVersion);
		// Any version change drops the log table and rebuilds it empty, so every stored upload
		// record is lost.
		db.execSQL("drop table if exists " + table_name);
		onCreate(db);
	}

}
