/*
 * Client for the portal's HTTP API, plus a few device and hashing helpers. Each network call
 * builds its parameters and sends them either as a GET query or as a POST of tag/value JSON
 * objects, then reads a JSON reply. The network calls log and swallow exceptions, returning an
 * empty string or false instead. POST calls put their parallel key and value lists through
 * DataWrapper, which uses ObjectWrapper for each pair, and MakePostRequest sends the array through
 * HttpToolkit. Most calls get the current account from getUserId, which may itself make a network
 * lookup when the stored username is an email.
 */
package com.cyvato.android.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import com.cyvato.android.HttpToolkit;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CyvaTo system 的 API 類別。
 */
public class SystemAPI {

	/**
	 * Log tag shared by every log call in the class.
	 */
	private final static String tag = "SystemAPI";

	/**
	 * Created on the first getInstance call and dropped by reset, so the next getInstance builds a
	 * new object and re-runs the URL field initializers from CyvaToEnv.PORTAL_URI.
	 */
	private static SystemAPI instance = null;

	private String avatarAPI = CyvaToEnv.PORTAL_URI
			+ "/api/avatar_request.php";

	/**
	 * POST target for setDevice and updateJob, and the base of the GET acknowledgement URL.
	 */
	private String GCMAPI = CyvaToEnv.PORTAL_URI + "/api/gcm_request.php";
	
	/**
	 * Used in place of GCMAPI when a message id starts with "all".
	 */
	private String PN2ALL_API = CyvaToEnv.PORTAL_URI       + "/api/pn2all_request.php";
	
	private String quotaAPI = CyvaToEnv.PORTAL_URI	+ "/api/used.php";

	/**
	 * Ends with "action=", so callers append an action name and then further "&name=value" pairs.
	 */
	private String UserInfoAPI = CyvaToEnv.PORTAL_URI
										+ "/api/user_info_request.php?action=";
	/**
	 * Relative path: unRegistGCM prepends PORTAL_URI and appends the hash key, so "k1" gives
	 * PORTAL_URI + "...&hashKey=k1".
	 */
	private String unRegistGcmAPI = "/api/gcm_request.php?action=delDevice&hashKey=" ;
	/**
	 * 建構子，singleton pattern。
	 */
	public SystemAPI() {
	}

	/**
	 * 取得 SystemAPI instance。
	 * 
	 * @return SystemAPI instance
	 */
	public static SystemAPI getInstance() {
		if (instance == null) {
			instance = new SystemAPI();
		}
		return instance;
	}

	/**
	 * 重設 instance。
	 */
	public static void reset() {
		if (instance != null) {
			instance = null;
		}
	}

	/**
	 * 取得 avatar URL。
	 * 
	 * @return avatar URL
	 */
	public String getAvatarAPI() {
		// getUserId may make a blocking network lookup before the URL is built.
		String userId  = getUserId();
		// No request is made; for user id "u123" the result is PORTAL_URI + "/avatar/u123".
		String API = CyvaToEnv.PORTAL_URI
				+ "/avatar/" + userId;
		
		return API;
	}

	/**
	 * 提交 user avatar，伺服器將回傳訊息。
	 * 
	 * @return avatar URL，失敗時為空字串
	 */
	public String avatarSubmit() {
		String userId  = getUserId();

		String API = avatarAPI;
		String rt = "";
		String avatarURL = "";
		
		//### POST data ###
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		
		//step1 : data wrapping
		keys.add("action");
		values.add("put");
		keys.add("userId");
		values.add(userId);
		
		try {
			//step2 : make JSON array
			JSONArray array = new JSONArray();
			array = DataWrapper(keys, values);
			
			//step3 : make the request
			rt = MakePostRequest(API, array);
			rt = rt.trim();
			
			//step4 : parse the result to get "status"
			try {
				JSONObject status = new JSONObject(rt);
				// The status is matched with contains, so any value holding "success" counts; a
				// reply without an "avatar" key makes getString throw, and the inner catch returns
				// "".
				rt = "" + status.getString("status");
				if (rt.contains("success")) {
					avatarURL  = "" +  status.getString("avatar");
					rt = avatarURL;
				} else {
					rt = "";
				}
			} catch (Exception ex) {
				Log.w(tag, "拆解 JSON 失敗, " + ex.getMessage());
				rt = "";
			}
			
		} catch (Exception e) {
			Log.w(tag , "submit avatar failed, " + e.getMessage());
			rt = "";
		}
		
		return rt;
	}
	
