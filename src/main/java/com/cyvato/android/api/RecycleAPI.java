/*
 * Talks to the portal's recycle-bin endpoint. Each public operation builds parallel key and value
 * lists and turns them into a JSON array of tag/value objects through DataWrapper and
 * ObjectWrapper. It then posts that array with MakePostRequest and parses the JSON reply. The list
 * calls turn each returned item into a HashMap of upper-case display fields, plus itemType,
 * itemText and itemPreciseTime for sorting. Every operation first resolves the user id through
 * getUserId, which costs an extra request when the stored username contains "@". Failures are
 * logged and end up as an empty list, false or an empty string rather than being thrown.
 */
package com.cyvato.android.api;

import android.util.Log;

import com.cyvato.android.HttpToolkit;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.util.FileUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecycleAPI {

	private static final String tag = "RecycleAPI";
	/**
	 * Created lazily by getInstance. Once reset clears it, the next getInstance builds a new
	 * object, which re-reads CyvaToEnv.PORTAL_URI for both endpoint URLs.
	 */
	private static RecycleAPI instance = null;
	
	private String RecycleAPI = CyvaToEnv.PORTAL_URI + "/api/recycle_request.php";
	private String EmailAPI = CyvaToEnv.PORTAL_URI + "/api/uid.php";
	/**
	 * Turns recycleTimeUtc into epoch milliseconds for itemPreciseTime. The pattern has no zone
	 * field, so the text is read in the formatter's default time zone.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public static RecycleAPI getInstance() {
		if (instance == null) {
			instance = new RecycleAPI();
		}
		return instance;
	}
	
	public static void reset() {
		if (instance != null) {
			instance = null;
		}
	}
	
	/**
	 * Fetches the top-level bin contents with action getRecList. The reply must be an object whose
	 * items field is an array. An item missing any of the read fields throws, and the outer catch
	 * ends the loop there: items parsed before it are still returned and later ones are dropped.
	 */
	public ArrayList<HashMap<String, Object>> getRecycleList() {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		String userId = getUserId();
		String url = RecycleAPI;
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		
		keys.add("action");
		values.add("getRecList");
		
		keys.add("userId");
		values.add(userId);
		
		try {
			JSONArray array = DataWrapper(keys, values);
			String result = MakePostRequest(url, array).trim();
			try {
				JSONObject object = new JSONObject(result);
				JSONArray items = object.getJSONArray("items");
				
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					// The value is discarded. The call only makes parsing fail when ifFromDb is
					// absent or not boolean-like.
					item.getBoolean("ifFromDb");
					String sn = item.getString("sn");
					String sourcePath = item.getString("sourcePath");
					String assignPath = item.getString("assignPath");
					String recycleTimeLocal = item.getString("recycleTimeLocal");
					String recycleTimeUtc = item.getString("recycleTimeUtc");
					String sizeHuman = item.getString("sizeHuman");
					String isDir = item.getString("isDir");
					String dir_path = item.getString("dirname");
					String file_name = item.getString("basename");
					
					HashMap<String, Object> res = new HashMap<String, Object>();
					res.put("ORIGIN_PATH", sourcePath);
					res.put("ASSIGN_PATH", assignPath);
					res.put("SN", sn);
					res.put("RECYCLED_DATE", recycleTimeLocal);
					res.put("TITLE_PATH", dir_path);
					res.put("FILE_NAME", file_name);
					res.put("FILE_EXT", FileUtils.getExtension(file_name));
					res.put("FILE_SIZE", sizeHuman);
					res.put("IS_DIR", isDir);
					res.put("CHECKBOX", "gone");
					
					// These defaults keep an item sortable when parsing fails: a bad timestamp
					// leaves itemPreciseTime at 0. Because the date parse runs first, its failure
					// also skips the isDir parse, so itemType stays false.
					long date = 0;
					boolean type = false;
					
					try {
						date = sdf.parse(recycleTimeUtc).getTime();
						type = Boolean.parseBoolean(isDir);
					}
					catch (Exception k) {                
						Log.w(tag, "sorting data insert failed, " + k.getMessage());
					}
					
					res.put("itemType", type);
					res.put("itemText", file_name);
					res.put("itemPreciseTime", date);
					
					list.add(res);
				}
				
			}
			catch (Exception e) {
				Log.w(tag, "拆解 json object 失敗, " + e.getMessage());
			}
		}
		catch (Exception e) {
			Log.w(tag, "get recycle list failed : " + e.getMessage());
		}
		
		return list;
	}
	
	/**
	 * Lists the contents of one recycled entry identified by sn and assignPath. The server's items
	 * field is read first as an object keyed "0", "1" and so on, and only if that throws is it
	 * reread as an array.
	 */
	public ArrayList<HashMap<String, Object>> getRecycleSubList(final String target_sn, final String target_assignPath) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		String userId = getUserId();
		String url = RecycleAPI;
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		
		keys.add("action");
		values.add("getRecList");
		
		keys.add("userId");
		values.add(userId);
		
		keys.add("sn");
		values.add(target_sn);
		
		keys.add("assignPath");
		values.add(target_assignPath);
		
		
		try {
			JSONArray array = DataWrapper(keys, values);
			String result = MakePostRequest(url, array).trim();
			try {
				// "items" as an object keyed by index; the last entry is not an item
				JSONObject object = new JSONObject(result);
				JSONObject sub_object = object.getJSONObject("items");
				int sub_length = sub_object.length();
				// With sub_length 3, keys "0" and "1" are read and the third entry is skipped.
				for (int i = 0; i < sub_length -1; i++) {
					JSONObject item = sub_object.getJSONObject(i + "");
					item.getBoolean("ifFromDb");
					String sn = item.getString("sn");
					String sourcePath = item.getString("sourcePath");
					String assignPath = item.getString("assignPath");
					String recycleTimeLocal = item.getString("recycleTimeLocal");
					String recycleTimeUtc = item.getString("recycleTimeUtc");
					String sizeHuman = item.getString("sizeHuman");
					String isDir = item.getString("isDir");
					String dir_path = item.getString("dirname");
					String file_name = item.getString("basename");
					
					HashMap<String, Object> res = new HashMap<String, Object>();
					res.put("ORIGIN_PATH", sourcePath);
					res.put("ASSIGN_PATH", assignPath);
					res.put("SN", sn);
					res.put("RECYCLED_DATE", recycleTimeLocal);
					res.put("TITLE_PATH", dir_path);
					res.put("FILE_NAME", file_name);
					res.put("FILE_EXT", FileUtils.getExtension(file_name));
					res.put("FILE_SIZE", sizeHuman);
					res.put("IS_DIR", isDir);
					res.put("CHECKBOX", "gone");
					
					long date = 0;
					boolean type = false;
					
					try {
						date = sdf.parse(recycleTimeUtc).getTime();
						type = Boolean.parseBoolean(isDir);
					}
					catch (Exception k) {                
						Log.w(tag, "sorting data insert failed, " + k.getMessage());
					}
					
					res.put("itemType", type);
					res.put("itemText", file_name);
					res.put("itemPreciseTime", date);
					
					list.add(res);
				}
				
			}
			catch (Exception e) {
				Log.w(tag, "拆解 json object 失敗, " + e.getMessage());
				// fall back to "items" as an array
				try{
					JSONObject object1 = new JSONObject(result);
					// Reparsing the text of items accepts both a real array and an array sent as a
					// JSON string. If items was an object, this throws, and the list keeps
					// whatever the first pass added.
					JSONArray items = new JSONArray(object1.getString("items"));
					
					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);
						item.getBoolean("ifFromDb");
						String sn = item.getString("sn");
						String sourcePath = item.getString("sourcePath");
						String assignPath = item.getString("assignPath");
						String recycleTimeLocal = item.getString("recycleTimeLocal");
						String recycleTimeUtc = item.getString("recycleTimeUtc");
						String sizeHuman = item.getString("sizeHuman");
						String isDir = item.getString("isDir");
						String dir_path = item.getString("dirname");
						String file_name = item.getString("basename");
						
						HashMap<String, Object> res = new HashMap<String, Object>();
						res.put("ORIGIN_PATH", sourcePath);
						res.put("ASSIGN_PATH", assignPath);
						res.put("SN", sn);
						res.put("RECYCLED_DATE", recycleTimeLocal);
						res.put("TITLE_PATH", dir_path);
						res.put("FILE_NAME", file_name);
						res.put("FILE_EXT", FileUtils.getExtension(file_name));
						res.put("FILE_SIZE", sizeHuman);
						res.put("IS_DIR", isDir);
						res.put("CHECKBOX", "gone");
						
						long date = 0;
						boolean type = false;
						
						try {
							date = sdf.parse(recycleTimeUtc).getTime();
							type = Boolean.parseBoolean(isDir);
						}
						catch (Exception k) {                
							Log.w(tag, "sorting data insert failed, " + k.getMessage());
						}
						
						res.put("itemType", type);
						res.put("itemText", file_name);
						res.put("itemPreciseTime", date);
						
						list.add(res);
					}
				}
				catch (Exception e2) {
					Log.w(tag, "拆解 json array 失敗, " + e2.getMessage());	
				}
			}
		}
		catch (Exception e) {
			Log.w(tag, "get recycle list failed : " + e.getMessage());	
		}
		
		return list;
		
	}
	/**
	 * Restores one item by sn. It returns true only when the reply's items.status contains
	 * "success". A failed request gives an empty body, so the JSONObject constructor throws and
	 * the result stays false.
	 */
	public boolean recoverItem(String sn) {
		boolean bResult = false;
		String userId = getUserId();
		String API = RecycleAPI;
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		
		keys.add("action");
		values.add("revRec");
		
		keys.add("userId");
		values.add(userId);
		
		keys.add("sn");
		values.add(sn);
		
		
		try {
			JSONArray array = DataWrapper(keys, values);
			String result = MakePostRequest(API, array).trim();
			JSONObject object = new JSONObject(result);
			JSONObject object1 = object.getJSONObject("items");
			String status = object1.getString("status");
			
			if (status.contains("success")) {
				bResult = true;
			}
		}
		catch (Exception e) {
			Log.w(tag, "recovery failed, " + e.getMessage());
		}
		
		return bResult;
	}

	/**
	 * Works like the one-argument form but also sends assignPath alongside sn.
	 */
	public boolean recoverItem(String sn, String assignPath) {
		boolean bResult = false;
		String userId = getUserId();
		String API = RecycleAPI;
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		
		keys.add("action");
		values.add("revRec");
		
		keys.add("userId");
		values.add(userId);
		
		keys.add("sn");
		values.add(sn);

		keys.add("assignPath");
		values.add(assignPath);
		
		
		try {
			JSONArray array = DataWrapper(keys, values);
			String result = MakePostRequest(API, array).trim();
			JSONObject object = new JSONObject(result);
			JSONObject object1 = object.getJSONObject("items");
			String status = object1.getString("status");
			
			if (status.contains("success")) {
				bResult = true;
			}
			
		}
		catch (Exception e) {
			Log.w(tag, "recovery failed, " + e.getMessage());
		}
		
		return bResult;
	}
	/**
	 * Sends revRec when modifyMode is 1 and delRec for any other value, covering every item in
	 * file_list in one request. An empty list returns false without a request. Otherwise the
	 * reply's items must be an array, and only its first entry's status decides the result.
	 */
	public boolean ItemsModified(ArrayList<HashMap<String, Object>> file_list, int modifyMode) {
		String userId = getUserId();
		String API = RecycleAPI;
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		
		keys.add("action");
		String action = null;
		if (modifyMode==1) {
			action="revRec";
		}
		else {
			action="delRec";
		}
		values.add(action);

		keys.add("userId");
		values.add(userId);

		String sn = null;
		String assignPath = null;
		if (file_list.size() != 0){

			try {

				sn="";
				assignPath="";

				// join all serial numbers and assign paths with "|"
				for (HashMap<String, Object> res : file_list) {
					// A missing SN becomes the text "null". For example, SNs 5 and 9 build "5|9|",
					// which the trim below turns into "5|9". Assign paths are joined in the same
					// order, so the i-th sn pairs with the i-th path.
					String fileSn = res.get("SN") + "";
					String tempSn = sn + fileSn + "|";
					sn = tempSn;
					String tempAssignPath = assignPath + res.get("ASSIGN_PATH") + "|";
					assignPath = tempAssignPath;
					Log.d("RecycleAPI",res.get("FILE_NAME") + ", sn= "+ fileSn + ", assign = "+ res.get("ASSIGN_PATH"));
				}
				sn = sn.substring(0, sn.lastIndexOf("|"));
				assignPath = assignPath.substring(0, assignPath.lastIndexOf("|"));
				keys.add("sn");
				values.add(sn);

				keys.add("assignPath");
				values.add(assignPath);
			}
			catch (Exception e){

				// If joining fails, the request below is still sent, just without the sn and
				// assignPath entries.
				Log.w(tag, "組裝 payload 失敗, " + e.getMessage());
			}
			try {

				JSONArray array = DataWrapper(keys, values);

				String result = MakePostRequest(API, array).trim();
				JSONObject object = new JSONObject(result);

				JSONArray result_array = new JSONArray(object.getString("items"));

				int array_size = result_array.length();

				if (array_size != 0) {
					JSONObject object1 = result_array.getJSONObject(0);
					String status = object1.getString("status");
					
					if (status.contains("success")) {
						return true;
					} else {
						return false;
					}
							
				}
				else {
					return false;
				}
				
			}
			catch (Exception e) {
				Log.w(tag, "檔案還原失敗, " + e.getMessage());
			}		
		}
		else{
			return false;
		}

		return false;
	}
	/**
	 * Empties the whole bin. The payload carries two action entries, revRec first and delRec
	 * third, with userId between them. Success requires items to be exactly the text true after
	 * trimming.
	 */
	public boolean clearRecycle() {
		 
		boolean bResult = false;
		String userId = getUserId();
		String API = RecycleAPI;
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		
		try {
			keys.add("action");
			values.add("revRec");

			keys.add("userId");
			values.add(userId);

			keys.add("action");
			values.add("delRec");
			
			JSONArray array = DataWrapper(keys, values);
			
			String temp = MakePostRequest(API, array).trim();
			temp = new JSONObject(temp).getString("items").trim();
			if ("true".equals(temp)) {
				bResult = true;
			}
			
		}
		catch (Exception e) {
			Log.w(tag, "清空資源回收桶失敗, " + e.getMessage());
		}
		
		return bResult;	}
	
	
	/**
	 * Moves src from dir into the bin with action recycle. Unlike the other calls, status is read
	 * from the top level of the reply, not from items.
	 */
	public boolean moveToRecycle(String dir, String src) {
		boolean bResult = false;
		String userId = getUserId();
		String API = RecycleAPI;
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();

		try {
			//命令的类型
			keys.add("action");
			values.add("recycle");

			//用户的ID
			keys.add("userId");
			values.add(userId);
			keys.add("dir");
			values.add(dir);
			keys.add("files");
			values.add(src);

			JSONArray array = DataWrapper(keys, values);

			String result = MakePostRequest(API, array).trim();
			JSONObject object = new JSONObject(result);
			String status = object.getString("status");
			if (status.contains("success")) {
				bResult = true;
			}
		}
		catch (Exception e) {
			Log.w(tag, "檔案刪除失敗, " + e.getMessage());
		}
		return bResult;
	}
	
	/**
	 * Posts the tag/value array through HttpToolkit.send_post_multi and only logs the status code.
	 * Any exception yields an empty string, which the callers' JSONObject parsing then rejects.
	 */
	public String MakePostRequest(final String url, final JSONArray array) {
		
		final String API = url;
		String result = "";
		
		try {
			HttpToolkit tk = new HttpToolkit();
			String result1 = tk.send_post_multi(API, array);
			int status = tk.statusCode;
			
			Log.d(tag, "response : " + result1);
			Log.d(tag, "status Code " + status);
			result = result1;
		}
		catch (Exception e) {
			Log.w(tag, "streaming post request failed, " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Returns CyvaToSiteInfo.USERNAME unchanged unless it contains "@". In that case it posts the
	 * email to the uid endpoint and returns the trimmed response body as the id, or an empty
	 * string if that request throws. Every public operation calls this first, so each may cost two
	 * requests.
	 */
	public String getUserId() {
		String username = CyvaToSiteInfo.USERNAME;
		String userId = "";
		
		if (username.lastIndexOf("@") != -1) { //判斷是否為Email格式
			String API = EmailAPI;
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			
			try { 
				keys.add("email");
				values.add(username);
				
				JSONArray array = DataWrapper(keys, values);
				
				String result = MakePostRequest(API, array).trim();
				userId = result;
			}
			catch (Exception e) {
				Log.w(tag, "get user id failed : " + e.getMessage());
			}
			
			username = userId;
		}
		
		return username;
	}
	
	/**
	 * Pairs keys[i] with values[i]. Unequal list sizes return an empty array, so the request goes
	 * out with no fields. Keys [action, userId] with values [getRecList, u1] give
	 * [{"tag":"action","value":"getRecList"},{"tag":"userId","value":"u1"}].
	 */
	private JSONArray DataWrapper(ArrayList<String> keys, ArrayList<String> values) {
		JSONArray array = new JSONArray();
		
		if (keys.size() == values.size()) {
			
			try {
				for (int i = 0; i < keys.size(); i++) {
					String key = keys.get(i);
					String value = values.get(i);
					//封裝成 JSON Object
					JSONObject obj = ObjectWrapper(key, value);
					array.put(obj);
				}
			}
			catch (Exception e) {
				Log.w(tag, "封裝過程出現問題, " + e.getMessage());
			}
		}
		else {
			String rt;
			rt = keys.size() + ", value = " + values.size();
			Log.w(tag, "警告, 資料與標籤數量不一致, 停止 JSON Array 封裝, key = " + rt);
		}
		
		return array;
	}
	
	private JSONObject ObjectWrapper(String key, String value) {
		JSONObject object = new JSONObject();
		String k = "tag";
		String v = "value";
		
		try {
			object.put(k, key);
			object.put(v, value);
		}
		catch (Exception e) {
			Log.w(tag, "JSONObject 封裝失敗, " + e.getMessage());
		}
		
		return object;
	}
	
	/**
	 * Splits a path at its last slash: "/a/b.txt" gives dir_path "/a" and file_name "b.txt".
	 * "/b.txt" gives dir_path "/" because an empty prefix is replaced. A path with no slash puts
	 * the whole string in both fields, and a trailing slash leaves file_name empty. A null source
	 * is caught, and an empty object is returned.
	 */
	public JSONObject FilePathSplit(String source) {
		JSONObject object = new JSONObject();

		try {
			String dir_path;
			String file_name;

			int split_index = source.lastIndexOf("/");

			if (split_index != -1) {
				dir_path = source.substring(0, split_index);
				if ("".equals(dir_path)) {
					dir_path = "/";
				}
				file_name = source.substring(split_index + 1, source.length());
			}
			else {
				dir_path = source;
				file_name = source;
			}

			try {
				object.put("dir_path", dir_path);
				object.put("file_name", file_name);
			}
			catch (Exception k) {
				Log.w("debug_tag", "JSON 處理失敗, " + k.getMessage());
			}
		}
		catch (Exception e) {
			Log.w("debug_tag", "路徑處理失敗" + e.getMessage());
		}

		return object;
	}

}
