/*
 * Keeps one shared WebDAV session and uses it to list and rename remote entries, copying each
 * successful rename onto the local cache and thumbnail folders. getInstance builds the instance
 * lazily, and the field initializers create the WebDavManipulate and attempt a login right away.
 * isLogin retries the login only while it has failed. getList keeps the latest listing in
 * file_list and returns it, and rename first checks the caller's listing for a clash before asking
 * the server.
 */
package com.cyvato.android.tab;

import android.util.Log;

import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.FileInfoList;
import com.cyvato.android.service.WebDavManipulate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class BGWorker {
	private static BGWorker instance = null;
	private String tag = "BGWorker";
	// 從雲端上取下來的檔案資訊
	ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>();
	WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
	/**
	 * Runs as part of construction, so the first getInstance call already makes the login attempt.
	 */
	boolean login_status = mani.login();
	
	BGWorker() {
		
	}
	
	public static BGWorker getInstance() {
		if (instance == null) {
			instance = new BGWorker();
		} 
		
		return instance;
	}
	
	public boolean isLogin() {
		// Only a failed attempt is retried; once the status is true it is never checked again.
		if (!login_status) {
			login_status = mani.login();
		}
		return login_status;
	}
	
	/**
	 * 更名
	 * @param newName
	 * @param ext 副檔名, 如果有則該物件為檔案, 反之為目錄
	 * @return 
	 */
	public int rename(String newName, String ext, String absPath, ArrayList<HashMap<String, Object>> list) {
		// Return codes: 0 when the server rename succeeds, 1 when newName equals ext or the server
		// rename fails or throws, 2 when newName is already in list.
		int status = 0;
		// 判斷新名稱是否與副檔名相同
		if (newName.equals(ext)) { 
			return 1;
		}
		
		// 判斷是否有相同檔名
		if (existInCurrentList(newName, list)) {
			return 2; 
		}
		
		try {
			boolean result = mani.rename(newName, absPath);
			if (result) { 
				// 更名成功
				status = 0;
				
				Log.v(tag, "absPath = " + absPath);
				// 更新本地端檔案名稱
				String local_path = absPath.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.CYVATO_LOCAL_CACHE);
				Log.v(tag, "local_path = " + local_path);
				// Maps the remote URL onto the local cache, e.g. CYVATO_URL + "/a/b.txt" becomes
				// CYVATO_LOCAL_CACHE + "/a/b.txt". Then it replaces the last segment with newName.
				int index = local_path.lastIndexOf("/");
				String newPath  = local_path.substring(0, index) + "/" + newName;
				File oldFile = new File(local_path);
				if (oldFile.exists()) {
					// The local rename's result does not change status; only the server rename
					// decides it.
					oldFile.renameTo(new File(newPath));
				}
				
				// 更新快取端檔案名稱
				String temp = absPath.replace(CyvaToEnv.CYVATO_LOCAL_CACHE, CyvaToEnv.THUMB_LOCATION_NO_SLASH);
				File f = new File(temp);

				// 更新原檔名
				if ("".equals(ext)) { // 目錄
					// 更名原路徑
					String local_old = absPath.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH);

					// 先判斷是否有對應的縮圖檔案
					File temp_f = new File(local_old);
					if (temp_f.exists()) {
						// 找出新路徑, 直接更名
						local_old = local_old.substring(0, local_old.lastIndexOf("/") + 1);
						// The cut keeps the trailing slash, e.g. a thumbnail path ending in /a/b
						// becomes /a/ and then /a/ plus newName.
						String local_new = local_old + newName;
						temp_f.renameTo(new File(local_new));
						Log.w("debug_tag", "資料夾, 新路徑= " + local_new);
					}
				} else {
					String local_old = absPath.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH);
					// File thumbnails carry an extra .jpg after the full name, e.g. b.txt has
					// thumbnail b.txt.jpg, which is renamed to newName plus .jpg.
					local_old = local_old + ".jpg";
					// 先判斷是否有對應的縮圖檔案
					File temp_f = new File(local_old);
					if (temp_f.exists()) {
						// 找出新路徑, 直接更名
						local_old = local_old.substring(0, local_old.lastIndexOf("/") + 1);
						String local_new = local_old + newName + ".jpg";
						temp_f.renameTo(new File(local_new));
						Log.w("debug_tag", "檔案, 新路徑 = " + local_new);
					}
				}
			} else { 
				// 更名失敗
				status = 1;
			}
		} catch (Exception e) {
			// An exception thrown by the local file steps after a server success also reports 1.
			status = 1;
			Log.w(tag, "重新命名失敗, " + e.getMessage());
		}
		
		return status;
	}
	
	/**
	 * 判斷是否有相同的檔名於同一目錄中
	 * @param fileName
	 * @param current_list
	 * @return
	 */
	public boolean existInCurrentList(String fileName, ArrayList<HashMap<String, Object>> current_list) {
		boolean result = false;
		
		String item_name = "";
		// Compares itemText exactly and case-sensitively against every entry; an empty list yields
		// false.
		for (HashMap<String, Object> map : current_list) {		
			item_name = map.get("itemText").toString();
			if (item_name.equals(fileName)) {
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * 取得目錄下的所有檔案
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> getList(String uri) {
		try {
			FileInfoList list = mani.list(uri, CyvaToEnv.CYVATO_LOCAL_CACHE);	
			
			if (list != null) {			
				file_list = list.getFileInfoListByMap();
    			return file_list;
        	}
		} catch (Exception e) {
			Log.w(tag, "取得列表失敗, " + e.getMessage());
		}
		
		// Null comes back both when the server gives no list and on any exception, and file_list
		// then keeps its previous contents.
		return null;
	}
}
