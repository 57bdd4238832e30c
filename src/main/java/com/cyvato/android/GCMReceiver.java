/*
 * Handles the app's relayed push broadcast. It parses the "gcm" extra as JSON with msgId, msg and
 * msgTitle, then shows a notification whose id is msgId. A background Resp task then acknowledges
 * the message to SystemAPI with the device hash and the id. A title that starts with "all" loses
 * that prefix for display and marks the acknowledged id with "all".
 */
package com.cyvato.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.cyvato.android.api.SystemAPI;
import com.cyvato.android.util.DeviceUtils;

import java.util.Random;

import org.json.JSONObject;

public class GCMReceiver extends BroadcastReceiver {
	
	String broadcastMessage = "";
	String tag = "GCMReceiver";
	/**
	 * Set only when the title has the "all" prefix, and read later by Resp on its worker thread to
	 * build the acknowledged id.
	 */
	String msgTitleAll = "";

	public void onReceive(Context context, Intent intent) {
		
	    String regId = GCMRegistrar.getRegistrationId(context);
	    Log.d(tag, "gcm regId = "+regId);
	    
	    Bundle extras = intent.getExtras();

	    broadcastMessage = extras.getString("gcm");
	    
		// When the "gcm" extra is absent, no notification is shown and no acknowledgement is sent.
		if (broadcastMessage != null) {
			Log.d(tag, "gcm msg = "+broadcastMessage);
			try {
				JSONObject jObject = new JSONObject(broadcastMessage);
				

				// A missing key or malformed JSON throws here, before both the notification and
				// the acknowledgement, so neither happens.
				int msgId = jObject.getInt("msgId");
				String msg = jObject.getString("msg");
				String msgTitle = jObject.getString("msgTitle");
				
				Log.i(tag, msgTitle);
				
				// Example: title "allSale" with msgId 42 is shown as "Sale", and the
				// acknowledgement is sent for "all42".
				if (msgTitle.startsWith("all")) {
					msgTitleAll = msgTitle;
					// replaceFirst takes a regex, but "all" has no special characters, so only the
					// leading literal is removed.
					msgTitle = msgTitle.replaceFirst("all", "");
				}
				
				Log.i(tag, msgTitle);
				
				this.showNotification(context, msg, msgTitle, msgId);
				
				String hashKey = DeviceUtils.getUniqueID(context);
				Resp task = new Resp();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hashKey, msgId+"");
				
			} catch (Exception e) {
				Log.w(tag, "json decode failed, "+e.getMessage());
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private void showNotification(Context context, String msg, String msgTitle, int msgId) {
		Random generator = new Random();		
		
		Intent notificationIntent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);		
		
		NotificationCompat.Builder b3 = new NotificationCompat.Builder(context)
	     .setSmallIcon(R.drawable.icon)
	     .setContentTitle(msgTitle).setContentText(msg);
		b3.setContentIntent(contentIntent);
		b3.setAutoCancel(true);
		
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// msgId is used as the notification id, so a later message with the same msgId replaces
		// the earlier notification.
		nm.notify(msgId, b3.build());
	}
	
	class Resp extends AsyncTask<String, String, String> {
		
		String msgId = "";
		String hashKey = "";
		
		@Override
		protected String doInBackground(String... arg) {
			
			// Arguments arrive in the order passed by onReceive: the device hash first, then the
			// message id as a string.
			hashKey = arg[0];
			msgId = arg[1];
			
			if (msgTitleAll != "") {
				msgId = "all"+msgId;
			}
			
			// The result is only logged. A failed acknowledgement is not retried.
			boolean status = SystemAPI.getInstance().sendMsgACKByGet(hashKey, msgId);
			Log.i(tag, msgId+", ack= "+status);
			
			
			return null;
		}
		
	}
	
	
}
