/*
 * Checks how a character's storefront items respond to purchases: which items are owned, whether
 * the list drops them, which title the button shows and which purchase types the dialog still
 * offers. Purchases go through ResponseHandler as in the billing flow, and the button title also
 * depends on a content file on disk.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syvavo.billing.Consts.PurchaseState;
import com.syvavo.billing.ResponseHandler;
import com.syvavo.livewallpaper.sound_engine.ChoosePurchaseTypeDialogListviewEntry;
import com.syvavo.livewallpaper.tools.KeyTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CharacterStorefrontItemTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private CharacterModel avengers;

	@Before
	public void setUp() {
		CustomApplication.initializeStaticAppWideData();
		avengers = new CharacterModel(CharacterModel.TYPE_MAIN_AVENGERS);
	}

	private void buy(String itemId) {
		ResponseHandler.purchaseResponse(app, PurchaseState.PURCHASED, itemId, 1, 0L, null);
	}

	private List<Integer> offeredTypes(CharacterStorefrontItem item) {
		List<Integer> types = new ArrayList<Integer>();
		for (ChoosePurchaseTypeDialogListviewEntry entry : item.getChoosePurchaseTypeDialogListviewEntries(false)) {
			types.add(entry.purchaseType);
		}
		return types;
	}

	@Test
	public void packHoldsToneAndWallpaperButNotClockAndTheButtonFollowsTheFile() throws Exception {
		CharacterStorefrontItem tone = avengers.toneItem;
		// The clock item is built here for the same character; only toneItem and lwItem are read
		// from the model.
		CharacterStorefrontItem clock = new CharacterStorefrontItem(avengers, CharacterStorefrontItem.TYPE_CLOCK);
		assertEquals("BUY", tone.getPurchaseOrApplyAsTitle());

		buy("main_avengers_pack_upgrade");
		assertTrue(tone.isPurchased());
		assertTrue(avengers.lwItem.isPurchased());
		assertFalse(clock.isPurchased());
		// Phase 1 drops a bought wallpaper from the list; a bought tone stays to be applied.
		assertTrue(avengers.lwItem.shouldRemoveFromItemList());
		assertFalse(tone.shouldRemoveFromItemList());

		// The tone's file is CONTENT_ROOT, then a dot, then the MD5 hex of the tone's id string.
		// Once the tone is owned, a missing file gives RETRY and an existing one gives APPLY.
		File file = new File(Prefs.CONTENT_ROOT + "." + KeyTools.md5("main_avengers_tone"));
		file.delete();
		assertEquals("RETRY", tone.getPurchaseOrApplyAsTitle());
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		assertEquals("APPLY", tone.getPurchaseOrApplyAsTitle());
		// Deleting the file again means later runs start without it.
		file.delete();
	}

	@Test
	public void purchaseDialogOffersWhatIsNotOwnedAndAlwaysTheUltimatePack() {
		CharacterStorefrontItem tone = avengers.toneItem;
		// Four purchase types are offered while nothing is owned; buying the tone removes the last
		// one.
		assertEquals(List.of(1, 3, 5, 4), offeredTypes(tone));
		buy("main_avengers_tone_upgrade");
		assertEquals(List.of(1, 3, 5), offeredTypes(tone));
		buy("ultimate_pack_upgrade");
		// With the ultimate pack only type 1 is left, and even a freshly built clock item counts
		// as purchased.
		assertEquals(List.of(1), offeredTypes(tone));
		assertTrue(new CharacterStorefrontItem(avengers, CharacterStorefrontItem.TYPE_CLOCK).isPurchased());
	}
}
