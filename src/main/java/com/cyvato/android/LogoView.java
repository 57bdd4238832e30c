/*
 * Shows a full-screen logo, starts and binds the sync service, and once the binding arrives picks
 * the next screen and closes itself. A stored site in the database means the device is linked. In
 * that case the first site row is loaded into CyvaToSiteInfo, and the app-security setting decides
 * between CyvaTo and SecurityNo; with no site, LoginView opens. The service is started as well as
 * bound so it keeps running after onDestroy unbinds.
 */
package com.cyvato.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.SQLException;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.ApplicationSecurity;
import com.cyvato.android.service.CyvaToService;
import com.cyvato.android.service.WebDAVSite;
import com.cyvato.android.service.db.DataBaseHelper;

import java.io.IOException;
import java.util.List;

/**
 * Launch screen that starts the sync service and, once bound, opens LoginView, CyvaTo or
 * SecurityNo.
 */
public class LogoView extends Activity {
	private static final String TAG = " LogoView on .....";
	private CyvaToService mMyService;
	public boolean passwordEnable = false;
	public ApplicationSecurity applicationSecurity = new ApplicationSecurity();
	private DataBaseHelper myDBHelper;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.logo_ex);
        getApplicationContext().startService(new Intent(this,CyvaToService.class));
		// Binding uses the application context, and onDestroy unbinds through the same context.
		getApplicationContext().bindService(new Intent(this,CyvaToService.class), mServiceConnection,
					Context.BIND_AUTO_CREATE);
	}
	
	/** Defines callbacks for service binding, passed to bindService(). */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // Bound to the service; cast the IBinder and get the service instance
	    	mMyService = ((CyvaToService.MyBinder) service).getService();
	    	// Domain state held by the service is cleared before the next screen is chosen.
	    	mMyService.clearDomainController();
	    	if(IsDeviceLink()){
	    		verifyApplicationSecurity();
	    		// A checkbox status of 0 skips the security screen and opens CyvaTo; any other
	    		// value opens SecurityNo.
	    		if(applicationSecurity.getCheckBoxStatus()==0){
	    			Log.v(TAG, "SettingView .......="+applicationSecurity.getCheckBoxStatus());
	    			openViewWithoutSplash(CyvaTo.class);
	    		}else{
	    			openViewWithoutSplash(SecurityNo.class);
	    		}

	    	}else{
				openViewWithoutSplash(LoginView.class);
			}
	    	
	    }
	    public void onServiceDisconnected(ComponentName className) {
	         mMyService = null;
	    }
	};
	
	/**
	 * Waits 1500 ms on a worker thread, then starts viewCls and finishes this activity; an
	 * interrupt only cuts the wait short.
	 */
	private void openView(final Class<?> viewCls) {
		new Thread(new Runnable() {
			public void run() {
				try {					
					Thread.sleep(1500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				Intent AppStartIntent = new Intent(LogoView.this, viewCls);
				startActivity(AppStartIntent);
				finish();
			}
		}).start();
		
	}
	/**
	 * Starts the chosen screen at once and finishes this one, so back does not return to the logo.
	 */
	private void openViewWithoutSplash(Class<?> viewClass) {
				Intent intent = new Intent(this, viewClass);
				startActivity(intent);
				finish();

	
	}
	
	/**
	 * True when the database holds at least one site, and in that case the CyvaToSiteInfo statics
	 * are also filled.
	 */
	private boolean IsDeviceLink(){

		openDataBase();
		// Only the first stored site is used; its fields are copied into the CyvaToSiteInfo statics
		// read elsewhere.
		List<WebDAVSite> sites = myDBHelper.getSites();
		if(sites.size() == 0){
			return false;
		}else{
			CyvaToSiteInfo.PHONE_NUM = sites.get(0).getDisplayName();
			CyvaToSiteInfo.URL = sites.get(0).getUrl();
			CyvaToSiteInfo.USERNAME = sites.get(0).getUsername();
			CyvaToSiteInfo.PASSWORD = sites.get(0).getPassword();
			CyvaToSiteInfo.ID = sites.get(0).getId();
			CyvaToSiteInfo.LIST_SORT = sites.get(0).getListSortType().toInt();
			CyvaToSiteInfo.ANIMATION_STATE = sites.get(0).getAnimationState();
			return true;
		}	
	}
	 /**
	  * An IOException from createDataBase is rethrown as an Error; a SQLException from opening is
	  * rethrown unchanged.
	  */
	 private void openDataBase(){
			myDBHelper = DataBaseHelper.newInstance(this);
			try {
				myDBHelper.createDataBase();
			} catch (IOException ioe) {
				throw new Error("Unable to create database");
			}
			try { 
				myDBHelper.openDataBase();
			} catch (SQLException sqle) {
				throw sqle;
			}		
	}
	 /**
	  * Uses its own helper, opened and closed here, and replaces applicationSecurity with the
	  * stored settings.
	  */
	 private void verifyApplicationSecurity(){				
			DataBaseHelper cyvaTo = new DataBaseHelper(this);
			cyvaTo.openDataBase();
			applicationSecurity = cyvaTo.selectApplicationSecurity();	
			cyvaTo.close();				
		}

		@Override
		protected void onStart() {
			super.onStart();
			// The Flurry analytics session runs from onStart until onStop ends it.
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		}
		@Override
		protected void onResume() {
			super.onResume();

		}
		@Override
		protected void onPause() {
			super.onPause();
		}
		@Override
		protected void onStop() {
			super.onStop();
			FlurryAgent.onEndSession(this);
		}
		@Override
		protected void onDestroy() {
			// Unbinds before super.onDestroy(); the service keeps running because it was also
			// started.
			getApplicationContext().unbindService(mServiceConnection);
			super.onDestroy();
		}
}
