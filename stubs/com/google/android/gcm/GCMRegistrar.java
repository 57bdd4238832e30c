package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Stand-in for the GCM client library, which no registry serves. This machine has no push service,
 * so register() plays its part: it makes a registration id and hands it to the app's
 * GCMIntentService with the REGISTRATION intent, as the service would; unregister() does the same
 * with the "unregistered" extra. The id is kept in the app's preferences like the library does.
 */
public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_ID = "regId";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	public static void register(Context context, String... senderIds) {
		deliver(context, "registration_id", UUID.randomUUID().toString());
	}

	public static void unregister(Context context) {
		deliver(context, "unregistered", getRegistrationId(context));
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(KEY_ID, regId).commit();
	}

	static Intent toIntentService(Context context, Intent intent) {
		return intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
	}

	private static void deliver(Context context, String key, String value) {
		Intent intent = new Intent(ACTION_REGISTRATION).putExtra(key, value);
		context.startService(toIntentService(context, intent));
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