	public boolean sendRegID(String hashKey , String regId){
		boolean ret = false;
		
		String userId  = getUserId();
		String API = GCMAPI;
		String rt = "";
		
		// Only an exact empty string stops the request here.
		if ("".equals(regId)){
			Log.w(tag , "regId 空白, 放棄 send request");
			return ret;
		}
		
		Log.d(tag , "submit gcm regId = " + regId);

		//### POST Data ###
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		
		// step1 : data wrapping
		keys.add("action");
		values.add("setDevice");
		keys.add("hashKey");
		values.add(hashKey);
		keys.add("deviceId");
		values.add(regId);
		keys.add("userId");
		values.add(userId);
		
		try {
			//step2 : make JSON array
			JSONArray array = new JSONArray();
			array = DataWrapper(keys, values);
			
			//step3 : make request
			rt = MakePostRequest(API, array);
			rt  = rt.trim();
			
			//step4 : parse result
			if (new JSONObject(rt).getString("status").contains("success")) {
				ret = true;
			} 				
			
		} catch (Exception e) {
			Log.w(tag , "紀錄 regId 失敗, " + e.getMessage());
		}
		
		return ret;
	}
	
	public boolean sendMsgACKByGet(String hashKey ,String msgId){
		boolean ret = true;
		
		Log.i(tag, "msgId:" +msgId );
		
		
		String API = GCMAPI;
		// The "all" prefix sends the acknowledgement to the broadcast endpoint with the prefix
		// removed; "all42" becomes msgId "42" posted to PN2ALL_API.
		if (msgId.startsWith("all")) {
			msgId = msgId.replaceFirst("all", "");
			API = PN2ALL_API;
		}
		
		Log.i(tag, "msgId:" +msgId );
		Log.i(tag, "API:" +API );
		
		// hashKey and msgId go into the query as given, without URL encoding, so they must already
		// be query-safe.
		API = API + String.format("?action=updateJob&hashKey=%s&msgId=%s" ,
				hashKey , msgId );
		
		try {
			String responseBody = "";
			HttpToolkit tk = new HttpToolkit();
			responseBody = tk.httpGet(API);
			// The status code is only logged; the result depends on the body's "status" field
			// alone.
			int statusCode = tk.statusCode;
			
			Log.d(tag, "response : " + responseBody);
			Log.d(tag, "status Code " + statusCode);
			
			if (new JSONObject(responseBody).getString("status")
					.contains("success")) {
				ret = true;
			} else {
				ret = false;
			}
		} catch (Exception e) {
			Log.i(tag , "訊息 ACK 失敗, " + e.getMessage());
			ret = false;
		}
		
		return ret;
	}
	
	
	
	
	public boolean sendMsgACK(String hashKey ,String msgId){
		boolean ret = false;
		
		String userId  = getUserId();
		String API = GCMAPI;
		  
		Log.i(tag, msgId);
		
		// Same "all" prefix rule as sendMsgACKByGet, here for the POST form of updateJob.
		if (msgId.startsWith("all")) {
			msgId = msgId.replaceFirst("all", "");
			API = PN2ALL_API;
		}
		
		Log.i(tag, msgId);
		Log.i(tag, API);
		
		String rt = "";
		
		//### POST Data ###
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		
		//step1 : data wrapping
		keys.add("action");
		values.add("updateJob");
		keys.add("hashKey");
		values.add(hashKey);
		keys.add("msgId");
		values.add(msgId);
		
		try {
			//step2 : make the JSON array
			JSONArray array = new JSONArray();
			array = DataWrapper(keys, values);
			
			//step3 : make request
			rt = MakePostRequest(API, array);
			rt = rt.trim();
			
			
			
			//step4 : parse the result
			if (new JSONObject(rt).getString("status").contains("success")) {
				ret = true;
			} else{
				ret = false;
			}
				
		} catch (Exception e) {
			Log.w(tag,"訊息 ACK 失敗, " + e.getMessage());
		}
		
		return ret;
	}
	
	
	public boolean unRegistGCM(String hashkey){
		boolean ret = false;

		String rt = "";
		// hashkey is appended unencoded to the query.
		String API = CyvaToEnv.PORTAL_URI + unRegistGcmAPI + hashkey;
		Log.i(tag, "unRegistGCM api: " + API);
		
		try {
			String responseBody = "";
			HttpToolkit tk = new HttpToolkit();
			responseBody = tk.httpGet(API);
			int statusCode = tk.statusCode;
			Log.d(tag, "response : " + responseBody);
			Log.d(tag, "status Code " + statusCode);
			
			rt = responseBody;
			// A non-JSON body or a missing "status" throws and leaves ret false.
			if (new JSONObject(rt).getString("status").contains("success")) {
				ret = true;
			} else {
				ret = false;
			}
		} catch (Exception e) {
			Log.i(tag , "訊息 取消註冊GCM 失敗, " + e.getMessage());
		}
		
		return ret;
	}
	/**
	 * 取得目前使用者帳號空間總量。
	 * 
	 * @return 空間總量
	 */
	public String getUserQuota() {
		// Reads the "quota" field of the used.php reply.
		return getUserSpace("quota");
	}
	
