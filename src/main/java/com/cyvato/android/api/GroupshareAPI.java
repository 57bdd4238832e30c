/*
 * Manages which groups and contacts a folder is shared with, and that folder's permission level,
 * through a separate share endpoint. It follows the same pattern as the group client: resolve the
 * user id, build a GET URL, fetch it with MakeRequest and parse JSON into HashMaps. Path-based
 * calls first strip "/dav/webdav.php" and percent-encode the path with encodeParam. The remaining
 * "+" signs are then rewritten to "%2B" before sending. Errors are logged and turned into empty
 * lists or false.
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

public class GroupshareAPI
{
	private static final String tag = "GroupshareAPI";
	private static GroupshareAPI instance = null;
	private String GroupshareAPI = "https://share.example/api/groupshare_request.php?action=";

	public GroupshareAPI()
	{
		super();
	}

	public static GroupshareAPI getInstance()
	{
		if (instance == null)
		{
			instance = new GroupshareAPI();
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
	 * The four label arguments become PERMISSION_DISPLAY, and group and contact are prefixed to
	 * the joined name lists. Unlike the group client, this action's reply is a top-level JSON
	 * array.
	 */
	public ArrayList<HashMap<String, Object>> getShareFolder(String allow_all,
			String allow_download, String allow_upload, String deny,
			String group, String contact)
	{

		String userId = getUserId();
		String URL = GroupshareAPI;
		URL += "getGroupShareManagerList&userId=" + userId;

		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		String result = "";
		try
		{
			URL = URL.replace("+", "%2B");
			result = MakeRequest(URL);
		} catch (Exception e)
		{
			Log.w(tag, "取得分享清單失敗, " + e.getMessage());
		}

		// Parsing runs even if the request failed. A "" result makes the JSONArray constructor
		// throw, so the method returns an empty list.
		try
		{
			JSONArray jsonArray = new JSONArray(result);

			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject share = jsonArray.getJSONObject(i);

				String path = share.getString("source");
				String gids = share.getString("gids");
				String uids = share.getString("uids");
				String permission = share.getString("permission");

				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("PATH", path);
				res.put("GIDS", gids);
				res.put("UIDS", uids);
				res.put("PERMISSION", permission);

				// Maps permission "3" to allow_all, "2" to allow_upload and "1" to allow_download.
				// Any other value maps to deny.
				if ("3".equals(permission))
				{
					res.put("PERMISSION_DISPLAY", allow_all);
				} else if ("2".equals(permission))
				{
					res.put("PERMISSION_DISPLAY", allow_upload);
				} else if ("1".equals(permission))
				{
					res.put("PERMISSION_DISPLAY", allow_download);
				} else
				{
					res.put("PERMISSION_DISPLAY", deny);
				}

				// gids holds JSON array text whose objects carry "name" and "gid". uids below uses
				// "nickname" and "uid" in the same way.
				JSONArray groupArray = new JSONArray(gids);

				String group_name = "";
				String group_id = "";
				for (int j = 0; j < groupArray.length(); j++)
				{
					JSONObject temp = groupArray.getJSONObject(j);
					group_name += temp.getString("name") + ", ";
					group_id += temp.getString("gid") + ", ";
				}
				if (group_name.length() != 0)
				{
					// Cuts at the last comma, which is always the appended separator. Names A and
					// B build "A, B, ", which becomes "A, B".
					int lastComma = group_name.lastIndexOf(",");
					group_name = group_name.substring(0, lastComma);
				}
				if (group_id.length() != 0)
				{
					int lastComma = group_id.lastIndexOf(",");
					group_id = group_id.substring(0, lastComma);
				}
				res.put("GROUP_LIST", group + group_name);
				res.put("GROUP_ID_LIST", group_id);

				JSONArray contactArray = new JSONArray(uids);

				String contact_name = "";
				String contact_id = "";
				for (int j = 0; j < contactArray.length(); j++)
				{
					JSONObject temp = contactArray.getJSONObject(j);
					contact_name += temp.getString("nickname") + ", ";
					contact_id += temp.getString("uid") + ", ";
				}
				if (contact_name.length() != 0)
				{
					int lastComma = contact_name.lastIndexOf(",");
					contact_name = contact_name.substring(0, lastComma);
				}
				if (contact_id.length() != 0)
				{
					int lastComma = contact_id.lastIndexOf(",");
					contact_id = contact_id.substring(0, lastComma);
				}
				res.put("CONTACT_LIST", contact + contact_name);
				res.put("CONTACT_ID_LIST", contact_id);
				list.add(res);
			}

		} catch (Exception e)
		{
			Log.w(tag, "JSON 解析失敗, " + e.getMessage());
		}
		return list;
	}

	/**
	 * Returns a mixed list: group rows keyed GROUP_ID and GROUP_NAME, then contact rows keyed
	 * ACCOUNT and NICKNAME, then a single PERMISSION row. The last row is added only if all three
	 * parts parse.
	 */
	public ArrayList<HashMap<String, Object>> getShareList(String RelativePath)
	{

		String userId = getUserId();
		String URL = GroupshareAPI;

		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		String path = RelativePath;

		// replace removes every occurrence, so "/dav/webdav.php/docs/a" becomes "/docs/a".
		if (path.lastIndexOf("/dav/webdav.php") != -1)
		{
			path = path.replace("/dav/webdav.php", "");
		}
		URL += "getGroupShareList&userId=" + userId + "&source=" + encodeParam(path);
		Log.v("debug_tag", "url = " + URL);
		try
		{
			// The encoded source has no "+" left, so this only affects unencoded parts such as
			// userId.
			URL = URL.replace("+", "%2B");
			String result = MakeRequest(URL);

			JSONObject jsonObj = new JSONObject(result);

			// get Group
			JSONArray array = new JSONArray(
					jsonObj.getString("groupNameArray"));

			for (int i = 0; i < array.length(); i++)
			{
				JSONObject temp = array.getJSONObject(i);

				HashMap<String, Object> res = new HashMap<String, Object>();

				String gid = temp.getString("gid");
				String name = temp.getString("name");

				res.put("GROUP_ID", gid);
				res.put("GROUP_NAME", name);

				list.add(res);

			}

			// get Contact

			array = new JSONArray(jsonObj.getString("userArray"));

			for (int i = 0; i < array.length(); i++)
			{
				JSONObject temp = array.getJSONObject(i);

				HashMap<String, Object> res = new HashMap<String, Object>();

				String id = temp.getString("contact");
				String nickname = temp.getString("nickname");

				res.put("ACCOUNT", id);
				res.put("NICKNAME", nickname);
				list.add(res);

			}

			// get Permission
			int perm;
			// A "false" permission is reported as 1. Non-numeric text throws, which leaves out the
			// PERMISSION row.
			if ("false".equals(jsonObj.getString("permission")))
				perm = 1;
			else
				perm = Integer.parseInt(jsonObj.getString("permission"));
			Log.d(tag, "permission = " + perm);
			HashMap<String, Object> res = new HashMap<String, Object>();
			res.put("PERMISSION", perm + "");
			list.add(res);

		} catch (Exception e)
		{
			Log.w(tag, "取得分享清單失敗, " + e.getMessage());
		}

		return list;
	}

	/**
	 * gids and uids go in unencoded, apart from the "+" rewrite. The method is true only if the
	 * trimmed raw reply is exactly "true".
	 */
	public Boolean updateShareList(String gids, String uids,
			String RelativePath)
	{
		String userId = getUserId();
		String URL = GroupshareAPI;
		URL += "";
		String result = "";

		Log.v(tag, "RelativePath = " + RelativePath);
		String path = RelativePath;

		if (path.lastIndexOf("/dav/webdav.php") != -1)
		{
			path = path.replace("/dav/webdav.php", "");
		}
		Log.v(tag, "fixed RelativePath = " + path);

		URL += "updateGroupShare&userId=" + userId + "&source=" + encodeParam(path)
				+ "&gids=" + gids + "&uids=" + uids;
		URL.replace("+", "%2B");
		Log.v("debug_tag", "update groupshare url = " + URL);
		try
		{
			URL = URL.replace("+", "%2B");
			result = MakeRequest(URL);

		} catch (Exception e)
		{
			Log.w(tag, "更新分享清單失敗, " + e.getMessage());
		}
		return "true".equals(result) ? true : false;

	}

	public Boolean updatePermission(String RelativePath, String permission)
	{

		Log.v(tag, "===update Permission " + permission + "===");

		String userId = getUserId();
		String URL = GroupshareAPI;

		String path = RelativePath;

		if (path.lastIndexOf("/dav/webdav.php") != -1)
		{
			path = path.replace("/dav/webdav.php", "");
		}

		URL += "updatePermission&userId=" + userId + "&source=" + encodeParam(path)
				+ "&permission=" + permission;

		Log.v(tag, "url = " + URL);

		String after_fix = URL.replace("+", "%2B");
		Log.v(tag, "after_fix = " + after_fix);
		try
		{
			URL = URL.replace("+", "%2B");
			String result = MakeRequest(URL);
			// Wrapping the raw reply as a JSON value lets a quoted string reply be unquoted
			// through getString.
			result = "{\"name\":" + result + "}";

			JSONObject jsonObj = new JSONObject(result);
			result = jsonObj.getString("name");
			// Keeps the text after the last "files". A reply "/x/files/docs/a" gives "/docs/a",
			// which matches path "/docs/a". If "files" is absent, lastIndexOf gives -1 and the cut
			// starts at index 4.
			result = result.substring(result.lastIndexOf("files") + 5,
					result.length());

			Log.v(tag, "result = " + result);

			return (path.equals(result)) ? true : false;
		} catch (Exception e)
		{

			Log.w(tag, "更新權限失敗, " + e.getMessage());
		}
		return false;
	}

	/**
	 * Spaces become "%20" rather than "+". For example, "my file+x" encodes to "my+file%2Bx" and
	 * then to "my%20file%2Bx".
	 */
	private static String encodeParam(String s)
	{
		try
		{
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e)
		{
			return s;
		}
	}

	/**
	 * Same retry rule as the group client: up to three GETs while the status stays -1, returning
	 * the trimmed last body or "".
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

	/**
	 * Resolves the id exactly as the group client does: a username holding "@" is replaced by the
	 * uid lookup's body, and any other username is returned unchanged.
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
