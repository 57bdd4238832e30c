/*
 * Wraps the portal's group and contact HTTP actions for the signed-in user. Each call first
 * resolves a user id through getUserId, then appends an action name and query parameters to the
 * base URL, fetches it with MakeRequest, and reads the JSON reply's "message" field. Lists come
 * back as HashMaps with upper-case keys such as GROUP_ID or ACCOUNT. Every failure is caught and
 * logged, and the caller gets an empty list, an empty or raw string, or false. getInstance and
 * reset share one lazily built static instance, though the public constructor also allows separate
 * ones.
 */
package com.cyvato.android.api;

import android.util.Log;

import com.cyvato.android.HttpToolkit;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupAPI
{
	private static final String tag = "GroupAPI";
	/**
	 * Shared instance handed out by getInstance; reset sets it back to null so the next
	 * getInstance builds a fresh one.
	 */
	private static GroupAPI instance = null;
	/**
	 * Base URL ending in "action=", so each method appends its action name and then "&"-joined
	 * parameters.
	 */
	private String groupAPI = CyvaToEnv.PORTAL_URI
			+ "/api/contact_request.php?action=";

	public GroupAPI()
	{
		super();
	}

	public static GroupAPI getInstance()
	{
		if (instance == null)
		{
			instance = new GroupAPI();
		}
		return instance;
	}

	public static void reset()
	{
		if (instance != null)
		{
			instance = null;
		}
	}

	/**
	 * Fails soft: if the request, the JSON or any entry is bad, the rows parsed so far are
	 * returned and nothing is thrown.
	 */
	public ArrayList<HashMap<String, Object>> getGroups()
	{
		String userId = getUserId();
		String URL = groupAPI;
		URL += "getGroupList&userId=" + userId;

		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		try
		{
			String result = MakeRequest(URL);

			JSONObject jsonObj = new JSONObject(result.trim());

			// get(...).toString() gives JSON text whether the server nests the array directly or
			// sends it as a string, and the next line parses either form.
			String message = jsonObj.get("message").toString();

			JSONArray temp = new JSONArray(message);

			for (int i = 0; i < temp.length(); i++)
			{
				JSONObject groupData = temp.getJSONObject(i);

				String groupid = groupData.getString("id");
				String groupname = groupData.getString("name");

				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("GROUP_ID", groupid);
				res.put("GROUP_NAME", groupname);
				// Every row gets the same CHECKBOX value, so the maps match the rows built by the
				// other list methods.
				res.put("CHECKBOX", "gone");
				list.add(res);
			}

		} catch (Exception e)
		{
			Log.w(tag, "取得群組失敗, " + e.getMessage());
		}

		return list;
	}

	/**
	 * groupId goes into the URL as given, without encoding.
	 */
	public ArrayList<HashMap<String, Object>> getGroupContact(String groupId)
	{
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		String userId = getUserId();
		String URL = groupAPI;
		URL += "getContactListByGroupId&userId=" + userId + "&groupId="
				+ groupId;

		try
		{
			String result = MakeRequest(URL);

			JSONObject jsonObj = new JSONObject(result.trim());

			String message = jsonObj.get("message").toString();

			JSONArray temp = new JSONArray(message);

			for (int i = 0; i < temp.length(); i++)
			{
				JSONObject groupData = temp.getJSONObject(i);
				HashMap<String, Object> res = new HashMap<String, Object>();

				String cid = groupData.getString("cid");
				String nickname = groupData.getString("nickname");
				res.put("ACCOUNT", cid);
				res.put("NICKNAME", nickname);

				// A missing email only drops the EMAIL key for this contact, while a missing cid
				// or nickname ends the whole loop and keeps the earlier rows.
				try
				{
					String email = groupData.getString("email");
					// The server can send the literal text "null", which is stored as an empty
					// string.
					if ("null".equals(email))
					{
						email = "";
					}
					res.put("EMAIL", email);
				} catch (Exception e)
				{
					Log.w(tag, "無 email");
				}

				res.put("CHECKBOX", "gone");
				list.add(res);
			}

		} catch (Exception e)
		{
			Log.w(tag, "取得群組內聯絡人失敗, " + e.getMessage());
		}

		return list;
	}

	/**
	 * groupName must not be null, because encode runs outside the try and its exception would
	 * reach the caller.
	 */
	public String createGroup(String groupName)
	{
		String userId = getUserId();
		String URL = groupAPI;
		URL += "addGroup&userId=" + userId + "&groupName=" + encode(groupName);

		String result = "";

		try
		{
			result = MakeRequest(URL);
			JSONObject jsonObj = new JSONObject(result);
			// The message replaces the raw body only when parsing succeeds. A non-JSON reply is
			// returned unchanged, and a failed request returns "".
			result = jsonObj.getString("message");
		} catch (Exception e)
		{
			Log.w(tag, "新增群組失敗 , " + e.getMessage());
		}

		return result;
	}

	public String delGroup(String groupId)
	{

		String userId = getUserId();
		String URL = groupAPI;
		URL += "delGroup&userId=" + userId + "&groupId=" + groupId;

		Log.v(tag, "url = " + URL);
		String result = "";

		try
		{
			result = MakeRequest(URL);

			JSONObject jsonObj = new JSONObject(result);
			result = jsonObj.getString("message");
		} catch (Exception e)
		{
			Log.w(tag, "刪除群組失敗, " + e.getMessage());
		}
		return result;
	}

	/**
	 * True only when the message is exactly "true". Any other text, or any failure, gives false.
	 */
	public Boolean renameGroup(String groupId, String newName)
	{

		String userId = getUserId();
		String URL = groupAPI;
		URL += "renameGroup&userId=" + userId + "&groupId=" + groupId
				+ "&groupName=" + encode(newName);

		try
		{
			String result = MakeRequest(URL);
			JSONObject jsonObj = new JSONObject(result);
			result = jsonObj.getString("message");
			return "true".equals(result) ? true : false;

		} catch (Exception e)
		{
			Log.w(tag, "修改群組名稱失敗, " + e.getMessage());
		}
		return false;
	}

	public String addContact2Group(String groupId,
			ArrayList<HashMap<String, Object>> contact_list)
	{

		String userId = getUserId();
		String URL = groupAPI;

		URL += "addContactToGroup&userId=" + userId + "&groupId=" + groupId
				+ "&contacts=";
		String result = "";
		// Joins the ACCOUNT values with ";" and no trailing separator. Accounts a, b and c give
		// "contacts=a;b;c", and an empty list gives "contacts=". A missing ACCOUNT becomes the
		// text "null".
		for (int i = 0; i < contact_list.size(); i++)
		{
			String cid = contact_list.get(i).get("ACCOUNT") + "";
			Log.v(tag, contact_list.get(i).get("NICKNAME") + "");
			URL += cid;

			if (i < contact_list.size() - 1)
			{
				URL += ";";
			}
		}

		Log.v(tag, "url = " + URL);

		try
		{
			result = MakeRequest(URL);
			JSONObject jsonObj = new JSONObject(result);
			result = jsonObj.getString("message") + "";
		} catch (Exception e)
		{
			Log.w(tag, "新增群組聯絡人失敗, " + e.getMessage());
		}
		return result;
	}

	public String removeContact2Group(String groupId,
			ArrayList<HashMap<String, Object>> contact_list)
	{

		String userId = getUserId();
		String URL = groupAPI;

		URL += "removeContactFromGroup&userId=" + userId + "&groupId="
				+ groupId + "&contacts=";
		String result = "";

		// Builds the same ";"-joined account list as addContact2Group, with only the action name
		// changed.
		for (int i = 0; i < contact_list.size(); i++)
		{
			String cid = contact_list.get(i).get("ACCOUNT") + "";
			Log.v(tag, contact_list.get(i).get("NICKNAME") + "");

			URL += cid;

			if (i < contact_list.size() - 1)
			{
				URL += ";";
			}
		}

		Log.v(tag, "url = " + URL);

		try
		{
			result = MakeRequest(URL);
			JSONObject jsonObj = new JSONObject(result);
			result = jsonObj.getString("message") + "";
		} catch (Exception e)
		{
			Log.w(tag, "刪除群組聯絡人失敗, " + e.getMessage());
		}
		return result;
	}

	public Boolean checkSystemGroup()
	{
		String userId = getUserId();
		String URL = groupAPI;
		URL += "checkSystemGroupEnable&userId=" + userId;
		String result = "";

		try
		{
			result = MakeRequest(URL);
			JSONObject jsonObj = new JSONObject(result);
			result = jsonObj.getString("message") + "";
		} catch (Exception e)
		{
			Log.w(tag, "檢查系統群組是否開啟失敗, " + e.getMessage());
		}
		// False whenever the request or parse fails, because result is still "" then.
		return "true".equals(result) ? true : false;
	}

	public ArrayList<HashMap<String, Object>> getSystemGroups()
	{
		String userId = getUserId();
		String URL = groupAPI;
		URL += "getSystemGroupList&userId=" + userId;

		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		try
		{
			String result = MakeRequest(URL);

			JSONObject jsonObj = new JSONObject(result.trim());

			String message = jsonObj.get("message").toString();

			JSONArray temp = new JSONArray(message);

			for (int i = 0; i < temp.length(); i++)
			{
				JSONObject groupData = temp.getJSONObject(i);

				// system group ids are prefixed with "s"
				String groupid = "s" + groupData.getString("id");
				String groupname = groupData.getString("name");

				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("GROUP_ID", groupid);
				res.put("GROUP_NAME", groupname);
				res.put("CHECKBOX", "gone");
				list.add(res);
			}

		} catch (Exception e)
		{
			Log.w(tag, "取得群組失敗, " + e.getMessage());
		}

		return list;
	}

	public ArrayList<HashMap<String, Object>> getSysGroupContacts(String groupId)
	{
		String userId = getUserId();
		String URL = groupAPI;
		URL += "getContactListBySystemGroupId&userId=" + userId
				+ "&systemGroupId=" + groupId;

		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		try
		{
			String result = MakeRequest(URL);

			JSONObject jsonObj = new JSONObject(result);

			String message = jsonObj.getString("message");

			JSONArray temp = new JSONArray(message);

			for (int i = 0; i < temp.length(); i++)
			{
				JSONObject groupData = temp.getJSONObject(i);
				HashMap<String, Object> res = new HashMap<String, Object>();

				// These rows read "contact" instead of "cid", always carry an empty EMAIL and have
				// no CHECKBOX key.
				String id = groupData.getString("contact");
				String name = groupData.getString("nickname");
				res.put("ACCOUNT", id);
				res.put("NICKNAME", name);
				res.put("EMAIL", "");
				list.add(res);

			}

		} catch (Exception e)
		{
			Log.w(tag, "取得系統群組聯絡人失敗, " + e.getMessage());
		}
		return list;
	}

	/**
	 * Sends up to three GETs and stops once HttpToolkit reports a status other than -1. It returns
	 * the last body trimmed, whatever its status, or "" if httpGet throws.
	 */
	public String MakeRequest(String URL)
	{
		String API = URL;
		String result = "";
		try
		{
			int status = -1;
			int count = 0;
			HttpToolkit tk = new HttpToolkit();
			String resp = "";
			// retry up to three times while no status code was received
			while (status == -1 && count < 3)
			{
				resp = tk.httpGet(API);
				status = tk.statusCode;
				count++;
			}
			Log.d(tag, "response : " + resp);
			Log.d(tag, "status Code " + status);
			result = resp.trim();
		} catch (Exception k)
		{
			Log.w(tag, "backup plan failed : " + k.getMessage());
		}
		return result;
	}

	private static String encode(String value)
	{
		try
		{
			// Form encoding: a space becomes "+" and a literal "+" becomes "%2B". The fallback
			// never runs, because UTF-8 is always supported.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			return value;
		}
	}

	/**
	 * A username holding "@" is swapped for the trimmed body of the uid lookup, or "" if that
	 * fails. Any other username is used as the id directly. The lookup costs one more request on
	 * every API call.
	 */
	public String getUserId()
	{
		String userId = "";
		String user = CyvaToSiteInfo.USERNAME;
		if (user.lastIndexOf("@") != -1)
		{
			try
			{
				String URL = CyvaToEnv.PORTAL_URI + "/api/uid.php?email="
						+ user;
				URL.replace("+", "%2B");

				URL = URL.replace("+", "%2B");
				userId = MakeRequest(URL);
			} catch (Exception e)
			{
				Log.v(tag, "get user id failed : " + e.getMessage());
			}
			user = userId;
		}
		return user;
	}
}