	/**
	 * 取得目前使用者使用空間部分。
	 * 
	 * @return 空間用量
	 */
	public String getUserUsed() {
		// Reads the "size" field of the used.php reply.
		return getUserSpace("size");
	}
	
	/**
	 * 取得使用者空間資訊。
	 * 
	 * @param target 空間資訊，用量或總量
	 * 
	 * @return 空間量
	 */
	public String getUserSpace(String target) {
		String userId = getUserId();

		String rt = "";
		String API = quotaAPI;
		
		//### POST data ###
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		
		// step1 : data wrapping
		keys.add("username");
		values.add(userId);

		try {
			//step2 : make JSON array
			JSONArray array = new JSONArray();
			array = DataWrapper(keys, values);

			//step3 : make the request
			rt = MakePostRequest(API, array);
			rt = rt.trim();

			//step4 : parse the result 
			try {
				JSONObject status = new JSONObject(rt);
				// toString accepts a numeric or a string field; a missing target key throws, and
				// the catch returns "".
				rt = "" + status.get(target).toString();
			} catch (Exception ex) {
				Log.w(tag, "拆解 JSON 失敗, " + ex.getMessage());
				rt = "";
			}
			
		} catch (Exception e) {
			// If this catch is reached, rt keeps the value it had before the failure rather than
			// being reset.
			Log.w(tag , "取得空間總量失敗, " + e.getMessage());
		}
		
		return rt;
	}
	
	public String getUserNickname(String userId){
		String rt = "";
		
		try {
			// userId is appended unencoded, unlike the email lookups that use URLEncoder.
			String URL  = UserInfoAPI + "getUserNickname" + "&userId=" +userId; 
			String response  = MakeRequest(URL);
			try {
				JSONObject status = new JSONObject(response);
				String type = status.getString("status");
				// Exact equality is required here, while the GCM calls accept any status
				// containing "success".
				if ("success".equals(type)) {
					rt = status.getString("message");
				} else {
					Log.w(tag,"status = "+  type);
				}
			} catch (Exception ex){
				Log.w(tag , "解析 JSON 失敗, " + ex.getMessage());
			}
			
		} catch (Exception e) {
			Log.w(tag , "取得 nickname 失敗, " + e.getMessage());
		}
		
		return rt;
	}
	
	public String getUserEmail(String userId) {
		String rt = "";

		try {
			String URL = UserInfoAPI + "getUserEmail" + "&userId=" + userId;
			String response = MakeRequest(URL);

			try {
				JSONObject status = new JSONObject(response);
				String type = status.getString("status");
				if ("success".equals(type)) {
					rt = status.getString("message");
				} else {
					Log.w(tag, "status = " + type);
				}
			} catch (Exception ex) {
				Log.w(tag, "解析 JSON 失敗, " + ex.getMessage());
			}
		} catch (Exception e) {
			Log.w(tag, "取得使用者信箱失敗, " + e.getMessage());
		}

		return rt;
	}
	
	public String getUserIdByEmailEX(String userEmail) {
		String userId = "";
		try {
			// The email is URL-encoded in UTF-8 so characters such as "@" and "+" survive the
			// query.
			String url = UserInfoAPI + "getUserIdByEmail" + "&userEmail="
					+ URLEncoder.encode(userEmail, "UTF-8");

			String response = MakeRequest(url);
			try {
				JSONObject status = new JSONObject(response);
				String type = status.getString("status");
				if ("success".equals(type)) {
					userId = status.getString("message");
				} else {
					Log.w(tag, "status = " + type);
				}
			} catch (Exception ex) {
				Log.w(tag, "解析 JSON 失敗, " + ex.getMessage());
			}
		} catch (Exception e) {
			Log.w(tag, "取得使用者帳號失敗, " + e.getMessage());
		}
		
		return userId;
	}
	
