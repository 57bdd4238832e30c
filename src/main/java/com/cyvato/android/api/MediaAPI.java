package com.cyvato.android.api;

import android.util.Log;

import com.cyvato.android.HttpToolkit;
import com.cyvato.android.environment.CyvaToEnv;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CyvaTo media API: asks the portal for a playable (authenticated) URL of a stored file.
 * The reply is plain text: the URL, or the portal's error text ("Source Size Over Limit",
 * "Convert Server Busy", ...).
 */
public class MediaAPI {

	private final static String tag = "MediaAPI";

	private static MediaAPI instance = null;

	private String mediaAPI = CyvaToEnv.PORTAL_URI + "/api/media_request.php";

	public static MediaAPI getInstance() {
		if (instance == null) {
			instance = new MediaAPI();
		}
		return instance;
	}

	public static void reset() {
		instance = null;
	}

	/**
	 * @param dir folder of the file, a WebDAV URL or a path below the WebDAV root
	 * @return stream URL or error text; "" when the portal did not answer
	 */
	public String getAudioStreamUrl(String user, String dir, String fileName) {
		String url = mediaAPI + "?action=getAudioStreamUrl&userId=" + encode(getUserId(user)) + "&dir="
				+ encode(davPath(dir)) + "&fileName=" + encode(fileName);
		HttpToolkit tk = new HttpToolkit();
		String rt = "";
		int count = 0;
		// retry up to 3 times while no status code is available
		while (tk.statusCode == -1 && count < 3) {
			rt = tk.httpGet(url);
			count++;
		}
		return rt.trim();
	}

	/**
	 * Video stream URL, asked by POST; same reply as getAudioStreamUrl.
	 */
	public String getStreamUrlPost(String user, String dir, String fileName) {
		JSONArray array = new JSONArray();
		try {
			array.put(new JSONObject().put("tag", "action").put("value", "getVideoStreamUrl"));
			array.put(new JSONObject().put("tag", "userId").put("value", getUserId(user)));
			array.put(new JSONObject().put("tag", "dir").put("value", davPath(dir)));
			array.put(new JSONObject().put("tag", "fileName").put("value", fileName));
		} catch (Exception e) {
			Log.w(tag, "封裝失敗, " + e.getMessage());
		}
		return new HttpToolkit().send_post_multi(mediaAPI, array).trim();
	}

	/**
	 * Whether the HLS playlist at url can be played yet.
	 */
	public boolean checkStreamStatus(String userId, String url) {
		HttpToolkit tk = new HttpToolkit();
		String body = tk.httpGet(url);
		return tk.statusCode == 200 && body.contains("#EXTM3U");
	}

	private String getUserId(String user) {
		if (user != null && user.contains("@")) {
			return SystemAPI.getInstance().getUserIdByEmail(user);
		}
		return user;
	}

	// "https://host/dav/webdav.php/Music/" -> "/Music/"
	private static String davPath(String dir) {
		int i = dir.indexOf("/dav/webdav.php");
		return (i == -1) ? dir : dir.substring(i + "/dav/webdav.php".length());
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
