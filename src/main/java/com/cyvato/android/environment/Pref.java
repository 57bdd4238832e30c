/*
 * Declares names for stored settings, each value being a string equal to its own field name.
 */
package com.cyvato.android.environment;

public class Pref {
	public final static String pref = "pref";
	public final static String pref_db = "pref_db";
	
	// setting's sharedpreferences value
	public static final String pref_wifi_upload = "pref_wifi_upload";
	public static final String pref_transmission = "pref_transmission";
	public static final String pref_sizelimit = "pref_sizelimit";
	public static final String pref_sorting = "pref_sorting";
	public static final String pref_animation = "pref_animation";
	public static final String pref_music_loop = "pref_music_loop";
	public static final String pref_video_player = "pref_video_player";
	public static final String pref_file_browser = "pref_file_browser";
	public static final String pref_photo_upload = "pref_photo_upload";
	public static final String pref_share_notify = "pref_share_notify";
	public static final String pref_avatar_path = "pref_avatar_path";
	public static final String pref_avatar_version = "pref_avatar_version";
	public static final String pref_avatar_check_date = "pref_avatar_check_date";
}
