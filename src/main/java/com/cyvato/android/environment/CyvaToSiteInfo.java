/*
 * Mutable static fields shared process-wide for the current site's address, account credentials,
 * list sort code and user preferences; Strings start empty and LIST_SORT starts at 0, which
 * SiteEnum.toSortType maps to BY_NAME.
 */
package com.cyvato.android.environment;

public class CyvaToSiteInfo {
	
    public static String ID                   			= "";
    public static String URL                  			= "";
    public static String PHONE_NUM            			= "";
    public static String USERNAME             			= "";
    public static String PASSWORD             			= "";
    public static int 	 LIST_SORT             			= 0;
    public static boolean ANIMATION_STATE				= true;
    public static String PRODUCT_NAME					= "";
    public static boolean TRANSMISSION_ALERT_STATE = true;
    public static long TRANSMISSION_ALERT_FILES_SIZE 	= 0;

}