	public boolean isPaidUser(String userId) {
		boolean isPaidUser = false;

		String rt = "";
		try {
			String url = UserInfoAPI + "isPaidUser" + "&userId="
					+ userId;
			String response = rt;
			try {
				JSONObject status = new JSONObject(response);
				String type = status.getString("status");
				if ("success".equals(type)) {
					isPaidUser = status.getBoolean("message");
				} else {
					isPaidUser = false;
					Log.w(tag, "status = " + type);
				}
			} catch (Exception ex) {
				Log.w(tag, "解析 JSON 失敗, " + ex.getMessage());
			}
		} catch (Exception e) {
			Log.w(tag, "取得付費狀態失敗, " + e.getMessage());
		}

		return isPaidUser;
	}
	
	/**
	 * 依據信箱取得使用者帳號。
	 * 
	 * @param email
	 * 
	 * @return 使用者帳號
	 */
	public String getUserIdByEmail(String email) {
		String rt = "";

		try {
			String URL = CyvaToEnv.PORTAL_URI
					+ "/api/uid.php?email=" + URLEncoder.encode(email, "UTF-8");

			// After encoding, any remaining "+" stands for a space, so spaces reach the server as
			// %2B, a literal plus, rather than being decoded as spaces.
			URL = URL.replace("+", "%2B");
			// The trimmed raw body is returned as the user id, without JSON parsing; on failure
			// the result is "".
			rt = MakeRequest(URL);
		} catch (Exception e) {
			Log.w(tag, "取得 userId 失敗, " + e.getMessage());
		}
		
		return rt;
	}
	
	/**
	 * 依據帳號取得使用者信箱。
	 * 
	 * @param username
	 * 
	 * @return 使用者信箱
	 */
	public String getUserEmailById(String username) {
		String rt = "";

		try {
			String URL = CyvaToEnv.PORTAL_URI
					+ "/api/uemail.php?username=" + username;
			
			// username is appended unencoded and the raw trimmed body is returned.
			rt = MakeRequest(URL);
		} catch (Exception e) {
			Log.w(tag, "取得 user email 失敗, " + e.getMessage());
		}
		
		return rt;
	}
	
	/**
	 * 取得目前使用者帳號。
	 * 
	 * @return 使用者帳號
	 */
	public String getUserId() {
		String userId = CyvaToSiteInfo.USERNAME;

		// A username containing "@" is treated as an email and resolved through uid.php; if that
		// lookup fails, the user id becomes "".
		if (userId.lastIndexOf("@") != -1) {
			userId = getUserIdByEmail(userId);
		}
		
		return userId;
	}
	
	/**
	 * 檢查網路連線狀態。
	 * 
	 * @param context
	 *            Context instance
	 * @return true 為有網路狀態；false 為無網路狀態
	 */
	public boolean isConnected(Context context) {
		boolean status = false;

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, which leaves status
		// false.
		NetworkInfo info = cm.getActiveNetworkInfo();

		if (info != null) {
			if (info.isAvailable()) {
				status = true;
			}
		}

		return status;
	}

	/**
	 * 取得裝置 ANDROID_ID。
	 * 
	 * @param context
	 *            Context instance
	 * @return ANDROID_ID
	 */
	public String getAndroidID(Context context) {
		String androidID = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);

