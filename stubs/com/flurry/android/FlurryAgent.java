package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics library, which no registry serves: sessions and events are
 * only written to the log, nothing is sent anywhere.
 */
public final class FlurryAgent {
	private static final String tag = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(tag, "session start: " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.d(tag, "session end: " + context.getClass().getSimpleName());
	}

	public static void logEvent(String eventId) {
		Log.d(tag, "event: " + eventId);
	}
}
