/*
 * Calls the portal's contact_request.php with GET query strings to list, add, delete and rename
 * contacts of the signed-in user. Each call first resolves the user id through getUserId, which
 * asks uid.php when USERNAME contains '@', and then sends the request through MakeRequest.
 * Failures are logged and come back as an empty list, an empty string or false instead of being
 * thrown. getInstance lazily creates one shared instance without synchronization, and reset drops
 * it so the next getInstance builds a new one.
 */
package com.cyvato.android.api;

import android.net.Uri;
import android.util.Log;

import com.cyvato.android.HttpToolkit;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactAPI{
	
	private static final String tag = "ContactAPI";
	private static ContactAPI instance = null;	
	/**
	 * Built from PORTAL_URI when the instance is created, so a later change to PORTAL_URI applies
	 * only after reset and a fresh getInstance.
	 */
	private String contactAPI = CyvaToEnv.PORTAL_URI + "/api/contact_request.php?action=";

	
	public ContactAPI()
	{
	 
	}
	
	public static ContactAPI getInstance(){
		if(instance == null){
			instance = new ContactAPI();
		}
		return instance;
	}
	
	public static void reset(){
		if(instance != null){
			instance = null;
		}
	}

	/*-----------------------------------------------------------------------------*/
	public ArrayList<HashMap<String, Object>> getContacts(){
		// Expects {"message": [...]}; message may be an array or a string that holds one. Each
		// item needs cid and nickname, and an item missing either throws to the outer catch, which
		// returns only the entries added before it.
		String userId = getUserId();
		String API = contactAPI;
		String response = "";
		API += "getContactList&userId=" + userId;
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
		try {
			response = MakeRequest(API);
			JSONObject root = new JSONObject(response.trim());
			JSONArray contacts = new JSONArray(root.get("message").toString());
			for(int i = 0; i < contacts.length(); i++){
				JSONObject obj = contacts.getJSONObject(i);
				HashMap<String, Object> res = new HashMap<String, Object>();
				String cid = obj.getString("cid");
				String nickname = obj.getString("nickname");
				res.put("ACCOUNT", cid);
				res.put("NICKNAME", nickname);
				try {
					String email = obj.getString("email");
					// A literal "null" email becomes ""; a missing email leaves no EMAIL key at
					// all.
					if("null".equals(email)) email = "";
					res.put("EMAIL",  email);
				} catch (Exception e) {
					Log.w(tag, "無 email");
				}
				res.put("CHECKBOX", "gone");
				list.add(res);
			}
		} catch (Exception e) {
			Log.w(tag, "取得聯絡人列表失敗, " + e.getMessage());
		} 
		return list;
	}	
	
	/*-----------------------------------------------------------------------------*/
	public String addContact(String contactId)
	{
		String userId = getUserId();
		String response = "";
		String API = contactAPI;
		API += "addContact&userId=" + userId + "&contactId=" + contactId;
		String json_msg = "";
		
		try {
			response = MakeRequest(API);
			// The raw reply is kept first, so a reply that is not JSON is returned as-is; a failed
			// request returns "".
			json_msg = response;
			JSONObject root = new JSONObject(response);			
			json_msg = "" + root.getString("message");
			
		} catch (Exception e) {
			Log.w(tag, "新增聯絡人失敗, " + e.getMessage());
		}
		return json_msg;
	}	
	
	/*-----------------------------------------------------------------------------*/
	public String delContact(String contactId)
	{
		String userId = getUserId();
		String response = "";
		String API = contactAPI;
		API += "delContact&userId=" + userId + "&contactId=" + contactId;
		String json_msg = "";
		
		try {
			response = MakeRequest(API);
			json_msg = response;
			// Same reply handling as addContact: the message field on success, otherwise the raw
			// reply or "".
			JSONObject root = new JSONObject(response);
			json_msg = root.getString("message");
		} catch (Exception e) {
			Log.w(tag, "刪除聯絡人失敗, " + e.getMessage());
		}
		return json_msg;
	}	

	/*-----------------------------------------------------------------------------*/
	public Boolean updateContactNickName(String contactId, String contactNickname)
	{
		String userId = getUserId();
		String response = "";
		String API = contactAPI;
		boolean state = false;
		API += "renameContactNickname&userId=" + userId + "&contactId=" + contactId +
								"&contactNickname=" + Uri.encode(contactNickname);
		try {
			response = MakeRequest(API);
			JSONObject root = new JSONObject(response);
			String msg = root.getString("message");
			if(msg.equals(contactNickname))
				state = true;
			else
				state = false;
		} catch (Exception e) {
			Log.w(tag, "修改聯絡人暱稱失敗, " + e.getMessage());
		}			
		
		return state;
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
			
			// Trimmed because callers compare or parse the body directly; an exception anywhere
			// leaves "".
			result = response.trim();
		} catch (Exception e) {
			Log.w(tag, "backup plan failed : " + e.getMessage());
		}	 
		return result;
	}
	
	public String getUserId(){
		// 取得使用者 id
		String userId = "";
		String account_origin = CyvaToSiteInfo.USERNAME;
		// '@' anywhere marks an email; without one the username itself is the user id and no
		// request is made.
		int isEmail = account_origin.lastIndexOf("@");
		
		if(isEmail != -1){
			// 取得特定使用者的 account id
			String API_id = CyvaToEnv.PORTAL_URI + "/api/uid.php?email=" + account_origin;
			try {
				// '+' is escaped as %2B so the server's query decoding does not read it as a
				// space.
				API_id = API_id.replace("+", "%2B");
				userId = MakeRequest(API_id);
			} catch (Exception e) {
				Log.v(tag, "get user id failed : " + e.getMessage());
			}
			return userId;
		}
		else
			return account_origin;
		
	}	
}
