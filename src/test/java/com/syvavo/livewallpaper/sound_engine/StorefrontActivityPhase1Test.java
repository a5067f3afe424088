/*
 * Drives the purchase screen as the app does: Prefs starts it with a dialog type and an automatic
 * flag, Robolectric builds it from that intent, and the dialog's rows are read by title and radio
 * drawable. Purchase requests are read back from billing log lines, and purchases are injected
 * through ResponseHandler. The tests then check the wallpaper type, ringtone files and media store
 * rows, the clock broadcast, toasts and whether the screen finishes.
 */
package com.syvavo.livewallpaper.sound_engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavo.billing.Consts.PurchaseState;
import com.syvavo.billing.ResponseHandler;
import com.syvavo.livewallpaper.marvel_avengers.CustomApplication;
import com.syvavo.livewallpaper.marvel_avengers.Prefs;
import com.syvavo.livewallpaper.marvel_avengers.R;
import com.syvavo.livewallpaper.tools.KeyTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorefrontActivityPhase1Test {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Installed anew before each test; toneApplied reads its rows.
	 */
	private LegacyMediaProvider mediaStore;
	/**
	 * Every controller built by open; JUnit makes a new instance per test, so it starts empty.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		mediaStore = LegacyMediaProvider.install();
		// The wallpaper service (and StorefrontActivity) load the app-wide data before they open this screen.
		CustomApplication.initializeStaticAppWideData();
	}

	/** Closes the screens, so that no stale one stays registered for the billing answers of later tests. */
	@After
	public void tearDown() {
		for (ActivityController<?> controller : opened) {
			controller.destroy();
		}
	}

	/** Opens the screen as the app does and returns it with its dialog shown and billing answered. */
	private Activity open(int dialogType, boolean automatic) {
		// Prefs starts the screen on the application, so the screen is built from the intent
		// recorded on the application's shadow.
		Prefs.openStorefrontActivityPhase1(app, dialogType, automatic);
		Intent intent = shadowOf(app).getNextStartedActivity();
		ActivityController<StorefrontActivityPhase1> controller = Robolectric.buildActivity(StorefrontActivityPhase1.class, intent).setup();
		opened.add(controller);
		Activity activity = controller.get();
		// Runs the work the screen posted to the main thread while starting, so the dialog and any
		// billing answers exist.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static List<View> rows(Dialog dialog) {
		ListView list = (ListView) dialog.findViewById(R.id.choose_purchase_type_alert_dialog_listview);
		List<View> rows = new ArrayList<View>();
		// Only laid-out children are scanned, and only those with an entry title count as rows.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(R.id.al_entry_title) != null) {
				rows.add(list.getChildAt(i));
			}
		}
		return rows;
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.al_entry_title)).getText().toString();
	}

	private static int radio(View row) {
		// Returns the resource id the radio drawable was made from, which tells btn_radio_filled
		// from btn_radio_empty.
		return shadowOf(((ImageView) row.findViewById(R.id.al_radio_btn)).getDrawable()).getCreatedFromResId();
	}

	private static void confirm(Dialog dialog, int buttonId) {
		dialog.findViewById(buttonId).performClick();
		// Idling runs what the click posted before the caller checks its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String lastPurchaseRequest() {
		String last = null;
		// Keeps the last matching line, so a later request wins; null when none was logged.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InAppBillingService")) {
			if (item.msg.startsWith("requestPurchase")) {
				last = item.msg;
			}
		}
		return last;
	}

	private void report(String itemId) {
		// Hands ResponseHandler a PURCHASED state for the item with the current time; idling lets
		// the screen react.
		ResponseHandler.purchaseResponse(app, PurchaseState.PURCHASED, itemId, 1, System.currentTimeMillis(), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The tone's file is in the ringtones folder and registered as a ringtone. */
	private boolean toneApplied(String internalName) {
		// The tone counts as applied only when the file at the ringtones path plus a dot and the
		// md5 of the name is non-empty and its media store row flags it a ringtone.
		String path = Prefs.PUBLIC_RINGTONES_PATH + "." + KeyTools.md5(internalName);
		ContentValues row = mediaStore.rowFor(path);
		return new File(path).length() > 0 && row != null && row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE);
	}

	@Test
	public void purchaseTypeDialogSelectsOneRowAndSendsItToBilling() {
		Activity activity = open(StorefrontActivityPhase1.DIALOG_ID_CHOOSE_PURCHASE_TYPE, false);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(R.drawable.hr_main_avengers, shadowOf(((ImageView) dialog.findViewById(R.id.choose_purchase_type_header))
				.getDrawable()).getCreatedFromResId());

		List<View> rows = rows(dialog);
		assertEquals(4, rows.size());
		assertEquals("Avengers Ultimate Pack", title(rows.get(0)));
		assertEquals("Unlock Wallpaper", title(rows.get(1)));
		assertEquals("Avengers Clock", title(rows.get(2)));
		assertEquals("Avengers Ringtone", title(rows.get(3)));
		// Opened by hand, the screen marks the first row in advance.
		assertEquals(R.drawable.btn_radio_filled, radio(rows.get(0)));

		rows.get(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Rows are looked up again after the tap and idle, so the checks read what the list shows
		// now.
		rows = rows(dialog);
		assertEquals(R.drawable.btn_radio_empty, radio(rows.get(0)));
		assertEquals(R.drawable.btn_radio_filled, radio(rows.get(2)));
		assertEquals(R.drawable.btn_radio_empty, radio(rows.get(3)));

		confirm(dialog, R.id.choose_purchase_type_confirm_btn);
		// The marked third row, Avengers Clock, goes to billing as clock_widget_upgrade.
		assertEquals("requestPurchase clock_widget_upgrade", lastPurchaseRequest());
		// The stand-in answers not bought, and the screen closes.
		assertTrue(activity.isFinishing());
		assertFalse(Prefs.isUpgradePopupHidden());
	}

	@Test
	public void automaticPopupNeedsASelectionUnlessHidden() {
		Activity activity = open(StorefrontActivityPhase1.DIALOG_ID_CHOOSE_PURCHASE_TYPE, true);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Opened automatically, no row starts marked.
		for (View row : rows(dialog)) {
			assertEquals(R.drawable.btn_radio_empty, radio(row));
		}

		confirm(dialog, R.id.choose_purchase_type_confirm_btn);
		// With nothing marked and the popup not hidden, confirming only shows a toast: the screen
		// stays and billing is not asked.
		assertEquals("Select an option", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertEquals(null, lastPurchaseRequest());

		((CheckBox) dialog.findViewById(R.id.choose_purchase_type_alert_dialog_disable_checkbox)).performClick();
		// Ticking the box stores the setting at once; confirming then closes the screen with no
		// row chosen and no purchase request.
		assertTrue(Prefs.isUpgradePopupHidden());
		confirm(dialog, R.id.choose_purchase_type_confirm_btn);
		assertTrue(activity.isFinishing());
		assertEquals(null, lastPurchaseRequest());
	}

	@Test
	public void cancellingTheDialogClosesTheScreen() {
		Activity activity = open(StorefrontActivityPhase1.DIALOG_ID_CHOOSE_PURCHASE_TYPE, true);
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void ultimatePackDialogShowsThePhaseMessageAndGoesToBilling() {
		Activity activity = open(StorefrontActivityPhase1.DIALOG_ID_ULTIMATE_PACK, false);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.ultimate_pack_upgrade_message_phase1),
				((TextView) dialog.findViewById(R.id.ultimate_pack_upgrade_message)).getText().toString());

		confirm(dialog, R.id.ultimate_pack_upgrade_confirm_btn);
		assertEquals("requestPurchase ultimate_pack_upgrade", lastPurchaseRequest());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void reportedUltimatePackUnlocksEverythingAndCloses() {
		Activity activity = open(StorefrontActivityPhase1.DIALOG_ID_CHOOSE_PURCHASE_TYPE, true);
		// The purchase arrives while the automatic dialog waits with no row chosen, and takes
		// effect anyway.
		report("ultimate_pack_upgrade");

		assertEquals(Prefs.WTYPE_MAIN_UPGRADED, Prefs.getSelectedWallpaperType());
		// An ultimate pack applies both tones, the clock widget alarm and the main tone.
		assertTrue(toneApplied("clock_widget_timebomb_alarm"));
		assertTrue(toneApplied("main_avengers_tone"));
		boolean clockUpdated = false;
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			// |= keeps the flag set once any broadcast so far carries the clock update action.
			clockUpdated |= "com.syvavo.livewallpaper.marvel_avengers.UPDATE_DIGITAL_CLOCK".equals(broadcast.getAction());
		}
		assertTrue(clockUpdated);
		assertEquals("Ultimate pack purchased!", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void reportedSingleItemsTakeTheirOwnEffect() {
		Activity activity = open(StorefrontActivityPhase1.DIALOG_ID_CHOOSE_PURCHASE_TYPE, false);
		report("main_avengers_upgrade");
		assertEquals(Prefs.WTYPE_MAIN_UPGRADED, Prefs.getSelectedWallpaperType());
		assertEquals("The Avengers wallpaper purchased!", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());

		// A second screen in the same test; both controllers stay in opened and are destroyed
		// afterwards.
		activity = open(StorefrontActivityPhase1.DIALOG_ID_CHOOSE_PURCHASE_TYPE, false);
		report("main_avengers_tone_upgrade");
		assertTrue(toneApplied("main_avengers_tone"));
		assertEquals("The Avengers ringtone available now.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
