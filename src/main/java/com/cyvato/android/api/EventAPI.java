/*
 * Wraps portal calls for account email verification, the invite link and the user's email. The
 * task methods build parallel tag and value lists, DataWrapper turns them into a JSON array of
 * {"tag", "value"} objects, and MakePostRequest posts it through HttpToolkit.send_post_multi and
 * returns the raw body. Replies are read as plain text, and for the verification calls only "1"
 * counts as true. getUserId resolves an email-shaped username with a direct HttpClient GET and
 * falls back to MakeRequest. Errors are logged and mapped to false or "".
 */
package com.cyvato.android.api;

import android.util.Log;

import com.cyvato.android.HttpToolkit;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class EventAPI
{
	private static final String tag = "EventAPI";
	/**
	 * Lazy singleton shared through getInstance; not synchronized, and reset clears it.
	 */
	private static EventAPI instance = null;	
	/*CyvaTo API*/
	private String Invite_API = CyvaToEnv.PORTAL_URI + "/home/index.php";
	/**
	 * Prefix joined to the invite code, so a code "X7" becomes PORTAL_URI + "/u/X7".
	 */
	private String Invite_Prefix = CyvaToEnv.PORTAL_URI + "/u/";
	private String User_API_ID = CyvaToEnv.PORTAL_URI + "/api/uid.php";
	private String User_API_MAIL = CyvaToEnv.PORTAL_URI + "/api/uemail.php";
	
	
	public EventAPI()
	{
	
	}
	
	/*-----------------------------------------------------------------------------*/	
	public static EventAPI getInstance()
	{
		if(instance == null)
		{
			instance = new EventAPI();
		}
		return instance;
	}
	
	public static void reset()
	{
		if(instance != null)
		{
			instance = null;
		}
	}	
	
   /*-----------------------------------------------------------------------------*/	
	
	public boolean VerifyAccount(String user_mail)
	{ 
		// Asks the server to update and verify the account email for the resolved user id; true
		// only when the trimmed reply is exactly "1".
		String id = getUserId();
		String cmd_com_user = "com_users";
		String result = "";
		boolean state;
		/*CyvaTo Server 端紀錄密碼*/		
		String key1_name = "key1";
		String key1_pwd = "YOUR_SERVER_PASSWORD";		
		
		/*CyvaTo Event API*/
		String API = Invite_API; 	
		
		// Index i of each list forms one pair, so tags and values must be added in step;
		// DataWrapper sends nothing when the lengths differ.
		ArrayList<String> Tag_List = new ArrayList<String>();
		ArrayList<String> Value_List = new ArrayList<String>();	
		
		Tag_List.add("option");
		Value_List.add(cmd_com_user);
		Tag_List.add("format");
		Value_List.add("xmlrpc");
		Tag_List.add("task");
		Value_List.add("cloud.AccountEmailUpdate");
		Tag_List.add("server_name");
		Value_List.add(key1_name);
		Tag_List.add("server_password");
		Value_List.add(key1_pwd);
		Tag_List.add("name");
		Value_List.add(id);
		Tag_List.add("email");
		Value_List.add(user_mail);
		
		try {			
			JSONArray payload = new JSONArray();					
			payload = DataWrapper(Tag_List, Value_List);	
			result = MakePostRequest(API, payload);
			result = result.trim();
			// Any reply other than "1", such as "0", "" or an error page, gives false.
			if( "1".equals(result))
			{
				state = true;
			}
			else
			{
				state = false;
			}
		} catch (Exception e) {
			Log.w(tag, "要求帳戶 email 驗證失敗, " + e.getMessage());
			state = false;
			return state;
		}
		return state;		
	}	
	
	 /*-----------------------------------------------------------------------------*/	
	
	public boolean getVerifiedStatus()
	{ 
		// Starts false and becomes true only on a trimmed reply of exactly "1"; a failed request
		// returns "" and stays false.
		boolean state = false;
		String id = getUserId();
		String result = "";
		String cmd = "com_cyvato";
		
		/*CyvaTo Event API*/
		String API = Invite_API; 	
		
		ArrayList<String> Tag_List = new ArrayList<String>();
		ArrayList<String> Value_List = new ArrayList<String>();	
		
		Tag_List.add("option");
		Value_List.add(cmd);
		Tag_List.add("format");
		Value_List.add("xmlrpc");
		Tag_List.add("task");
		Value_List.add("emailvalidate.emailValidated");
		Tag_List.add("name");
		Value_List.add(id);
		
		try {			
			JSONArray payload = new JSONArray();					
			payload = DataWrapper(Tag_List, Value_List);	
			result = MakePostRequest(API, payload);
			result = result.trim();
			if( "1".equals(result))
			{
				state = true;
			}
		} catch (Exception e) {
			Log.w(tag, "組合 payload 失敗, " + e.getMessage());
			state = false;
		}
		return state;		
	}	
	
	/*-----------------------------------------------------------------------------*/	
    public String getInviteLink()
    {
    	String id = getUserId();
    	String result = "";
    	String cmd = "com_cyvato";
    	
    	/*CyvaTo Event API*/
    	String API = Invite_API; 	
    	
    	ArrayList<String> Tag_List = new ArrayList<String>();
		ArrayList<String> Value_List = new ArrayList<String>();	
		
		Tag_List.add("option");
		Value_List.add(cmd);
		Tag_List.add("format");
		Value_List.add("xmlrpc");
		Tag_List.add("task");
		Value_List.add("Invite.getInviteCode");
		Tag_List.add("name");
		Value_List.add(id);
		
		try {			
			JSONArray payload = new JSONArray();					
			payload = DataWrapper(Tag_List, Value_List);	
			result = MakePostRequest(API, payload);
			result = result.trim();
			// A reply of "-1" or "" is returned unchanged, so callers get that text rather than a
			// link; any other code is prefixed.
			if("-1".equals(result) || result.length() == 0)
			{
				//Invite_Code API失敗,未抓成功
			}
			else
			{
				result = Invite_Prefix + result;
			}
		} catch (Exception e) {
			Log.w(tag, "組合 payload 失敗, " + e.getMessage());
		}
		return result; 		
    }
    
    /*-----------------------------------------------------------------------------*/	   
    public String MakePostRequest(String URL, JSONArray data)
    {
    	// The status code is only logged; the body is returned whatever the status, and "" comes
    	// back if the toolkit throws.
    	String API = URL;
		String result = "";
		String response = "";
		int status_code;
		try {	
			HttpToolkit tk = new HttpToolkit();
			response = tk.send_post_multi(API, data);
			status_code = tk.statusCode;
			Log.d(tag, "response : " + response);
			Log.d(tag, "status Code " + status_code);
			
			result = response;
		} catch (Exception e) {
				Log.w(tag, "streaming post request failed, " + e.getMessage());
		}	
    	return result;
    }
    
    /*-----------------------------------------------------------------------------*/	
    public String getUserEmail()
    {
    	String ID = getUserId();
    	String result = "";
    	String key = ID;
    	String API = User_API_MAIL;
    	ArrayList<String> Tag_List = new ArrayList<String>();
		ArrayList<String> Value_List = new ArrayList<String>();	
    	
    	try {	
    		// uemail.php takes a single "username" field carrying the resolved user id; the
    		// trimmed body is returned as the email.
    		Tag_List.add("username");
			Value_List.add(key);
    		JSONArray payload = new JSONArray();
			payload = DataWrapper(Tag_List, Value_List);	
			result = MakePostRequest(API, payload);
			result = result.trim();
    	} catch (Exception e) {
    		Log.w(tag, "取得使用者 email 失敗, " + e.getMessage());
    	}
    	return result;
    	
    }
	
    /*-----------------------------------------------------------------------------*/	
	
	public String getUserId()
	{
		String userId = "";
		String account_origin = CyvaToSiteInfo.USERNAME;
		// Same '@' test as ContactAPI: no '@' means the username is returned without any request.
		int isEmail = account_origin.lastIndexOf("@");
		
		try {
			if(isEmail != -1) //判斷是否為email形式		
			{
				/*取得特定使用者的 account id*/
				String API_id = User_API_ID + "?email=" + account_origin;
				// '+' is escaped so the email survives query decoding; the HttpGet is built with
				// the raw URL, but setURI replaces it with the escaped one.
				String after_fix = API_id.replace("+", "%2B"); 
				
				try {
					URI test = new URI(after_fix);
					HttpClient httpclient = new DefaultHttpClient();
					HttpGet httpget = new HttpGet(API_id);
					httpget.setURI(test);
					HttpResponse response;
					response = httpclient.execute(httpget);
					String retSrc = EntityUtils.toString(response.getEntity());
					int status_code = response.getStatusLine().getStatusCode();
					Log.d(tag, status_code + " status = " + retSrc);
					
					// The body is trimmed and used as the id whatever the HTTP status.
					userId = retSrc.trim(); 
				} catch (Exception e)
				{
					// Any failure here, including an invalid URI or a network error, falls back to
					// MakeRequest on the same escaped URL.
					Log.w(tag, "plan a failed : " + e.getMessage());
					after_fix = API_id.replace("+", "%2B"); 
					userId = MakeRequest(after_fix);
				}
				Log.d(tag, "userid = " + userId);
			}
			else
				userId = account_origin;
		} catch (Exception e) {
			Log.v(tag, "get user id failed : " + e.getMessage());
		}
		return userId;
	}
	
	/*-----------------------------------------------------------------------------*/
	
	public String MakeRequest(String URL)
	{
		String API = URL;
		String result = "";
		try {
			HttpToolkit tk = new HttpToolkit();
			int status_code = -1;
			int redo_counter = 0;
			String response = "";
			// 最多重試 3 次，直到取得狀態碼
			while (status_code == -1 && redo_counter < 3) {
				response = tk.httpGet(API);
				status_code = tk.statusCode;
				redo_counter += 1;
			}
			Log.d(tag, "response : " + response);
			Log.d(tag, "status Code " + status_code);
			
			result = response.trim();
		} catch (Exception e) {
			Log.w(tag, "backup plan failed : " + e.getMessage());
		}	 
		return result;
	}
	
	/*-----------------------------------------------------------------------------*/
	
	private JSONArray DataWrapper(ArrayList<String> Tag, ArrayList<String> Value)
	{
		// Builds one {"tag", "value"} object per index; an exception part way returns the objects
		// built so far, and mismatched list lengths return an empty array, so the request goes out
		// with no fields.
		JSONArray DataArray = new JSONArray();
		Integer TotalCount = Tag.size();
		Integer Count = 0; 
		
		if( TotalCount == Value.size())
		{
			try {
				// Count and TotalCount are Integer objects, so they are compared with equals; the
				// loop runs TotalCount times, once for each index from 0 to TotalCount - 1.
				while( Count.equals(TotalCount) != true)
				{
					String key = Tag.get(Count);
					String value = Value.get(Count);
					JSONObject item = ObjectWrapper(key, value);
					DataArray.put(item);
					Count++;
				}
			} catch (Exception e) {
				Log.w(tag, "封裝過程出現問題, " + e.getMessage());
			}
		}
			else
				Log.w(tag, "警告, 資料與標籤數量不一致, 停止 JSON Array 封裝, key = " + Tag.size() + ", value = " + Value.size());
		return DataArray;
	}
	
	/*-----------------------------------------------------------------------------*/
	
	private JSONObject ObjectWrapper(String key, String value )
	{
		// The key goes under "tag" and the value under "value"; org.json's put with a null value
		// removes the name, so a null value leaves only "tag".
		String k = "tag";
		String v = "value";
		JSONObject item = new JSONObject();
		try {
			item.put(k, key);
			item.put(v, value); 
		} catch (Exception e) {
			Log.w(tag, "JSONObject 封裝失敗, " + e.getMessage());
		}
		return item;
	}

}
