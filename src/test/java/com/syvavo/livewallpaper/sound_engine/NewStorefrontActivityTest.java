/*
 * Exercises the store screen of product tiles: which tiles appear, what their buttons start, and
 * how billing answers reshape them. open() launches the screen through
 * Prefs.openNewStorefrontActivity, builds it from the captured intent and idles the main looper.
 * buy() feeds a purchase answer to ResponseHandler. Tiles are found by the resource id of their
 * artwork, and startedActivity() reads the next started intent. Every controller is recorded so
 * that tearDown can destroy it after the test.
 */
package com.syvavo.livewallpaper.sound_engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvavo.billing.Consts.PurchaseState;
import com.syvavo.billing.ResponseHandler;
import com.syvavo.livewallpaper.marvel_avengers.DCWSettings;
import com.syvavo.livewallpaper.marvel_avengers.Prefs;
import com.syvavo.livewallpaper.marvel_avengers.R;
import com.syvavo.livewallpaper.marvel_avengers.Settings;
import com.syvavo.livewallpaper.tools.KeyTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewStorefrontActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private LegacyMediaProvider mediaStore;
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		mediaStore = LegacyMediaProvider.install();
	}

	/** Closes the screens, so that no stale one stays registered for the billing answers of later tests. */
	@After
	public void tearDown() {
		for (ActivityController<?> controller : opened) {
			controller.destroy();
		}
	}

	/** Opens the screen as the store link does, with billing answered. */
	private Activity open() {
		Prefs.openNewStorefrontActivity(app);
		Intent intent = shadowOf(app).getNextStartedActivity();
		ActivityController<NewStorefrontActivity> controller = Robolectric.buildActivity(NewStorefrontActivity.class, intent).setup();
		opened.add(controller);
		Activity activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private void buy(String itemId) {
		ResponseHandler.purchaseResponse(app, PurchaseState.PURCHASED, itemId, 1, System.currentTimeMillis(), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static LinearLayout tiles(Activity activity) {
		return (LinearLayout) activity.findViewById(R.id.new_storefront_activity_item_container);
	}

	/** The tile whose artwork is the given drawable, or null. */
	private static View tile(Activity activity, int artworkId) {
		LinearLayout tiles = tiles(activity);
		for (int i = 0; i < tiles.getChildCount(); i++) {
			ImageView artwork = (ImageView) tiles.getChildAt(i).findViewById(R.id.new_store_item_artwork);
			// Matches on the resource id that Robolectric recorded when the drawable was created.
			if (shadowOf(artwork.getDrawable()).getCreatedFromResId() == artworkId) {
				return tiles.getChildAt(i);
			}
		}
		return null;
	}

	private static View getIt(View tile) {
		return tile.findViewById(R.id.new_store_purchase_btn);
	}

	private static View settings(View tile) {
		return tile.findViewById(R.id.new_store_settings_btn);
	}

	private String startedActivity() {
		Intent next = shadowOf(app).getNextStartedActivity();
		// Returns the class name for an intent naming a component, otherwise its data string, such
		// as a web or market link. It returns null when nothing was started, and reading the
		// intent consumes it.
		return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
	}

	@Test
	public void tilesOfferWhatIsNotOwnedAndGetItGoesToBilling() {
		Activity activity = open();
		int[] order = { R.drawable.new_store_ultimate_pack, R.drawable.new_store_live_wallpaper,
				R.drawable.new_store_clock_widget, R.drawable.new_store_ringtone, R.drawable.new_store_keyboard };
		assertEquals(order.length, tiles(activity).getChildCount());
		for (int i = 0; i < order.length; i++) {
			View tile = tiles(activity).getChildAt(i);
			assertEquals(tile, tile(activity, order[i]));
			assertEquals(View.VISIBLE, getIt(tile).getVisibility());
			assertEquals(View.GONE, settings(tile).getVisibility());
		}

		getIt(tile(activity, R.drawable.new_store_live_wallpaper)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> billing = ShadowLog.getLogsForTag("InAppBillingService");
		// Only the latest billing log line is checked, so earlier requests do not matter.
		assertEquals("requestPurchase main_avengers_upgrade", billing.get(billing.size() - 1).msg);
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.btn_settings).performClick();
		assertEquals(Settings.class.getName(), startedActivity());
	}

	@Test
	public void ownedItemsLeaveAndTheOwnedClockOffersItsSettings() {
		// Buying before opening shows that tiles are built from what is already owned.
		buy("main_avengers_upgrade");
		buy("clock_widget_upgrade");
		Activity activity = open();
		assertEquals(null, tile(activity, R.drawable.new_store_live_wallpaper));
		View clock = tile(activity, R.drawable.new_store_clock_widget);
		assertEquals(View.GONE, getIt(clock).getVisibility());
		assertEquals(View.VISIBLE, settings(clock).getVisibility());
		settings(clock).performClick();
		assertEquals(DCWSettings.class.getName(), startedActivity());
	}

	@Test
	public void keyboardsLinkOpensTheMarketOrElseItsWebAddress() {
		Activity activity = open();
		getIt(tile(activity, R.drawable.new_store_keyboard)).performClick();
		// With no market app resolvable, the keyboards tile opens the web address.
		assertEquals(Prefs.KEYBOARDS_URL, startedActivity());

		ResolveInfo market = new ResolveInfo();
		market.activityInfo = new ActivityInfo();
		market.activityInfo.packageName = "market.app";
		market.activityInfo.name = "market.app.Details";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=dummy")), market);
		getIt(tile(activity, R.drawable.new_store_keyboard)).performClick();
		assertEquals("market://details?id=" + Prefs.KEYBOARDS_PACKAGENAME, startedActivity());
	}

	@Test
	public void reportedPurchasesTakeEffectAndRebuildTheTiles() {
		Activity activity = open();
		// Bought while the screen is open, the tone is saved to the public ringtones folder,
		// registered as a ringtone, and its tile is removed.
		buy("main_avengers_tone_upgrade");
		assertEquals("The Avengers tone purchased!", ShadowToast.getTextOfLatestToast());
		String tone = Prefs.PUBLIC_RINGTONES_PATH + "." + KeyTools.md5("main_avengers_tone");
		assertTrue(new File(tone).length() > 0);
		assertNotNull(mediaStore.rowFor(tone));
		assertTrue(mediaStore.rowFor(tone).getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		assertEquals(null, tile(activity, R.drawable.new_store_ringtone));

		// The pack also selects the upgraded wallpaper, registers the clock alarm tone and
		// broadcasts a clock update, all checked below.
		buy("ultimate_pack_upgrade");
		assertEquals("Ultimate pack purchased!", ShadowToast.getTextOfLatestToast());
		assertEquals(Prefs.WTYPE_MAIN_UPGRADED, Prefs.getSelectedWallpaperType());
		assertNotNull(mediaStore.rowFor(Prefs.PUBLIC_RINGTONES_PATH + "." + KeyTools.md5("clock_widget_timebomb_alarm")));
		boolean clockUpdated = false;
		// Every broadcast sent is scanned, so the update counts whatever its position among them.
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			clockUpdated |= "com.syvavo.livewallpaper.marvel_avengers.UPDATE_DIGITAL_CLOCK".equals(broadcast.getAction());
		}
		assertTrue(clockUpdated);
		// Only the clock (now with its settings button) and the keyboards are left.
		assertEquals(2, tiles(activity).getChildCount());
		assertEquals(View.VISIBLE, settings(tile(activity, R.drawable.new_store_clock_widget)).getVisibility());
		assertNotNull(tile(activity, R.drawable.new_store_keyboard));
		assertFalse(activity.isFinishing());
	}
}
