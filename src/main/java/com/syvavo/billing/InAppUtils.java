/*
 * Decides which paid content is unlocked, using one private SharedPreferences file in which every
 * owned item id or track file name maps to true. Writes use commit, which is synchronous, so a
 * check made right after a purchase sees it. Each wallpaper, tone and widget check tries the
 * ultimate pack first, then the character's pack, then the single item. The keys are built from
 * the character plus a suffix.
 */
package com.syvavo.billing;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvavo.livewallpaper.marvel_avengers.CustomApplication;
import com.syvavo.livewallpaper.marvel_avengers.Prefs;

import java.util.Map;

/**
 * Which items are owned. Each bought item id is kept as true in this class's own preferences, where
 * the billing answers record it. The rules follow the items that CharacterModel and
 * CharacterStorefrontItem give each character: the ultimate pack unlocks everything, a character's
 * pack unlocks its wallpaper and tone.
 */
public class InAppUtils {
	/**
	 * Names the preferences file; ResponseHandler writes purchases into it through getInAppPrefs.
	 */
	private static final String IN_APP_PREFS = "in_app_prefs";

	private static final String ULTIMATE_PACK = "ultimate_pack_upgrade";
	private static final String CLOCK_WIDGET = "clock_widget_upgrade";
	private static final String MAIN_AVENGERS = "main_avengers";

	/** The item ids of the purchase-type list, in its order: ultimate pack, wallpaper, clock, tone. */
	private static final String[] IN_APP_ITEMS = { ULTIMATE_PACK, "main_avengers_upgrade", CLOCK_WIDGET,
			"main_avengers_tone_upgrade" };

	/** The character of each wallpaper type from Prefs.WTYPE_BLACK_WIDOW to Prefs.WTYPE_THOR, in order. */
	private static final String[] CHARACTER_WALLPAPERS = { "black_widow", "captain_america", "hawkeye", "the_hulk",
			"iron_man", "nick_fury", "thor" };

	public static SharedPreferences getInAppPrefs(Context context) {
		return context.getSharedPreferences(IN_APP_PREFS, Context.MODE_PRIVATE);
	}

	public static void updateAzInAppPrefs(Context context, String sku) {
		getInAppPrefs(context).edit().putBoolean(sku, true).commit();
	}

	public static void removeAzInAppPrefs(Context context, String sku) {
		// Removing the key rather than writing false makes verifyPref fall back to its default of
		// false.
		getInAppPrefs(context).edit().remove(sku).commit();
	}

	/** Whether the item is owned; null and "" name no item. */
	public static boolean verifyPref(String itemId) {
		if (itemId == null || itemId.length() == 0) {
			return false;
		}
		return getInAppPrefs(CustomApplication.getContext()).getBoolean(itemId, false);
	}

	public static boolean verifiedUltimatePackUpgrade() {
		return verifyPref(ULTIMATE_PACK);
	}

	public static boolean isClockWidgetUnlocked() {
		return verifiedUltimatePackUpgrade() || verifyPref(CLOCK_WIDGET);
	}

	public static boolean isMainAvengersWallpaperUnlocked() {
		// Checks the ultimate pack, then the main set's pack key, then its single wallpaper key,
		// which is the second entry of IN_APP_ITEMS.
		return isCharacterWallpaperUnlocked(MAIN_AVENGERS, "upgrade");
	}

	public static boolean isMainAvengersRingtoneUnlocked() {
		// The single-item key here is the last entry of IN_APP_ITEMS, and the pack key is built
		// the same way as in the wallpaper check.
		return verifiedUltimatePackUpgrade() || verifyPref(MAIN_AVENGERS + "_pack_upgrade")
				|| verifyPref(MAIN_AVENGERS + "_tone_upgrade");
	}

	/** The ultimate pack, or each of the items it holds bought on its own. */
	public static boolean isUltimatePackOrSimilarUnlocked() {
		// The ultimate pack is not needed here: the main pack covers the wallpaper and the tone,
		// and adding the clock item makes all three checks pass.
		return verifiedUltimatePackUpgrade() || (isMainAvengersWallpaperUnlocked() && isClockWidgetUnlocked()
				&& isMainAvengersRingtoneUnlocked());
	}

	/** The free type always; the others by the ultimate pack, the character's pack or its wallpaper. */
	public static boolean isWallpaperUnlocked(int wallpaperType) {
		if (wallpaperType == Prefs.WTYPE_MAIN_FREE) {
			return true;
		} else if (wallpaperType == Prefs.WTYPE_MAIN_UPGRADED) {
			return isMainAvengersWallpaperUnlocked();
		} else if (Prefs.isCharacterWallpaperType(wallpaperType)) {
			// The offset from WTYPE_BLACK_WIDOW is the index into CHARACTER_WALLPAPERS. For
			// example, WTYPE_BLACK_WIDOW + 6 reads the seventh entry and then checks that
			// character's "_pack_upgrade" and "_lw_upgrade" keys.
			return isCharacterWallpaperUnlocked(CHARACTER_WALLPAPERS[wallpaperType - Prefs.WTYPE_BLACK_WIDOW], "lw_upgrade");
		}
		// Any type that none of the branches above accepts stays locked, even with the ultimate
		// pack.
		return false;
	}

	private static boolean isCharacterWallpaperUnlocked(String character, String wallpaperSuffix) {
		return verifiedUltimatePackUpgrade() || verifyPref(character + "_pack_upgrade")
				|| verifyPref(character + "_" + wallpaperSuffix);
	}

	public static boolean isAnythingPurchased() {
		// Any true value counts, including a track bought with a credit, because useCreditForTrack
		// writes into the same file.
		for (Map.Entry<String, ?> entry : getInAppPrefs(CustomApplication.getContext()).getAll().entrySet()) {
			if (Boolean.TRUE.equals(entry.getValue())) {
				return true;
			}
		}
		return false;
	}

	/** The item id at a position of the purchase-type list; null past its end. */
	public static String getInAppItem(int position) {
		// Position 3 gives the tone item's id; 4 or -1 gives null rather than throwing.
		return position >= 0 && position < IN_APP_ITEMS.length ? IN_APP_ITEMS[position] : null;
	}

	/** A credit buys the track: it is kept as owned under its file name. */
	public static void useCreditForTrack(String filename) {
		getInAppPrefs(CustomApplication.getContext()).edit().putBoolean(filename, true).commit();
	}
}
