/*
 * Checks the unlock rules in InAppUtils by recording purchases the same way billing answers do,
 * through ResponseHandler.purchaseResponse, and then reading the checks. Every test starts from
 * empty preferences, because Robolectric gives each test a fresh application. The last test also
 * registers an observer to show that ownership is stored before the callback runs.
 */
package com.syvavo.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.syvavo.billing.Consts.PurchaseState;
import com.syvavo.billing.Consts.ResponseCode;
import com.syvavo.livewallpaper.marvel_avengers.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InAppUtilsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private void buy(String itemId) {
		// Quantity 1, time 0 and a null payload are only forwarded to an observer; InAppUtils
		// stores only the item id.
		ResponseHandler.purchaseResponse(context, PurchaseState.PURCHASED, itemId, 1, 0L, null);
	}

	@Test
	public void nothingIsOwnedUntilBought() {
		assertFalse(InAppUtils.isAnythingPurchased());
		assertTrue(InAppUtils.isWallpaperUnlocked(Prefs.WTYPE_MAIN_FREE));
		assertFalse(InAppUtils.isWallpaperUnlocked(Prefs.WTYPE_MAIN_UPGRADED));
		assertFalse(InAppUtils.isClockWidgetUnlocked());
		assertFalse(InAppUtils.verifyPref(null));
		assertFalse(InAppUtils.verifyPref(""));
	}

	@Test
	public void ultimatePackUnlocksEveryTypeAndFeature() {
		buy("ultimate_pack_upgrade");
		// Every type in this range must report unlocked once the ultimate pack is owned.
		for (int type = Prefs.WTYPE_MAIN_FREE; type <= Prefs.WTYPE_THOR; type++) {
			assertTrue("type " + type, InAppUtils.isWallpaperUnlocked(type));
		}
		assertTrue(InAppUtils.isClockWidgetUnlocked());
		assertTrue(InAppUtils.isMainAvengersRingtoneUnlocked());
		assertTrue(InAppUtils.isUltimatePackOrSimilarUnlocked());
		// A type that matches none of isWallpaperUnlocked's branches stays locked, even with the
		// ultimate pack.
		assertFalse(InAppUtils.isWallpaperUnlocked(9));
	}

	@Test
	public void characterItemsUnlockOnlyTheirOwnType() {
		// One single wallpaper and one character pack each unlock only their own character, and
		// neither touches the main wallpaper or the clock.
		buy("thor_lw_upgrade");
		buy("the_hulk_pack_upgrade");
		assertTrue(InAppUtils.isWallpaperUnlocked(Prefs.WTYPE_THOR));
		assertTrue(InAppUtils.isWallpaperUnlocked(Prefs.WTYPE_THE_HULK));
		assertFalse(InAppUtils.isWallpaperUnlocked(Prefs.WTYPE_IRON_MAN));
		assertFalse(InAppUtils.isWallpaperUnlocked(Prefs.WTYPE_MAIN_UPGRADED));
		assertFalse(InAppUtils.isClockWidgetUnlocked());
		assertTrue(InAppUtils.isAnythingPurchased());
	}

	@Test
	public void mainPackUnlocksWallpaperAndToneButNotClock() {
		buy("main_avengers_pack_upgrade");
		assertTrue(InAppUtils.isMainAvengersWallpaperUnlocked());
		assertTrue(InAppUtils.isMainAvengersRingtoneUnlocked());
		assertFalse(InAppUtils.isClockWidgetUnlocked());
		assertFalse(InAppUtils.isUltimatePackOrSimilarUnlocked());
		// The main pack plus the clock completes the set that isUltimatePackOrSimilarUnlocked
		// accepts without the ultimate pack.
		buy("clock_widget_upgrade");
		assertTrue(InAppUtils.isUltimatePackOrSimilarUnlocked());
	}

	@Test
	public void purchaseListPositionsMapToItems() {
		assertEquals("ultimate_pack_upgrade", InAppUtils.getInAppItem(0));
		assertEquals("main_avengers_tone_upgrade", InAppUtils.getInAppItem(3));
		assertEquals(null, InAppUtils.getInAppItem(4));
	}

	@Test
	public void reportedPurchaseIsRecordedBeforeTheObserverHears() {
		// One-element arrays let the anonymous observer store results that the test reads after
		// the looper runs.
		final boolean[] ownedWhenHeard = new boolean[1];
		final String[] heard = new String[1];
		PurchaseObserver observer = new PurchaseObserver(null, new Handler(Looper.getMainLooper())) {
			public void onBillingSupported(boolean supported) {
			}

			public void onPurchaseStateChange(PurchaseState state, String itemId, int quantity, long time, String payload) {
				heard[0] = itemId + " " + state;
				// Capturing ownership inside the callback proves the write happened before the
				// observer heard of it.
				ownedWhenHeard[0] = InAppUtils.isClockWidgetUnlocked();
			}

			public void onRequestPurchaseResponse(InAppBillingService.RequestPurchase request, ResponseCode code) {
			}

			public void onRestoreTransactionsResponse(InAppBillingService.RestoreTransactions request, ResponseCode code) {
			}
		};
		ResponseHandler.register(observer);
		try {
			buy("clock_widget_upgrade");
			// The item is already owned before the main looper has run, while the callback is
			// still queued.
			assertTrue(InAppUtils.isClockWidgetUnlocked());
			// Running the main looper delivers the posted callback.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("clock_widget_upgrade PURCHASED", heard[0]);
			assertTrue(ownedWhenHeard[0]);

			ResponseHandler.purchaseResponse(context, PurchaseState.REFUNDED, "clock_widget_upgrade", 1, 0L, null);
			assertFalse(InAppUtils.isClockWidgetUnlocked());
		} finally {
			// Unregistering in finally keeps this observer out of the static field that other
			// tests share.
			ResponseHandler.unregister(observer);
		}
	}
}
