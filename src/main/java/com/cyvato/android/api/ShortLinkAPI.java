/*
 * Wraps the portal's public-share endpoint so the app can create, list, update and delete short
 * links for the signed-in user. Each public operation first resolves a user id through getUserId,
 * builds parallel key and value lists, and turns them into a JSON array of tag/value pairs with
 * DataWrapper and ObjectWrapper. It posts that array through MakePostRequest and reads a status or
 * item fields from the JSON reply. Failures are logged and turned into false, an empty list or an
 * empty object rather than thrown. One shared instance is reached through getInstance and dropped
 * by reset.
 */
package com.cyvato.android.api;

import android.util.Log;

import com.cyvato.android.HttpToolkit;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;

import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShortLinkAPI {
	/**
	 * Built once per instance from PORTAL_URI, so only an instance created after reset sees a
	 * changed portal address.
	 */
	String ShortURL_API = CyvaToEnv.PORTAL_URI+"/api/publicshare_request.php";
	private static final String tag = "ShortLinkAPI";
	
	/**
	 * Sends a GET listing request and returns true only when the trimmed reply is empty;
	 * MakeRequest also yields "" when every attempt throws, so a failed request also gives true.
	 */
	public Boolean svType() {
		String UserID =  getUserId();
		String inittXAPI = ShortURL_API + "?action=getPublicShareManagerList&userId="+UserID;
		String tempString = MakeRequest(inittXAPI);
		if ("".equals(tempString))
			return true;
		else
			return false;
	}
	
	/**
	 * Posts a deleteByToken request for one token and succeeds only when the first object of the
	 * reply's "items" array has status "Delete successed".
	 */
	public Boolean removeShortURL(String target) {
		String UserID =  getUserId();
		String dataXAPI = ShortURL_API;
		
		// Data 封裝
		ArrayList<String> LocalKey = new ArrayList<String>();
		ArrayList<String> LocalValue = new ArrayList<String>();
		LocalKey.add("action"); LocalValue.add("deleteByToken");
		LocalKey.add("userId"); LocalValue.add(UserID);
		LocalKey.add("token"); LocalValue.add(target);
		
		JSONArray dataArray = DataWrapper(LocalKey, LocalValue);
		// MakePostRequest returns "" after an exception, which makes the JSON parse below throw
		// and the result false.
		String dataSrc = MakePostRequest(dataXAPI, dataArray).trim();
		
		Boolean status;
		try {
			JSONObject jsonObj = new JSONObject(dataSrc);
			String jsonString = jsonObj.getString("items");
			JSONArray jsonArray = new JSONArray(jsonString);
			// Only the first entry is checked; an empty "items" array throws here and is reported
			// as false.
			JSONObject object1 = jsonArray.getJSONObject(0);
			String temp = object1.getString("status");
			if ("Delete successed".equals(temp)) status = true;
			else status = false;
		} catch (Exception jsonErr) {
			Log.w(tag, "取得 JSON 物件失敗, " + jsonErr.getMessage());
			status = false;
		}
		
		return status;
	}
	
	/**
	 * Posts an updateByToken request that always carries the deadline; unlike delete, success is
	 * read from the "property" object, whose status must be "Update successed".
	 */
	public Boolean updateShortURL(String target, String deadline){
		String UserID =  getUserId();
		String dataXAPI = ShortURL_API;
		
		// Data 封裝
		ArrayList<String> LocalKey = new ArrayList<String>();
		ArrayList<String> LocalValue = new ArrayList<String>();
		LocalKey.add("action"); LocalValue.add("updateByToken");
		LocalKey.add("userId"); LocalValue.add(UserID);
		LocalKey.add("token"); LocalValue.add(target);
		LocalKey.add("deadline"); LocalValue.add(deadline);
		
		JSONArray dataArray = DataWrapper(LocalKey, LocalValue);
		String dataSrc = MakePostRequest(dataXAPI, dataArray).trim();
		
		Boolean status;
		try {
			JSONObject jsonObj = new JSONObject(dataSrc);
			
			JSONObject object1 = jsonObj.getJSONObject("property");
			String temp1 = object1.getString("status");
			if ("Update successed".equals(temp1)) status = true;
			else status = false;
		} catch (Exception jsonErr) {
			Log.w(tag, "取得 JSON 物件失敗, " + jsonErr.getMessage());
			status = false;
		}
		
		return status;
	}
	
	/**
	 * A value of exactly one space means "leave unchanged": that field is left out of the request,
	 * so passing " " for both sends only action, userId and token.
	 */
	public Boolean updateShortURL(String target, String deadline, String passwd) {
		String UserID =  getUserId();
		String dataXAPI = ShortURL_API;
		
		// Data 封裝
		ArrayList<String> LocalKey = new ArrayList<String>();
		ArrayList<String> LocalValue = new ArrayList<String>();
		LocalKey.add("action"); LocalValue.add("updateByToken");
		LocalKey.add("userId"); LocalValue.add(UserID);
		LocalKey.add("token"); LocalValue.add(target);
		
		if (!" ".equals(deadline)) {
			LocalKey.add("deadline");
			LocalValue.add(deadline);
		}
		
		if (!" ".equals(passwd)) {
			LocalKey.add("pwd");
			LocalValue.add(passwd);
		}
		
		JSONArray dataArray = DataWrapper(LocalKey, LocalValue);
		String dataSrc = MakePostRequest(dataXAPI, dataArray).trim();
		
		Boolean status;
		try {
			JSONObject jsonObj = new JSONObject(dataSrc);
			
			JSONObject object1 = jsonObj.getJSONObject("property");
			String temp1 = object1.getString("status");
			if ("Update successed".equals(temp1)) status = true;
			else status = false;
		} catch (Exception jsonErr) {
			Log.w(tag, "取得 JSON 物件失敗, " + jsonErr.getMessage());
			status = false;
		}
		
		return status;
	}
	
	
	// short_link_label : 連結字串
	// deadline_label : 到期日之字串
	public ArrayList<HashMap<String,Object>> getShortURLList(String short_link_label, String deadline_label){
		JSONObject jsonObj;
		String UserID =  getUserId();
		String dataXAPI = ShortURL_API;
		
		// 取得全部短網址列表
		ArrayList<HashMap<String,Object>> shortLinkList = new ArrayList<HashMap<String,Object>>();
		
		// Data 封裝
		ArrayList<String> LocalKey = new ArrayList<String>();
		ArrayList<String> LocalValue = new ArrayList<String>();
		LocalKey.add("action"); LocalValue.add("getListByUser");
		LocalKey.add("userId"); LocalValue.add(UserID);
		JSONArray dataArray = DataWrapper(LocalKey, LocalValue);
		String dataSrc = MakePostRequest(dataXAPI, dataArray).trim();
		
		try {
			jsonObj = new JSONObject(dataSrc);
			String items = jsonObj.getString("items");
			// Read only to require that the reply has a "status" field; if it is missing, an
			// exception is thrown and an empty list is returned.
			jsonObj.getString("status");
			
			JSONArray arr = new JSONArray(items);
			int len = arr.length();
						
			for (int i = 0; i < len; i++) {
				HashMap<String,Object> tempMap = new HashMap<String,Object>();
				JSONObject object1 = arr.getJSONObject(i);
				// Any missing field throws out to the outer catch, which ends the loop, so the
				// list keeps only the entries read before the bad one.
				String uid_owner = object1.getString("uid");
				String source = object1.getString("sourcePath");
				String token = object1.getString("token");
				String createDate = object1.getString("insertTimeLocal");
				String createDateUTC = object1.getString("insertTimeUtc");
				String deadlineDate = object1.getString("deadlineLocal");
				String shortUrl = object1.getString("shortUrl");
				String shareLimit = object1.getString("shareLimitDays");
				
				// 密碼
				String passwd = object1.getString("pwd").trim();
				// The server can send a JSON null, which getString turns into the text "null"; it
				// is stored as an empty password.
				if ("null".equals(passwd)) passwd = "";
				
				// 處理路徑
				String dir_path = "";
				String file_name = "";
				
				try {
					JSONObject pathObj = FilePathSplit(source);
					dir_path = pathObj.getString("dir_path");
					file_name = pathObj.getString("file_name");
					
					
				} catch (Exception pathErr) {
					Log.w(tag, "拆解 json 失敗, " + pathErr.getMessage());
				}
				
				tempMap.put("SOURCE", source);
				tempMap.put("FILE_NAME", file_name);
				tempMap.put("DIR_PATH", dir_path);
				tempMap.put("OWNER", uid_owner);
				tempMap.put("TARGET", token);
				tempMap.put("CREATE_DATE", createDate);
				tempMap.put("DEADLINE", deadlineDate);
				tempMap.put("SHORTLINK", shortUrl);
				tempMap.put("LIMIT", shareLimit);
				tempMap.put("PASSWORD", passwd);
				
				String shortUrl_title = short_link_label + shortUrl;
				String deadline_title = deadline_label + deadlineDate;
								
				tempMap.put("SHORTLINK_TITLE", shortUrl_title );
				tempMap.put("DEADLINE_TITLE", deadline_title);
				tempMap.put("CHECKBOX", "");
				
				// 排序處理
				long date = 0;
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					date = sdf.parse(createDateUTC).getTime();
				} catch (Exception sortErr) {
					Log.w(tag, "sorting patch failed, "+sortErr.getMessage());
				}
				
				tempMap.put("itemText", file_name);
				tempMap.put("itemPreciseTime", date);
				tempMap.put("itemType", false);
				
				shortLinkList.add(tempMap);
			}
		} catch (Exception jsonErr) {
			Log.w(tag, "取得 JSON 物件失敗, " + jsonErr.getMessage());
		}
		
		return shortLinkList;
		
	}
	
	/**
	 * Posts an "insert" request for the given source path and returns an object with "shortUrl"
	 * and "deadline"; if either property is missing, the object is returned empty or with only
	 * shortUrl.
	 */
	public JSONObject getShortURLAndDeadline(String src) {
		JSONObject jsonObj;
		String UserID =  getUserId();
		String dataXAPI = ShortURL_API;
		
		JSONObject returnObj = new JSONObject();
		
		ArrayList<String> LocalKey = new ArrayList<String>();
		ArrayList<String> LocalValue = new ArrayList<String>();
		LocalKey.add("action"); LocalValue.add("insert");
		LocalKey.add("userId"); LocalValue.add(UserID);
		LocalKey.add("sourcePath"); LocalValue.add(src);
		
		JSONArray dataArray = DataWrapper(LocalKey, LocalValue);
		
		try {
			String dataSrc = MakePostRequest(dataXAPI, dataArray).trim();
			jsonObj = new JSONObject(dataSrc);
			
			JSONObject object1 = jsonObj.getJSONObject("property");
			returnObj.put("shortUrl", object1.getString("shortUrl"));
			returnObj.put("deadline", object1.getString("deadlineLocal"));
		} catch (Exception responseErr) {
			Log.w(tag, "拆解回應字串失敗, " + responseErr.getMessage());
		}
		
		return returnObj;
	}
	
	/**
	 * Splits at the last slash: "/docs/a.txt" gives dir "/docs" and file "a.txt", and "/a.txt"
	 * gives dir "/" and file "a.txt". A path with no slash, such as "a.txt", is used as both dir
	 * and file.
	 */
	public JSONObject FilePathSplit(String path) {
		JSONObject tempResult = new JSONObject();
		
		try {
			String dir_path;
			String file_name;
			// 處理路徑
			int len = path.lastIndexOf("/");
			
			// 有分隔號的狀況下
			if (len != -1) {
				dir_path = path.substring(0, len);
				if ("".equals(dir_path)) dir_path = "/";		// 位於根目錄
				file_name = path.substring(len + 1, path.length());
			} else {
				dir_path = path; file_name = path;
			}

			try {
				tempResult.put("dir_path", dir_path);
				tempResult.put("file_name", file_name);
			} catch (Exception jsonErr) {
				Log.w(tag, "JSON 處理失敗, "+ jsonErr.getMessage());
			}
			
		} catch (Exception e) {
			Log.w(tag, "路徑處理失敗"+ e.getMessage());
		}
		
		return tempResult;
	}
	
	/**
	 * Performs a GET through HttpToolkit and returns the trimmed body, or "" if an exception is
	 * thrown.
	 */
	public String MakeRequest(String request_string) {
		String inittXAPI = request_string;
		String tempString = "";
		
		try {
			int status = -1;
			int count = 0;
			HttpToolkit ht = new HttpToolkit();
			String responseStr = "";
			
			// Repeats the GET while the toolkit's statusCode stays -1, at most three times; the
			// body of the last attempt is the one used.
			while (status == -1 && count < 3) {
				responseStr = ht.httpGet( inittXAPI );
				status = ht.statusCode;
				count++;
			}
			Log.d(tag, "response : " + responseStr);
			Log.d(tag, "status Code " + status);
			tempString = responseStr.trim();
		} catch (Exception e) {
			Log.w(tag, "backup plan failed : " + e.getMessage());
		}
		
		return tempString;
	}
	
	
	/**
	 * Sends one multipart POST with no retry; the status code is only logged and is never checked
	 * before the body is returned.
	 */
	public String MakePostRequest(String request_string, JSONArray dataArray) {
		String inittXAPI = request_string;
		String tempString = "";
		try {
			HttpToolkit ht2 = new HttpToolkit();
			String responseStr = ht2.send_post_multi( inittXAPI , dataArray);
			int status = ht2.statusCode;
			Log.d(tag, "response : " + responseStr);
			Log.d(tag, "status Code " + status);
			tempString = responseStr;
		}  catch (Exception e) {
			Log.w(tag, "streaming post request failed, " + e.getMessage());
		}
		
		return tempString;
	}
	
	
	/**
	 * Returns USERNAME unchanged when it has no '@'; otherwise it asks the portal's uid endpoint
	 * to map the e-mail to an id and returns "" if both lookups fail.
	 */
	public String getUserId() {
		String CyvatoID = CyvaToSiteInfo.USERNAME;
		int atPosition = CyvatoID.lastIndexOf("@");
		String UserID = "";
		
		try {
			if (atPosition == -1) {
				UserID = CyvatoID;
			} else {
				// URLEncoder turns spaces into '+', so they are changed to %20 here to keep them
				// as spaces in the query.
				String requestString = CyvaToEnv.PORTAL_URI + "/api/uid.php?email="+URLEncoder.encode(CyvatoID, "UTF-8").replace("+", "%20");
				try {
					requestString = requestString.replace("+", "%2B");
					URI testuri = new URI( requestString );
					HttpClient client_local = new DefaultHttpClient();
					HttpGet getMethod_local = new HttpGet( requestString );
					getMethod_local.setURI(testuri);
					HttpResponse res_local = client_local.execute(getMethod_local);
					String retSrc = EntityUtils.toString(res_local.getEntity());
					int status = res_local.getStatusLine().getStatusCode();
					Log.d(tag, status+ " status = " + retSrc);
					// A non-2xx reply leaves UserID empty, and the user-scoped requests are then
					// sent with an empty userId.
					if (status >= 200 && status < 300) UserID =  retSrc.trim();
				} catch (Exception urlEncodingProblem) {
					Log.w(tag, "plan a failed : " + urlEncodingProblem.getMessage());
					// The fallback repeats the same lookup through MakeRequest and its retry loop,
					// and takes whatever trimmed body comes back.
					UserID = MakeRequest(requestString.replace("+", "%2B"));
				}
				
				Log.d(tag, "userid = " + UserID);
				
			}
			
		} catch (Exception e) {
			Log.v(tag, "get user id failed : " + e.getMessage());
		}
		return UserID;
	}
	
	/**
	 * Pairs the two lists by index into an array of {"tag", "value"} objects, keeping the order in
	 * which keys were added.
	 */
	private JSONArray DataWrapper(ArrayList<String> localKey, ArrayList<String> localValue) {
		JSONArray jsonArray = new JSONArray();
		
		if (localKey.size() == localValue.size()) {
			try {
				int len = localKey.size();
				for (int i = 0; i < len; i++) {
					String keyTemp = localKey.get(i);
					String valueTemp = localValue.get(i);
					// 封裝 JSON 物件
					JSONObject tempObj = ObjectWrapper(keyTemp, valueTemp); 
					// 封裝 JSON Array
					jsonArray.put(tempObj);
					
				}
			} catch (Exception arrayWrapE) {
				Log.w(tag, "封裝過程出現問題, " + arrayWrapE.getMessage());
			}
		} else {
			// On a size mismatch nothing is wrapped, and the caller still posts the empty array.
			String rt = localKey.size()+", value = " + localValue.size();
			Log.w(tag, "警告, 資料與標籤數量不一致, 停止 JSON Array 封裝, key = " + rt);
		}
		
		// 如果資料與標籤數量不等時, 返回空的 JSONArray
		return jsonArray;
	}
	
	private JSONObject ObjectWrapper(String key, String value) {
		String tagName = "tag";
		String valueName = "value";
		
		JSONObject tempObj = new JSONObject();
		try {
			tempObj.put(tagName, key);
			tempObj.put(valueName, value);
		} catch (Exception objE) {
			Log.w(tag, "JSONObject 封裝失敗, " + objE.getMessage());
		}
		
		return tempObj;
	}
	
	
	/* Singleton */
	private static ShortLinkAPI instance = null;
	/**
	 * Creates the instance lazily on first call; the null check has no locking.
	 */
	public static ShortLinkAPI getInstance() {
		if(instance == null) instance = new ShortLinkAPI();
		return instance;
	}
	
	/**
	 * Drops the shared instance so the next getInstance builds a new one, which recomputes
	 * ShortURL_API.
	 */
	public static void reset() {
		if(instance != null) instance = null;
	}
	
}
