/*
 * Manipulates path and URL strings for the WebDAV client, resolves local file paths, and reports
 * storage sizes. It splits paths, builds a server folder URL from a root HttpURL, strips prefixes
 * and trailing slashes, and decodes URLs. Size reports measure local directories through
 * LocalManipulate, or ask SystemAPI for the quota, and format the numbers with
 * UnitUtils.convertUnit. getAllSize first reloads the domain settings into CyvaToEnv from
 * DataBaseHelper.
 */
package com.cyvato.android.util;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.cyvato.android.api.SystemAPI;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.LocalManipulate;
import com.cyvato.android.service.db.DataBaseHelper;
import com.cyvato.android.service.exception.ErrorURLException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.URIException;

public class PathUtils {

	public static final String SDCARD_PATH = "/mnt/sdcard/";
	public static final String SDCARD_PATH_NEW = Environment.getExternalStorageDirectory().toString() + "/";
	public static final String es_path = "/sdcard/";
	public PathUtils() {
	}
	
	/**
	 * For example, "/a/b/c.txt" gives "/a/b". Both "/c.txt" and "c.txt" give "/", because the
	 * slash index is 0 or -1.
	 */
	public static String dirname(String path) {
		int i = path.lastIndexOf("/");

		if (i > 0) {
			return path.substring(0, i);
		} else {
			return "/";
		}
	}

	/**
	 * For example, "/a/b/c.txt" gives "c.txt". A path without a slash is returned unchanged, and
	 * null gives "".
	 */
	public static String filename(String path) {
		int i;

		String aSource = path;
		if (aSource == null) {
			aSource = "";
		}
		i = aSource.lastIndexOf("/");

		if (i >= 0) {
			return aSource.substring(i + 1);
		} else {
			return aSource;
		}
	}
	
	/**
	 * Joins the URL's own URI and path with file through getFolderPath. A URIException is rethrown
	 * wrapped in ErrorURLException.
	 */
	public static String fullURLPath(HttpURL path,String file) throws ErrorURLException{
		
		String aPath = null;
		
		try {
			aPath = PathUtils.getFolderPath(path.getURI(), path.getPath(),
									file);
		} catch (URIException e) {
			throw new ErrorURLException(e);
		}
		return aPath;
	}

	/**
	 * get the server path from root URI and current uri.
	 *
	 * @param aRootUrl, ex: http://host.example/testUrl/
	 * @param aRootPath, ex: /testUrl/
	 * @param aCurrentPath, ex: /testUrl/testFolder/
	 * @return http://host.example/testUrl/testFolder/
	 */
	private static String getFolderPath(final String aRootUrl, final String aRootPath, final String aCurrentPath) {
		final String aHeadLess = noHeadURI(aRootPath, aCurrentPath);

		String aRootWs = aRootUrl;
		String aPathWs = aHeadLess;

		if (aRootWs.endsWith("/")) {
			aRootWs = aRootUrl.substring(0, (aRootUrl.length() - 1));
		}

		if (!aPathWs.startsWith("/")) {
			aPathWs = "/" + aHeadLess;
		}

		return aRootWs + aPathWs;
	}
	/**
	 * For example, root "/testUrl/" with "/testUrl/testFolder/" gives "testFolder/". A URI that
	 * does not start with the root is returned as is.
	 */
	public static String noHeadURI(String aRootPath, String aURI) {

		String aRet = aURI;

		if (aURI.startsWith(aRootPath)) {
			aRet = aURI.substring(aRootPath.length(), aURI.length());
		}

		return aRet;
	}
	
	/**
	 * Decodes percent escapes and '+' as UTF-8. The input comes back unchanged if the encoding is
	 * reported unsupported.
	 */
	public static String decoderUrl(String path) {
		String tmp = path;
		try {
			tmp = URLDecoder.decode(path, "UTF-8");
		}catch (UnsupportedEncodingException e) {}
		return tmp;
	}
	
	/**
	 * Returns only the path part of the URL, parsed as HTTPS when AppUtils.isSecureProtocol says
	 * so. If parsing fails, it returns "/".
	 */
	public static String headUri(String aURL) {
		String aPath = "/";
		try {

			HttpURL aHttpURL;
			if (AppUtils.isSecureProtocol(aURL)) {
				aHttpURL = new HttpsURL(aURL);
			} else {
				aHttpURL = new HttpURL(aURL);
			}

			aPath = aHttpURL.getPath();
		} catch (URIException e) {
		}

		return aPath;
	}
	public static String noLastSlashUrl(String aURL) {

		String aRetURL;
		if (aURL.endsWith("/")) {
			aRetURL = aURL.substring(0, (aURL.length() - 1));
		} else {
			aRetURL = aURL;
		}

		return aRetURL;
	}
	
