/*
 * Keeps one SQLite database file, copied from the app's assets into the app's databases directory
 * on first run, and offers read, insert, update and delete helpers for the site, favorite,
 * history, application security, transmission alert, grab songs, playlist download and domain info
 * tables. newInstance creates a shared instance and getInstance returns it. Callers must run
 * createDataBase and then openDataBase before any helper that queries myDataBase, because those
 * helpers use that field directly. The check methods for transmission alert, grab songs and
 * playlist download create their table if it is absent and insert one row if it is empty, so the
 * getters that read with moveToFirst find a row. A separate static handle, db, is opened by
 * Create_History, CheckDomainInfo, resetDomainInfo and openDataBase_history.
 */
package com.cyvato.android.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.service.ApplicationSecurity;
import com.cyvato.android.service.History;
import com.cyvato.android.service.MyFavorite;
import com.cyvato.android.service.WebDAVSite;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBaseHelper extends SQLiteOpenHelper {

	// SQLite database file name
	private static final String DB_NAME = "CyvaToDB.db";
	private static final String TAG = "SQLPath";
	private final Context myContext;
	/**
	 * Read-write connection opened by openDataBase; every table helper reads or writes through it,
	 * so it stays null until openDataBase runs, and close() closes it before the helper's own
	 * connection.
	 */
	private SQLiteDatabase myDataBase;
	/**
	 * Shared instance set by the first newInstance call; getInstance returns null until then.
	 */
	private static DataBaseHelper instance = null;
	/**
	 * Static handle kept apart from myDataBase; Create_History, CheckDomainInfo and
	 * resetDomainInfo open a new connection into it and close it before returning, while
	 * openDataBase_history returns it still open.
	 */
	private static SQLiteDatabase db;

	/**
	 * Constructor Takes and keeps a reference of the passed context in order to
	 * access to the application assets and resources.
	 */
	public DataBaseHelper( Context context ) {

		// Version 2 goes to SQLiteOpenHelper, but onCreate and onUpgrade are empty, so a version
		// change alters no schema; tables come from the copied asset and the CREATE TABLE IF NOT
		// EXISTS helpers.
		super( context, DB_NAME, null, 2 );// 2 is new version
		this.myContext = context;
	}

	/**
	 * Later calls ignore the context argument and return the instance built on the first call.
	 */
	public static DataBaseHelper newInstance(Context context) {
		if (instance == null) {
			instance = new DataBaseHelper(context);
			
		}
		return instance;
	}
	
	public static DataBaseHelper getInstance(){
		return instance;
	}

	/**
	 * Creates a empty database on the system and rewrites it with your own
	 * database.
	 * */
	public void createDataBase() throws IOException {

		// checkDataBase tries to open the file read-only; if that open fails the file is treated
		// as absent and the asset copy runs.
		boolean dbExist = checkDataBase();
		if ( !dbExist ) {

			// By calling this method and empty database will be created into
			// the default system path
			// of your application so we are gonna be able to overwrite that
			// database with our database.
			this.getReadableDatabase();

			try {
				copyDataBase();
			}
			catch ( IOException e ) {
				Log.e( "U-Sync", "Error copying database" );
			}
		}
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {

		SQLiteDatabase checkDB = null;

		try {
			// The same absolute path is built in each open method; DB_NAME and these path strings
			// must stay in step.
			String myPath = "/data/data/com.cyvato.android/databases/" + DB_NAME;
			checkDB = SQLiteDatabase.openDatabase( myPath, null, SQLiteDatabase.OPEN_READONLY );

		}
		catch ( SQLiteException e ) {
			// database does't exist yet.
		}

		if ( checkDB != null ) {

			checkDB.close();
		}

		// True only when the open above succeeded; the handle is closed just before, so the check
		// leaves no connection open.
		return checkDB != null ? true : false;
	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transfering bytestream.
	 */
	private void copyDataBase() throws IOException {

		// Open your local db as the input stream
		InputStream myInput = myContext.getAssets().open( DB_NAME );

		// Path to the just created empty db
		String outFileName = "/data/data/com.cyvato.android/databases/" + DB_NAME;

		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream( outFileName );

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, which ends the loop, and each write uses the exact
		// count read, so the last chunk is not padded; a 2500-byte asset gives writes of 1024,
		// 1024 and 452 bytes.
		while ( ( length = myInput.read( buffer ) ) > 0 ) {
			myOutput.write( buffer, 0, length );
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();

	}

	public void openDataBase() throws SQLException {

		// Open the database
		String myPath = "/data/data/com.cyvato.android/databases/" + DB_NAME;
		// Replaces myDataBase with a fresh read-write connection; the check methods call this
		// again when they find the handle closed.
		myDataBase = SQLiteDatabase.openDatabase( myPath, null, SQLiteDatabase.OPEN_READWRITE );

	}

	public static SQLiteDatabase openDataBase_history() throws android.database.SQLException {

		// Open the database
		String myPath = "/data/data/com.cyvato.android/databases/" + DB_NAME;
		// The connection is stored in the static db field and returned without being closed, so it
		// stays open for the caller.
		db = SQLiteDatabase.openDatabase( myPath, null, SQLiteDatabase.OPEN_READWRITE );
		return db;

	}

	@Override
	public synchronized void close() {

		// The direct connection is closed first, then super.close() closes the connection the
		// helper opened for getReadableDatabase.
		if ( myDataBase != null ) myDataBase.close();

		super.close();

	}

	/* for history */
	public void Create_History() {
		String myPath = "/data/data/com.cyvato.android/databases/" + DB_NAME;
		// Opens its own connection rather than using myDataBase, so it does not need openDataBase
		// to have run.
		db = SQLiteDatabase.openDatabase( myPath, null, SQLiteDatabase.OPEN_READWRITE );
		// IF NOT EXISTS makes repeat calls do nothing once History exists; the column names here
		// must match those written by newHistory and read by getHistory.
		String sql = "CREATE TABLE IF NOT EXISTS " + "History" + " (_id INTEGER primary key autoincrement, "
				+ "HISTORY_PATH" + " TEXT not null, " + "HISTORY_NAME" + " TEXT not null, " + "HISTORY_TIME"
				+ " TEXT not null, " + "HISTORY_PRECISETIME" + " NUMERIC not null, " + "HISTORY_SIZE" + " TEXT not null, " + "HISTORY_PRECISESIZE" + " NUMERIC not null, "
				+ "HISTORY_IMAGE" + " NUMERIC  not null );";
		db.execSQL( sql );
		db.close();
	}

	@Override
	public void onCreate( SQLiteDatabase db ) {

	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {

	}

	/***********************************************************************************
	 * SiteManager table part
	 ***********************************************************************************/
	// Display all the site in the List<WebDAVSite>
	public List<WebDAVSite> getSites() {
		Cursor cursor;
		List<WebDAVSite> sites;
		// read data from SQLite database, assign its value to Cursor
		cursor = myDataBase.query( "SiteManager", new String[] { "*" }, null, null,
				null, null, null );
		sites = new ArrayList<WebDAVSite>();
		WebDAVSite pattern;

		// Check and get the site from DB, append them to list
		while ( cursor.moveToNext() ) {
			pattern = new WebDAVSite();
			pattern.setDisplayName( cursor.getString( cursor.getColumnIndex( "DISPLAY_NAME" ) ) );
			pattern.setUrl( cursor.getString( cursor.getColumnIndex( "URL" ) ) );
			pattern.setUsername( cursor.getString( cursor.getColumnIndex( "USERNAME" ) ) );
			pattern.setPassword( cursor.getString( cursor.getColumnIndex( "PASSWORD" ) ) );
			// valueOf needs the stored text to equal a ServerType constant name and throws
			// IllegalArgumentException otherwise; newSite and updateSite store
			// servertype.toString().
			pattern.setType( SiteEnum.ServerType.valueOf( cursor.getString( cursor.getColumnIndex( "SERVER_TYPE" ) ) ) );
			pattern.setId( cursor.getString( cursor.getColumnIndex( "_id" ) ) );
			pattern.setListSortType( SiteEnum.toSortType( cursor.getInt( cursor.getColumnIndex( "LIST_SORT" ) ) ) );
			// Only the stored value 1 maps to true; 0 or any other number maps to false, matching
			// the 1/0 written by updateAnimationState.
			if ( cursor.getInt( cursor.getColumnIndex( "SHOW_ANIMATION" ) ) == 1 ) {
				pattern.setAnimationState( true );
			}
			else {
				pattern.setAnimationState( false );
			}
			sites.add( pattern );

		}
		// Return SiteManager List
		cursor.close();
		return sites;
	}

	// Get a WebDAVSite from SiteManager table. Provide content of a row
	public WebDAVSite getSite( String id ) {

		WebDAVSite pattern = new WebDAVSite();
		Cursor cursor = myDataBase.query( "SiteManager", new String[] { "*" },
				"_id" + "=?", new String[] { id }, null, null, null );
		// The id must exist: with no matching row the cursor has no position and the column reads
		// below fail.
		cursor.moveToLast();

		pattern.setDisplayName( cursor.getString( cursor.getColumnIndex( "DISPLAY_NAME" ) ) );
		pattern.setUrl( cursor.getString( cursor.getColumnIndex( "URL" ) ) );
		pattern.setUsername( cursor.getString( cursor.getColumnIndex( "USERNAME" ) ) );
		pattern.setPassword( cursor.getString( cursor.getColumnIndex( "PASSWORD" ) ) );
		pattern.setType( SiteEnum.ServerType.valueOf( cursor.getString( cursor.getColumnIndex( "SERVER_TYPE" ) ) ) );
		pattern.setId( cursor.getString( cursor.getColumnIndex( "_id" ) ) );
		pattern.setListSortType( SiteEnum.toSortType( cursor.getInt( cursor.getColumnIndex( "LIST_SORT" ) ) ) );
		if ( cursor.getInt( cursor.getColumnIndex( "SHOW_ANIMATION" ) ) == 1 ) {
			pattern.setAnimationState( true );
		}
		else {
			pattern.setAnimationState( false );
		}

		cursor.close();

		return pattern;
	}

	public String newSite( String display_name, String url, String username, String password, SiteEnum.ServerType servertype ) {
		ContentValues content = new ContentValues();
		Cursor cursor;
		String _id;
		content.put( "DISPLAY_NAME", display_name );
		content.put( "URL", url );
		content.put( "USERNAME", username );
		content.put( "PASSWORD", password );
		content.put( "SERVER_TYPE", servertype.toString() );

		myDataBase.insert( "SiteManager", null, content );
		cursor = myDataBase.query( "SiteManager", new String[] { "*" }, null, null, null, null, null );

		/* Don't like the way of get the newly created field, just take the last one */
		cursor.moveToLast();
		// The _id of the last row from a full, unordered query of SiteManager is returned as the
		// new site's id, as a string.
		_id = cursor.getString( cursor.getColumnIndex( "_id" ) );
		cursor.close();
		return _id;
	}

	/**
	 * Returns the raw LIST_SORT integer for one site, with the same matching-row requirement as
	 * getSite.
	 */
	public int getSortType(String id){
		Cursor cursor = myDataBase.query( "SiteManager", new String[]{ "LIST_SORT" }, 
				"_id" + "=?", new String[] { id }, null, null, null );
		cursor.moveToLast();
		int sortType = cursor.getInt( cursor.getColumnIndex( "LIST_SORT" ));
		cursor.close();
		return sortType;
	}
	
	public boolean getAnimationState(String id){
		boolean animationState = false;
		Cursor cursor = myDataBase.query( "SiteManager", new String[]{ "SHOW_ANIMATION" }, 
				"_id" + "=?", new String[] { id }, null, null, null );
		cursor.moveToLast();
		// Both branches close the cursor before returning; only a stored 1 gives true.
		if(cursor.getInt( cursor.getColumnIndex( "SHOW_ANIMATION" )) == 1){
			animationState = true;
			cursor.close();
			return animationState;
		}else{
			cursor.close();
			return animationState;
		}
		
	}

	// Update a site's sort type
	public void updateSortType(String id, int listSortNum){
		ContentValues content = new ContentValues();
		content.put( "LIST_SORT", listSortNum );
		// When no row has this id the update changes nothing and raises no error.
		myDataBase.update("SiteManager", content, "_id" + "=?", new String[]{ id });
	}
	
	// Update animation state
	public void updateAnimationState(String id, boolean isShow){
		ContentValues content = new ContentValues();
		// Booleans are stored as 1 or 0, the form that getSites and getAnimationState test with ==
		// 1.
		if(isShow == true){
			content.put( "SHOW_ANIMATION", 1);	
		}else{
			content.put( "SHOW_ANIMATION", 0);
		}
		myDataBase.update("SiteManager", content, "_id" + "=?", new String[]{ id });
	}
	
	// Delete the site from ID
	public void deleteSite( String id ) {
		myDataBase.delete( "SiteManager", "_id"
				+ "=?", new String[] { id } );

	}

	// Delete all the site in SiteManager Table
	public void deleteAllSite() {
		List<WebDAVSite> sites;
		String id;
		// Loads every row through getSites and then issues one DELETE per id, so a row that
		// getSites cannot parse stops the loop before any delete runs.
		sites = getSites();
		for ( WebDAVSite site : sites ) {
			id = site.getId();
			deleteSite( id );
		}
	}

	public void deleteFavorites() {
		List<MyFavorite> favs;
		String id;
		// Same load-then-delete pattern; deleteFavorite skips an empty id.
		favs = getFavorites();
		for ( MyFavorite fav : favs ) {
			id = fav.getId();
			deleteFavorite( id );
		}
	}

	public void deleteHistory() {
		List<History> history;
		String id;
		// Calls the deleteHistory(String) overload for each row, which is a different method from
		// this no-argument one.
		history = getHistory();
		for ( History his : history ) {
			id = his.getId();
			deleteHistory( id );
		}
	}

	public void resetApplicarionSecurity() {
		ContentValues content = new ContentValues();
		content.put( "PASSWORD_SET", 0 );
		content.put( "PASSWORD", "" );

		// A null where clause updates every ApplicationSecurity row; the result matches
		// updateApplicationPassword(false, ...).
		myDataBase.update( "ApplicationSecurity", content, null, null );

	}

	// Update a whole record
	public void updateSite( String id, String display_name, String url, String username, String password,
			SiteEnum.ServerType servertype ) {
		ContentValues content = new ContentValues();
		content.put( "DISPLAY_NAME", display_name );
		content.put( "URL", url );
		content.put( "USERNAME", username );
		content.put( "PASSWORD", password );
		content.put( "SERVER_TYPE", servertype.toString() );

		// "id" should be only one
		myDataBase.update( "SiteManager", content, "_id"
				+ "=?", new String[] { id } );
	}

	// Update the whole columns has the same username
	public void updatePassword( String username, String password ) {
		ContentValues content = new ContentValues();
		content.put( "PASSWORD", password );

		// Changes PASSWORD on every SiteManager row whose USERNAME equals the argument, which can
		// span several sites.
		myDataBase.update( "SiteManager", content, "USERNAME"
				+ "=?", new String[] { username } );
	}

	public String newFavorite( String item_localpath, String item_name, String time, long preciseTime, String size, int image ) {

		ContentValues content = new ContentValues();
		Cursor cursor;
		String _id;
		content.put( "ITEM_LOCALPATH", item_localpath );
		content.put( "ITEM_NAME", item_name );
		content.put( "TIME", time );
		content.put( "PRECISESIZE", preciseTime );
		content.put( "SIZE", size );
		content.put( "IMAGE", image );

		myDataBase.insert( "MyFavorite", null, content );
		cursor = myDataBase.query( "MyFavorite", new String[] { "*" }, null, null, null, null,
				null );

		/* Don't like the way of get the newly created field, just take the last one */
		cursor.moveToLast();
		_id = cursor.getString( cursor.getColumnIndex( "_id" ) );
		cursor.close();
		return _id;
	}

	public List<MyFavorite> getFavorites() {
		Cursor cursor;
		List<MyFavorite> favs;
		cursor = myDataBase.query( "MyFavorite", new String[] { "*" }, null, null, null, null,
				null );
		favs = new ArrayList<MyFavorite>();

		MyFavorite item;
		// moveToNext starts before the first row and walks all rows; an empty table gives an empty
		// list.
		while ( cursor.moveToNext() ) {
			item = new MyFavorite();

			item.setId( cursor.getString( cursor.getColumnIndex( "_id" ) ) );
			item.setItemLocalPath( cursor.getString( cursor.getColumnIndex( "ITEM_LOCALPATH" ) ) );
			item.setItemName( cursor.getString( cursor.getColumnIndex( "ITEM_NAME" ) ) );
			item.setTime( cursor.getString( cursor.getColumnIndex( "TIME" ) ) );
			item.setSize( cursor.getString( cursor.getColumnIndex( "SIZE" ) ) );
			item.setPreciseTime( cursor.getLong( cursor.getColumnIndex( "PRECISESIZE" ) ) );
			item.setImage( cursor.getInt( cursor.getColumnIndex( "IMAGE" ) ) );
			favs.add( item );
		}

		cursor.close();
		return favs;
	}

	public MyFavorite getFavorite( String id ) {
		MyFavorite item = new MyFavorite();
		Cursor cursor = myDataBase.query( "MyFavorite", new String[] { "*" },
				"_id" + "=?", new String[] { id }, null, null, null );

		// As in getSite, the id must match a row or the reads below fail.
		cursor.moveToLast();
		item.setId( cursor.getString( cursor.getColumnIndex( "_id" ) ) );
		item.setItemLocalPath( cursor.getString( cursor.getColumnIndex( "ITEM_LOCALPATH" ) ) );
		item.setItemName( cursor.getString( cursor.getColumnIndex( "ITEM_NAME" ) ) );
		item.setTime( cursor.getString( cursor.getColumnIndex( "TIME" ) ) );
		item.setSize( cursor.getString( cursor.getColumnIndex( "SIZE" ) ) );
		item.setPreciseTime( cursor.getLong( cursor.getColumnIndex( "PRECISESIZE" ) ) );
		item.setImage( cursor.getInt( cursor.getColumnIndex( "IMAGE" ) ) );

		cursor.close();

		return item;
	}

	public void deleteFavorite( String id ) {
		// An empty id skips the delete; a null id throws NullPointerException from equals.
		if ( !id.equals( "" ) ) {
			myDataBase.delete( "MyFavorite", "_id" + "=?",
					new String[] { id } );
		}

	}

	public String newHistory( String item_path, String item_name, String time, long precisetime, String size, 
			long precisesize, int image ) {
		ContentValues content = new ContentValues();
		Cursor cursor;
		String _id;
		content.put( "HISTORY_PATH", item_path );
		content.put( "HISTORY_NAME", item_name );
		content.put( "HISTORY_TIME", time );
		content.put( "HISTORY_PRECISETIME", precisetime);
		content.put( "HISTORY_SIZE", size );
		content.put( "HISTORY_PRECISESIZE", precisesize );
		content.put( "HISTORY_IMAGE", image );

		// The History table must already exist, which Create_History ensures.
		myDataBase.insert( "History", null, content );
		cursor = myDataBase
				.query( "History", new String[] { "*" }, null, null, null, null, null );

		/* Don't like the way of get the newly created field, just take the last one */
		cursor.moveToLast();
		_id = cursor.getString( cursor.getColumnIndex( "_id" ) );
		cursor.close();
		return _id;
	}

	public List<History> getHistory() {
		Cursor cursor;
		List<History> item;
		cursor = myDataBase.query( "History", new String[] { "*" }, null, null, null, null,
				null );
		item = new ArrayList<History>();
		History s;
		// Walks every History row in default order; an empty table returns an empty list.
		while ( cursor.moveToNext() ) {
			s = new History();
			s.setId( cursor.getString( cursor.getColumnIndex( "_id" ) ) );
			s.setItemLocalPath( cursor.getString( cursor.getColumnIndex( "HISTORY_PATH" ) ) );
			s.setItemName( cursor.getString( cursor.getColumnIndex( "HISTORY_NAME" ) ) );
			s.setTime( cursor.getString( cursor.getColumnIndex( "HISTORY_TIME" ) ) );
			s.setPreciseTime( cursor.getLong(cursor.getColumnIndex( "HISTORY_PRECISETIME" ) ));
			s.setSize( cursor.getString( cursor.getColumnIndex( "HISTORY_SIZE" ) ) );
			s.setPreciseSize(cursor.getLong(cursor.getColumnIndex( "HISTORY_PRECISESIZE" ) ) );
			s.setImage( cursor.getInt( cursor.getColumnIndex( "HISTORY_IMAGE" ) ) );
			item.add( s );
		}

		cursor.close();
		return item;
	}

	// Delete a History from ID
	public void deleteHistory( String id ) {
		// Empty ids are skipped; null throws NullPointerException from equals.
		if ( !id.equals( "" ) ) {
			myDataBase.delete( "History", "_id" + "=?",
					new String[] { id } );
		}
	}

	/* Application Security Table Helper */
	public void updateApplicationPassword( boolean password_set, String password ) {
		ContentValues content = new ContentValues();
		// When password_set is false the stored password is cleared to an empty string, whatever
		// the argument holds.
		if ( password_set ) {
			content.put( "PASSWORD_SET", 1 );
			content.put( "PASSWORD", password );
		}
		else {
			content.put( "PASSWORD_SET", 0 );
			content.put( "PASSWORD", "" );
		}

		// A null where clause updates every row; selectApplicationSecurity reads only the first.
		myDataBase.update( "ApplicationSecurity", content, null, null );
	}

	public ApplicationSecurity selectApplicationSecurity() {
		ApplicationSecurity applicationSecurity = new ApplicationSecurity();
		Cursor cursor = null;
		// Any exception, such as an empty table leaving the cursor without a row, makes the method
		// return null, so callers must check for null.
		try {
			cursor = myDataBase.query( "ApplicationSecurity",
					new String[] { "*" }, null, null, null, null, null );

			/* As there will be only one record, we only need to read it out */
			cursor.moveToFirst();
			applicationSecurity.setCheckBoxStatus( cursor.getInt( cursor
					.getColumnIndex( "PASSWORD_SET" ) ) );
			applicationSecurity
					.setPassword( cursor.getString( cursor.getColumnIndex( "PASSWORD" ) ) );
			cursor.close();
		}
		catch ( Exception e ) {
			e.printStackTrace();
			applicationSecurity = null;
		}
		finally {
			// Closes the cursor only when the try block failed before its own close.
			if ( cursor != null && !cursor.isClosed() ) cursor.close();
		}
		return applicationSecurity;
	}

	/* Transmission Alert Table Helper */
	public void checkTransmissionAlertTable() {
		// isOpen is called on myDataBase, so openDataBase must have run at least once before this.
		if ( !myDataBase.isOpen() ) openDataBase();
		String sql = "CREATE TABLE IF NOT EXISTS " + "TransmissionAlert" + " ("
				+ "FILES_SIZE" + " NUMERIC DEFAULT "
				+ 15 + ", "
				+ "SHOW_TRANSMISSION_ALERT" + " NUMERIC DEFAULT 1 "
				+ ");";
		myDataBase.execSQL( sql );
		Cursor cursor = myDataBase.query( "TransmissionAlert",
				new String[] { "*" }, null, null, null, null, null );
		cursor.moveToFirst();
		// Inserts a single row only when the table is empty, so repeat calls keep exactly one row;
		// the VALUES list follows column order, FILES_SIZE then SHOW_TRANSMISSION_ALERT.
		if(cursor.getCount() == 0){
			sql = "INSERT INTO " + "TransmissionAlert" + " VALUES("
					+ 15
					+ ",1)";
			myDataBase.execSQL( sql );
		}
		cursor.close();
	}

	public boolean getTransmissionAlertState() {
		Cursor cursor = myDataBase.query( "TransmissionAlert",
				new String[] { "*" }, null, null, null, null, null );
		cursor.moveToFirst();
		// Reads the first row, which checkTransmissionAlertTable must have seeded;
		// getColumnIndexOrThrow throws IllegalArgumentException if the column is missing.
		if ( cursor.getInt( cursor
				.getColumnIndexOrThrow( "SHOW_TRANSMISSION_ALERT" ) ) == 1 ) {
			cursor.close();
			return true;
		}
		else {
			cursor.close();
			return false;
		}
	}

	public int getTransmissionAlertFilesSize() {
		Cursor cursor = myDataBase.query( "TransmissionAlert",
				new String[] { "*" }, null, null, null, null, null );
		cursor.moveToFirst();
		int size = cursor.getInt( cursor
				.getColumnIndexOrThrow( "FILES_SIZE" ) );
		cursor.close();
		return size;
	}

	public void updateTransmissionAlertState( boolean shouldShow ) {
		int show = 0;
		if ( shouldShow ) {
			show = 1;
		}
		ContentValues content = new ContentValues();
		content.put( "SHOW_TRANSMISSION_ALERT", show );
		// Every state update also rewrites FILES_SIZE to 15, so getTransmissionAlertFilesSize
		// returns 15 after any call here.
		content.put( "FILES_SIZE",
				15 );
		// A null where clause updates every row in the table.
		myDataBase.update( "TransmissionAlert", content, null, null );
	}
	
	public void resetTransmissionAlertState(){
		try{
			// Any exception from the update, for example on a closed database, is logged and not
			// rethrown.
			updateTransmissionAlertState( true );
		}catch(Exception e){
			Log.w("debug_tag", "reset trans alert fail, "+e.getMessage());
		}
	}

	/* Grab Songs Table Helper */
	public void checkGrabSongsTable() {
		if ( !myDataBase.isOpen() ) openDataBase();
		String sql = "CREATE TABLE IF NOT EXISTS " + "GrabSongs" + " ("
				+ "GRAB_SONGS_LOCATION" + " TEXT not null, "
				+ "GRAB_SONGS_SET" + " NUMERIC DEFAULT 0 " + ");";
		myDataBase.execSQL( sql );
		Cursor cursor = myDataBase.query( "GrabSongs", new String[] { "*" }, null,
				null, null, null, null );
		cursor.moveToFirst();
		
		// Seeds one row with GRAB_SONGS_SET 0 and the literal location 'text' when the table is
		// empty, so getGrabState has a first row to read.
		if(cursor.getCount() == 0){
			sql = "INSERT INTO " + "GrabSongs" + " ("
					+ "GRAB_SONGS_SET" + ", "
					+ "GRAB_SONGS_LOCATION" + ") VALUES(" + 0 + ", " + "'"
					+ "text" + "'" + ")";
			myDataBase.execSQL( sql );
		}
		cursor.close();
	}

	public boolean getGrabState() {
		Cursor cursor = myDataBase.query( "GrabSongs", new String[] { "*" }, null,
				null, null, null, null );
		cursor.moveToFirst();
		// Only a stored 1 yields true; both branches close the cursor.
		if ( cursor
				.getInt( cursor.getColumnIndexOrThrow( "GRAB_SONGS_SET" ) ) == 1 ) {
			cursor.close();
			return true;
		}
		else {
			cursor.close();
			return false;
		}
	}

	public void updateGrabState( boolean shouldGrab, String path ) {
		int should = 0;
		if ( shouldGrab ) {
			should = 1;
		}

		ContentValues content = new ContentValues();
		content.put( "GRAB_SONGS_SET", should );
		content.put( "GRAB_SONGS_LOCATION", path );
		// A null where clause updates every row; resetGrabState stores false and an empty
		// location.
		myDataBase.update( "GrabSongs", content, null, null );
	}
	
	public void resetGrabState(){
		updateGrabState( false, "" );
	}

	/* Playlist Download Table Helper */
	public void checkPlaylistDownloadTable() {
		if(!myDataBase.isOpen())
			openDataBase();
		String sql = "CREATE TABLE IF NOT EXISTS " + "PlaylistDownload" + " (" +
				"PLAYLIST_NAME" + " TEXT not null, " +
				"SONG_LOCAL_PATH" + " TEXT not null, " +
				"SONG_PATH" + " TEXT not null " + ");";
		myDataBase.execSQL( sql );
		Cursor cursor = myDataBase.query( "PlaylistDownload", new String[] { "*" }, null,
				null, null, null, null );
		cursor.moveToFirst();
		// Seeds one placeholder row when the table is empty; that row is returned by
		// GetPlaylistDownloadItems like any other.
		if( cursor.getCount() == 0 ) {
			sql = "INSERT INTO " + "PlaylistDownload" + " ("
					+ "PLAYLIST_NAME" + ", "
					+ "SONG_LOCAL_PATH" + ", "
					+ "SONG_PATH"
					+ ") VALUES(" + "'"+"asd23oim"+"'" + ", " + "'text'" + ", "
					+ "'text'"+ " );";
			myDataBase.execSQL( sql );
		}
		cursor.close();
	}
	
	public void addPlaylistDownload(String playlist_name, String song_local_path, String song_path){
		ContentValues content = new ContentValues();
		content.put( "PLAYLIST_NAME", playlist_name);
		content.put( "SONG_LOCAL_PATH",  song_local_path);
		content.put( "SONG_PATH", song_path);

		// No duplicate check is made here; searchPlaylistTable(name, path) can be used first to
		// see whether the pair is already stored.
		myDataBase.insert("PlaylistDownload", null, content);
	}
	
	public boolean searchPlaylistTable(String playlist_name, String song_path) {
		String query_str = "SELECT * FROM " + "PlaylistDownload"
				+ " WHERE " + "PLAYLIST_NAME" + "='"+playlist_name + "' AND "
				+ "SONG_PATH" + "='"+song_path
		+"';";
		// Uses bound ? arguments; the method returns true when at least one row matches both name
		// and path.
		String selection = "PLAYLIST_NAME" + "=? AND "
				+ "SONG_PATH" + "=?";
		String[] selectionArgs = { playlist_name, song_path };
		Cursor cursor = myDataBase.query( "PlaylistDownload",
				new String[] { "*" }, selection, selectionArgs, null, null, null );
		if (cursor.getCount() == 0){
			 cursor.close();
			 return false;
				 } else {
			 cursor.close();
			 return true; 
			}
	}
	
	/**
	 * Matches on SONG_PATH alone and returns one map per row with keys NAME and Local_path,
	 * covering every playlist that holds the song.
	 */
	public ArrayList<HashMap<String, Object>> searchPlaylistTable(String song_path){
		String selection = "SONG_PATH" + "=?";
		String[] selectionArgs = { song_path };
		Cursor cursor = myDataBase.query( "PlaylistDownload",
				new String[] { "*" }, selection, selectionArgs, null, null, null );
		ArrayList<HashMap<String, Object>> playlist_list = new ArrayList<HashMap<String, Object>>();
		while ( cursor.moveToNext() ) {
			HashMap<String, Object> s = new HashMap<String, Object>();
			String s_string = cursor.getString( cursor.getColumnIndex( "PLAYLIST_NAME" ) );
			
			s.put("NAME", s_string);
			
			Log.d("debug_tag", "playlist name= "+s_string);
			
			s_string = cursor.getString( cursor.getColumnIndex( "SONG_LOCAL_PATH" ) );
			
			s.put("Local_path", s_string);
			
			Log.d("debug_tag", "local path= "+s_string);
			
			playlist_list.add( s );

		}
		cursor.close();
		return playlist_list;
	}
	
	public ArrayList<HashMap<String, Object>> GetPlaylistDownloadItems() {
		ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String, Object>>();
		// Any query or read error is logged and the list built so far, possibly empty, is
		// returned.
		try {
			Cursor cursor = myDataBase.query( "PlaylistDownload",
					new String[] { "*" }, null, null, null, null, null );
			while ( cursor.moveToNext() ) {
				HashMap<String, Object> s = new HashMap<String, Object>();
				String s_string = cursor.getString( cursor.getColumnIndex( "PLAYLIST_NAME" ) );
				
				s.put( "NAME", s_string );
				
				s_string = cursor.getString( cursor.getColumnIndex( "SONG_PATH" ) );
				
				s.put( "Path", s_string );
				
				Log.d("DB downloadlist", "path= "+s_string);
				s_string = cursor.getString( cursor.getColumnIndex( "SONG_LOCAL_PATH" ) );
				
				s.put( "Local_path", s_string );
				
				Log.d("DB downloadlist", "local path= "+s_string);
				payload.add( s );
	
			}
			cursor.close();
		}catch (Exception e) {
			Log.w("debug_tag", "failed at grabing music list" + e.getMessage());
		}

		return payload;
	}
	
	/**
	 * Returns maps with the same keys as GetPlaylistDownloadItems (NAME, Path, Local_path),
	 * limited to one playlist.
	 */
	public ArrayList<HashMap<String, Object>> GetPlaylistDownloadItem(String playlist_name) {
		String selection = "PLAYLIST_NAME"+"=?";
		String[] selectionArgs = {playlist_name};
		Cursor cursor = myDataBase.query( "PlaylistDownload", new String[] { "*" }, selection, selectionArgs, null,
				null, null );
		ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String, Object>>();
		while ( cursor.moveToNext() ) {
			HashMap<String, Object> s = new HashMap<String, Object>();
			String s_string = cursor.getString( cursor.getColumnIndex( "PLAYLIST_NAME" ) );
			
			s.put( "NAME", s_string );
			
			s_string = cursor.getString( cursor.getColumnIndex( "SONG_PATH" ) );
			
			s.put( "Path", s_string );
			
			Log.d("DB downloadlist", "path= "+s_string);
			s_string = cursor.getString( cursor.getColumnIndex( "SONG_LOCAL_PATH" ) );
			
			s.put( "Local_path", s_string );
			
			Log.d("DB downloadlist", "local path= "+s_string);
			payload.add( s );

		}
		cursor.close();
		return payload;
	}
	
	/**
	 * Counts matching rows by walking the cursor and logs each SONG_PATH with its length;
	 * PlaylistTableCount gives the same count.
	 */
	public int ListAllFromPlaylistTable(String playlist_name){
		int list_count = 0;
		String selection = "PLAYLIST_NAME"+"=?";
		String[] selectionArgs = {playlist_name};
		Cursor cursor = myDataBase.query( "PlaylistDownload", new String[] { "*" }, selection, selectionArgs, null,
				null, null );
		Log.v("debug_tag", "===================================");
		while(cursor.moveToNext()){
			String s_string = cursor.getString( cursor.getColumnIndex( "SONG_PATH" ) );
			Log.v("debug_tag", s_string+" l="+s_string.length());
			list_count++;
		}
		Log.v("debug_tag", "===================================");
		cursor.close();
		return list_count;
	}
	
	public int PlaylistTableCount(String playlist_name){
		int list_count = 0;
		Cursor cursor = myDataBase.query( "PlaylistDownload", new String[] { "*" }, "PLAYLIST_NAME" + "=?", 
				new String[] { playlist_name }, null, null, null );
		Log.v("debug_tag", "===================================");
		while(cursor.moveToNext()){
			String s_string = cursor.getString( cursor.getColumnIndex( "SONG_PATH" ) );
			Log.v("debug_tag", s_string);
			list_count++;
		}
		Log.v("debug_tag", "===================================");
		cursor.close();
		return list_count;
	}

	/**
	 * Deletes every row matching both name and path, so duplicate pairs are all removed; errors
	 * are only logged.
	 */
	public void RemoveFromPlaylistTable(String playlist_name, String path) {
		try{
			String selection = "PLAYLIST_NAME" + "=? and "
					+ "SONG_PATH" + "=?";
			String[] selectionArgs = { playlist_name, path };
			myDataBase.delete( "PlaylistDownload", selection, selectionArgs );
		}catch(Exception e){
			Log.w("debug_tag", "something wrong during remove"+e.getMessage());
		}
		
	}

	/**
	 * Deletes every row of the named playlist; errors are only logged.
	 */
	public void RemovePlaylist(String playlist_name) {
		try{
			String selection = "PLAYLIST_NAME" + "=?";
			String[] selectionArgs = { playlist_name };
			myDataBase.delete( "PlaylistDownload", selection, selectionArgs );
		}catch(Exception e){
			Log.w("debug_tag", "something wrong during remove"+e.getMessage());
		}
		
	}
	

	/* sql helper for domain info*/
	public void CheckDomainInfo(){
		String myPath = "/data/data/com.cyvato.android/databases/" + DB_NAME;
		// The CREATE statement runs on the static db connection; the myDataBase check below only
		// reopens that handle for the later Store and Get calls.
		db = SQLiteDatabase.openDatabase( myPath, null, SQLiteDatabase.OPEN_READWRITE );
		
		if ( !myDataBase.isOpen() ) openDataBase();
		Log.w("debug_tag", "check");
		String sql = "CREATE TABLE IF NOT EXISTS " + "DomainInfo" + " ("
				+ "CYVATO_URL" + " TEXT not null, "
				+ "GATEWAY_PATH" + " TEXT not null, "
				+ "GATEWAY_URL" + " TEXT not null, "
				+ "PORTAL_URI" + " TEXT not null, "
				+ "PORTAL_URI_6G_FREE" + " TEXT not null, "
				+ "THUMB_DAV" + " TEXT not null "
				+ ");";
		db.execSQL( sql );
		db.close();
	}
	
	public void StoreDomainInfo(String CYVATO_URL, String GATEWAY_PATH, 
			String GATEWAY_URL, String PORTAL_URI, String PORTAL_URI_6GFREE, String THUMB_DAV){
		ContentValues content = new ContentValues();
		content.put( "CYVATO_URL", CYVATO_URL );
		content.put( "GATEWAY_PATH", GATEWAY_PATH );
		content.put( "GATEWAY_URL", GATEWAY_URL );
		content.put( "PORTAL_URI", PORTAL_URI );
		content.put( "PORTAL_URI_6G_FREE", PORTAL_URI_6GFREE );
		content.put( "THUMB_DAV", THUMB_DAV );
		
		// Each call inserts another row; only resetDomainInfo clears them, by dropping the table.
		myDataBase.insert( "DomainInfo", null, content );
	}
	
	public HashMap<String, Object> GetDomainInfo(){
		HashMap<String, Object> domain_info = new HashMap<String, Object>();
		Log.v("debug_tag", "getdomaininfo");
		Cursor cursor = myDataBase.query( "DomainInfo", new String[] { "*" }, null, 
				null, null, null, null );
		// Each row overwrites the same map keys, so the map ends up holding the last row's values,
		// and an empty table gives an empty map. The key PORTAL_URI_6GFREE differs from the column
		// name PORTAL_URI_6G_FREE, so callers must use the key.
		while ( cursor.moveToNext() ) {
			String s_string = cursor.getString( cursor.getColumnIndex( "CYVATO_URL" ) );
			domain_info.put( "CYVATO_URL", s_string);
			Log.w("site info", " "+s_string);
			
			s_string = cursor.getString( cursor.getColumnIndex( "GATEWAY_PATH" ) );
			domain_info.put( "GATEWAY_PATH", s_string);
			Log.w("site info", " "+s_string);
			
			s_string = cursor.getString( cursor.getColumnIndex( "GATEWAY_URL" ) );
			domain_info.put( "GATEWAY_URL", s_string);
			Log.w("site info", " "+s_string);
			
			s_string = cursor.getString( cursor.getColumnIndex( "PORTAL_URI" ) );
			domain_info.put( "PORTAL_URI", s_string);
			Log.w("site info", " "+s_string);
			
			s_string = cursor.getString( cursor.getColumnIndex( "PORTAL_URI_6G_FREE" ) );
			domain_info.put( "PORTAL_URI_6GFREE", s_string);
			Log.w("site info", " "+s_string);
			
			s_string = cursor.getString( cursor.getColumnIndex( "THUMB_DAV" ) );
			domain_info.put( "THUMB_DAV", s_string);
			Log.w("site info", " "+s_string);
		}
		cursor.close();
		return domain_info;
	}
	
	public void resetDomainInfo(){
		// After the drop, StoreDomainInfo and GetDomainInfo need CheckDomainInfo to recreate the
		// table first.
		String sql = "DROP TABLE IF EXISTS "+"DomainInfo";
		String myPath = "/data/data/com.cyvato.android/databases/" + DB_NAME;
		db = SQLiteDatabase.openDatabase( myPath, null, SQLiteDatabase.OPEN_READWRITE );
		if ( !myDataBase.isOpen() ) openDataBase();
		try{
			// A failed drop is logged, and db is still closed afterwards.
			db.execSQL( sql );			
		}catch(Exception e){
			Log.w("debug_tag", "drop domain info table failed : "+e.getMessage());
		}
		db.close();
	}
}
