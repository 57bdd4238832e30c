/*
 * Client for the portal's HTTP APIs: notifications, public short links, recycle bin, group shares,
 * contacts and groups, thumbnails, media conversion and used space. Most instance methods first
 * call getUserId, which reads CyvaToSiteInfo.USERNAME and may itself query the portal, then append
 * an action and query parameters to a base URL. The request goes either through MakeRequest
 * (HttpToolkit GET, at most three tries) or through a DefaultHttpClient GET that falls back to
 * MakeRequest when it throws. JSON replies become lists of HashMaps, JSONObjects, Booleans or raw
 * strings. Failures are logged and turned into "", empty lists, empty JSON or false rather than
 * thrown, so callers cannot tell a failed request from an empty result.
 */
package com.cyvato.android.util;

import android.util.Log;

import com.cyvato.android.HttpToolkit;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.db.DataBaseHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CM4allAPI {
	/**
	 * Ends with '?', so callers append "action=..." directly. These URL fields are built from
	 * CyvaToEnv.PORTAL_URI when the instance is constructed, so a later change to PORTAL_URI only
	 * takes effect after reset and a new getInstance.
	 */
	String MessageCenter_API = CyvaToEnv.PORTAL_URI
			+ "/api/notification_request.php?";
	/**
	 * Base for the public-share (short link) actions; same '?' convention as the notification
	 * base.
	 */
	String ShortURL_API =  CyvaToEnv.PORTAL_URI
			+ "/api/publicshare_request.php?";
	
	/**
	 * Ends with "action=", so callers append only the action name, e.g.
	 * "getRecycleList&userId=u1".
	 */
	String RecycleAPI = CyvaToEnv.PORTAL_URI
			+ "/api/recycle_request.php?action=";
	
	/**
	 * Relative path, unlike the three fields above; each caller prefixes CyvaToEnv.PORTAL_URI at
	 * call time, so this one always follows the current PORTAL_URI.
	 */
	String groupshareAPI = "/api/groupshare_request.php?action=";
	
	/**
	 * Relative contact and group endpoint; callers prefix PORTAL_URI and append an action name
	 * such as "getContactList".
	 */
	String contactAPI = "/api/contact_request.php?action=";

	/**
	 * Shared instance: null until the first getInstance call, and null again after reset.
	 */
	private static CM4allAPI instance = null;
	
	//auth url, return such as "size":165343706(in byte)
	private static String CYVATO_ROOT = DataBaseHelper.getInstance().GetDomainInfo()
			.get("PORTAL_URI") + "/api/used.php?username=";

	//設定 server 檢測時間
	private int isConnect_time;

	/**
	 * Creates the instance on first use and returns the same one after that. After reset the next
	 * call builds a new instance, so the URL fields re-read PORTAL_URI.
	 */
	public static CM4allAPI getInstance() {
		if (instance == null) {
			instance = new CM4allAPI();
		}
		return instance;
	}
	
	/**
	 * Only clears the static reference. Callers that still hold the old instance keep using it,
	 * with its old URL fields.
	 */
	public static void reset(){
		if(instance != null){
			instance = null;
		}
	}
	
	/**
	 * Private, so instances come only from getInstance.
	 */
	private CM4allAPI() {

	}
	
	public String getWebDAVAccount(String id,String password) throws MalformedURLException,
			ParserConfigurationException, SAXException, IOException {
		
		String postData = CM4allAPI.createPostData(id,
				password);
		
		String result="";
		
		return result;
	}

	/**
	 * Sends the username as form data to the used-space endpoint and returns the JSON value under
	 * "size" as text, via getResultFromURL. An empty string comes back when the connection, the
	 * read or the JSON lookup fails.
	 */
	public static String getCurrentUsedSpace(String id,String password) throws MalformedURLException,
			ParserConfigurationException, SAXException, IOException {

		// Despite the variable name, getResultFromURL looks this key up in a JSON reply, not in
		// XML.
		String xml_tag_name = "size";
		String postData = CM4allAPI.createPostData(id,
				password);
		// The query string ends at "username=" with no value; the username itself travels in the
		// POST body built by createPostData.
		String result = CM4allAPI.getResultFromURL(CyvaToEnv.PORTAL_URI + "/api/used.php?username=", postData,
				xml_tag_name);
		return result;
	}

	/**
	 * Same endpoint and request as getCurrentUsedSpace, but reads the "quota" member of the reply
	 * instead of "size".
	 */
	public static String getCurrentProductName(String id,String password) throws MalformedURLException,
			ParserConfigurationException, SAXException, IOException {
		String xml_tag_name = "quota";
		String postData = CM4allAPI.createPostData(id,
				password);
		String result = CM4allAPI.getResultFromURL(CyvaToEnv.PORTAL_URI + "/api/used.php?username=", postData,
				xml_tag_name);
		return result;
	}

	/**
	 * create HTTP POST Data
	 * 
	 * @param id
	 * @param password
	 * @return parameter of POST data, ex:param1=data1&param2=data2
	 */
	private static String createPostData(String id, String password) {

		// Builds "username=<id>" with the id form-encoded in UTF-8, e.g. id "a b" gives
		// "username=a+b". If the UTF-8 lookup threw, the method would return the empty string.
		String postData = "";
		try {
			postData = URLEncoder.encode("username", "UTF-8") + "="
					+ URLEncoder.encode(id, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return postData;
	}

	/**
	 * Asks the media gateway for the group-shared source path of a file, logs the URL and the
	 * "fileName" member of the JSON reply, and returns nothing. Every failure, whether from
	 * encoding, the request or the JSON, ends in the single catch and is only logged.
	 */
	public void APItest(String ID, String PW,String inDIR,String ffileName){
		String API = "https://media.gateway.example/sapi/media_gateway.php?";
		API = API + "action=getGroupSharedSourcePath";
		// ID is appended as given, without encoding.
		API = API + "&userId=" + ID;
		try {
			String fileName = "";
			String dir = inDIR;
			
			//encode URL
			API = API + "&dir=" + URLEncoder.encode(dir, "UTF-8");
			// Both values are form-encoded, which writes spaces as '+'. The replace that follows
			// turns every '+' into %20; a literal '+' in dir or fileName was already encoded as
			// %2B, so it is not affected.
			API = API + "&fileName=" + URLEncoder.encode(ffileName, "UTF-8");
            //get play name from server
            API = API.replace("+", "%20");
            
            Log.v("dubug_tag", "url = "+API);
            // MakeRequest returns "" on failure; JSONObject rejects "", so the catch logs it and
            // no file name is logged.
            String result = this.MakeRequest(API);
            JSONObject jso = new JSONObject(result);
			// fileName starts empty, so this is just the reply's "fileName" value. getString
			// throws when the key is missing, which also lands in the catch.
			fileName = fileName + jso.getString("fileName");
			Log.v("debug_tag", "filename = "+fileName);
			
			
		}catch(Exception e){
			Log.w("debug_tag", "錯誤"+", "+e.getMessage());
		}
	}
	/**
	 * create a playURI<br>
	 * 		ex:AudioServlet?user=...&password=...&dir=...&fileName=...
	 * @param ID
	 * @param PW
	 * @param inDIR
	 * @param ffileName
	 * @param player
	 * @return empty string if any error occurs
	 */
	public String createPlayURI(String ID, String PW,String inDIR,String ffileName,Boolean player){
		// Builds the audio servlet URL with user, password, dir and fileName, probes the gateway
		// health page, and returns the servlet's reply with all whitespace removed. The result is
		// "" when the probe never answers 200 or any step throws.
		String msg_tag = "createPlayURI";
		String result = "";
		String API = CyvaToEnv.GATEWAY_PATH + "AudioServlet?";
		
		API = API + "user=" + ID;
		// The password goes through the single-argument URLEncoder.encode, which uses the platform
		// default charset; dir and fileName below are encoded explicitly as UTF-8. The user id is
		// appended without encoding.
		API = API + "&password=" + URLEncoder.encode(PW);
		try {
			String dir = inDIR;
			
			//encode URL
			API = API + "&dir=" + URLEncoder.encode(dir, "UTF-8");
			API = API + "&fileName=" + URLEncoder.encode(ffileName, "UTF-8");
			
            String urlStr = "";
            String url = API;
            // Health-check page on port 8080 of the gateway host, over plain http. The real
            // request is made only if this page answers 200.
            urlStr = "http://"+CyvaToEnv.GATEWAY_URL+ ":8080/ok.html";
            HttpToolkit ht = new HttpToolkit();
			// -1 stands for "no status received yet"; the loop below keeps probing only while it
			// stays -1.
			int status_code = -1;
            // The loop runs at most three times and ends as soon as httpGet sets any status code.
            // Only a 200 leads to the servlet request; for example a 503 on the first probe ends
            // the loop with result still "".
            int count = 0;
			//check for whether server is down.
			while(status_code == -1 && count < 3) {
	            ht.httpGet(urlStr);
				status_code = ht.statusCode;
				count++;
				if(status_code == 200) {
                	// Fetches the servlet URL built above. A null response skips the read, so
                	// result stays "".
                	HttpResponse html_res = HttpToolkit.runHttpURL(url);

	                //get Http entity from html_res
	                if(html_res != null) {
	                    HttpEntity htp_et = html_res.getEntity();
	                    InputStream is = htp_et.getContent();

	                    // Reads the whole entity into memory in 4 KB chunks until read returns -1.
	                    ByteArrayOutputStream contentByteArray = new ByteArrayOutputStream();
	                    byte[] sBuffer = new byte[4096];
	                    while (true) {
	                    int readBytes = is.read(sBuffer);
	                        if (readBytes == -1)
	                            break;
	                        contentByteArray.write(sBuffer, 0, readBytes);
	                    }

	                    // Decodes with the platform default charset; the next steps strip all
	                    // whitespace, so a reply of "abc def\n" becomes "abcdef".
	                    String dataAsString = new String(contentByteArray
	                            .toByteArray());
						dataAsString = dataAsString.toString();
						
						//remove whitespace
						result = dataAsString.replaceAll("\\s+","");
	                }
				}
			}
			
		}catch(Exception e){
			// Catches encoding and network failures alike; result keeps whatever it held before
			// the exception, usually "".
			Log.w(msg_tag, "網址編碼失敗, "+e.getMessage());
		}
		return result;
	}
	
	/**
	 * remove a  message
	 * @param sn
	 * @return remove message successfully or not
	 */
	public boolean deleteMessage(int sn){
		// getUserId may make its own network call before the delete request is sent.
		String userId = this.getUserId();
		String API = this.MessageCenter_API;
		boolean ex_result = false;
		// sn is the server's serial number for the notification, as returned under "SN" by
		// getMessages.
		API = API + "action=delNotification&userId="+userId;
		API = API + "&sn="+sn;
		// MakeRequest returns "" on failure; JSONObject rejects "", so the catch leaves ex_result
		// false.
		String result = this.MakeRequest(API);
		try{
			JSONObject jso = new JSONObject(result);
			String status = jso.getString("status");
			// Only an exact "success" status counts. Any other value, or a missing status key,
			// gives false.
			if ("success".equals(status)) {
				ex_result = true;
			}else{
				ex_result = false;
			}
		}catch(Exception e){
			Log.w("debug_tag", "取得刪除結果失敗, "+e.getMessage());
		}
		return ex_result;
	}
	
	/**
	 * Turns a "yyyy-MM-dd HH:mm:ss" timestamp into a relative label that names only the largest
	 * non-zero unit, with months counted as 30 days and years as 12 such months, i.e. 360 days.
	 * Returns null when the date cannot be parsed.
	 */
	public String timeDiffCalc(String createDate){
		String str_diff = null;
		try{
			// The pattern is parsed in the device's default time zone, so a server time from
			// another zone shifts the result by the zone offset.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date now_date = new Date();//get now.
			Date create_date = sdf.parse(createDate);
			Date now = new Date();
			// Elapsed whole seconds; negative when createDate lies in the future.
			long diff = (now.getTime() - create_date.getTime())/1000;//seconds
			
			long sec = diff;
			// Each unit is the total count of that unit, then reduced below. For example, diff
			// 100000 s gives min 1666, hr 27, day 1; after the modulo steps hr is 3, min 46 and
			// sec 40.
			long min = sec/60;
			long hr = min/60;
			long day = hr/24;
			long month = day/30;
			long year = month/12;
			
			sec = sec % 60;
			min = min % 60;
			hr = hr % 24;
			day = day % 30;
			month = month % 12;
			
			// Only the largest non-zero unit is reported. In the example above day is 1, so the
			// label is "1" plus the day suffix and the hours and minutes are dropped.
			if(year > 0){
				str_diff = year+"年前";
			}else if(month > 0){
				str_diff = month+"月前";
			}else if(day > 0){
				str_diff = day+"天前";
			}else if(hr > 0){
				str_diff = hr+"小時前";
			}else if(min > 0){
				str_diff = min+"分鐘前";
			}else{
				// For a future date every unit is zero or negative, so the chain ends here and
				// Math.max turns for example -30 seconds into "0".
				str_diff = Math.max(sec, 0)+"秒前";
			}
			
		}catch(Exception e){
			Log.w("debug_tag", "轉換日期失敗, "+e.getMessage());
		}
		return str_diff;
	}
	/**
	 * get User notification from api, and transform to hash map list
	 * @param limit
	 * @return message list
	 */
	public ArrayList<HashMap<String , Object>> getMessages(int limit){
		
		// Reads the user's notifications and turns each one into a map that a list view can show.
		String userId = this.getUserId();
		String API = this.MessageCenter_API;
		ArrayList<HashMap<String , Object>> list = new ArrayList<HashMap<String , Object>>();
		// A negative limit leaves out the limit parameter and so requests every notification
		// (getAllMessages passes -1). Zero and positive values are sent as "&limit=N".
		if(limit<0){
			API = API + "action=getNotification&userId="+userId;
		}else{
			API = API + "action=getNotification&userId="+userId;
			API = API + "&limit="+limit;
		}
		
		//get the json from remote server
		String result = this.MakeRequest(API);
		try{
			JSONObject json = new JSONObject(result);
			//get notification list
			String messages = json.getString("notificationList");
			JSONArray array = new JSONArray(messages);
			Log.w("debug_tag","訊息共有 "+ array.length() +" 筆");
			//parse message
			for(int i=0;i<array.length();i++){
				HashMap<String , Object> res = new HashMap<String , Object>();
				// Every entry must carry all eight fields. A missing one makes getString throw,
				// which leaves the loop, so the list holds only the entries before the bad one.
				JSONObject obj = array.getJSONObject(i);
				String sn = obj.getString("sn");
				String appId = obj.getString("appId");
				String publisher = obj.getString("publisher");
				String uid = obj.getString("uid");
				String message = obj.getString("message");
				String link = obj.getString("link");
				String readed = obj.getString("readed");
				String createDate = obj.getString("createDate");
				// appId and uid must be present because getString throws otherwise, but they are
				// not copied into the map. The link is stored under DIR_PATH.
				res.put("SN", sn);
				res.put("PUBLISHER", publisher);
				res.put("MESSAGE", message);
				res.put("DIR_PATH", link);
				res.put("READED", readed);
				res.put("DATE", createDate);
				// "gone" is the initial value the list uses for the checkbox column.
				res.put("CHECKBOX", "gone");
				list.add(res);
			}
		}catch(Exception e){
			Log.w("debug_tag", "取得訊息失敗, "+e.getMessage());
		}
		return list;
	}
	
	public ArrayList<HashMap<String , Object>> getAllMessages(){
		// -1 takes the branch in getMessages that leaves out the limit parameter.
		return this.getMessages(-1);
	}
	
	public boolean MarkMessageAsRead(){
		// Resets the server's unread notification count; true only for a reply whose status is
		// exactly "success".
		String userId = this.getUserId();
		String API = this.MessageCenter_API;
		boolean ex_result = false;
		API = API + "action=resetNotificationCount&userId="+userId;
		String result = this.MakeRequest(API);
		try{
			JSONObject jso = new JSONObject(result);
			String status = jso.getString("status");
			if ("success".equals(status)) {
				ex_result = true;
			}else{
				ex_result = false;
			}
		}catch(Exception e){
			Log.w("debug_tag", "取得執行狀態失敗, "+e.getMessage());
		}
		return ex_result;
	}
	
	/**
	 * Returns the unread notification count, or 0 when the request fails, the status isn't
	 * "success" or the count can't be read.
	 */
	public int getMessageAmount(){
		String userId = this.getUserId();
		String API = this.MessageCenter_API;
		int amount = 0;
		API = API + "action=getNotificationCount&userId="+userId;
		String result = this.MakeRequest(API);
		try{
			JSONObject jso = new JSONObject(result);
			String status = jso.getString("status");
			//parse message
			if ("success".equals(status)) {
				// Reads count as text first. If that text doesn't parse as an int, getInt tries
				// org.json's own number conversion; if that also throws, the outer catch keeps
				// amount at 0.
				try{
					String temp = jso.getString("count");
					amount = Integer.parseInt(temp);
				}catch(Exception e){
					amount = jso.getInt("count");
				}
				Log.w("debug_tag", "notification number = "+amount);
			}
		}catch(Exception e){
			Log.w("debug_tag", "取得訊息數量失敗, "+e.getMessage());
		}
		return amount;
	}
	
	public Boolean removeShortURL(String target){
		// Deletes the public short link for a target; true only for status "success".
		String userId = this.getUserId();
		String API = this.ShortURL_API;
		API = API + "action=deleteItemByTarget&userId="+userId;
		// target is appended unencoded, so any '&', '+' or space in it changes the query.
		API = API + "&target="+target;
		String result = this.MakeRequest(API);
		Boolean b = false;
		try{
			JSONObject jso = new JSONObject(result);
			String temp = jso.getString("status");
			if("success".equals(temp)){
				b = true;
			}else{
				b = false;
			}
		}catch(Exception e){
			Log.w("debug_tag", "取得 JSON 物件失敗, "+e.getMessage());
		}
		return b;
	}
	
	public Boolean updateShortURL(String target,String deadline){
		// Changes the expiry of a target's short link; target and deadline are both appended
		// unencoded.
		String userId = this.getUserId();
		String API = this.ShortURL_API;
		API = API + "action=updateDeadlineByTarget&userId="+userId;
		API = API + "&target="+target;
		API = API + "&deadline="+deadline;
		String result = this.MakeRequest(API);
		Boolean b = false;
		try{
			JSONObject jso = new JSONObject(result);
			String temp = jso.getString("status");
			if("success".equals(temp)){
				b = true;
			}else{
				b = false;
			}
		}catch(Exception e){
			Log.w("debug_tag", "取得 JSON 物件失敗, "+e.getMessage());
		}
		return b;
	}
	
	/**
	 * Lists the user's public short links. The two label arguments are prefixed to the link and
	 * the deadline to make display titles.
	 */
	public ArrayList<HashMap<String , Object>> getShortURLList(String short_link_label,String deadline_label){
		String userId = this.getUserId();
		String API = this.ShortURL_API;
		ArrayList<HashMap<String , Object>> list = new ArrayList<HashMap<String , Object>>();
		API = API + "action=getPublicShareManagerList&userId="+userId;
		String result =this.MakeRequest(API);
		try{
			JSONObject jso = new JSONObject(result);
			String temp = jso.getString("items");
			// The limit and the status are read before any item. If either is missing, the whole
			// method returns an empty list.
			String limit = jso.getString("publicShareLimitDays");//get short link lifetime limit
			String status = jso.getString("status");
			JSONArray array = new JSONArray(temp);
			for(int i=0;i<array.length();i++){
				HashMap<String , Object> res = new HashMap<String , Object>();
				JSONObject obj = array.getJSONObject(i);
				String uid_owner = obj.getString("uid_owner");
				String source = obj.getString("source");
				String target = obj.getString("target");
				String createDate = obj.getString("createDate");
				String deadline = obj.getString("deadline");
				String shortUrl = obj.getString("shortUrl");
				JSONObject file_path = null;
				String dir_path = "",file_name = "";
				try{
					// The inner catch keeps an item whose source can't be split: it gets empty
					// FILE_NAME and DIR_PATH instead of being dropped.
					file_path = this.FilePathSplit(source);
					dir_path = file_path.getString("dir_path");
					file_name = file_path.getString("file_name");
				}catch(Exception e){
					Log.w("debug_tag", "拆解 json 失敗, "+e.getMessage());
				}
				res.put("SOURCE", source);//raw
				res.put("FILE_NAME", file_name);
				res.put("DIR_PATH", dir_path);
				res.put("OWNER", uid_owner);
				res.put("TARGET", target);
				
				res.put("CREATE_DATE", createDate);//raw
				res.put("DEADLINE", deadline);
				res.put("SHORTLINK", shortUrl);
				// The same account-wide lifetime limit is copied into every entry.
				res.put("LIMIT", limit);//raw
				
				// For example the label "Link: " and the short URL "abc" give "Link: abc".
				String shortUrl_title = short_link_label + shortUrl;
				String deadline_title = deadline_label + deadline;
				res.put("SHORTLINK_TITLE", shortUrl_title);
				res.put("DEADLINE_TITLE", deadline_title);
				
				// Starts with an empty checkbox value, unlike the "gone" used by the message,
				// recycle and contact lists.
				res.put("CHECKBOX", "");
				list.add(res);
			}
		}catch(Exception e){
			Log.w("debug_tag", "取得 JSON 物件失敗, "+e.getMessage());
		}
		return list;
	}

	/**
	 * get uid_owner attribute of share folder
	 * @param userId
	 * @param folderPath
	 * @return
	 */
	public String getOwnerID(String userId, String folderPath){
		// Looks up the owner of a group-shared folder. Returns "" when the reply isn't a JSON
		// array, the array is empty, or the last entry has no uid_owner.
		String key = "uid_owner";
		String ownerId = "";
		String result = "";
		try {
			String url = CyvaToEnv.GROUPSHARED_GET_OWNER_ID_API + "?action=getGroupShareOwner";
			url += "&userId=" + userId;
			// userId and folderPath are appended unencoded.
			url +=  "&folder=" + folderPath;
			result = this.MakeRequest(url);

			Log.i("here", "userID: " + userId);
			Log.i("here", "folderName: " + folderPath);
			Log.i("here", "url: " + url);
			Log.i("here", "result: " + result);

			// The reply must be a JSON array. The loop keeps only its last element, so with
			// several entries the owner of the last one is returned.
			JSONArray arr = new JSONArray(result);
			JSONObject obj = null;
			for(int i = 0; i < arr.length(); i++){
				obj = arr.getJSONObject(i);
			}
			if(obj != null){
				ownerId = obj.getString(key);
			}
		} catch (JSONException e) {
			Log.w("debug_tag", "取得 JSON 物件失敗" + e);
		}

		Log.i("here", "ownerId: " + ownerId);

		return ownerId;
	}

	/**
	 * split path and its file name
	 * @param source
	 * @return
	 */
	public JSONObject FilePathSplit(String source){
		// Splits a path at its last '/' into a JSON object with dir_path and file_name. A null
		// source throws inside the try, so an empty object is returned and the caller's getString
		// then throws JSONException.
		String dir_path = null;
		String file_name = null;
		JSONObject object = new JSONObject();
		try{
			// Examples: "/a/b.txt" gives dir "/a" and file "b.txt"; "/b.txt" gives an empty dir,
			// which becomes "/"; "/a/" gives dir "/a" and an empty file name.
			int split_index = source.lastIndexOf("/");//split position
			if(split_index!=-1){
				dir_path = source.substring(0,split_index);
				if("".equals(dir_path)){
					dir_path = "/";
				}
				file_name = source.substring(split_index+1,source.length());
			}else{
				// With no '/' both values are the whole input, e.g. "b.txt" gives dir "b.txt" and
				// file "b.txt".
				dir_path = source;
				file_name = source;
			}
			
			try{
				object.put("dir_path", dir_path);
				object.put("file_name", file_name);
			}catch(Exception e){
				Log.w("debug_tag", "JSON 處理失敗, "+e.getMessage());
			}
		}catch(Exception e){
			Log.w("debug_tag", "路徑處理失敗"+e.getMessage());
		}
		return object;
	}
	
	public String getShortURL(String src){
		// Returns the existing short link for src, or creates one first. Returns "" when the reply
		// can't be parsed or the link text contains "error".
		String userId = this.getUserId();
		String API = this.ShortURL_API;
		// Only spaces and '+' are escaped; every other character in src is sent as is.
		src = src.replace(" ", "%20");
		src = src.replace("+", "%2B");
		
		API = API + "action=getMySharedItemBySourceInDealine&userId="+userId;
		API = API + "&source="+src;
		// A reply containing "Is Not Shared" triggers a second call, insertMyItem, whose reply
		// replaces this one. Any other reply is treated as an existing share.
		String result = this.MakeRequest(API);
		//new share.
		if(result.lastIndexOf("Is Not Shared") != -1){
			API = this.ShortURL_API;
			API = API + "action=insertMyItem&userId="+userId;
			API = API + "&source="+src;
			result = this.MakeRequest(API);
		}else{
			Log.v("debug_tag", "已分享");
		}
		try{
			JSONObject jso = new JSONObject(result);
			// Keeps only the shortUrl member. A parse failure, or a missing key, sets result to
			// "".
			result = jso.getString("shortUrl");
			Log.v("debug_tag", "short url = "+result);
		}catch(Exception e){
			Log.w("debug_tag", "取得 JSON 物件失敗");
			result = "";
		
		}
		// A link whose text contains "error" anywhere is also reported as "".
		if(result.lastIndexOf("error") != -1){
			result = "";
		}
		return result;
	}
	
	public JSONObject getShortURLAndDeadline(String src){
		// Runs the same lookup-or-insert sequence as getShortURL but returns the whole reply
		// object, so the caller can read the deadline as well. If the reply isn't JSON, the empty
		// object created here is returned.
		String userId = this.getUserId();
		String API = this.ShortURL_API;
		JSONObject json = new JSONObject();
		src = src.replace(" ", "%20");
		src = src.replace("+", "%2B");
		
		API = API + "action=getMySharedItemBySourceInDealine&userId="+userId;
		API = API + "&source="+src;
		String result = this.MakeRequest(API);
		//new share.
		if(result.lastIndexOf("Is Not Shared") != -1){
			API = this.ShortURL_API;
			API = API + "action=insertMyItem&userId="+userId;
			API = API + "&source="+src;
			result = this.MakeRequest(API);
		}else{
			Log.v("debug_tag", "已分享");
		}
		try{
			// json is assigned only when parsing succeeds. A missing shortUrl throws after the
			// assignment, so the parsed object is still returned.
			json = new JSONObject(result);
			result = json.getString("shortUrl");
		}catch(Exception e){
			Log.w("debug_tag", "取得 JSON 物件失敗");
		
		}
		if(result.lastIndexOf("error") != -1){
		}
		return json;
	}
	
	/**
	 * Shared GET helper used by most methods directly or as the fallback after the Apache client
	 * fails. Returns the trimmed body, or "" if httpGet or the trim throws.
	 */
	public String MakeRequest(String url){
		String API = url;
		String result = "";
		
		try {
			int status_code = -1;
			int count=0;
			//get content from url, retry up to 3 times while no status code is returned
			HttpToolkit ht = new HttpToolkit();
			String response = "";
			// httpGet is called at most three times, stopping as soon as statusCode is anything
			// other than -1. So an error status such as 404 or 500 is returned at once, not
			// retried, and the same HttpToolkit object is reused for each try.
			while(status_code==-1 && count < 3){
				response = ht.httpGet(API);
				status_code = ht.statusCode;
				count++;
			}
			Log.d("debug_tag","response : "+ response);
			Log.d("debug_tag","status Code "+ status_code);
			// Whatever the status, the body is returned; callers decide success only from the body
			// text.
			result = response.trim();
		
		} catch (Exception e) {
			Log.w("debug_tag", "backup plan failed : "+e.getMessage());
		}
		
		return result;
	}

	/**
	 * Sends jsa to send_post_multi in a single attempt with no retry, and returns the body
	 * untrimmed, or "" if the call throws.
	 */
	public String MakePostRequest(String url, JSONArray jsa){
		String API = url;//backup url
		String result = "";
		try {
			String url2 = API;

			//get content from url
			HttpToolkit ht = new HttpToolkit();
			String response = "";
			response = ht.send_post_multi(url2, jsa);
			int status_code = ht.statusCode;
			Log.d("debug_tag","response : "+ response);
			Log.d("debug_tag","status Code "+ status_code);
			result = response;
		} catch (Exception e) {
			Log.w("debug_tag", "streaming post request failed, "+e.getMessage());
		}
		return result;
	}
	
	/**
	 * move item to recycle bin
	 * @param dir
	 * @param src
	 * @return
	 */
	public Boolean moveToRecycle(String dir,String src){
			// Moves src in dir to the recycle bin. True only when the server reports at least one
			// success and no errors.
			String userId = this.getUserId();
			String API = this.RecycleAPI;
			
			//url encode
			dir = URLEncoder.encode(dir).replace("+", "%20");
			src = URLEncoder.encode(src).replace("+", "%20");
			dir = dir.replace("+", "%2B");
			src = src.replace("+", "%2B");
			/*
			 * userId required
			 * dir package
			 * src package
			 */
			API = API + "moveToRecycle&userId="+userId;
			API = API + "&dir="+dir;
			API = API + "&src="+src;
			
			String result = this.MakeRequest(API);
			Boolean b = false;
			try{
				JSONObject jso = new JSONObject(result);
				// Expects {"returnArray":{"success":[...],"error":[...]}}. Each entry of both
				// arrays is logged, one line per item.
				JSONObject return_jso = jso.getJSONObject("returnArray");
				String temp = return_jso.getString("success");
				JSONArray success = new JSONArray(temp);
				for(int i=0;i<success.length();i++){
					Log.i("debug_tag", i+" "+success.get(i).toString());
				}
				temp = return_jso.getString("error");
				JSONArray failed = new JSONArray(temp);
				for(int i=0;i<failed.length();i++){
					Log.w("debug_tag", i+" "+failed.get(i).toString());
				}
				// For example 2 successes and 0 errors give true, while 2 successes and 1 error
				// give false, as does an empty success array.
				if(success.length() > 0 && failed.length() == 0){
					b = true;
				}else{
					b = false;
				}
			}catch(Exception e){
				Log.w("debug_tag", "JOSNObject decode failed");
			}
		return b;
	}
	
	public  ArrayList<HashMap<String , Object>> GetRecycleList(){
		// Lists recycle-bin entries with their original path, the recycle date and the split title
		// parts.
		ArrayList<HashMap<String , Object>> list = new ArrayList<HashMap<String , Object>>();
		String userId = this.getUserId();
		String API = this.RecycleAPI;
		API = API + "getRecycleList&userId="+userId;
		String result = "";
		
		//try Http Url First
		try{
			// First attempt, through Apache DefaultHttpClient. Only an exception, such as a bad
			// URI or a network error, switches to MakeRequest; an HTTP error status does not, and
			// its body is parsed as is.
			URI url = new URI(API);
			HttpClient client = new DefaultHttpClient();
			
	    	HttpGet method = new HttpGet(API); 
	    	// Sets the same URI the constructor already parsed.
	    	method.setURI(url);
	    	HttpResponse response = client.execute(method);
            String retSrc = EntityUtils.toString(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            Log.d("debug_tag",status + " status = "+ retSrc);
            result = retSrc.trim();
			
		}catch(Exception e){
			Log.w("debug_tag", "plan a failed : "+e.getMessage());
			result = this.MakeRequest(API);
			
		}
		
		try{
			JSONObject jso = new JSONObject(result);
			//get recycle list
			String temp = jso.getString("recycleList");
			JSONArray array = new JSONArray(temp);
			//parse items
			for(int i=0;i<array.length();i++){
				HashMap<String , Object> res = new HashMap<String , Object>();
				JSONObject obj = array.getJSONObject(i);
				// Both keys are required. A missing one leaves the loop, so only earlier entries
				// are returned.
				String originPath = obj.getString("originPath");
				String recycledDate = obj.getString("recycledDate");
				res.put("ORIGIN_PATH", originPath);
				res.put("RECYCLED_DATE", recycledDate);
				res.put("CHECKBOX", "gone");
				
				String dir_path = "",file_name = "";
				//get correct title name
				try{
					// TITLE_PATH gets the parent directory and FILE_NAME the last path part; a
					// split failure leaves both "".
					JSONObject temp_obj = this.FilePathSplit(originPath);
					dir_path = temp_obj.getString("dir_path");
					file_name = temp_obj.getString("file_name");
				}catch(Exception e){
					Log.w("debug_tag", "拆解 json 失敗, "+e.getMessage());
				}
				
				res.put("TITLE_PATH", dir_path);
				res.put("FILE_NAME",file_name);
				
				list.add(res);
			}
		}catch(Exception e){
			Log.w("debug_tag", "JOSNObject decode failed");
		}
		
		return list;
	}
	
	public Boolean ItemModified(String type,HashMap<String , Object> i){
		// Restores ("restore") or permanently deletes ("remove") one entry identified by its
		// ORIGIN_PATH and RECYCLED_DATE. Any other type sends the base URL with no action name.
		String userId = this.getUserId();
		// Concatenating with "" turns a missing key into the text "null" rather than throwing.
		String originPath = i.get("ORIGIN_PATH") + "";
		String recycledDate = i.get("RECYCLED_DATE") + "";
		
		String API = this.RecycleAPI;
		if("restore".equals(type)){
			API = API + "revertRecycle&userId="+userId;
			// originPath is encoded with the default-charset URLEncoder; recycledDate is sent
			// unencoded.
			API = API + "&originPath="+URLEncoder.encode(originPath);
			API = API + "&recycledDate="+recycledDate;
		}else if("remove".equals(type)){
			API = API + "deleteRecycle&userId="+userId;
			API = API + "&originPath="+URLEncoder.encode(originPath);
			API = API + "&recycledDate="+recycledDate;
		}
		Log.v("debug_tag", "url = "+API);
		String result = this.MakeRequest(API);
		Boolean b = false;
		try{
			JSONObject jo = new JSONObject(result);
			String temp = jo.getString("status");
			// Success needs status "success" and a result of exactly "true"; a failure status
			// leaves b false without reading result.
			if("success".equals(temp)){
				temp = jo.getString("result");
				if("true".equals(temp)){
					b = true;
				}else{
					b = false;
				}
			}
		}catch(Exception e){
			Log.w("debug_tag", "JOSNObject decode failed");
		}
		return b;
	}
	
	//clear All items in recycle bin
	public Boolean clearRecycleBin(){
		// Empties the whole recycle bin; the reply is read with the same status-and-result rule as
		// ItemModified.
		String userId = this.getUserId();
		
		String API = this.RecycleAPI;
		API = API + "cleanUpRecycle&userId="+userId;
		
		String result = "";
		//try Http Url First
		try{
			// Same Apache-client-first pattern as GetRecycleList, with MakeRequest used only when
			// this throws.
			URI url = new URI(API);
			HttpClient client = new DefaultHttpClient();
			
	    	HttpGet method = new HttpGet(API); 
	    	method.setURI(url);
	    	HttpResponse response = client.execute(method);
            String retSrc = EntityUtils.toString(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            Log.d("debug_tag",status + " status = "+ retSrc);
            result = retSrc.trim();
			
		}catch(Exception e){
			Log.w("debug_tag", "plan a failed : "+e.getMessage());
			result = this.MakeRequest(API);
			
		}
		Boolean b = false;
		try{
			JSONObject jo = new JSONObject(result);
			String temp = jo.getString("status");
			if("success".equals(temp)){
				temp = jo.getString("result");
				if("true".equals(temp)){
					b = true;
				}else{
					b = false;
				}
			}
		}catch(Exception e){
			Log.w("debug_tag", "JOSNObject decode failed");
		}
		return b;
	}
	
	public ArrayList<String> ItemsModified(String type,ArrayList<HashMap<String , Object>> list){
		// Sends one batched restore or delete request for several recycle entries and logs the
		// reply.
		ArrayList<String> success_list = new ArrayList<String>();
		String originPath = "&originPath=";
		String recycledDate = "&recycledDate=";
		
		String userId = this.getUserId();
		String API = this.RecycleAPI;
		if("restore".equals(type)){
			API = API + "revertSelectedRecycle&userId="+userId;
		}else if("remove".equals(type)){
			API = API + "deleteSelectedRecycle&userId="+userId;
		}
		
		try{
			// Joins the values with '|', e.g. two entries give
			// "&originPath=/a|/b&recycledDate=d1|d2". Values are appended unencoded.
			for(HashMap<String , Object> i : list){
				originPath = originPath + i.get("ORIGIN_PATH") +  "|";
				recycledDate = recycledDate + i.get("RECYCLED_DATE") + "|";
			}
			
			// Removes the trailing '|'. For an empty list there is no '|', so substring(0, -1)
			// throws, the catch logs it and no request is sent.
			originPath = originPath.substring(0, originPath.lastIndexOf("|"));
			recycledDate = recycledDate.substring(0, recycledDate.lastIndexOf("|"));
			
			API = API + originPath + recycledDate;
			
			Log.v("debug_tag", "url = "+API);
			String result = this.MakeRequest(API);
			Log.v("debug_tag", "result = "+result);
		}catch(Exception e){
			Log.w("debug_tag", "轉換處理陣列失敗, "+e.getMessage());
		}
		
		return success_list;
	}
	
	public String getConvertStatus(){
		// Returns "times/limit" for media conversions, e.g. "3/10". Paid users get limit -1, e.g.
		// "3/-1". A failed request or parse returns "/", or the part read before the failure.
		String username = this.getUserId();
		
		String API = CyvaToEnv.PORTAL_URI + "/api/mcused.php?username="+username;

		String result = "";
		String times = "";
		String limit = "";
		//try Http Url First
		try{
			URI url = new URI(API);
			HttpClient client = new DefaultHttpClient();
			
	    	HttpGet method = new HttpGet(API); 
	    	method.setURI(url);
	    	HttpResponse response = client.execute(method);
            String retSrc = EntityUtils.toString(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            Log.d("debug_tag",status + " status = "+ retSrc);
            result = retSrc.trim();
			
		}catch(Exception e){
			Log.w("debug_tag", "plan a failed : "+e.getMessage());
			result = this.MakeRequest(API);
			
		}
		boolean user_type = false;
		try{
			JSONObject jo = new JSONObject(result);
			times = jo.getString("convertTimes");
			limit = jo.getString("convertLimit");
			String temp = jo.getString("isPaidUser");
			// Any value other than exactly "false", including "true" or "1", counts as a paid
			// user.
			if("false".equals(temp)){
				user_type = false;
			}else{
				user_type = true;
			}
			if(user_type == true){
				limit = "-1";
			}
		}catch(Exception e){
			Log.w("debug_tag", "JOSNObject decode failed");
		}
		return times + "/" + limit;
	}
	
	/**
	 * request streaming convert
	 * @param relatedPath
	 * @param type
	 * @return
	 */
	public Boolean convertReq(String relatedPath,String type){
		// Each of these two calls may make its own network request before the conversion request
		// is sent.
		String username = this.getUserId();
		String mail = this.getMail();
		String result = "";
		
		String API = CyvaToEnv.PORTAL_URI + "/api/mcadd.php";
		
		String k = "tag";
		
		try{
			String v = "value";
			// The POST body is a list of {"tag":...,"value":...} pairs, one per form field, with
			// the folder fixed to "/MediaWizard/".
			JSONArray jsa = new JSONArray();
			try{
				JSONObject jso_username = new JSONObject();
				JSONObject jso_file = new JSONObject();
				JSONObject jso_folder = new JSONObject();
				JSONObject jso_devicetype = new JSONObject();
				JSONObject jso_email = new JSONObject();
				
				jso_username.put(k, "username");
				jso_username.put(v, username);
				
				jso_file.put(k, "file");
				jso_file.put(v, relatedPath);
				
				jso_folder.put(k, "folder");
				jso_folder.put(v, "/MediaWizard/");
				
				jso_devicetype.put(k, "devicetype");
				jso_devicetype.put(v, type);
				
				jso_email.put(k, "email");
				jso_email.put(v, mail);
				
				jsa.put(jso_username);
				jsa.put(jso_file);
				jsa.put(jso_folder);
				jsa.put(jso_devicetype);
				jsa.put(jso_email);
				
			}catch(Exception ee){
				Log.w("debug_tag", "JSON 處理失敗, "+ee.getMessage());
			}
			// MakePostRequest returns "" on failure, which after trim can't equal "1", so the
			// method returns false.
			result = this.MakePostRequest(API,jsa).trim();
		}catch(Exception e){
			Log.w("debug_tag", "要求轉檔失敗, "+e.getMessage());
		}
		Boolean b = false;
		// Only a reply that is exactly "1" after trimming means the conversion was accepted.
		if("1".equals(result)){
			b = true;
		}else{
			b = false;
		}
		
		return b;
	}
	
	/**
	 * get mail by current account
	 * @return
	 */
	public String getMail(){
		// Returns the portal's trimmed reply as the mail address, with no parsing; "" when both
		// request paths fail.
		String username = this.getUserId();
		String result = "";
		
		try{
			// username is appended unencoded.
			String API = CyvaToEnv.PORTAL_URI + "/api/uemail.php?username="+username;
			//try Http Url First
			try{
				URI url = new URI(API);
				HttpClient client = new DefaultHttpClient();
				
		    	HttpGet method = new HttpGet(API); 
		    	method.setURI(url);
		    	HttpResponse response = client.execute(method);
                String retSrc = EntityUtils.toString(response.getEntity());
                int status = response.getStatusLine().getStatusCode();
                Log.d("debug_tag",status + " status = "+ retSrc);
                result = retSrc.trim();
				
			}catch(Exception e){
				Log.w("debug_tag", "plan a failed : "+e.getMessage());
				result = this.MakeRequest(API);
			}
		}catch(Exception e){
			Log.v("debug_tag", "get user mail failed : "+e.getMessage());
		}
		
		return result;
	}
	/**
	 * get userid from email
	 * @param email
	 * @return
	 */
	public String getUserIdByEmail(String email){
		// Looks up a user id for an email address and returns the raw trimmed reply, which is ""
		// on failure.
		String userId = "";
		try{
			String API = CyvaToEnv.PORTAL_URI + "/api/uid.php?email="+email;
			API = API.replace("+", "%2B");
			String result = this.MakeRequest(API);
			userId = result;
		}catch(Exception e){
			Log.w("debug_tag", "取得 userId 失敗, "+e.getMessage());
		}
		return userId;
	}
	/**
	 * get username convert email if username can be convert 
	 * @return userid
	 */
	public String getUserId(){
		// A username without '@' is returned unchanged and needs no network. Otherwise the portal
		// is asked on every call, with no caching, so every method here that starts with getUserId
		// makes an extra request. A null USERNAME throws from lastIndexOf, which sits outside the
		// try.
		String username = CyvaToSiteInfo.USERNAME;
		String userId = "";
		
		int lastIndexOf = username.lastIndexOf("@");
		try{	
			if(lastIndexOf == -1){//if username isn't a email
				return username;
			}
			String API = CyvaToEnv.PORTAL_URI + "/api/uid.php?email="+username;
			// The escaped URL is the one actually sent: setURI below replaces the URI that HttpGet
			// parsed from the unescaped API string.
			String after_fix = API.replace("+", "%2B");
			String result = "";
			//try Http Url First
			try{
				URI url = new URI(after_fix);
				HttpClient client = new DefaultHttpClient();
				
		    	HttpGet method = new HttpGet(API); 
		    	method.setURI(url);
		    	HttpResponse response = client.execute(method);
                String retSrc = EntityUtils.toString(response.getEntity());
                int status = response.getStatusLine().getStatusCode();
                Log.d("debug_tag",status + " status = "+ retSrc);
                result = retSrc.trim();
				
			}catch(Exception e){
				Log.w("debug_tag", "plan a failed : "+e.getMessage());
				// The fallback applies the same '+' escaping before calling MakeRequest.
				API = API.replace("+", "%2B");
				result = this.MakeRequest(API);
				
			}
			
			// The trimmed body is used as the id without validation, so an error page would be
			// returned as the id.
			userId = result;
			Log.d("debug_tag", "userid = "+userId);
		}catch(Exception e){
			Log.v("debug_tag", "get user id failed : "+e.getMessage());
		}
		return userId;
	}
	
	public Boolean closeShareFolder(String RelativePath){
		// Removes the group share on a folder. True only when the path read from the reply equals
		// the requested relative path.
		String userId = this.getUserId();
		String API = CyvaToEnv.PORTAL_URI + this.groupshareAPI;
		
		// Drops the WebDAV script prefix so the path is relative to the user's file root.
		if(RelativePath.lastIndexOf("/dav/webdav.php") != -1){
			RelativePath = RelativePath.replace("/dav/webdav.php", "");
		}
		
		API = API + "removeGroupShare&userId=" + userId;
		// URLEncoder writes spaces as '+'; the replace turns them into %20, and a literal '+' was
		// already %2B.
		API = API + "&source=" + URLEncoder.encode(RelativePath).replace("+", "%20");
		String after_fix = API.replace("+", "%2B");
		
		String result = "";

		try{
			URI url = new URI(after_fix);
			HttpClient client = new DefaultHttpClient();
			
	    	HttpGet method = new HttpGet(API); 
	    	method.setURI(url);
	    	HttpResponse response = client.execute(method);
            String retSrc = EntityUtils.toString(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            Log.d("debug_tag",status + " status = "+ retSrc);
            result = retSrc.trim();
			
		}catch(Exception e){
			Log.w("debug_tag", "plan a failed : "+e.getMessage());
			API = API.replace("+", "%2B");
			result = this.MakeRequest(API);
		}
		
		
		
		try{
			// Wraps the reply as the value of "name" so a quoted JSON string reply can be unquoted
			// by the parser. The text after the last "files" is then kept; e.g.
			// "/home/u/files/Docs" gives "/Docs". With no "files" at all, lastIndexOf is -1 and
			// the cut starts at index 4.
			result = "{\"name\":"+result+"}";
			JSONObject jo = new JSONObject(result);
			result = jo.getString("name");
			result = result.substring(result.lastIndexOf("files") + 5, result.length());
			Log.v("debug_tag", "result = "+result);
		}catch(Exception e){
			Log.w("debug_tag", "JOSNObject decode failed");
		}
		Boolean b = false;
		// If parsing failed, result still holds the wrapped text, which can't equal the path, so
		// the method returns false.
		if(RelativePath.equals(result)){
			b = true;
		}
		return b;
	}
	
	public JSONArray getSharedFolderPermissions(){
		// Lists the folders shared with this user, each as {"target", "permission"}.
		String userId = this.getUserId();
		String API = CyvaToEnv.PORTAL_URI + this.groupshareAPI;
		String result = "";
		JSONArray permissions = new JSONArray();
		API = API + "getGroupShareByUidSharedWith&userId=" + userId;
		
		String after_fix = API.replace("+", "%2B");
		result = this.MakeRequest(after_fix);
		try{
			String temp = result;
			JSONArray array  = new JSONArray(temp);
			// Extract target and permission of each shared folder
			for(int n = 0; n < array.length(); n++){
				JSONObject object = array.getJSONObject(n);
				String target = object.getString("target") + "";
				// Keeps the part after the last "files", e.g. ".../files/Team" gives "/Team", so
				// targets compare with the relative paths used elsewhere.
				target = target.substring(target.lastIndexOf("files") + 5, target.length());
				// The permission is kept as text; its numeric meaning is the same as in
				// getShareFolders.
				String permission = object.getString("permissions") + "";
				Log.v("debug_tag", "target = "+target);
				Log.v("debug_tag", "permissions = "+permission);
				
				JSONObject jso = new JSONObject();
				jso.put("target", target);
				jso.put("permission", permission);
				
				permissions.put(jso);
			}
			
		}catch(Exception e){
			Log.w("debug_tag", "取得 JSON 資料失敗, "+e.getMessage());
		}
		
		return permissions;
	}
	
	public ArrayList<HashMap<String , Object>> getShareFolders(String allow_all,String allow_download,String allow_upload,String deny,String group,String contact){
		// Lists the folders this user shares. The six labels supply the display text for each
		// permission and the prefixes of the group and contact lists.
		String userId = this.getUserId();
		String API = CyvaToEnv.PORTAL_URI + this.groupshareAPI;
		String result = "";
		ArrayList<HashMap<String , Object>> raw = new ArrayList<HashMap<String , Object>>();
		API = API + "getGroupShareManagerList&userId=" + userId;
		
		try{
			URI url = new URI(API);
			HttpClient client = new DefaultHttpClient();
			
	    	HttpGet method = new HttpGet(API); 
	    	method.setURI(url);
	    	HttpResponse response = client.execute(method);
            String retSrc = EntityUtils.toString(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            Log.d("debug_tag",status + " status = "+ retSrc);
            result = retSrc.trim();
			
		}catch(Exception e){
			Log.w("debug_tag", "plan a failed : "+e.getMessage());
			API = API.replace("+", "%2B");
			result = this.MakeRequest(API);		
		}
		
		try{
			JSONArray data  = new JSONArray(result);
			for(int i = 0; i<data.length();i++){
				JSONObject object = data.getJSONObject(i);
				String path = object.getString("source") + "";
				// gids and uids are nested arrays read as JSON text and parsed again below.
				String gids = object.getString("gids") + "";
				String uids = object.getString("uids") + "";
				String permission = object.getString("permission") + "";
				
				HashMap<String , Object> res = new HashMap<String , Object>();
				res.put("PATH", path);
				res.put("GIDS", gids);
				res.put("UIDS", uids);
				res.put("PERMISSION", permission);
				
				//該永放進 Check box 資料
				res.put("CHECKBOX", "");
				
				//加入語系支援
				if("3".equals(permission)){
					// Permission codes: "3" maps to allow_all, "2" to allow_upload, "1" to
					// allow_download, and anything else to deny.
					res.put("PERMISSION_DISPLAY", allow_all);
				}else if("2".equals(permission)){
					res.put("PERMISSION_DISPLAY", allow_upload);
				}else if("1".equals(permission)){
					res.put("PERMISSION_DISPLAY", allow_download);
				}else{
					res.put("PERMISSION_DISPLAY", deny);
				}
				
				JSONArray group_array = new JSONArray(gids);
				String group_name = "";
				for(int j= 0;j<group_array.length();j++){
					JSONObject group_object = group_array.getJSONObject(j);
					// Names are joined with ", ", e.g. A and B give "A, B, ".
					group_name = group_name + group_object.getString("name") + ", ";
				}
				if(group_name.length()!=0){
					// Cutting at the last ',' removes the trailing ", ", giving "A, B"; an empty
					// list stays "".
					group_name = group_name.substring(0, group_name.lastIndexOf(","));
				}
				// The group label is prefixed even when no groups are listed, giving just the
				// label.
				res.put("GROUP_LIST", group + group_name);
				
				JSONArray contact_array = new JSONArray(uids);
				String contact_name = "";
				for(int j = 0;j<contact_array.length();j++){
					JSONObject contact_object = contact_array.getJSONObject(j);
					contact_name = contact_name + contact_object.getString("nickname") + ", ";
				}
				if(contact_name.length()!=0){
					contact_name = contact_name.substring(0, contact_name.lastIndexOf(","));
				}
				res.put("CONTACT_LIST", contact + contact_name);
				
				raw.add(res);
			}
		}catch(Exception e){
			Log.w("debug_tag", "JSON decode failed : "+ e.getMessage());
		}
		
		return raw;
	}
	
	public Boolean updatePermission(String RelativePath,String permission){
		// Sets the permission code of a shared folder. True only when the path read from the reply
		// matches, using the same unwrapping as closeShareFolder.
		Log.v("debug_tag", "===update Permission "+ permission +"===");
		String userId = this.getUserId();
		String API = CyvaToEnv.PORTAL_URI + this.groupshareAPI;
		String result = "";
		
		if(RelativePath.lastIndexOf("/dav/webdav.php") != -1){
			RelativePath = RelativePath.replace("/dav/webdav.php", "");
		}
		
		API = API + "updatePermission&userId=" + userId;
		API = API + "&source=" + URLEncoder.encode(RelativePath).replace("+", "%20");
		// permission is sent as given; getShareFolders reads the codes "1" to "3".
		API = API + "&permission=" + permission;
		
		Log.v("debug_tag", "url = "+API);
		
		String after_fix = API.replace("+", "%2B");
		Log.v("debug_tag", "after_fix = "+after_fix);
		
		try{
			URI url = new URI(after_fix);
			HttpClient client = new DefaultHttpClient();
			
	    	HttpGet method = new HttpGet(API); 
	    	method.setURI(url);
	    	HttpResponse response = client.execute(method);
            String retSrc = EntityUtils.toString(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            Log.d("debug_tag",status + " status = "+ retSrc);
            result = retSrc.trim();
			
		}catch(Exception e){
			Log.w("debug_tag", "plan a failed : "+e.getMessage());
			API = API.replace("+", "%2B");
			result = this.MakeRequest(API);
			
		}
		
		
		try{
			result = "{\"name\":"+result+"}";
			JSONObject jo = new JSONObject(result);
			result = jo.getString("name");
			result = result.substring(result.lastIndexOf("files") + 5, result.length());
			Log.v("debug_tag", "result = "+result);
		}catch(Exception e){
			Log.w("debug_tag", "JOSNObject decode failed");
		}
		Boolean b = false;
		if(RelativePath.equals(result)){
			b = true;
		}
		return b;
	}
	
	/**
	 * Replaces the groups and contacts a folder is shared with. gids and uids are appended raw,
	 * and success means the trimmed reply is exactly "true".
	 */
	public Boolean updateShareList(String gids,String uids,String RelativePath){
		String userId = this.getUserId();
		String API = CyvaToEnv.PORTAL_URI + this.groupshareAPI;
		String result = "";
		
		Log.v("debug_tag", "RelativePath = "+RelativePath);
		if(RelativePath.lastIndexOf("/dav/webdav.php") != -1){
			RelativePath = RelativePath.replace("/dav/webdav.php", "");
		}
		Log.v("debug_tag", "fixed RelativePath = "+RelativePath);
		API = API + "updateGroupShare&userId=" + userId;
		API = API + "&source=" + URLEncoder.encode(RelativePath).replace("+", "%20");
		API = API + "&gids=" + gids;
		API = API + "&uids=" + uids;
		
		String after_fix = API.replace("+", "%2B");
		Log.v("debug_tag", "update groupshare url = "+API);
		
		try{
			URI url = new URI(after_fix);
			HttpClient client = new DefaultHttpClient();
			
	    	HttpGet method = new HttpGet(API); 
	    	method.setURI(url);
	    	HttpResponse response = client.execute(method);
            String retSrc = EntityUtils.toString(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            Log.d("debug_tag",status + " status = "+ retSrc);
            result = retSrc.trim();
			
		}catch(Exception e){
			Log.w("debug_tag", "plan a failed : "+e.getMessage());
			API = API.replace("+", "%2B");
			result = this.MakeRequest(API);
			
		}
		
		Boolean b = false;
		if("true".equals(result)){
			b = true;
		}
		return b;
	}
	
	/**
	 * Returns one mixed list: a map per group (GROUP_ID, GROUP_NAME), then a map per contact
	 * (NICKNAME, ACCOUNT), then one map holding PERMISSION. Callers tell the entries apart by
	 * their keys.
	 */
	public ArrayList<HashMap<String , Object>> getShareList(String RelativePath){
		String userId = this.getUserId();
		String API = CyvaToEnv.PORTAL_URI + this.groupshareAPI;
		String result = "";
		
		ArrayList<HashMap<String , Object>> list = new ArrayList<HashMap<String , Object>>();
		if(RelativePath.lastIndexOf("/dav/webdav.php") != -1){
			RelativePath = RelativePath.replace("/dav/webdav.php", "");
		}
		API = API + "getGroupShareList&userId=" + userId;
		API = API + "&source=" + URLEncoder.encode(RelativePath).replace("+", "%20");
		
		Log.v("debug_tag", "url = " + API);
		
		try{
			String after_fix = API.replace("+", "%2B");
			URI url = new URI(after_fix);
			HttpClient client = new DefaultHttpClient();
			
	    	HttpGet method = new HttpGet(API); 
	    	method.setURI(url);
	    	HttpResponse response = client.execute(method);
            String retSrc = EntityUtils.toString(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            Log.d("debug_tag",status + " status = "+ retSrc);
            result = retSrc.trim();
			
		}catch(Exception e){
			Log.w("debug_tag", "plan a failed : "+e.getMessage());
			API = API.replace("+", "%2B");
			result = this.MakeRequest(API);
			
		}
		
		try{
			
			JSONObject data  = new JSONObject(result);
			String group = data.getString("groupNameArray");
			JSONArray group_array = new JSONArray(group);
			for(int j = 0;j<group_array.length();j++){
				JSONObject temp = group_array.getJSONObject(j);
				HashMap<String , Object> res = new HashMap<String , Object>();
				String gid = temp.getString("gid");
				String name = temp.getString("name");
				res.put("GROUP_ID", gid);
				res.put("GROUP_NAME", name);
				list.add(res);
				Log.d("debug_tag", "gid = "+gid);
				Log.d("debug_tag", "name = "+name);
			}
			
			String contacts = data.getString("userArray");
			JSONArray contacts_array = new JSONArray(contacts);
			for(int j = 0;j<contacts_array.length();j++){
				JSONObject temp = contacts_array.getJSONObject(j);
				HashMap<String , Object> res = new HashMap<String , Object>();
				String nickname = temp.getString("nickname");
				String contactId = temp.getString("contact");
				res.put("NICKNAME", nickname);
				res.put("ACCOUNT", contactId);
				list.add(res);
				Log.d("debug_tag", "nickname = "+nickname);
				Log.d("debug_tag", "contactId = "+contactId);
			}
			
			// parseInt makes sure permission is numeric. If it isn't, the exception skips the
			// PERMISSION entry while the group and contact entries already added are kept.
			int permission = Integer.parseInt(data.getString("permission"));
			Log.d("debug_tag", "permission = "+permission);
			HashMap<String , Object> res = new HashMap<String , Object>();
			// Stores the raw JSON value, not the parsed int, so its type follows the reply.
			res.put("PERMISSION", data.get("permission"));
			list.add(res);
			
		}catch(Exception e){
			Log.w("debug_tag", "get Contacts failed at decode JSON "+e.getMessage());
		}
		
		return list;
	}
	
	/**
	 * Renames a contact. True when the reply, after the same "name" wrapping trick as
	 * closeShareFolder, equals the new nickname.
	 */
	public Boolean updateContactNickname(String contactId,String nickname){
		String userId = this.getUserId();
		
		String API = CyvaToEnv.PORTAL_URI + this.contactAPI;
		String result = "";
		
		API = API + "renameContactNickname&userId=" + userId;
		API = API + "&contactId=" + contactId;
		API = API + "&contactNickname=" + URLEncoder.encode(nickname);
		
		Log.d("debug_tag", "url = "+API);
		
		try{
			URI url = new URI(API);
			HttpClient client = new DefaultHttpClient();
			
	    	HttpGet method = new HttpGet(API); 
	    	// No setURI call here: the URI is the one HttpGet parsed from API itself.
	    	Log.v("debug_tag", "content = "+method.getURI()+"");
	    	HttpResponse response = client.execute(method);
            String retSrc = EntityUtils.toString(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            Log.d("debug_tag",status + " status = "+ retSrc);
            result = retSrc.trim();
			
		}catch(Exception e){
			Log.w("debug_tag", "plan a failed : "+e.getMessage());
			result = this.MakeRequest(API);
			
		}
		
		
		
		try{
			result = "{\"name\":"+result+"}";
			JSONObject jo = new JSONObject(result);
			result = jo.getString("name");
		}catch(Exception e){
			Log.w("debug_tag", "group rename got some problem in JSON "+e.getMessage());
		}
		Boolean b = false;
		if(nickname.equals(result)){
			b = true;
		}
		return b;
	}
	
	public ArrayList<HashMap<String , Object>> getContacts(){
		// Lists the user's contacts as maps with NICKNAME, ACCOUNT, an optional EMAIL and CHECKBOX
		// "gone".
		String userId = this.getUserId();
		
		String API = CyvaToEnv.PORTAL_URI + this.contactAPI;
		
		ArrayList<HashMap<String , Object>> list = new ArrayList<HashMap<String , Object>>();
		
		API = API + "getContactList&userId=" + userId;
		String result = "";
		//try Http Url First
		
		try{
			URI url = new URI(API);
			HttpClient client = new DefaultHttpClient();
			
	    	HttpGet method = new HttpGet(API); 
	    	method.setURI(url);
	    	HttpResponse response = client.execute(method);
            String retSrc = EntityUtils.toString(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            Log.d("debug_tag",status + " status = "+ retSrc);
            result = retSrc.trim();
			
		}catch(Exception e){
			Log.w("debug_tag", "plan a failed : "+e.getMessage());
			result = this.MakeRequest(API);
			
		}
		Log.w("debug_tag", "get contacts result = " + result);
		// An empty reply skips parsing and returns an empty list without a warning.
		if(!"".equals(result)){
			try{
				JSONArray data  = new JSONArray(result);
				for(int i = 0; i<data.length();i++){
					JSONObject object = data.getJSONObject(i);
					String nickname = object.getString("nickname") + "";
					String contact = object.getString("contact") + "";
					
					HashMap<String , Object> res = new HashMap<String , Object>();
					res.put("NICKNAME", nickname);
					res.put("ACCOUNT", contact);
					// EMAIL is optional: a missing key only leaves it out of the map. Missing
					// nickname or contact ends the loop instead.
					try{
						String email = object.getString("email") + "";
						res.put("EMAIL", email);
					}catch(Exception e){
						
					}
					
					res.put("CHECKBOX", "gone");
					
					list.add(res);
				}
			}catch(Exception e){
				Log.w("debug_tag", "get Contacts failed at decode JSON "+e.getMessage());
			}
		}
		return list;
	}
	
	public String ContactModified(String action,String contactId,String contactNickname){
		// Adds (addContact) or deletes (delContact) a contact and returns the trimmed reply
		// unparsed. Any other action sends the base URL with no action name.
		String userId = this.getUserId();
		
		String API = CyvaToEnv.PORTAL_URI + this.contactAPI;
		String result = "";
		
		if("addContact".equals(action)){
			Log.v("debug_tag", "新增聯絡人: "+contactId);
			API = API + action + "&userId=" + userId;
			API = API + "&contactId=" + contactId;
			// The nickname is form-encoded; contactId and userId are appended as given.
			API = API + "&contactNickname=" + URLEncoder.encode(contactNickname);
			Log.v("debug_tag", "url = "+API);
		}else if("delContact".equals(action)){
			Log.v("debug_tag", "刪除聯絡人: "+contactId);
			API = API + action + "&userId=" + userId;
			API = API + "&contactId=" + contactId;
		}
		
		try{
			URI url = new URI(API);
			HttpClient client = new DefaultHttpClient();
			
	    	HttpGet method = new HttpGet(API); 
	    	method.setURI(url);
	    	HttpResponse response = client.execute(method);
            String retSrc = EntityUtils.toString(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            Log.d("debug_tag",status + " status = "+ retSrc);
            result = retSrc.trim();
			
		}catch(Exception e){
			Log.w("debug_tag", "plan a failed : "+e.getMessage());
			result = this.MakeRequest(API);
		}
		
		return result;
	}
	
	public ArrayList<HashMap<String , Object>> getGroups(){
		
		// Lists the user's contact groups as maps with GROUP_NAME, GROUP_ID and CHECKBOX "gone".
		String userId = this.getUserId();
		
		String API = CyvaToEnv.PORTAL_URI + this.contactAPI;
		
		ArrayList<HashMap<String , Object>> list = new ArrayList<HashMap<String , Object>>();
		
		API = API + "getGroupList&userId=" + userId;
		
		Log.v("debug_tag", "get group, url = "+API);
		
		String result = "";
	
		try{
			URI url = new URI(API);
			HttpClient client = new DefaultHttpClient();
			
	    	HttpGet method = new HttpGet(API); 
	    	method.setURI(url);
	    	HttpResponse response = client.execute(method);
            String retSrc = EntityUtils.toString(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            Log.d("debug_tag",status + " status = "+ retSrc);
            result = retSrc.trim();
			
		}catch(Exception e){
			Log.w("debug_tag", "get group list failed : "+e.getMessage());
			result = this.MakeRequest(API);
			
		}
		
		
		
		try{
			JSONArray data  = new JSONArray(result);
			for(int i = 0; i<data.length();i++){
				JSONObject object = data.getJSONObject(i);
				String groupname = object.getString("groupName") + "";
				String groupid = object.getString("groupId") + "";
				
				HashMap<String , Object> res = new HashMap<String , Object>();
				res.put("GROUP_NAME", groupname);
				res.put("GROUP_ID", groupid);
				
				res.put("CHECKBOX", "gone");
				
				list.add(res);
			}
		}catch(Exception e){
			Log.w("debug_tag", "get group list JSON decode failed : "+ e.getMessage());
		}
		
		return list;
	}
	
	public String updateGroup(String groupName,ArrayList<HashMap<String , Object>> contact_list){
		// Sets the members of a group and returns the trimmed reply unparsed.
		String userId = this.getUserId();
		
		String API = CyvaToEnv.PORTAL_URI + this.contactAPI;
		String result = "";
		
		API = API + "updateContactInGroup&userId=" + userId;
		API = API + "&groupName=" + URLEncoder.encode(groupName);
		
		API = API + "&contactId=";
		// Joins the ACCOUNT values with ';', e.g. a, b and c give "a;b;c"; an empty list sends an
		// empty contactId. The ids are not encoded.
		for(int i=0;i<contact_list.size();i++){
			String id = contact_list.get(i).get("ACCOUNT") + "";
			
			Log.v("debug_tag", contact_list.get(i).get("NICKNAME") + "");
			
			API = API + id;
			if(i<(contact_list.size() - 1)){
				API = API + ";";
			}
		}
		
		Log.d("debug_tag", "update group url = " + API);
		
		try{
			URI url = new URI(API);
			HttpClient client = new DefaultHttpClient();
			
	    	HttpGet method = new HttpGet(API); 
	    	method.setURI(url);
	    	HttpResponse response = client.execute(method);
            String retSrc = EntityUtils.toString(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            Log.d("debug_tag",status + " status = "+ retSrc);
            result = retSrc.trim();
			
		}catch(Exception e){
			Log.w("debug_tag", "update group plan A failed : "+e.getMessage());
			result = this.MakeRequest(API);
			
		}
		return result;
	}
	
	public ArrayList<HashMap<String , Object>> getGroupContact(String groupName){
		// Lists the contacts in one group, in the same map form as getContacts.
		ArrayList<HashMap<String , Object>> list = new ArrayList<HashMap<String , Object>>();
		
		String userId = this.getUserId();
		
		String API = CyvaToEnv.PORTAL_URI + this.contactAPI;
		String result = "";
		
		API = API + "getContactListByGroup&userId=" + userId;
		API = API + "&groupName=" + URLEncoder.encode(groupName);
		
		try{
			URI url = new URI(API);
			HttpClient client = new DefaultHttpClient();
			
	    	HttpGet method = new HttpGet(API); 
	    	Log.v("debug_tag", "content = "+method.getURI()+"");
	    	HttpResponse response = client.execute(method);
            String retSrc = EntityUtils.toString(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            Log.d("debug_tag",status + " status = "+ retSrc);
            result = retSrc.trim();
			
		}catch(Exception e){
			Log.w("debug_tag", "plan a failed : "+e.getMessage());
			// Inline retry instead of MakeRequest: up to three tries while statusCode is -1, with
			// a new HttpToolkit each time. An exception ends the loop at once and keeps the last
			// result.
			int status_code = -1;
			int count=0;
			while(status_code==-1 && count < 3){
				try{
					HttpToolkit ht = new HttpToolkit();
					String response = ht.httpGet(API);
					status_code = ht.statusCode;
					Log.d("debug_tag","response : "+ response);
					Log.d("debug_tag","status Code "+ status_code);
					result = response.trim();
					count++;
				}catch(Exception ee){
					Log.w("debug_tag", "backup plan failed : "+ee.getMessage());
					break;
				}
			}
		}
		// An empty result skips parsing, so the method returns an empty list.
		if(!"".equals(result)){
			try{
				JSONArray data  = new JSONArray(result);
				for(int i = 0; i<data.length();i++){
					JSONObject object = data.getJSONObject(i);
					String nickname = object.getString("nickname") + "";
					String contact = object.getString("contact") + "";
					
					HashMap<String , Object> res = new HashMap<String , Object>();
					res.put("NICKNAME", nickname);
					res.put("ACCOUNT", contact);
					try{
						String email = object.getString("email") + "";
						res.put("EMAIL", email);
					}catch(Exception e){
						
					}
					
					res.put("CHECKBOX", "gone");
					
					list.add(res);
				}
			}catch(Exception e){
				Log.w("debug_tag", "get contact in group "+ groupName +" failed"); 
				Log.w("debug_tag", "reason : " + e.getMessage());
			}
		}
		return list;
	}
	
	public Boolean renameGroup(String oldName,String newName){
		// Renames a group. True when the reply, unwrapped as in closeShareFolder, equals newName.
		String userId = this.getUserId();
		
		String API = CyvaToEnv.PORTAL_URI + this.contactAPI;
		String result = "";
		
		API = API + "renameGroup&userId=" + userId;
		API = API + "&groupName=" + URLEncoder.encode(oldName);
		API = API + "&newGroupName=" + URLEncoder.encode(newName);
		
		Log.d("debug_tag", "url = "+API);
		
		try{
			URI url = new URI(API);
			HttpClient client = new DefaultHttpClient();
			
	    	HttpGet method = new HttpGet(API); 
	    	Log.v("debug_tag", "content = "+method.getURI()+"");
	    	HttpResponse response = client.execute(method);
            String retSrc = EntityUtils.toString(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            Log.d("debug_tag",status + " status = "+ retSrc);
            result = retSrc.trim();
			
		}catch(Exception e){
			Log.w("debug_tag", "plan a failed : "+e.getMessage());
			result = this.MakeRequest(API);
			
		}
		
		
		
		try{
			result = "{\"name\":"+result+"}";
			JSONObject jo = new JSONObject(result);
			result = jo.getString("name");
		}catch(Exception e){
			Log.w("debug_tag", "group rename got some problem in JSON "+e.getMessage());
		}
		Boolean b = false;
		if(newName.equals(result)){
			b = true;
		}
		return b;
	}
	
	public String createGroup(String groupName){
		// Adds a group and returns the trimmed reply unparsed; the meaning of the reply text is
		// left to the caller.
		String userId = this.getUserId();
		
		String API = CyvaToEnv.PORTAL_URI + this.contactAPI;
		String result = "";
		
		API = API + "addGroup&userId=" + userId;
		API = API + "&groupName=" + URLEncoder.encode(groupName);
		
		try{
			URI url = new URI(API);
			HttpClient client = new DefaultHttpClient();
			
	    	HttpGet method = new HttpGet(API); 
	    	HttpResponse response = client.execute(method);
            String retSrc = EntityUtils.toString(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            Log.d("debug_tag",status + " status = "+ retSrc);
            result = retSrc.trim();
			
		}catch(Exception e){
			Log.w("debug_tag", "plan a failed : "+e.getMessage());
			result = this.MakeRequest(API);
			
		}
		
		return result;
	}
	
	public String deleteGroup(String groupName){
		// Deletes a group by name and returns the trimmed reply unparsed.
		String userId = this.getUserId();
		
		String API = CyvaToEnv.PORTAL_URI + this.contactAPI;
		String result = "";
		
		API = API + "delGroup&userId=" + userId;
		API = API + "&groupName=" + URLEncoder.encode(groupName);
		
		try{
			URI url = new URI(API);
			HttpClient client = new DefaultHttpClient();
			
	    	HttpGet method = new HttpGet(API); 
	    	method.setURI(url);
	    	HttpResponse response = client.execute(method);
            String retSrc = EntityUtils.toString(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            Log.d("debug_tag",status + " status = "+ retSrc);
            result = retSrc.trim();
			
		}catch(Exception e){
			Log.w("debug_tag", "plan a failed : "+e.getMessage());
			result = this.MakeRequest(API);
			
		}
		
		return result;
	}
	
	/**
	 * Returns the thumbnail list for dir as a JSONArray, or an empty one when the request or the
	 * parse fails.
	 */
	public JSONArray ThumbRequest(String id,String dir){
		String API = CyvaToEnv.PORTAL_URI + "/api/thumbnail_request.php?";
		API = API + "userId="+id;
		// dir and id are not encoded; only '+' is escaped below, so spaces and '&' in dir go out
		// unescaped.
		API = API + "&dir="+dir;
		
		JSONArray json_array = new JSONArray();
		
		try{
			String result = "";
			String after_fix = API.replace("+", "%2B");
            result = this.MakeRequest(after_fix);
            
            try{
				json_array = new JSONArray(result);
			}catch(Exception e){
				Log.w("debug_tag", "縮圖 array 寫入失敗, "+e.getMessage());
			}
		}catch(Exception e){
			Log.w("debug_tag", "取得縮圖失敗, "+e.getMessage());
		}
		return json_array;
	}
	
	/**
	 * Same request as ThumbRequest, but entries whose type is "video" are left out.
	 */
	public JSONArray ImageRequest(String id,String dir){
		String API = CyvaToEnv.PORTAL_URI + "/api/thumbnail_request.php?";
		API = API + "userId="+id;
		API = API + "&dir="+dir;
		
		JSONArray json_array = new JSONArray();
		
		try{
			String result = "";
			String after_fix = API.replace("+", "%2B");
            result = this.MakeRequest(after_fix);
            
            try{
				JSONArray resultArray = new JSONArray(result);
				for(int i=0 ;i<resultArray.length();i++){
					JSONObject obj = resultArray.getJSONObject(i);
					// path, type, size and modifyTime are required: a missing one throws and ends
					// the loop, keeping only the entries already added.
					String path = obj.getString("path");
					String type = obj.getString("type");
					String size = obj.getString("size");
					String modifyTime = obj.getString("modifyTime");		
					if(!"video".equals(type)){
						json_array.put(obj);
					}
				}
            
			}catch(Exception e){
				Log.w("debug_tag", "縮圖 array 寫入失敗, "+e.getMessage());
			}
		}catch(Exception e){
			Log.w("debug_tag", "取得縮圖失敗, "+e.getMessage());
		}
		return json_array;
	}	
	
	/**
	 * get return result from url
	 * @param urlString
	 *            URL to be requested
	 * @param postData
	 *            HTTP POST content
	 * @param xml_tag_name
	 *            key of the value in the JSON response
	 * @return return value of return text
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	private static String getResultFromURL(String urlString, String postData,
			String xml_tag_name) throws MalformedURLException,
			IOException {

		// Stays "" unless the whole exchange and the key lookup succeed; each caught exception
		// falls through to the final return.
		String result = "";
		ArrayList<String> result_list = new ArrayList<String>();
		
		try {
			// init with null managers uses the platform's default key and trust managers together
			// with a new SecureRandom.
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());

			URL url = new URL(urlString);
			// The cast needs an https URL. An http PORTAL_URI gives a plain HttpURLConnection, the
			// cast throws ClassCastException, and the generic catch turns it into "".
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setSSLSocketFactory(sc.getSocketFactory());
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");

			String body;
			try {
				// The body is written in the default charset and the writer is closed before the
				// response is read, which completes the POST.
				OutputStreamWriter wr = new OutputStreamWriter(
						conn.getOutputStream());
				try {
					wr.write(postData);
					wr.flush();
				} finally {
					wr.close();
				}

				DataInputStream dis = new DataInputStream(conn.getInputStream());
				try {
					ByteArrayOutputStream inData = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int readBytes;
					while ((readBytes = dis.read(buffer)) != -1) {
						inData.write(buffer, 0, readBytes);
					}
					// The response is decoded with the platform default charset.
					body = new String(inData.toByteArray());
				} finally {
					dis.close();
				}
			} finally {
				// disconnect runs even when writing or reading throws.
				conn.disconnect();
			}

			JSONObject json = new JSONObject(body);
			// A missing key throws JSONException, giving "". Any value type is turned into text,
			// e.g. the number 165343706 becomes "165343706".
			result = json.get(xml_tag_name).toString();

			return result;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}catch(Exception e2){
			Log.w("debug_tag", "failed, "+e2.getMessage());
		}

		return result;
	}

	/**
	 * parse XML format String and get result
	 * 
	 * @param response
	 *            XML response from server
	 * @param value_name
	 *            Tag name
	 * @return Value in Element
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	private static String parseXMLResponse(String response, String value_name)
			throws ParserConfigurationException, SAXException, IOException {

		// parse XML
		DocumentBuilderFactory domFactory = DocumentBuilderFactory
				.newInstance();
		// do not resolve DOCTYPE declarations or external entities
		domFactory.setExpandEntityReferences(false);
		// If the parser lacks this feature, the warning is logged and parsing continues with only
		// entity-reference expansion turned off.
		try {
			domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			Log.w("debug_tag", "failed, "+e.getMessage());
		}
		DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
		// The response is turned into bytes with the platform default charset before parsing.
		Document dom = domBuilder.parse(new ByteArrayInputStream(response
				.getBytes()));
		Element element = dom.getDocumentElement();

		// read error and result tag in XML
		NodeList error = element.getElementsByTagName("ERROR");
		NodeList result = element.getElementsByTagName(value_name);
		String returnValue = "";
		// Check if error occurred and throw if exist
		if (error.getLength() > 0) {
			// An ERROR element takes priority: its first text child is thrown as a SAXException
			// before value_name is looked at.
			Node value = error.item(0);
			returnValue = value.getFirstChild().getNodeValue();
			throw new SAXException(returnValue);
		}
		// get result
		if (result.getLength() > 0) {
			Node value = result.item(0);
			// Uses the first matching element. An empty element has no first child, so
			// getNodeValue would be called on null and throw NullPointerException.
			returnValue = value.getFirstChild().getNodeValue();
		}
		return returnValue;
	}
}