	public static String paserPathFromFileManager(Activity aActivity,
			String aPath) {

		// cut the path from a known SD card prefix, otherwise resolve it as a content uri
		String aDestPath = "";
		int aIndex = aPath.indexOf(SDCARD_PATH);
		if (aIndex != -1) {
			aDestPath = aPath.substring(aIndex);
		} else {
			aIndex = aPath.indexOf(SDCARD_PATH_NEW);
			if (aIndex != -1) {
				aDestPath = aPath.substring(aIndex);
			}else{
				aIndex = aPath.indexOf(es_path);
				if (aIndex != -1) {
					aDestPath = aPath.substring(aIndex);
				}else{
					Uri aUri = Uri.parse(aPath);
					aDestPath = getRealPathFromURI(aActivity, aUri);
				}
			}
		}
		return aDestPath;
	}
	
	/**
	 * Reads the MediaStore DATA column of the first row. The result is null when the query returns
	 * no cursor or no rows.
	 */
	private static String getRealPathFromURI(Activity aActivity, Uri aContentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		String aResult = null;
		Cursor cursor = aActivity.managedQuery(aContentUri, proj, null, null,
				null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst()) {
				aResult = cursor.getString(column_index);
			}
		}
		return aResult;
	}
	
	public static String getAllocatedSize() {
		LocalManipulate aLocal = LocalManipulate.newInstance();
		File aAppDir = new File(aLocal.getRootPath());

		return UnitUtils.convertUnit(aLocal.getDirSize(aAppDir));
	}

	/**
	 * Creates the cache and thumbnail directories if they are missing, then reports their combined
	 * size.
	 */
	public static String getCacheSize() {
		LocalManipulate aLocal = LocalManipulate.newInstance();
		File aCacheDir = new File( CyvaToEnv.CYVATO_LOCAL_CACHE);
		File aThumbDir = null;
		if( !aCacheDir.exists() ) {
			aCacheDir.mkdirs();
		}

		long aSize = aLocal.getDirSize(aCacheDir);
		
		aThumbDir = new File( CyvaToEnv.THUMB_LOCATION );
		if( !aThumbDir.exists() ) {
			aThumbDir.mkdirs();
		}

		aSize += aLocal.getDirSize(aThumbDir);

		return UnitUtils.convertUnit(aSize);
	}
	
	public static String getAllSize() {
		String allsize = null;
		String aboxsize = null;
		String phoneNum = CyvaToSiteInfo.PHONE_NUM;
		String password = CyvaToSiteInfo.PASSWORD;
		
		HashMap<String, Object> temp = new HashMap<String, Object>();
		// Reloads the domain settings into CyvaToEnv before the SystemAPI calls.
		temp = DataBaseHelper.getInstance().GetDomainInfo();
		// Overwrites these CyvaToEnv fields with the stored domain values before the SystemAPI
		// calls below.
		CyvaToEnv.CYVATO_URL = temp.get("CYVATO_URL").toString();
		CyvaToEnv.GATEWAY_PATH = temp.get("GATEWAY_PATH").toString();
		CyvaToEnv.GATEWAY_URL = temp.get("GATEWAY_URL").toString();
		CyvaToEnv.PORTAL_URI = temp.get("PORTAL_URI").toString();
		CyvaToEnv.PORTAL_URI_6GFREE = temp.get("PORTAL_URI_6GFREE").toString();
		CyvaToEnv.THUMB_DAV = temp.get("THUMB_DAV").toString();
		try {
			aboxsize = UnitUtils.convertUnit(Long.parseLong(SystemAPI.getInstance().getUserUsed()));
			allsize = UnitUtils.convertUnit(Long.parseLong(SystemAPI.getInstance().getUserQuota()));
		}catch (Exception e) {
			Log.w("debug_tag", "error :" + e.getMessage());
		}

		// Formats as "used of quota". If a call or parse fails, the values not yet set stay null,
		// and string concatenation prints them as "null".
		return aboxsize + " of " + allsize;
	}
	
	
}
