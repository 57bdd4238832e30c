/*
 * Holds the fixed names for the app's SQLite database: the file location, the table names, a
 * schema version number and the column names, with separate groups for the security, history and
 * favorite tables. Nothing here is computed. Each value is a literal used as a name, so changing
 * one changes which file, table or column a caller reaches.
 */
package com.cyvato.android.environment;

public class DataBaseSettings {
	
	// data base file path and file name
	public final static String DB_PATH = "/data/data/com.cyvato.android/databases/";
	public final static String DB_NAME = "CyvaToDB.db";
	public final static String DB_TABLE_SITE_MANAGER = "SiteManager";
	public final static String DB_TABLE_GRAB_SONGS = "GrabSongs";
	public final static String DB_TABLE_PLAYLIST_DOWNLOAD = "PlaylistDownload";
	public final static String DB_TABLE_TRANSMISSION_ALERT = "TransmissionAlert";
	public final static String DB_TABLE_DOMAIN_INFO = "DomainInfo";
	public final static String DB_TABLE_HISTORY = "History";
	public final static String DB_TABLE_MY_FAVORITE = "MyFavorite";
	public final static String DB_TABLE_APPLICATION_SECURITY = "ApplicationSecurity";

	// for database version update
	public final static int DB_VERSION_NUMBER = 2;

	// column names
	public final static String DB_COLUMN_ID = "_id";
	public final static String DB_COLUMN_DOMAIN = "DOMAIN";
	/**
	 * In several entries the Java name and the stored string differ; for example,
	 * DB_COLUMN_TRANSMISSION_ALERT_SET is "SHOW_TRANSMISSION_ALERT". Match SQL by the string
	 * value, not by the constant's name.
	 */
	public final static String DB_COLUMN_TRANSMISSION_ALERT_SET = "SHOW_TRANSMISSION_ALERT";
	public final static String DB_COLUMN_TRANSMISSION_ALERT_FILES_SIZE = "FILES_SIZE";
	public final static String DB_COLUMN_SHOW_ANIMATION = "SHOW_ANIMATION";
	public final static String DB_COLUMN_GRAB_SONGS_SET = "GRAB_SONGS_SET";
	public final static String DB_COLUMN_GRAB_SONGS_LOCATION = "GRAB_SONGS_LOCATION";
	public final static String DB_COLUMN_PLAYLIST_NAME = "PLAYLIST_NAME";
	public final static String DB_COLUMN_PLAYLIST_SONG_TITLE = "SONG_TITLE";
	public final static String DB_COLUMN_PLAYLIST_SONG_PATH = "SONG_PATH";
	public final static String DB_COLUMN_PLAYLIST_SONG_LOCAL_PATH = "SONG_LOCAL_PATH";
	public final static String DB_COLUMN_URL = "URL";
	public final static String DB_COLUMN_SERVER_TYPE = "SERVER_TYPE";
	public final static String DB_COLUMN_DISPLAY_NAME = "DISPLAY_NAME";
	public final static String DB_COLUMN_USERNAME = "USERNAME";
	/**
	 * Holds the same string, "PASSWORD", as DB_TABLE_APPLICATION_SECURITY_COLUMN_PASSWORD, so
	 * either constant yields identical column text.
	 */
	public final static String DB_COLUMN_PASSWORD = "PASSWORD";
	public final static String DB_COLUMN_CYVATO_URL = "CYVATO_URL";
	public final static String DB_COLUMN_GATEWAY_URL = "GATEWAY_URL";
	public final static String DB_COLUMN_GATEWAY_PATH = "GATEWAY_PATH";
	public final static String DB_COLUMN_PORTAL_URI = "PORTAL_URI";
	public final static String DB_COLUMN_PORTAL_URI_6GFREE = "PORTAL_URI_6G_FREE";
	public final static String DB_COLUMN_THUMB_DAV = "THUMB_DAV";
	public final static String DB_COLUMN_LIST_SORT = "LIST_SORT";
	
	// column name for table ApplicationSecurity
	public final static String DB_TABLE_APPLICATION_SECURITY_COLUMN_PASSWORD_SET = "PASSWORD_SET";
	public final static String DB_TABLE_APPLICATION_SECURITY_COLUMN_PASSWORD = "PASSWORD";
	
	// column name for table History
	public final static String DB_TABLE_HISTORY_COLUMN_ID = "_id";
	public final static String DB_TABLE_HISTORY_COLUMN_IMAGE = "HISTORY_IMAGE";
	public final static String DB_TABLE_HISTORY_COLUMN_ITEM_NAME = "HISTORY_NAME";
	public final static String DB_TABLE_HISTORY_COLUMN_SIZE = "HISTORY_SIZE";
	public final static String DB_TABLE_HISTORY_COLUMN_TIME = "HISTORY_TIME";
	public final static String DB_TABLE_HISTORY_COLUMN_ITEM_PATH = "HISTORY_PATH";
	public final static String DB_TABLE_HISTORY_COLUMN_PRECISETIME = "HISTORY_PRECISETIME";
	public final static String DB_TABLE_HISTORY_COLUMN_PRECISESIZE = "HISTORY_PRECISESIZE";
	
	// column name for table MyFavorite
	public final static String DB_TABLE_MY_FAVORITE_COLUMN_ID = "_id";
	/**
	 * Favorite column strings carry no table prefix; for example,
	 * DB_TABLE_MY_FAVORITE_COLUMN_ITEM_NAME is just "ITEM_NAME".
	 */
	public final static String DB_TABLE_MY_FAVORITE_COLUMN_IMAGE = "IMAGE";
	public final static String DB_TABLE_MY_FAVORITE_COLUMN_SYNCSTATEICON = "SYNCSTATEICON";
	public final static String DB_TABLE_MY_FAVORITE_COLUMN_ITEM_NAME = "ITEM_NAME";
	public final static String DB_TABLE_MY_FAVORITE_COLUMN_SIZE = "SIZE";
	public final static String DB_TABLE_MY_FAVORITE_COLUMN_TIME = "TIME";
	public final static String DB_TABLE_MY_FAVORITE_COLUMN_ABSURL = "ABSURL";
	public final static String DB_TABLE_MY_FAVORITE_COLUMN_PRECISETIME = "PRECISESIZE";
	public final static String DB_TABLE_MY_FAVORITE_COLUMN_ITEM_LOCALPATH = "ITEM_LOCALPATH";
}
