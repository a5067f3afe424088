/*
 * Checks the two outcomes of LaunchActivity. Normally it starts the system's live wallpaper
 * chooser for a result, naming LiveWallpaperService as the chosen component, and it finishes once
 * that result comes back. When no activity can handle that intent, it shows an error dialog and
 * finishes only after the dialog's positive button is pressed.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher: it opens the system's live wallpaper screen with this wallpaper chosen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

	@Test
	public void opensTheLiveWallpaperScreenWithThisWallpaperAndClosesWhenItReturns() {
		// setup() runs create, start and resume, so the request for a result is already recorded
		// when the shadow is read.
		LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", started.intent.getAction());
		assertEquals(new ComponentName(activity, LiveWallpaperService.class), started.intent
				.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT"));
		assertFalse(activity.isFinishing());

		// Feeding back a result for the same intent is what makes the activity finish; until then
		// it stays open.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void showsItsErrorDialogWhereNoScreenHandlesLiveWallpapers() {
		// With activity checking on, Robolectric throws for an intent that no registered activity
		// resolves; the dialog checked below is the launcher's response to that.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Problem Loading Live Wallpaper", shadowOf(dialog).getTitle().toString());
		assertFalse(activity.isFinishing());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so that any work the click posted runs before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
