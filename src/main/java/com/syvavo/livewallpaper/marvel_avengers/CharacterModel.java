/*
 * Builds one description per character or bundle entry, keyed by an integer type constant. It
 * holds display names, drawable resource ids, in-app purchase names, tone catalog data, storefront
 * items and soundboard clip filenames. The constructor runs init, which sets the name fields
 * first, because every resource lookup and derived filename is built from filenamePrefix. After
 * construction the object gives wallpaper layer filenames and full paths, checks whether
 * downloaded layer files are on disk, and asks InAppUtils about purchase state. The soundboard
 * picker keeps its own play-order list and cursor, so each getRandomSoundIndex call on an instance
 * depends on the calls before it.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import com.syvavo.billing.InAppUtils;
import com.syvavo.livewallpaper.sound_engine.Sound;
import com.syvavo.livewallpaper.tools.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CharacterModel {
	private static final String LOGTAG = Prefs.createLogtag("Character");
	
	/**
	 * Intent extra key made by appending ".TYPE" to the app package name; its value is meant to be
	 * one of the type constants below.
	 */
	public static final String EXTRA_CHARACTER_MODEL_TYPE = String.format("%s%s", Prefs.PACKAGE_NAME, ".TYPE");

	public static final int TYPE_ULTIMATE_PACK = 5;
	public static final int TYPE_MAIN_AVENGERS = 7;
	public static final int TYPE_BLACK_WIDOW = 10;
	public static final int TYPE_CAPTAIN_AMERICA = 20;
	public static final int TYPE_HAWKEYE = 30;
	public static final int TYPE_IRON_MAN = 50;
	public static final int TYPE_NICK_FURY = 60;
	public static final int TYPE_THE_HULK = 40;
	public static final int TYPE_THOR = 70;

	/**
	 * The seven individual characters, without the ultimate pack and main avengers bundle entries,
	 * so NUM_REAL_CHARACTERS is 7.
	 */
	public static final int[] CHARACTER_TYPES = new int[] { 
			TYPE_BLACK_WIDOW, 
			TYPE_CAPTAIN_AMERICA, 
			TYPE_HAWKEYE, 
			TYPE_IRON_MAN, 
			TYPE_NICK_FURY,
			TYPE_THE_HULK, 
			TYPE_THOR };

	/**
	 * Every entry, with the two bundle entries listed first, so NUM_ENTRIES is 9.
	 */
	public static final int[] ALL_TYPES = new int[] { TYPE_ULTIMATE_PACK,
			TYPE_MAIN_AVENGERS, TYPE_BLACK_WIDOW, TYPE_CAPTAIN_AMERICA,
			TYPE_HAWKEYE, TYPE_IRON_MAN, TYPE_NICK_FURY, TYPE_THE_HULK,
			TYPE_THOR };

	public static final int NUM_REAL_CHARACTERS = CHARACTER_TYPES.length;
	public static final int NUM_ENTRIES = ALL_TYPES.length;

	/**
	 * Number of numbered layers for each of the foreground and background; getSingleFilename
	 * numbers them from 01, so 2 yields 01 and 02.
	 */
	public static final int NUM_LAYERS = 2;

	/**
	 * Short keys passed as the first argument of ResourceManager.getResId, together with a name
	 * built from filenamePrefix.
	 */
	public static final String HEADER_SQUARE = "hs";
	public static final String HEADER_ROUNDED = "hr";
	public static final String LIST_HIGHLIGHT = "lh";

	public static final String BG = "bg";
	public static final String FG = "fg";

	public static final String TONE_SUFFIX = "tone";

	public static final String BG_SUFFIX = ".jpg";
	public static final String FG_SUFFIX = ".png";

	public static final String IC_NORMAL_SUFFIX = "normal";
	public static final String IC_PRESSED_SUFFIX = "pressed";

	public static final String IC = "ic";

	public static final String BADGE = "badge";
	public static final String ARROW = "arrow";
	public static final String NAME = "name";
	public static final String LIST_HIGHLIGHT_EDGED = "lhe";

	public String filenamePrefix; // drawing/resource name
	public String hrName; // Human readable name
	public int type;
	public int wallpaperType;
	public int badgeId;
	public int nameId;
	public int headerSquareId;
	public int headerRoundedId;
	public int listHighlightId;
	public int icNormalId;
	public int icPressedId;
	public int arrowId;
	public Sound sound;
	public String toneInternalName;
	public String toneCatalogId;
	public String clockUpgradeIAN;
	public String toneUpgradeIAN;
	public String packUpgradeIAN;
	public String liveWallpaperUpgradeIAN;
	public String liveWallpaperUpgradeId;
	public float variableCenterOffset;
	public List<CharacterStorefrontItem> storefrontItems = null;
	public CharacterStorefrontItem toneItem = null;
	public CharacterStorefrontItem lwItem = null;
	public String[] soundboardClipFilenames = null;
	/**
	 * Indices into soundboardClipFilenames in their current play order; stays null for types with
	 * no clip array (Nick Fury and both bundle entries).
	 */
	private List<Integer> soundClipPlayOrderArray = null;
	/**
	 * Cursor into soundClipPlayOrderArray, starting at 0; getRandomSoundIndex advances it and
	 * shuffleSoundClipPlayOrder resets it.
	 */
	private int currentSoundOrderIndex;
	
	public CharacterModel(int type) {
		this.type = type;
		init();
	}

	/**
	 * Order matters: setCharacterNames must run first because filenamePrefix feeds every getResId
	 * call and toneInternalName. setToneCatalogId must run before the Sound is built because the
	 * Sound receives toneCatalogId.
	 */
	private void init() {
		setCharacterNames();
		wallpaperType = CharacterModel.getWallpaperType(type);
		badgeId = ResourceManager.getResId(BADGE, filenamePrefix);
		nameId = ResourceManager.getResId(NAME, filenamePrefix);
		headerSquareId = ResourceManager.getResId(HEADER_SQUARE, filenamePrefix);
		headerRoundedId = ResourceManager.getResId(HEADER_ROUNDED, filenamePrefix);
		listHighlightId = ResourceManager.getResId(LIST_HIGHLIGHT, filenamePrefix);
		arrowId = ResourceManager.getResId(ARROW, filenamePrefix);
		// Icon lookups use a combined name, for example "thor_normal" and "thor_pressed" for Thor.
		icNormalId = ResourceManager.getResId(IC, String.format("%s_%s", filenamePrefix, IC_NORMAL_SUFFIX));
		icPressedId = ResourceManager.getResId(IC, String.format("%s_%s", filenamePrefix, IC_PRESSED_SUFFIX));
		setUpgradeIAN();
		setToneCatalogId();
		setVariableCenterOffset();

		// For example "thor_tone" for Thor.
		toneInternalName = String.format("%s_%s", filenamePrefix, TONE_SUFFIX);

		sound = new Sound(hrName, type, toneCatalogId, toneInternalName);

		storefrontItems = new ArrayList<CharacterStorefrontItem>();

		// The main avengers entry, or any entry in phase 2, gets one storefront item per
		// CharacterStorefrontItem.ALL_TYPES entry. Other entries in phase 1 get only a tone item.
		if (type == TYPE_MAIN_AVENGERS) {
			// All storefront items
			for (int i = 0; i < CharacterStorefrontItem.ALL_TYPES.length; i++) {
				storefrontItems.add(new CharacterStorefrontItem(
						this, CharacterStorefrontItem.ALL_TYPES[i]));
			}
		}
		else {
			if (Prefs.isPhase2()) {
				// All storefront items
				for (int i = 0; i < CharacterStorefrontItem.ALL_TYPES.length; i++) {
					storefrontItems.add(new CharacterStorefrontItem(
							this, CharacterStorefrontItem.ALL_TYPES[i]));
				}
			} else {
				// Just tone pack for phase 1
				storefrontItems.add(new CharacterStorefrontItem(this, CharacterStorefrontItem.TYPE_TONE));
			}
		}
		// Built for every type and phase, separately from storefrontItems, so these are distinct
		// objects from any matching item in that list.
		toneItem = new CharacterStorefrontItem(this, CharacterStorefrontItem.TYPE_TONE);
		lwItem = new CharacterStorefrontItem(this, CharacterStorefrontItem.TYPE_LW);

		setFilenameArray();
	}
	
	/**
	 * Picks the clip filename array by type. Nick Fury, main avengers and ultimate pack match no
	 * case, so the id stays NO_RESOURCE_ID and both soundboardClipFilenames and the play-order
	 * list stay null.
	 */
	private void setFilenameArray() {
		int filenameArrayResId = ResourceManager.NO_RESOURCE_ID;
		switch (type) {
			case TYPE_BLACK_WIDOW:
				filenameArrayResId = R.array.bw_soundboard_clip_filenames;
				break;
			case TYPE_CAPTAIN_AMERICA:
				filenameArrayResId = R.array.ca_soundboard_clip_filenames;
				break;
			case TYPE_HAWKEYE:
				filenameArrayResId = R.array.hawkeye_soundboard_clip_filenames;
				break;
			case TYPE_THE_HULK:
				filenameArrayResId = R.array.hulk_soundboard_clip_filenames;
				break;
			case TYPE_IRON_MAN:
				filenameArrayResId = R.array.im_soundboard_clip_filenames;
				break;
			case TYPE_THOR:
				filenameArrayResId = R.array.thor_soundboard_clip_filenames;
				break;
		}
		
		if (filenameArrayResId != ResourceManager.NO_RESOURCE_ID) {
			soundboardClipFilenames = ResourceManager.getStringArray(filenameArrayResId);
			// Play order starts as 0, 1, ..., n-1 in the filename array's order; shuffling only
			// happens later, in getRandomSoundIndex.
			soundClipPlayOrderArray = new ArrayList<Integer>();
			for (int i = 0; i < soundboardClipFilenames.length; i++) {
				soundClipPlayOrderArray.add(i);
			}
		}
	}
	
	/**
	 * Returns an index into soundboardClipFilenames. It needs a type whose play-order list was
	 * built in setFilenameArray with at least one clip. With one clip it returns 0 every time;
	 * with two it alternates; with three or more it walks the current order and then reshuffles.
	 */
	public int getRandomSoundIndex() {
		final int numItems = soundClipPlayOrderArray.size();
		int result;
		
		// If there's only one sound clip, simply return it.
		if (numItems == 1) {
			result = soundClipPlayOrderArray.get(0);
		} else {
			// Else if there's two or fewer sound clips, return them according to the current index order. In other
			// words the order in which they were added to the array.
			if (numItems <= 2) {
				// The cursor advances before the read, so with two clips and the cursor at 0 the
				// first call returns entry 1, then entry 0, then entry 1 again.
				currentSoundOrderIndex++;
				if (currentSoundOrderIndex > soundClipPlayOrderArray.size() - 1) {
					currentSoundOrderIndex = 0;
				}
				
				result = soundClipPlayOrderArray.get(currentSoundOrderIndex);
			} else {
				// If there's more than two sound clips to choose from, return a random clip that wasn't just played.
				result = soundClipPlayOrderArray.get(currentSoundOrderIndex);
				currentSoundOrderIndex++;
				// Once the cursor passes the last slot, the list is reshuffled until its first
				// element differs from the index just returned, so the next call cannot repeat it.
				// Example: order 0,1,2 returns 0, 1, 2; on returning 2 the shuffle repeats until
				// the order starts with 0 or 1.
				if (currentSoundOrderIndex > soundClipPlayOrderArray.size() - 1) {
					int count = 0;
					do {
						shuffleSoundClipPlayOrder();
						count++;
					} while (result == soundClipPlayOrderArray.get(0));
				}
			}
		}
		
		return result;
	}

	/**
	 * Resets the cursor before shuffling so the next read takes the first element of the new
	 * order.
	 */
	private void shuffleSoundClipPlayOrder() {
		currentSoundOrderIndex = 0;
		Collections.shuffle(soundClipPlayOrderArray);
	}

	public List<CharacterStorefrontItem> getStorefrontItems() {
		return storefrontItems;
	}

	public List<String> getFgFilepaths() {
		return getFilepaths(FG, FG_SUFFIX);
	}

	public List<String> getBgFilepaths() {
		return getFilepaths(BG, BG_SUFFIX);
	}

	private List<String> getFgFilenames() {
		return getFilenames(FG, FG_SUFFIX);
	}

	private List<String> getBgFilenames() {
		return getFilenames(BG, BG_SUFFIX);
	}

	public String getApplyWallpaperText() {
		return String.format("%s wallpaper applied!", hrName);
	}

	public String getRemoveWallpaperText() {
		return String.format("%s wallpaper removed!", hrName);
	}

	/**
	 * The main avengers entry reports true without touching the disk. Every other type needs all
	 * four layer files (two fg, two bg) to exist, and the method returns false at the first
	 * missing path, checking fg before bg.
	 */
	public boolean downloadedWallpaperFilesExist() {
		if (type != TYPE_MAIN_AVENGERS) {
			List<String> fgFilepaths = getFgFilepaths();
			List<String> bgFilepaths = getBgFilepaths();

			List<String> individualFilepaths = new ArrayList<String>();
			individualFilepaths.addAll(fgFilepaths);
			individualFilepaths.addAll(bgFilepaths);

			for (int i = 0; i < individualFilepaths.size(); i++) {
				if (!Utils.fileExists(individualFilepaths.get(i))) {
					return false;
				}
			}

		}

		return true;
	}

	/**
	 * Foreground paths come first, then background, four in all with NUM_LAYERS of 2. This matches
	 * getAllIndividualLWFilenames, so index i in both lists refers to the same file.
	 */
	public List<String> getAllIndividualLWFilepaths() {
		List<String> fgFilepaths = getFgFilepaths();
		List<String> bgFilepaths = getBgFilepaths();

		List<String> individualFilepaths = new ArrayList<String>();
		individualFilepaths.addAll(fgFilepaths);
		individualFilepaths.addAll(bgFilepaths);

		return individualFilepaths;
	}

	public List<String> getAllIndividualLWFilenames() {
		List<String> fgFilenames = getFgFilenames();
		List<String> bgFilenames = getBgFilenames();

		List<String> individualFilenames = new ArrayList<String>();
		individualFilenames.addAll(fgFilenames);
		individualFilenames.addAll(bgFilenames);

		return individualFilenames;
	}

	/**
	 * Bare names for layers 1..NUM_LAYERS, without the Prefs.getFullFilepath step that
	 * getFilepaths applies.
	 */
	private List<String> getFilenames(final String layer, final String suffix) {
		List<String> filenameList = new ArrayList<String>();
		for (int i = 0; i < NUM_LAYERS; i++) {
			filenameList.add(getSingleFilename(layer, suffix, i + 1));
		}
		return filenameList;
	}

	/**
	 * Static lookup by type, without an instance. A null suffix looks up the bare filename prefix;
	 * otherwise it looks up "prefix_suffix". For example, (IC, TYPE_THOR, "normal") uses
	 * "thor_normal", the same lookup as icNormalId. An unknown type gives an empty prefix.
	 */
	public static int getResId(String prefix, int type, String suffix) {
		int resId = -1;

		if (suffix == null) {
			resId = ResourceManager.getResId(prefix, getFilenamePrefix(type));
		} else {
			resId = ResourceManager.getResId(prefix,
					String.format("%s_%s", getFilenamePrefix(type), suffix));
		}

		return resId;
	}
	
	/**
	 * True when the ultimate pack upgrade is verified, or when any of this entry's pack, live
	 * wallpaper or tone purchase names verifies; the clock upgrade name is not checked.
	 */
	public boolean hasAnyPurchasedContent() {
		if (InAppUtils.verifiedUltimatePackUpgrade() || InAppUtils.verifyPref(packUpgradeIAN) || 
				InAppUtils.verifyPref(liveWallpaperUpgradeIAN) || InAppUtils.verifyPref(toneUpgradeIAN)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Fixed catalog id strings, one per type, that init hands to the Sound; the ultimate pack and
	 * unknown types get null.
	 */
	private void setToneCatalogId() {
		switch (type) {
		case TYPE_ULTIMATE_PACK:
			toneCatalogId = null;
			break;
		case TYPE_MAIN_AVENGERS:
			toneCatalogId = "545718";
			break;
		case TYPE_BLACK_WIDOW:
			toneCatalogId = "545717";
			break;
		case TYPE_CAPTAIN_AMERICA:
			toneCatalogId = "545716";
			break;
		case TYPE_HAWKEYE:
			toneCatalogId = "545714";
			break;
		case TYPE_THE_HULK:
			toneCatalogId = "545713";
			break;
		case TYPE_IRON_MAN:
			toneCatalogId = "545712";
			break;
		case TYPE_NICK_FURY:
			toneCatalogId = "545715";
			break;
		case TYPE_THOR:
			toneCatalogId = "545710";
			break;
		default:
			toneCatalogId = null;
			break;
		}
	}

	/**
	 * Same names as getFilenames, each passed through Prefs.getFullFilepath.
	 */
	private List<String> getFilepaths(final String layer, final String suffix) {
		List<String> filepathList = new ArrayList<String>();
		for (int i = 0; i < NUM_LAYERS; i++) {
			filepathList.add(Prefs.getFullFilepath(getSingleFilename(layer, suffix, i + 1)));
		}
		return filepathList;
	}

	/**
	 * Example: prefix "thor", layer FG, suffix ".png" and i of 1 give "thor_fg_01.png"; %02d pads
	 * the layer number to two digits.
	 */
	private String getSingleFilename(String layer, String suffix, int i) {
		return String.format("%s_%s_%02d%s", filenamePrefix, layer, i, suffix);
	}

	public boolean isUltimatePackEntry() {
		return type == TYPE_ULTIMATE_PACK;
	}

	public boolean isMainAvengersEntry() {
		return type == TYPE_MAIN_AVENGERS;
	}

	/**
	 * Compares against the selected wallpaper stored in Prefs. The ultimate pack's wallpaperType
	 * is -1, so it matches only when that call also returns -1.
	 */
	public boolean isWallpaperApplied() {
		return Prefs.getSelectedWallpaperType() == wallpaperType;
	}

	public boolean characterStorefrontActivityAccessible() {
		if (!isUltimatePackEntry() && isMainAvengersEntry()) {
		}

		return false;
	}

	/**
	 * Every entry except the ultimate pack has a badge.
	 */
	public boolean hasBadge() {
		return !isUltimatePackEntry();
	}

	/**
	 * The clock name is the same for every type. The default branch covers the ultimate pack and
	 * unknown types; it sets only toneUpgradeIAN, to an empty string, so the pack and live
	 * wallpaper names stay null.
	 */
	private void setUpgradeIAN() {
		clockUpgradeIAN = "clock_widget_upgrade";
		switch (type) {
		case TYPE_MAIN_AVENGERS:
			toneUpgradeIAN = "main_avengers_tone_upgrade";
			liveWallpaperUpgradeIAN = "main_avengers_upgrade";
			packUpgradeIAN = "main_avengers_pack_upgrade";
			break;
		case TYPE_BLACK_WIDOW:
			toneUpgradeIAN = "black_widow_tone_upgrade";
			liveWallpaperUpgradeIAN = "black_widow_lw_upgrade";
			packUpgradeIAN = "black_widow_pack_upgrade";
			break;
		case TYPE_CAPTAIN_AMERICA:
			toneUpgradeIAN = "captain_america_tone_upgrade";
			liveWallpaperUpgradeIAN = "captain_america_lw_upgrade";
			packUpgradeIAN = "captain_america_pack_upgrade";
			break;
		case TYPE_HAWKEYE:
			toneUpgradeIAN = "hawkeye_tone_upgrade";
			liveWallpaperUpgradeIAN = "hawkeye_lw_upgrade";
			packUpgradeIAN = "hawkeye_pack_upgrade";
			break;
		case TYPE_THE_HULK:
			toneUpgradeIAN = "the_hulk_tone_upgrade";
			liveWallpaperUpgradeIAN = "the_hulk_lw_upgrade";
			packUpgradeIAN = "the_hulk_pack_upgrade";
			break;
		case TYPE_IRON_MAN:
			toneUpgradeIAN = "iron_man_tone_upgrade";
			liveWallpaperUpgradeIAN = "iron_man_lw_upgrade";
			packUpgradeIAN = "iron_man_pack_upgrade";
			break;
		case TYPE_NICK_FURY:
			toneUpgradeIAN = "nick_fury_tone_upgrade";
			liveWallpaperUpgradeIAN = "nick_fury_lw_upgrade";
			packUpgradeIAN = "nick_fury_pack_upgrade";
			break;
		case TYPE_THOR:
			toneUpgradeIAN = "thor_tone_upgrade";
			liveWallpaperUpgradeIAN = "thor_lw_upgrade";
			packUpgradeIAN = "thor_pack_upgrade";
			break;
		default:
			toneUpgradeIAN = "";
			break;
		}
	}

	/**
	 * These prefixes must match getFilenamePrefix, because static getResId builds names from that
	 * method while instance lookups use filenamePrefix.
	 */
	private void setCharacterNames() {
		switch (type) {
		case TYPE_ULTIMATE_PACK:
			filenamePrefix = "ultimate_pack";
			hrName = "Ultimate Pack";
			break;
		case TYPE_MAIN_AVENGERS:
			filenamePrefix = "main_avengers";
			hrName = "The Avengers";
			break;
		case TYPE_BLACK_WIDOW:
			filenamePrefix = "black_widow";
			hrName = "Black Widow";
			break;
		case TYPE_CAPTAIN_AMERICA:
			filenamePrefix = "captain_america";
			hrName = "Captain America";
			break;
		case TYPE_HAWKEYE:
			filenamePrefix = "hawkeye";
			hrName = "Hawkeye";
			break;
		case TYPE_THE_HULK:
			filenamePrefix = "the_hulk";
			hrName = "The Hulk";
			break;
		case TYPE_IRON_MAN:
			filenamePrefix = "iron_man";
			hrName = "Iron Man";
			break;
		case TYPE_NICK_FURY:
			filenamePrefix = "nick_fury";
			hrName = "Nick Fury";
			break;
		case TYPE_THOR:
			filenamePrefix = "thor";
			hrName = "Thor";
			break;
		default:
			filenamePrefix = "";
			hrName = "";
			break;
		}
	}

	public static String getFilenamePrefix(int type) {
		String result = "";
		switch (type) {
		case TYPE_ULTIMATE_PACK:
			result = "ultimate_pack";
			break;
		case TYPE_MAIN_AVENGERS:
			result = "main_avengers";
			break;
		case TYPE_BLACK_WIDOW:
			result = "black_widow";
			break;
		case TYPE_CAPTAIN_AMERICA:
			result = "captain_america";
			break;
		case TYPE_HAWKEYE:
			result = "hawkeye";
			break;
		case TYPE_THE_HULK:
			result = "the_hulk";
			break;
		case TYPE_IRON_MAN:
			result = "iron_man";
			break;
		case TYPE_NICK_FURY:
			result = "nick_fury";
			break;
		case TYPE_THOR:
			result = "thor";
			break;
		default:
			result = "";
			break;
		}
		return result;
	}

	/**
	 * Reverse of getWallpaperType. It returns -1 for values matching no case, and no value maps
	 * back to the ultimate pack.
	 */
	public static int getType(int wallpaperLookupType) {
		int type = -1;
		switch (wallpaperLookupType) {
		case Prefs.WTYPE_MAIN_UPGRADED:
			type = TYPE_MAIN_AVENGERS;
			break;
		case Prefs.WTYPE_BLACK_WIDOW:
			type = TYPE_BLACK_WIDOW;
			break;
		case Prefs.WTYPE_CAPTAIN_AMERICA:
			type = TYPE_CAPTAIN_AMERICA;
			break;
		case Prefs.WTYPE_HAWKEYE:
			type = TYPE_HAWKEYE;
			break;
		case Prefs.WTYPE_THE_HULK:
			type = TYPE_THE_HULK;
			break;
		case Prefs.WTYPE_IRON_MAN:
			type = TYPE_IRON_MAN;
			break;
		case Prefs.WTYPE_NICK_FURY:
			type = TYPE_NICK_FURY;
			break;
		case Prefs.WTYPE_THOR:
			type = TYPE_THOR;
			break;
		}
		return type;
	}

	/**
	 * Returns -1 for the ultimate pack and for unknown types, since neither has a case here.
	 */
	public static int getWallpaperType(int type) {
		int lookupType = -1;
		switch (type) {
		case TYPE_MAIN_AVENGERS:
			lookupType = Prefs.WTYPE_MAIN_UPGRADED;
			break;
		case TYPE_BLACK_WIDOW:
			lookupType = Prefs.WTYPE_BLACK_WIDOW;
			break;
		case TYPE_CAPTAIN_AMERICA:
			lookupType = Prefs.WTYPE_CAPTAIN_AMERICA;
			break;
		case TYPE_HAWKEYE:
			lookupType = Prefs.WTYPE_HAWKEYE;
			break;
		case TYPE_THE_HULK:
			lookupType = Prefs.WTYPE_THE_HULK;
			break;
		case TYPE_IRON_MAN:
			lookupType = Prefs.WTYPE_IRON_MAN;
			break;
		case TYPE_NICK_FURY:
			lookupType = Prefs.WTYPE_NICK_FURY;
			break;
		case TYPE_THOR:
			lookupType = Prefs.WTYPE_THOR;
			break;
		}
		return lookupType;
	}

	/**
	 * Single characters get fractions from 0.175 to 0.675. The ultimate pack and main avengers
	 * share -1 by falling through, and unknown types get 0.5.
	 */
	private void setVariableCenterOffset() {
		switch (type) {
		case TYPE_ULTIMATE_PACK:
		case TYPE_MAIN_AVENGERS:
			variableCenterOffset = -1.0f;
			break;
		case TYPE_BLACK_WIDOW:
			variableCenterOffset = 0.29f;
			break;
		case TYPE_CAPTAIN_AMERICA:
			variableCenterOffset = 0.55f;
			break;
		case TYPE_HAWKEYE:
			variableCenterOffset = 0.45f;
			break;
		case TYPE_THE_HULK:
			variableCenterOffset = 0.35f;
			break;
		case TYPE_IRON_MAN:
			variableCenterOffset = 0.675f;
			break;
		case TYPE_NICK_FURY:
			variableCenterOffset = 0.55f;
			break;
		case TYPE_THOR:
			variableCenterOffset = 0.175f;
			break;
		default:
			// center
			variableCenterOffset = 0.5f;
			break;
		}
	}

	/**
	 * Multi-line dump between dashed rules. The wallpaper type is recomputed with getWallpaperType
	 * rather than read from the field, and background names are listed before foreground names.
	 */
	@Override
	public String toString() {
		String s = "---------------------------------------------------------\n";

		s += String.format("name: %s\n", filenamePrefix);
		s += String.format("type: %d\n", type);
		s += String.format("wallpaperLookupType: %d\n",
				getWallpaperType(type));
		s += String.format("variableCenterOffset: %f\n", variableCenterOffset);
		s += String.format("bgFilenames: %s\n", getBgFilenames());
		s += String.format("fgFilenames: %s\n", getFgFilenames());

		s += "---------------------------------------------------------\n";

		return s;
	}
}
