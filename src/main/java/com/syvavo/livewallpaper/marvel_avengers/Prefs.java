/*
 * Gathers build flags, storage paths, SKU checks, screen launchers and typed accessors over the
 * app's default SharedPreferences into one static class. Every preference read or write goes
 * through PreferenceManager's default preferences for CustomApplication.getContext(), so callers
 * need no Context and all share one key space. List-style settings are stored as strings and
 * parsed to ints on each read. Settings screens turn a stored value back into a display label
 * through getNameFromArrayValues, which pairs two parallel string-array resources. The DCW badge
 * accessors keep a rotating index beside a stored selection, and the value DCW_SBI_ALL_CHARACTERS
 * decides which of the two keys is read or written.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.syvavo.billing.InAppUtils;
import com.syvavo.livewallpaper.sound_engine.CharacterStorefrontActivity;
import com.syvavo.livewallpaper.sound_engine.NewStorefrontActivity;
import com.syvavo.livewallpaper.sound_engine.StorefrontActivity;
import com.syvavo.livewallpaper.sound_engine.StorefrontActivityPhase1;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Prefs {

	// Production constants
	public static final boolean MASTER_DEBUG = false;
	public static final boolean ENABLE_SYVAVO_UNLOCK = false;
	public static final boolean DEMO_VERSION_NO_NETWORK = true;
	public static final boolean SHOW_DRAW_CALLS = false;

	// Testing constants
	public static final boolean ENABLE_TESTING_FEATURES = false;
	public static final boolean OBFUSCATE_FILENAMES = !ENABLE_TESTING_FEATURES;

    public static final boolean LIVE_CLOCK_WIDGET = true;
    public static final boolean HIDE_PRICE = true;

	private static final String PROJECT_LOGCAT_PREFIX = "MA-";

	/**
	 * Derived from this class's own package at class load, and reused below to build the per-app
	 * external files directory.
	 */
	public static final String PACKAGE_NAME = Prefs.class.getPackage().getName();
	public static final String TEMP_PREFIX = "temp_";

	/**
	 * PROJECT_LOGCAT_PREFIX is a compile-time constant, so createLogtag can already use it while
	 * this static field is being initialized; here the tag becomes "MA-Prefs".
	 */
	private static final String LOGTAG = createLogtag("Prefs");

	public static final String NO_MEDIA_FILENAME = ".nomedia";

	/**
	 * Constants regarding which version to run
	 */
	public static final int PHASE = 10;
	/**
	 * PHASE equals PHASE_1, so code that compares PHASE against these values takes the phase-one
	 * path.
	 */
	public static final int PHASE_1 = 10;
	public static final int PHASE_1_5 = 15;
	public static final int PHASE_2 = 20;

	// Main storage
	public static final String EXTERNAL_STORAGE_ROOT = String.format("%s/Android/data/%s/files/",
		Environment.getExternalStorageDirectory(), PACKAGE_NAME);

	/**
	 * Both paths hang off EXTERNAL_STORAGE_ROOT, which already ends in a slash, so plain
	 * concatenation yields a valid path.
	 */
	public static final String CONTENT_ROOT = EXTERNAL_STORAGE_ROOT + "content/";
	public static final String ZIPPED_CONTENT_PATH = EXTERNAL_STORAGE_ROOT + "content.zip";
	public static final String PUBLIC_RINGTONES_PATH = Environment.getExternalStorageDirectory() + "/Ringtones/";
	public static final String SOUND_LIST_JSON_ASSET = "sound_list.txt";

	// Log tags are cut to 23 characters
	public static String createLogtag(String classTag) {
		// The prefix takes 3 characters, so a class tag keeps at most 20. For example, a
		// 25-character class tag gives 28 characters in total, and the substring keeps only the
		// first 23.
		String concatTag = String.format("%s%s", PROJECT_LOGCAT_PREFIX, classTag);
		if (concatTag.length() > 23) {
			concatTag = concatTag.substring(0, 23);
		}
		return concatTag;
	}

	/**
	 * No separator is added, so filename must be relative to CONTENT_ROOT. For example, "a.png"
	 * becomes CONTENT_ROOT followed by "a.png".
	 */
	public static String getFullFilepath(String filename) {
		return String.format("%s%s", CONTENT_ROOT, filename);
	}

	/**
	 * Current SKU Identifier
	 */

	public static final String SKU_MK = "mk";
	public static final String SKU_AZ = "az";
	public static final String SKU_VZ = "vz";
	public static final String SKU_TM = "tm";
	public static final String SKU_SE = "se";

	/**
	 * The SKU comes from the sku_name string resource of the running build. Each isXxSku call
	 * reads that resource again and compares it exactly, with case counting.
	 */
	public static String getSkuName() {
        return CustomApplication.getContext().getString(R.string.sku_name);
    }

	public static boolean isMkSku() {
		return getSkuName().equals(Prefs.SKU_MK);
	}

	public static boolean isAzSku() {
		return getSkuName().equals(Prefs.SKU_AZ);
	}

	public static boolean isVzSku() {
		return getSkuName().equals(Prefs.SKU_VZ);
	}

	public static boolean isTmSku() {
		return getSkuName().equals(Prefs.SKU_TM);
	}

	/**
	 * Since MASTER_DEBUG is false, the second operand alone makes this true whatever PHASE holds.
	 */
	public static boolean isPhase1() {
		return PHASE == PHASE_1 || !MASTER_DEBUG;
	}

	/**
	 * All three operands must hold. With the constants above, MASTER_DEBUG and
	 * ENABLE_TESTING_FEATURES are false, so this returns false.
	 */
	public static boolean isPhase2() {
		return PHASE == PHASE_2 && MASTER_DEBUG && ENABLE_TESTING_FEATURES;
	}

	/**
	 * Returns true if there is some app installed that thinks it's able to open market uris
	 */
	public static boolean deviceHandlesMarketUris() {
		// The package id is only a probe. What matters is whether any installed activity claims
		// the market scheme for ACTION_VIEW.
		Intent testUriIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=dummy"));
		PackageManager manager = CustomApplication.getContext().getPackageManager();
		List<ResolveInfo> resolveInfo = manager.queryIntentActivities(testUriIntent, 0);
		// A non-empty list of resolving activities is taken to mean a market URI can be opened.
		return resolveInfo != null && resolveInfo.size() > 0;
	}

	public static final String KEYBOARDS_URL = "http://tinyurl.com/cnn34jh";
	public static final String KEYBOARDS_PACKAGENAME = "com.celfishmedia.marvelavengers";

	/**
	 * Uses the market scheme only when deviceHandlesMarketUris finds a handler for it, and
	 * otherwise falls back to the web link. It returns true in both cases.
	 */
	public static boolean openAvengersKeyboardsInMarket(Context context) {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		if (deviceHandlesMarketUris()) {
			marketIntent.setData(Uri.parse(String.format("market://details?id=%s", KEYBOARDS_PACKAGENAME)));
		} else { //No market installed
			marketIntent.setData(Uri.parse(KEYBOARDS_URL));
		}
		context.startActivity(marketIntent);
		return true;
    }

	/**
	 * Storefront behavior config
	 */

	public static void openStorefrontActivityPhase1(final Context context, final int dialogType,
			final boolean isAutomaticPopup) {
		// FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a non-Activity
		// Context such as the application context. The two extras tell the store screen which
		// dialog to show and whether it opened on its own.
		Intent intent = new Intent(context, StorefrontActivityPhase1.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(StorefrontActivityPhase1.EXTRA_DIALOG_TYPE, dialogType);
		intent.putExtra(StorefrontActivityPhase1.EXTRA_IS_AUTOMATIC_POPUP, isAutomaticPopup);
		context.startActivity(intent);
	}

	public static void openNewStorefrontActivity(final Context context) {
		Intent intent = new Intent(context, NewStorefrontActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void openStorefrontActivity(final Context context) {
		Intent intent = new Intent(context, StorefrontActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * CLEAR_TOP brings an existing instance forward and closes the activities above it.
	 * CLEAR_WHEN_TASK_RESET and RESET_TASK_IF_NEEDED make the store screen drop out when the task
	 * is relaunched from the home screen. The character type travels as an extra.
	 */
	public static void openCharacterStorefrontActivity(final Context context, final int characterModelType) {
		Intent intent = new Intent(context, CharacterStorefrontActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(CharacterModel.EXTRA_CHARACTER_MODEL_TYPE, characterModelType);
		context.startActivity(intent);
	}

	/**
	 * Each launcher below adds FLAG_ACTIVITY_NEW_TASK so it works from any Context, not just an
	 * Activity.
	 */
	public static void openSettingsActivity(final Context context) {
		Intent intent = new Intent(context, Settings.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Displays the DCWPreview.
	 */
	public static void openDCWPreviewActivity(final Context context) {
		Intent intent = new Intent(context, DCWPreview.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void openDCWSettingsActivity(final Context context) {
		Intent intent = new Intent(context, DCWSettings.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

    public static int getCreditsAvailable() {
        return 0;
    }

    public static boolean areCreditsAvailable() {
        return getCreditsAvailable() > 0;
    }

	/**
	 * Precondition: valuesArray must have at least as many entries as namesArray, or the loop
	 * throws ArrayIndexOutOfBoundsException. If a value appears twice, its later name wins. For
	 * example, names {"Off","Slow"} with values {"-1","1"} and a lookup of "1" give "Slow". An
	 * unknown value gives "".
	 */
	public static String getNameFromArrayValues(final int namesArrayResId, final int valuesArrayResId, String valueToFindInMap) {
		String[] namesArray = CustomApplication.getContext().getResources().getStringArray(namesArrayResId);
		String[] valuesArray = CustomApplication.getContext().getResources().getStringArray(valuesArrayResId);

		// Map each value to its name
		Map<String, String> hashMappedEntries = new HashMap<String, String>();
		for (int i = 0; i < namesArray.length; i++) {
			hashMappedEntries.put(valuesArray[i], namesArray[i]);
		}

		String foundName = hashMappedEntries.get(valueToFindInMap);
		foundName = (foundName != null) ? foundName : "";
		return foundName;
	}

	/**
	 * Change listeners on SharedPreferences fire only when a stored value really changes. Flipping
	 * this dummy boolean guarantees a change, so listeners run even when no real setting moved.
	 * commit writes synchronously before the method returns.
	 */
	public static void toggleInsignificantPrefToTriggerOnSharedPreferenceChanged() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
		boolean b = !preferences.getBoolean("insignificant_value", false);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("insignificant_value", b);
		editor.commit();
	}

	/**
	 * commit is synchronous, so isUpgradePopupHidden sees the new value as soon as this returns.
	 */
	public static void setUpgradePopupHidden(boolean upgradeHidden) {
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		prefsEditor.putBoolean("hide_upgrade_popup", upgradeHidden).commit();
	}

	/**
	 * Absent key means the popup is shown (false).
	 */
	public static boolean isUpgradePopupHidden() {
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
		return appSharedPrefs.getBoolean("hide_upgrade_popup", false);
	}

	/**
	 * Enum with all available wallpaper types.
	 */
	public static final int WTYPE_MAIN_FREE = 0;
	/**
	 * These ints are the values persisted under "wallpaper_type" and passed to
	 * InAppUtils.isWallpaperUnlocked.
	 */
	public static final int WTYPE_MAIN_UPGRADED = 1;
	public static final int WTYPE_BLACK_WIDOW = 2;
	public static final int WTYPE_CAPTAIN_AMERICA = 3;
	public static final int WTYPE_HAWKEYE = 4;
	public static final int WTYPE_THE_HULK = 5;
	public static final int WTYPE_IRON_MAN = 6;
	public static final int WTYPE_NICK_FURY = 7;
	public static final int WTYPE_THOR = 8;


	/**
	 * Maps a type to its constant's name. An unrecognized value falls through every case and
	 * returns "".
	 */
	public static String getSelectedWallpaperTypeString(int wallpaperTypeValue) {
		String wallpaperTypeName = "";
		switch (wallpaperTypeValue) {
			case Prefs.WTYPE_MAIN_FREE: {
				wallpaperTypeName = "WTYPE_MAIN_FREE";
				break;
			}
			case Prefs.WTYPE_MAIN_UPGRADED: {
				wallpaperTypeName = "WTYPE_MAIN_UPGRADED";
				break;
			}
			case Prefs.WTYPE_BLACK_WIDOW: {
				wallpaperTypeName = "WTYPE_BLACK_WIDOW";
				break;
			}
			case Prefs.WTYPE_CAPTAIN_AMERICA: {
				wallpaperTypeName = "WTYPE_CAPTAIN_AMERICA";
				break;
			}
			case Prefs.WTYPE_HAWKEYE: {
				wallpaperTypeName = "WTYPE_HAWKEYE";
				break;
			}
			case Prefs.WTYPE_THE_HULK: {
				wallpaperTypeName = "WTYPE_THE_HULK";
				break;
			}
			case Prefs.WTYPE_IRON_MAN: {
				wallpaperTypeName = "WTYPE_IRON_MAN";
				break;
			}
			case Prefs.WTYPE_NICK_FURY: {
				wallpaperTypeName = "WTYPE_NICK_FURY";
				break;
			}
			case Prefs.WTYPE_THOR: {
				wallpaperTypeName = "WTYPE_THOR";
				break;
			}
		}
		return wallpaperTypeName;
	}

	public static boolean isMainWallpaperType(final int wallpaperTypeValue) {
		return (wallpaperTypeValue == WTYPE_MAIN_FREE || wallpaperTypeValue == WTYPE_MAIN_UPGRADED);
	}

	/**
	 * True for each of the seven character types 2 to 8, and false for the two main types and any
	 * other int.
	 */
	public static boolean isCharacterWallpaperType(final int wallpaperTypeValue) {
		return (wallpaperTypeValue == WTYPE_BLACK_WIDOW || wallpaperTypeValue == WTYPE_CAPTAIN_AMERICA
				|| wallpaperTypeValue == WTYPE_HAWKEYE || wallpaperTypeValue == WTYPE_IRON_MAN
				|| wallpaperTypeValue == WTYPE_NICK_FURY || wallpaperTypeValue == WTYPE_THE_HULK
				|| wallpaperTypeValue == WTYPE_THOR);
	}

	/**
	 * Writes only when the value differs from the current selection and InAppUtils reports the
	 * type unlocked. A locked or identical type leaves the stored selection untouched without any
	 * signal to the caller.
	 */
	public static void setSelectedWallpaperType(int wallpaperTypeValue) {
		// Set wallpaper type ONLY if not already set to it
		if (getSelectedWallpaperType()!= wallpaperTypeValue) {
			boolean changed = false;
			if (InAppUtils.isWallpaperUnlocked(wallpaperTypeValue)) {

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
				prefs.edit().putInt("wallpaper_type", wallpaperTypeValue).commit();
				changed = true;
			}
		}
	}

	/**
	 * The stored value wins whenever present. The SKU only decides the fallback when
	 * "wallpaper_type" has never been written.
	 */
	public static int getSelectedWallpaperType() {
		// The TM SKU defaults to the upgraded main wallpaper
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
		if (isTmSku()) {
			return prefs.getInt("wallpaper_type", WTYPE_MAIN_UPGRADED);
		} else {
			return prefs.getInt("wallpaper_type", WTYPE_MAIN_FREE);
		}
	}

	/**
	 * Each screen-crack trigger defaults to enabled, so a fresh install reports all three as on.
	 */
	public static boolean getScreenCrackSMSNotificationsEnabled() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
		return sharedPrefs.getBoolean("screen_crack_notification_sms_enabled", true);
	}

	public static boolean getScreenCrackGmailNotificationsEnabled() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
		return sharedPrefs.getBoolean("screen_crack_notification_gmail_enabled", true);
	}

	public static boolean getScreenCrackPhoneRingingNotificationsEnabled() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
		return sharedPrefs.getBoolean("screen_crack_notification_phone_ringing_enabled", true);
	}

	/**
	 * True if at least one trigger is on. It is false only when all three are explicitly off.
	 */
	public static boolean areAnyScreenCrackAnimationsEnabled() {
		return getScreenCrackSMSNotificationsEnabled() || getScreenCrackGmailNotificationsEnabled()
				|| getScreenCrackPhoneRingingNotificationsEnabled();
	}

	public static boolean getScreenCrackSoundEnabled() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
		return sharedPrefs.getBoolean("screen_crack_sound_enabled", true);
	}

	//AUTO PAN TYPE STATIC VARIABLES
	public static final int AUTO_PAN_TYPE_OFF = -1;
	public static final int AUTO_PAN_TYPE_SLOW = 1;
	public static final int AUTO_PAN_TYPE_MEDIUM = 2;
	public static final int AUTO_PAN_TYPE_FAST = 3;

	/**
	 * The speed is stored as a string and parsed on each read. A non-numeric stored value throws
	 * NumberFormatException, and an absent key gives "-1", which is AUTO_PAN_TYPE_OFF.
	 */
	public static int getSceneAutoPanType() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
		return Integer.parseInt(sharedPrefs.getString("scene_auto_pan_speed_type", String.valueOf(AUTO_PAN_TYPE_OFF)));
	}

	/**
	 * For example, stored type 2 is looked up as "2" in auto_pan_speed_values, and the matching
	 * entry of auto_pan_speed_names is returned.
	 */
	public static String getSceneAutoPanTypeName() {
		return getNameFromArrayValues(R.array.auto_pan_speed_names, R.array.auto_pan_speed_values,
			String.valueOf(getSceneAutoPanType()));
	}

	public static boolean getSceneAutoPanEnabled() {
		return (getSceneAutoPanType() != AUTO_PAN_TYPE_OFF);
	}

	/**
	 * The stored "scene_store_link_enabled" value is consulted only when the upgraded main
	 * wallpaper is unlocked. In every other case the result is true.
	 */
	public static boolean getSceneStoreLinkEnabled() {
		/* This preference is only read on upgraded versions of the app */
		if (InAppUtils.isWallpaperUnlocked(Prefs.WTYPE_MAIN_UPGRADED)) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
			return sharedPrefs.getBoolean("scene_store_link_enabled", true);
		} else {
			if (Prefs.isPhase1()) {
				return true;
			} else {
				return true;
			}
		}
	}

	/**
	 * The unlock check matters: getSceneCharactersEnabled returns false for locked users, so
	 * without this check the images would be hidden for them too.
	 */
	public static boolean shouldShowThorAndHulk() {
		/* Returns if we should show thor and hulk static images. They are hidden
		 * only if the user has the main wallpaper upgraded and has the
		 * characters disabled in their settings.
		 */
		if (InAppUtils.isWallpaperUnlocked(Prefs.WTYPE_MAIN_UPGRADED) && !getSceneCharactersEnabled()) {
			return false;
		} else {
			return true;
		}
	}


	/**
	 * Locked users always get false here, whatever was stored. Unlocked users default to true when
	 * the key is absent.
	 */
	public static boolean getSceneCharactersEnabled() {
		if (!InAppUtils.isWallpaperUnlocked(WTYPE_MAIN_UPGRADED)) {
			return false;
		}

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
		return sharedPrefs.getBoolean("main_scene_characters_enabled", true);
	}

	/**
	 * STREAM_TYPE static variables.
	 */
	public static final int ST_DISABLED = 0;
	/**
	 * These are the persisted stream choices. getRealCharacterSoundStream maps each to an
	 * AudioManager stream constant.
	 */
	public static final int ST_RING = 1;
	public static final int ST_MUSIC = 2;
	public static final int ST_NOTIFICATION = 3;
	public static final int ST_SYSTEM = 4;

	//CHARACTER SOUND EFFECT STUFF
	public static boolean getCharacterSoundEffectsEnabled() {
		// The default stream is ST_RING, so character sounds count as enabled until the user picks
		// ST_DISABLED.
		return (getCharacterSoundEffectsStreamType() != ST_DISABLED);
	}

	/**
	 * Stored as a string and parsed like the other list settings. An absent key reads as "1",
	 * which is ST_RING.
	 */
	private static int getCharacterSoundEffectsStreamType() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
		return Integer
				.parseInt(sharedPrefs.getString("character_sound_effects_stream_type", String.valueOf(Prefs.ST_RING)));
	}

	public static String getCharacterSoundEffectsStreamTypeName() {
		return getNameFromArrayValues(R.array.stream_type_names, R.array.stream_type_values,
			String.valueOf(getCharacterSoundEffectsStreamType()));
	}

	//In case of multiple widget support we need to be able to set the prefs with the app Widget Id suffix
	private static String getAppWidgetIdSpecificPrefName(final String basePrefName, final int appWidgetId) {
		// For example, base "dcw_badge_transition_frequency" with id 7 gives
		// "dcw_badge_transition_frequency_7". A negative id keeps its minus sign.
		return String.format("%s_%d", basePrefName, appWidgetId);
	}

	public static final String BASE_DCW_BADGE_TRANSITION_FREQUENCY_PREFIX = "dcw_badge_transition_frequency";
	public static String getDCWBadgeTransitionFrequencyName(final int appWidgetId) {
		return getAppWidgetIdSpecificPrefName(BASE_DCW_BADGE_TRANSITION_FREQUENCY_PREFIX, appWidgetId);
	}
	public static final String BASE_DCW_SELECTED_BADGE_INDEX_PREFIX = "dcw_selected_character_badge";
	public static String getDCWSelectedBadgeIndexName(final int appWidgetId) {
		return getAppWidgetIdSpecificPrefName(BASE_DCW_SELECTED_BADGE_INDEX_PREFIX, appWidgetId);
	}

	/**
	 * DCW_BTF static variable
	 */
	public static final int DCW_BTF_FIFTEEN_SECONDS = 0;
	public static final int DCW_BTF_THIRTY_SECONDS = 1;
	public static final int DCW_BTF_ONE_MINUTE = 2;
	public static final int DCW_BTF_FIFTEEN_MINUTES = 3;
	public static final int DCW_BTF_THIRTY_MINUTES = 4;
	public static final int DCW_BTF_ONE_HOUR = 5;

	/**
	 * An absent key reads as "0", which is DCW_BTF_FIFTEEN_SECONDS. Parsing throws if the stored
	 * string is not an integer.
	 */
	public static int getDCWBadgeTransitionFrequency(final int appWidgetId) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
		return Integer
				.parseInt(sharedPrefs.getString(BASE_DCW_BADGE_TRANSITION_FREQUENCY_PREFIX, String.valueOf(DCW_BTF_FIFTEEN_SECONDS)));
	}

    /**
     * Stored as a string so that reads through getDCWBadgeTransitionFrequency parse it the same
     * way.
     */
    public static void setDCWBadgeTransitionFrequency(final int appWidgetId, final int value) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
        sharedPrefs.edit().putString(BASE_DCW_BADGE_TRANSITION_FREQUENCY_PREFIX, String.valueOf(value)).commit();
    }

	/**
	 * Converts the stored index to a delay, for example DCW_BTF_FIFTEEN_MINUTES (3) becomes 15 ×
	 * 60 × 1000 = 900000. Any index outside 0 to 5 yields -1, which callers must treat as having
	 * no interval.
	 */
	public static long getDCWBadgeTransitionFrequencyMillis(final int appWidgetId) {
		long millis;
		switch (getDCWBadgeTransitionFrequency(appWidgetId)) {
			case DCW_BTF_FIFTEEN_SECONDS: {
				millis = 15000;
				break;
			}
			case DCW_BTF_THIRTY_SECONDS: {
				millis = 30000;
				break;
			}
			case DCW_BTF_ONE_MINUTE: {
				millis = 60000;
				break;
			}
			case DCW_BTF_FIFTEEN_MINUTES: {
				millis = 900000;
				break;
			}
			case DCW_BTF_THIRTY_MINUTES: {
				millis = 1800000;
				break;
			}
			case DCW_BTF_ONE_HOUR: {
				millis = 3600000;
				break;
			}
			default: {
				millis = -1;
				break;
			}
		}
		return millis;
	}

	/**
	 * Uses widget id 0 to find the label for the stored frequency.
	 */
	public static String getDCWBadgeTransitionFrequencyName() {
		return getNameFromArrayValues(R.array.dcw_badge_transition_frequency_names,
			R.array.dcw_badge_transition_frequency_values, String.valueOf(getDCWBadgeTransitionFrequency(0)));
	}

	/**
	 * @return true if the user wants to rotate through the chosen set of badges via DCW_SBI_ALL_CHARACTERS
	 */
	public static boolean getDCWRotateBadgesEnabled(final int appWidgetId) {
		// True exactly when the stored selection equals DCW_SBI_ALL_CHARACTERS (25).
		return getDCWSelectedBadgeIndexInternal(appWidgetId) == DCW_SBI_ALL_CHARACTERS;
	}
	/**
	 * Base static variable for the option of selecting a single character to be show in DCW,
	 * or all characters for rotating  through a set of previously-selected badges
	 */
	public static final int DCW_SBI_BLACK_WIDOW = 0;
	public static final int DCW_SBI_CAPTAIN_AMERICA = 1;
	public static final int DCW_SBI_HAWKEYE = 2;
	public static final int DCW_SBI_IRON_MAN = 3;
	public static final int DCW_SBI_NICK_FURY = 4;
	public static final int DCW_SBI_THE_HULK = 5;
	public static final int DCW_SBI_THOR = 6;
	/**
	 * Kept well above the character range 0 to 6 so that it can never be mistaken for a single
	 * badge index.
	 */
	public static final int DCW_SBI_ALL_CHARACTERS = 25;
	/**
	 * @return The badge that is to be displayed
	 * @param appWidgetId
	 * If the DCW_SBI_ALL_CHARACTERS option is selected, this method returns the stored rotating badge index.
	 * If one of the other options are selected, this value will always return that value.
	 */
	public static int getDCWSelectedBadgeIndex(final int appWidgetId) {
		// For example, a stored selection of 3 returns 3. A stored selection of 25 returns the
		// rotating index instead, which defaults to 0.
		int badgeDisplayed = getDCWSelectedBadgeIndexInternal(appWidgetId);

		if (badgeDisplayed == DCW_SBI_ALL_CHARACTERS) {
			//Use the floating badge pref if we are to rotate
			badgeDisplayed = getDCWSRotatingSelectedBadgeIndex();
		}

		return badgeDisplayed;
	}

	/**
	 * Exposes access to the value of the character set to be displayed,
	 * which may be designated as all characters instead of a single specific character
	 */
	private static int getDCWSelectedBadgeIndexInternal(final int appWidgetId) {
		// Reads the one stored selection through getDefaultDCWSelectedBadgeIndex.
		return getDefaultDCWSelectedBadgeIndex();
	}

	/**
	 * In rotation mode the value goes to the rotating key, so the "all characters" choice
	 * survives. For example, with selection 25, setting 4 stores rotating = 4 and keeps 25.
	 * Otherwise the selection itself is overwritten, and writing 25 that way switches the widget
	 * into rotation.
	 */
	public static void setDCWSelectedBadgeIndex(final int appWidgetId, final int value) {
		//We have to differentiate between rotating and non-rotating badges to do this
		if (getDCWRotateBadgesEnabled(appWidgetId)) {
			setDCWSRotatingSelectedBadgeIndex(value);
		} else {
			setDCWSelectedBadgeIndexInternal(appWidgetId, value);
		}
	}

	private static void setDCWSelectedBadgeIndexInternal(final int appWidgetId, final int value) {
		setDefaultDCWSelectedBadgeIndex(value);
	}

	/**
	 * Labels the stored selection itself, so in rotation mode it returns the name for 25 rather
	 * than the badge currently shown.
	 */
	public static String getDCWSelectedBadgeIndexName() {
		return getNameFromArrayValues(R.array.dcw_character_badge_names, R.array.dcw_character_badge_values,
			String.valueOf(getDCWSelectedBadgeIndexInternal(0)));
	}

	public static final String BASE_DCW_ROTATING_SELECTED_BADGE_INDEX_PREFIX = "dcw_rotating_selected_character_badge";

	/**
	 * @return the pref value of the selected badge, DCW_SBI_ALL_CHARACTERS by default
	 */
	public static int getDefaultDCWSelectedBadgeIndex() {
		// An absent key reads as DCW_SBI_ALL_CHARACTERS, so a new widget starts in rotation mode.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
		return Integer
				.parseInt(sharedPrefs.getString(BASE_DCW_SELECTED_BADGE_INDEX_PREFIX, String.valueOf(DCW_SBI_ALL_CHARACTERS)));
	}

	public static void setDefaultDCWSelectedBadgeIndex(final int value) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
		sharedPrefs.edit().putString(BASE_DCW_SELECTED_BADGE_INDEX_PREFIX, String.valueOf(value)).commit();
	}

	/**
	 * The rotating index starts at 0 (DCW_SBI_BLACK_WIDOW) until something writes it.
	 */
	public static int getDCWSRotatingSelectedBadgeIndex() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
		return Integer
				.parseInt(sharedPrefs.getString(BASE_DCW_ROTATING_SELECTED_BADGE_INDEX_PREFIX, String.valueOf(0)));
	}

	public static void setDCWSRotatingSelectedBadgeIndex(final int value) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
		sharedPrefs.edit().putString(BASE_DCW_ROTATING_SELECTED_BADGE_INDEX_PREFIX, String.valueOf(value)).commit();
	}

	/**
	 * @return The audio manager value associated with the user's selected stream type
	 */
	public static int getRealCharacterSoundStream() {
		// -1 stays as the result for ST_DISABLED and for any unrecognized stored value. Callers
		// must check for it before handing the value to an audio API.
		int manager_stream_value = -1;
		switch (getCharacterSoundEffectsStreamType()) {
			case Prefs.ST_SYSTEM: {
				manager_stream_value = AudioManager.STREAM_SYSTEM;
				break;
			}
			case Prefs.ST_RING: {
				manager_stream_value = AudioManager.STREAM_RING;
				break;
			}
			case Prefs.ST_MUSIC: {
				manager_stream_value = AudioManager.STREAM_MUSIC;
				break;
			}
			case Prefs.ST_NOTIFICATION: {
				manager_stream_value = AudioManager.STREAM_NOTIFICATION;
				break;
			}
			case Prefs.ST_DISABLED: {
				break;
			}
		}
		return manager_stream_value;
	}

	/**
	 * Gives a readable name for an AudioManager stream constant. It also covers STREAM_ALARM,
	 * which getRealCharacterSoundStream never returns, and any other int, including -1, gives
	 * "INVALID".
	 */
	public static String audioStreamTypeToString(int stream_type) {
		String value;

		switch (stream_type) {
			case AudioManager.STREAM_SYSTEM:
				value = "STREAM_SYSTEM";
				break;
			case AudioManager.STREAM_RING:
				value = "STREAM_RING";
				break;
			case AudioManager.STREAM_ALARM:
				value = "STREAM_ALARM";
				break;
			case AudioManager.STREAM_MUSIC:
				value = "STREAM_MUSIC";
				break;
			case AudioManager.STREAM_NOTIFICATION:
				value = "STREAM_NOTIFICATION";
				break;
			default:
				value = "INVALID";
				break;
		}

		return value;
	}


	/**
	 * Written synchronously with commit, so the next shouldUseLowerQualityImages call sees the new
	 * value.
	 */
	public static void setUseLowerQualityImages(boolean useLowerQualityImages) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
		prefs.edit().putBoolean("use_lower_quality", useLowerQualityImages).commit();
	}
	/**
	 * Full-quality images are the default until this flag is set.
	 */
	public static boolean shouldUseLowerQualityImages() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
		return prefs.getBoolean("use_lower_quality", false);
	}
}
