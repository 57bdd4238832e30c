/*
 * Keeps a static, process-wide list of registered activities so code can look one up by simple
 * class name or finish them all.
 */
package com.cyvato.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ViewManager {
	/**
	 * Not synchronized, and duplicates are allowed; unRegister removes only the first matching
	 * entry.
	 */
	private static List<Activity> views = new ArrayList<Activity>();  
	private static String tag = "ViewManager";
  
    public static void register(Activity v) {
    	views.add(v);				
    }
  
    public static void unRegister(Activity v) {
    	views.remove(v);    
    }
    
    /**
     * Calls finish on each entry but leaves the list unchanged, so entries go away only through
     * unRegister.
     */
    public static void clearViews() {
		for(Activity v: views) {
			if (v != null) {
				v.finish();
			}
		}	
	}

    /**
     * Matches on getSimpleName, so "MainActivity" finds the first registered instance of any class
     * with that simple name.
     */
    public static boolean contains(String activityName) {
    	boolean state = false;
    	for(Activity v: views) {
    		if(v.getClass().getSimpleName().equals(activityName)) {
    			state = true;
    			break;
    		}
    	}	
    	return state;
	}    
    
    public static Activity getView(String activityName) {
    	Activity rs = null;
    	for(Activity v: views) {
    		if(v.getClass().getSimpleName().equals(activityName)) {
    			rs = v;
    			break;
    		}
    	}	
    	return rs;
    }
}
