/*
 * Moves a file or folder to the recycle bin through a GET to recycle_request.php and returns true
 * only when the JSON reply's status contains "success".
 */
package com.cyvato.android.api;

import android.util.Log;

import com.cyvato.android.HttpToolkit;
import com.cyvato.android.environment.CyvaToEnv;

import java.net.URLEncoder;

import org.json.JSONObject;

public class DeleteAPI {

	private static final String tag = "DeleteAPI";
	
	public DeleteAPI() {
		
	}

	/**
	 * 刪除檔案/資料夾
	 */
	public boolean deleteItems(String filePath, String fileName) {
		// The user id comes from SystemAPI, not from the classes in this package that resolve
		// their own.
		String API = CyvaToEnv.PORTAL_URI;
		String userId = SystemAPI.getInstance().getUserId();
		
		boolean isDeleted = false;
		
		// Strips the WebDAV prefix: "/dav/webdav.php/docs" becomes "/docs", and the bare prefix
		// becomes "", which the next check turns into "/".
		if(filePath.indexOf("/dav/webdav.php") != -1) {//拿掉前綴
			filePath = filePath.replace("/dav/webdav.php", "");
		}
		
		if(filePath.equals("")) { //首目錄為空值時給 '/'
			filePath = "/";
		}
		
		try {
		// If encoding fails, the raw path and name are placed in the query unencoded.
		filePath = URLEncoder.encode(filePath, "UTF-8");		
		fileName = URLEncoder.encode(fileName, "UTF-8");
	    } catch (Exception e) {
			Log.i(tag ,"fileName or filePath encode fail;");
			e.getMessage();
	    }
		
		String deleteAPI = API + String.format("/api/recycle_request.php?userId=%s&action=recycle&dir=%s&files=%s", userId, filePath, fileName);
		
		Log.i(tag, "deleteAPI: " + deleteAPI);
		
		try {
			HttpToolkit tk = new HttpToolkit();					
			String response = "";
			response = tk.httpGet(deleteAPI);
			int status_code = tk.statusCode;
			Log.d(tag, "response : " + response);
			Log.d(tag, "status Code " + status_code);
			JSONObject jrs = new JSONObject(response);
			String status = jrs.getString("status");
			// A status such as "success" or any text containing it counts; any other reply, a
			// non-JSON body or a thrown error gives false.
			if (status.contains("success")) {
				isDeleted = true;
			}
			
		} catch (Exception e) {
			isDeleted = false;
			Log.i(tag, "delete Items 失敗, " + e.getMessage());
			
		}
		
		return isDeleted;
	}

}
