/*
 * Writes analytics sessions and events to the Android log and sends them nowhere else; each method
 * only formats one log line under LOGTAG.
 */
package com.syvavo.livewallpaper.tools;

/*
 * STAND-IN for the analytics SDK: written for this project, it sends nothing anywhere and only
 * records the sessions and events in the log (android.util.Log, tag "MA-FlurryUtils").
 */

import android.content.Context;
import android.util.Log;

import com.syvavo.livewallpaper.marvel_avengers.Prefs;

import java.util.Map;

public class FlurryUtils {

	private static final String LOGTAG = Prefs.createLogtag(FlurryUtils.class.getSimpleName());

	public static void onStartSession(Context context) {
		// Only the context's class name is logged, so the context is not kept.
		Log.i(LOGTAG, "onStartSession " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.i(LOGTAG, "onEndSession " + context.getClass().getSimpleName());
	}

	public static void logEvent(String event) {
		Log.i(LOGTAG, "logEvent " + event);
	}

	public static void logEvent(String event, Map<String, String> params) {
		// The map is printed through its toString, so a null map appears as "null".
		Log.i(LOGTAG, "logEvent " + event + " " + params);
	}
}
