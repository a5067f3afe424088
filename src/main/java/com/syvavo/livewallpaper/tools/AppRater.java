/*
 * Counts uses in its own preferences file and shows a single rating dialog once the count reaches
 * five. After that, a stored flag makes every further call return at once without counting.
 */
package com.syvavo.livewallpaper.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.syvavo.livewallpaper.marvel_avengers.Prefs;
import com.syvavo.livewallpaper.marvel_avengers.R;

public class AppRater {

	private static final String PREFS_NAME = "apprater";
	private static final String KEY_CLICKS = "clicks";
	private static final String KEY_ASKED = "asked";
	private static final int CLICKS_UNTIL_PROMPT = 5;

	/**
	 * Counts one use. On the CLICKS_UNTIL_PROMPT-th use it asks, once per install, whether the user
	 * wants to rate the app; "Rate" opens the app's market page (the web page when no market is
	 * installed). The context must be an Activity, as the question is a dialog.
	 */
	public static void addClick(final Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The flag is set when the dialog is shown, not when the user answers, so "No, thanks" or
		// dismissing the dialog also ends the prompts.
		if (prefs.getBoolean(KEY_ASKED, false)) {
			return;
		}
		int clicks = prefs.getInt(KEY_CLICKS, 0) + 1;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(KEY_CLICKS, clicks);
		// Example: four earlier calls leave clicks at 4; this call makes it 5, which meets
		// CLICKS_UNTIL_PROMPT and shows the dialog.
		if (clicks >= CLICKS_UNTIL_PROMPT) {
			editor.putBoolean(KEY_ASKED, true);
			new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.app_name))
				.setMessage("Enjoying it? Please take a moment to rate it.")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String packageName = context.getPackageName();
						// Without a market app the market scheme would have no handler, so the
						// store's web page address is used instead.
						Uri uri = Prefs.deviceHandlesMarketUris()
								? Uri.parse("market://details?id=" + packageName)
								: Uri.parse("http://play.google.com/store/apps/details?id=" + packageName);
						context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
					}
				})
				.setNegativeButton("No, thanks", null)
				.show();
		}
		// One commit saves both the new count and, when the dialog was shown, the asked flag.
		editor.commit();
	}
}
