/*
 * Push-message service built on the GCM client base class. Each incoming message's "message" extra
 * is rebroadcast to this app's own package under action GCM_RECEIVED_ACTION_CYVATO with extra
 * "gcm". A new registration id is sent to the server through SystemAPI together with the device's
 * unique ID.
 */
package com.cyvato.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.cyvato.android.api.SystemAPI;
import com.cyvato.android.util.DeviceUtils;

public class GCMIntentService extends GCMBaseIntentService {
	
	private static final String tag = "GCMIntentService";
	
	/**
	 * Handed to the base class constructor as the sender ID this service works with.
	 */
	private static final String PROJECT_ID = "YOUR_GCM_SENDER_ID";
	
	private static final boolean debug = true;
	
	public GCMIntentService() {
		super(PROJECT_ID);
		
		Log.d(tag, "GCMIntentService init");
	}

	@Override
	protected void onError(Context ctx, String sError) {
		Log.d(tag, "Error: " + sError);
	}

	@Override
	protected void onMessage(Context ctx, Intent intent) {
		Log.d(tag, "Message Received");
		
		String message = intent.getStringExtra("message");
		
		// A null "message" extra is still broadcast. The receiver then finds no "gcm" value and
		// does nothing.
		sendGCMIntent(ctx, message);
		
	}

	private void sendGCMIntent(Context ctx, String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("GCM_RECEIVED_ACTION_CYVATO");
		// Restricting the broadcast to this package keeps receivers in other apps from getting the
		// message.
		broadcastIntent.setPackage(ctx.getPackageName());
		broadcastIntent.putExtra("gcm", message);
		ctx.sendBroadcast(broadcastIntent);
        
        Log.d(tag, "broadcast send "+message);
	}
	
	@Override
	protected void onRegistered(Context ctx, String regId) {
		Log.d(tag, regId);

		// A failed report is only logged. Nothing here retries it.
		try {
						
			SystemAPI sys = SystemAPI.getInstance();
			sys.sendRegID(DeviceUtils.getUniqueID(ctx), regId);
			
		} catch (Exception e) {
			Log.w(tag, "回傳 id 失敗, " + e.getMessage());
		}

	}

	@Override
	protected void onUnregistered(Context ctx, String regId) {		
		Log.d(tag, "unRegistered: "+regId);
	}

}
