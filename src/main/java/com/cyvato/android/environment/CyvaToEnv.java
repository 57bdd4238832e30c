/*
 * Holds application-wide settings as static fields: build-time feature switches, labels, action
 * and analytics event names, server endpoints, on-device storage paths, and mutable slots for
 * screen metrics and text sizes. Each path under external storage is built from
 * Environment.getExternalStorageDirectory() once, when the class is first initialized. Static
 * initializers run top to bottom, so a derived field such as host_alternative must sit below its
 * source and keeps the value computed then, even if the source field is reassigned later.
 */
package com.cyvato.android.environment;

import android.os.Environment;

public class CyvaToEnv {
	/**
	 * These static final booleans with literal values are compile-time constants, so Java copies
	 * their values into the classes that read them; changing one needs those readers recompiled
	 * too.
	 */
	public static final boolean		CTRL_PADDING 				= true;
	public static final boolean 	HLS		  					= true;
	public static final boolean 	MUSIC_FORCE_USE_INTERNAL_PLAYER		= false;
	public static final boolean 	FULLSCREEN_VIEWER 			= true;
	public static final boolean		NEW_VERSION	  				= true;
	public static final boolean		BLOCK_APK	  				= false;
	public static final boolean		TV_EDITION			  		= false;
	public static final boolean		TV_DEFAULT_PLAYER_OFF	  = false;
	public static final boolean		INITIAL_AT_FIRST	  		= true;
	public static final boolean		SWITCH_WITH_THREAD	  		= false;
	public static final boolean		SHOW_HTTP_RESP	  			= true;
	public static final boolean		GCM			  				= true;
	public static final boolean		GCM_DEBUG	  				= true;
	/**
	 * Static final Strings and ints with literal values are inlined into callers the same way as
	 * the booleans above.
	 */
	public static final String 		TV_LABEL 					= "yy";
	public static final String 		PROJECT_ID	   				= "YOUR_PROJECT_ID";
	public static final String 		FLURRY_API	   				= "YOUR_FLURRY_API_KEY";
	public static final String 		GOOGLE_PLAY_URL	   			= "https://play.google.com/store/apps/details?id=com.cyvato.android";
	public static final String 		FILTER_CAMERA_UPLOAD	   	= "android.intent.action.upload-cyvato";
	public static final String 		FILTER_PLAYER	   			= "android.intent.action.progress-cyvato";
	public static final String 		FLURRY_EVENT_GROUPSHARE	   	= "GroupMg";
	public static final String 		FLURRY_EVENT_PHOTO	   		= "PhotoViewer";
	public static final String 		FLURRY_EVENT_MUSIC	   		= "MusicBox";
	public static final String 		FLURRY_EVENT_SHORTLINK	   = "FileshareMg";
	public static final String 		FLURRY_EVENT_EMAILSHARELINK	   = "EmailShareLink";
	public static final String 		FLURRY_EVENT_CHANNEL	   = "UChannel";
	
	public static final String 		CAMERA_FOLDER	   			= "CameraUpload";
	public static final String 		FAKE_MAIL	   				= "@yahoo.com.ccc";
	public static final int			QR_NUMBER					= 2345;
	public static final String 		QR_HEADER					= "u-sync/qfaxpcvk/";
		
	/**
	 * Fields from here on without final can be reassigned at runtime; code reading them afterwards
	 * sees the new value.
	 */
	public static String CYVATO_VERSION 					= "1.0";	 
	public static String CYVATO_URL 						= "https://portal.example/dav/webdav.php";
	/**
	 * Evaluated once at class initialization; File.toString() gives the storage root path, and the
	 * fixed folder name is appended to it.
	 */
	public static String CYVATO_LOCAL_DIR               	= Environment.getExternalStorageDirectory().toString() + "/cyvato";
	public static String CONTENT_FOLDER_NAME			= "cyvato";
	public static String TMP_FOLDER_NAME				= "tmp";
	public static String FEEDBACK_EMAIL					= "support@portal.example";
	public static String SIGN_UP_URL					= "http://m.portal.example/partner/";
	public static String QUERY_URL						= "http://m.portal.example/partner/ajax/ifpartner.php";		
		
	public static String TEMP_EXTENSION_NAME			= ".cyvato";
	public static String TEXT_FILE_PATH					= "TextFilePath";
	public static String URI							= "URI"; 
	public static int NOTIFY_UPDATE_TIME 				= 500;
	public static int DEFAULT_BUFFER_SIZE 				= 4096;
	
