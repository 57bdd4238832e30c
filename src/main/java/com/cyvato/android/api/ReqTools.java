/*
 * Provides a GET helper with a short retry loop and a user-id lookup that follows the same rule as
 * RecycleAPI's but passes the email as a URL query parameter. getUserId builds that URL and calls
 * MakeRequest, whose trimmed body becomes the id.
 */
package com.cyvato.android.api;

import android.util.Log;

import java.net.URLEncoder;

import com.cyvato.android.HttpToolkit;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;

public class ReqTools {
    
    private static final String tag = "ReqTool";
    private static ReqTools instance = null;
    
    public static ReqTools getInstance() {
        if (instance == null) {
            instance = new ReqTools();
        }
        return instance;
    }
    
    public static void reset() {
        if (instance != null) {
            instance = null;
        }
    }
    
    /**
     * Repeats the GET on one HttpToolkit while statusCode stays -1, so there are at most three
     * attempts, and returns the last body trimmed. An exception yields an empty string.
     */
    public String MakeRequest(final String URL) {
        final String API = URL;
        String result = "";
        
        try {
            int status = -1, count = 0;
            HttpToolkit tk = new HttpToolkit();
            String content = "";
            // retry up to 3 times while no status code has been received
            while (status == -1 && count < 3) {
                content = tk.httpGet(API);
                status = tk.statusCode;
                count ++;
            }
            Log.d(tag, "response : " + content);
            Log.d(tag, "status Code " + status);
            
            result = content.trim();
        }
        catch (Exception k) {
            Log.w(tag, "backup plan failed : " + k.getMessage());
        }
        
        return result;
    }
    
    /**
     * Only a username containing "@" is looked up; any other is returned as is. A failed lookup
     * yields an empty string.
     */
    public String getUserId() {
        String username = CyvaToSiteInfo.USERNAME;
        String userId = "";
        
        if (username.lastIndexOf("@") != -1) { //判斷是否為Email格式
            try { 
                String url = CyvaToEnv.PORTAL_URI + "/api/uid.php?email=" + URLEncoder.encode(username, "UTF-8").replace("+", "%20");
                url.replace("+", "%2B");
                url = url.replace("+", "%2B");
                
                String result = MakeRequest(url);
                userId = result;
            }
            catch (Exception e) {
                Log.v(tag, "get user id failed : " + e.getMessage());
            }
            
            username = userId;
        }
        
        return username;
    }

}