		return androidID;
	}

	/**
	 * 取得 device 的 MAC address。 <br>
	 * 
	 * 使用時 Wi-Fi 必需為開啟狀態，否則會無法取得。
	 * 
	 * @return MAC address of the device
	 */
	public String getMacAddress(Context context) {
		String rt = "";
		try {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// Any exception, such as a missing Wi-Fi service, is caught and the result stays "".
			rt = wifiInfo.getMacAddress();
		} catch (Exception e) {
			Log.w(tag, "取得 address 失敗, " + e.getMessage());
		}

		return rt;
	}

	/**
	 * 取得 MD5 hash。
	 * 
	 * @param payload
	 *            string for computing
	 * @return MD5 hash
	 */
	public String getMD5(String payload) {
		String rt = "";

		try {
			MessageDigest mdEnc = MessageDigest.getInstance("MD5");

			// getBytes uses the platform default charset, so the digest depends on that encoding
			// for non-ASCII input.
			mdEnc.update(payload.getBytes());
			byte[] md5 = mdEnc.digest();
			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < md5.length; i++) {
				// Each byte is masked to 0..255 and written as hex with no padding, so byte 0x0A
				// adds "a" rather than "0a" and the result can be shorter than 32 characters.
				sb.append(Integer.toHexString(0xFF & md5[i]));
			}
			rt = sb.toString();
		} catch (Exception e) {
			Log.w(tag, "取得 MD5 hash 失敗, " + e.getMessage());
		}

		return rt;
	}

	/**
	 * 取得 CRC value。
	 * 
	 * @param payload
	 *            string for computing
	 * @return CRC value
	 */
	public String getCRC(String payload) {
		String rt = "";

		try {
			CRC32 CRC = new CRC32();

			CRC.update(payload.getBytes());
			// getValue is an unsigned 32-bit value written in decimal, up to 10 digits.
			rt = "" + CRC.getValue();
			// Keeps at most the first 8 digits: 4294967295 becomes "42949672", while "12345" stays
			// as it is.
			rt = rt.substring(0, Math.min(8, rt.length()));
		} catch (Exception e) {
			Log.w(tag, "取得 checksum 失敗, " + e.getMessage());
		}

		return rt;
	}

	
	private String MakeRequest(String URL) {
		String API = URL;
		String rt = "";
		try {
			int count = 0;
			int statusCode = -1;
			String responseBody = "";
			HttpToolkit tk = new HttpToolkit();
			// retry up to 3 times while no status code is available
			while (statusCode == -1 && count < 3) {
				// The same toolkit is reused on each attempt, and only the body from the last
				// attempt is kept.
				responseBody = tk.httpGet(API);
				statusCode = tk.statusCode;
				count++;
			}

			Log.d(tag, "response : " + responseBody);
			Log.d(tag, "status Code " + statusCode);

			// Returns the body even when the status code stays -1 after three attempts; an
			// exception gives "".
			rt = responseBody.trim();
		} catch (Exception ex) {
			Log.w(tag, "backup plan failed : " + ex.getMessage());
		}
		
		return rt;
	}
	
	/**
	 * Make a http post request with json array of {tag, value} objects.
	 * 
	 * @param url
	 *            api
	 * @param array
	 *            JSONArray of post params.
	 * @return request result
	 */
	public String MakePostRequest(String url, JSONArray array) {
		String API = url;
		String rt = "";
		
		try {
			
			String response = "";
			HttpToolkit tk = new HttpToolkit();
			// The array is sent as multipart POST data; the status code is only logged, and
			// callers parse the returned body themselves.
			response = tk.send_post_multi(API, array);
			int statusCode = tk.statusCode;

			Log.d(tag, "response : " + response);
			Log.d(tag, "status Code " + statusCode);

			rt = response;
		} catch (Exception e) {
			Log.w(tag , "streaming post request failed, " + e.getMessage());
		}
		
		return rt;
	}
	
	/**
	 * Data wrapping function based by stream multi part solution.
	 * 
	 * @param keys
	 * @param values
	 * @return JSONArray
	 */
	private JSONArray DataWrapper(ArrayList<String> keys, ArrayList<String> values) {
		JSONArray array = new JSONArray();
		
		//check the # of keys and values
		if (keys.size() == values.size()) {
			//wrapping the param with for streaming format
			try {
				// Pairs are matched by index, so keys and values must be added in the same order.
				for (int index = 0 ; index < keys.size() ; index++) {
					String key = keys.get(index);
					String value = values.get(index);
					JSONObject object = ObjectWrapper(key, value);
					array.put(object);
				}
			} catch (Exception e) {
				Log.w(tag, "封裝過程出現問題, " + e.getMessage());
			}
		} else {
			String rt = "" + keys.size() + ", value = " + values.size();
			Log.w(tag, "警告, 資料與標籤數量不一致, 停止 JSON Array 封裝, key = " + rt);
		}
		
		return array;
	}
	
	/**
	 * Each pair becomes {"tag": key, "value": value}; with a null value, JSONObject.put removes
	 * the key, so the object holds only "tag".
	 */
	private JSONObject ObjectWrapper(String key , String value){
		 String tagKey = "tag";
		 String valueKey = "value";
		    
		 JSONObject object = new JSONObject();
		 try {
			 object.put(tagKey, key);
			 object.put(valueKey, value);
		 } catch (Exception e) {
			 Log.w(tag, "JSONObject 封裝失敗, " + e.getMessage());
		 }

		 return object;
	}
}