	public static final long AVATAR_PERIOD  			= 30000; 
	public static final String AVATAR_URL			  	= "/avatar/";
	
	public static String GATEWAY_PATH					= "https://portal.example:8443/AudioGateTest/";
	public static String GATEWAY_URL					= "portal.example";
	public static String PORTAL_URI						= "https://portal.example";
	public static String PORTAL_URI_6GFREE				= "https://portal.example";
	
	/**
	 * Final but computed at runtime, so unlike the literal constants these are not inlined and are
	 * read from this class when used.
	 */
	public static final String CACHE_DIR_PATH 			= Environment.getExternalStorageDirectory().toString() + "/cyvato/.cyvato-cache/";
	public static final String CYVATO_LOCAL_CACHE      	= Environment.getExternalStorageDirectory().toString() + "/cyvato/.cyvato";
	public static final String CyvaTo_SYSINFO_PATH   		= Environment.getExternalStorageDirectory().toString() + "/cyvato/.usys_info";
	public static final String PLAYER_RECORD_PATH  		= Environment.getExternalStorageDirectory().toString() + "/cyvato/.uplay_info";
    public static String FavoriteDir                   	= "cyvato/";
    public static String WEB_REG		              	= "https://portal.example/home/register.html";
    public static String ABOX_PLAYLIST				   	= Environment.getExternalStorageDirectory().toString() + "/cyvato/.cyvato-playlists/";
    /**
     * Concatenating the File directly calls its toString(), giving the same root path as the
     * explicit toString() forms above.
     */
    public static String SaveUBooksDir                	= Environment.getExternalStorageDirectory()+"/cyvato/.UBooks";
    public static String SaveUChannelDir              	= Environment.getExternalStorageDirectory()+"/cyvato/.UChannel";
    
    /**
     * Removes the "/dav/webdav.php" suffix from CYVATO_URL, leaving its scheme and host; every
     * occurrence is replaced, and a URL without that suffix comes through unchanged.
     */
    public static String host_alternative 				= CyvaToEnv.CYVATO_URL.replace("/dav/webdav.php", "");
	/**
	 * The slash variant lets a file name be appended directly, e.g. THUMB_LOCATION + "a.jpg" ends
	 * in "/cyvato/.thumbs/a.jpg"; the _NO_SLASH variant names the same directory without the
	 * trailing separator.
	 */
	public static String THUMB_LOCATION					= Environment.getExternalStorageDirectory().toString() + "/cyvato/.thumbs/";      
	public static String THUMB_LOCATION_NO_SLASH		= Environment.getExternalStorageDirectory().toString() + "/cyvato/.thumbs";      
	public static String THUMB_DAV						= "https://portal.example/dav/thumbdav.php";      
	public static String THUMB_AVATAR					= Environment.getExternalStorageDirectory().toString() + "/cyvato/.avatar/";      
	public static String THUMB_AVATAR_NO_SLASH			= Environment.getExternalStorageDirectory().toString() + "/cyvato/.avatar";      
	/**
	 * Concatenated from PORTAL_URI and "/api/groupshare_request.php" at initialization;
	 * reassigning PORTAL_URI later does not update it.
	 */
	public static String GROUPSHARED_GET_OWNER_ID_API	= CyvaToEnv.PORTAL_URI + "/api/groupshare_request.php";
    public static String DEFAULT_URL 					= "https://portal.example/dav/webdav.php";
    public static String regAPI 						= "https://portal.example/home/index.php";
    public static String IDcheck_API					= "https://portal.example/m/ajax/checkuser.php";
    public static String EMAILcheck_API 				= "https://portal.example/m/ajax/checkemail.php";
    public static String TOS 							= "http://portal.example/m/terms_of_service.html";
	
	/**
	 * Screen metrics start at zero and stay zero until runtime code assigns them, so readers
	 * cannot rely on them before that.
	 */
	public static int			SCREEN_WIDTH			= 0;
	public static int			SCREEN_HEIGHT			= 0;
	public static float			SCREEN_DENSITY			= 0;
	public static boolean		IS_LARGE_SCREEN_SIZE 	= false;

    /**
     * Default text sizes, reassignable at runtime like the screen metrics.
     */
    public static float TITLE_SIZE 						= 28;
    public static float CONTENT_TITLE_SIZE 				= 26;
    public static float CONTENT_TEXT_SIZE 				= 24;
    public static float HINT_SIZE 						= 22;
		
}
