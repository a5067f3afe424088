/*
 * Loads, scales and frees the bitmaps a live wallpaper draws, and keeps screen metrics in static
 * fields shared across the app. init() must run first: it stores the Resources, computes the
 * dimensions through setDimensions and calculateMinMaxValues, and builds the shared storefront
 * bitmaps, character map and apply-as entries. Each instance then takes a wallpaper type, and
 * loadResources decodes its images through loadBitmap, which by default scales them by
 * scaleDownTo. An out-of-memory error is caught once: the lower-quality preference is set and
 * loading is retried with ARGB_4444. The unload methods recycle bitmaps and null their fields
 * before any reload.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.syvavo.livewallpaper.sound_engine.ApplyAsDialogListviewEntry;
import com.syvavo.livewallpaper.sound_engine.Sound;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Static members are shared by every instance and by other screens. Instance members hold the
 * bitmaps of one wallpaper type, so each instance keeps its own set.
 */
public class ResourceManager {
	
	public static final float LEFT_OFFSET_BG_WIDTH = 0.039473683F;
	public static final float RIGHT_OFFSET_BG_WIDTH = 0.034210525F;
	
	public static final int NO_RESOURCE_ID = -1;
	
	private static final String LOGTAG = Prefs.createLogtag("ResourceManager");
	
	public static final int SCALE_ROTATE_PAINT_FLAG = 2;
	
	// NOTE: Sets the quality of the bitmaps. (quality & speed)
	// Higher quality = more memory (ultimately slower)
	public static final Bitmap.Config BITMAP_CONFIG_LOW = Bitmap.Config.ARGB_4444;
	public static final Bitmap.Config BITMAP_CONFIG_DEFAULT = Bitmap.Config.ARGB_8888;
	// Fastest drawing quality (least quality though)
	public static final Bitmap.Config FAST_BITMAP_CONFIG = Bitmap.Config.RGB_565;
	
	/**
	 * Reference width for trueScale. A 1080-pixel short side gives 1080 / 320 = 3.375.
	 */
	public static final float MDPI_WIDTH = 320f;
	/**
	 * Unscaled background size. scaleDownTo maps BASE_BG_HEIGHT onto maxDimension, and
	 * SCALED_BG_WIDTH/HEIGHT hold the scaled result.
	 */
	public static final float BASE_BG_WIDTH = 1900f;
	public static final float BASE_BG_HEIGHT = 1280f;
	
	public static float SCALED_BG_WIDTH, SCALED_BG_HEIGHT;

	/**
	 * Display density factor from DisplayMetrics. getScaledValue multiplies by it, and isTablet
	 * only matches when it is exactly 1.5.
	 */
	public static float scale;
	public static int densityDpi;
	/**
	 * Current pixel size from DisplayMetrics. Every setDimensions call overwrites it, so it
	 * follows the orientation at the time of that call.
	 */
	public static int screenWidth, screenHeight;
	/**
	 * Filled from getCurrentSizeRange on API 16 and above. Otherwise, or if that reflective call
	 * fails, they copy the screen size read earlier in calculateMinMaxValues.
	 */
	public static int smallestScreenWidth, smallestScreenHeight;
	public static int largestScreenWidth, largestScreenHeight;
	public static int orientation;
	/**
	 * minDimension is the smaller value of the smallest-size pair and maxDimension the larger
	 * value of the largest-size pair, so neither depends on the current orientation.
	 */
	public static int minDimension, maxDimension;
	public static float landscapeNoteScale;
	/**
	 * Factor that makes BASE_BG_HEIGHT equal maxDimension. loadBitmap uses it as the default scale
	 * for every resource image.
	 */
	public static float scaleDownTo;
	public static float trueScale;
	
	/**
	 * Touch slop in pixels, scaled for this display by ViewConfiguration.
	 */
	public static float scaledTouchSlop;
	
	// This is the background resource for the storefront.
	public static int currentStorefrontBgId = NO_RESOURCE_ID;
	// This is the header resource for the storefront.
	public static int currentStorefrontHeaderId = NO_RESOURCE_ID;
	// This is the the background drawable for the storefront.
	public static Bitmap storefrontBg = null;
	// This is the the header drawable for the storefront.
	public static Bitmap storefrontHeader = null;
	
	public static Sound[] allSoundsArray = null;
	/**
	 * Keyed by character type. A TreeMap keeps the keys in ascending order, so
	 * getAllCharacterEntries lists the characters in that order.
	 */
	public static Map<Integer, CharacterModel> allCharacters = null;
	public static ApplyAsDialogListviewEntry[] applyAsDialogListviewEntryArray = null;
	
	static BitmapFactory.Options options = new BitmapFactory.Options();
	
	/**
	 * Set only by init(). setDimensions, loadBitmap, getBitmapSize and the other static helpers
	 * read it, so init() must run before any of them.
	 */
	private static Resources resources;
	
	private Context context;
	
	/**
	 * characterType is derived from this by setTypes. The two change together and must not be set
	 * separately.
	 */
	public int wallpaperType;
	public int characterType;
	/**
	 * False while a load is running or after an unload. It becomes true only when
	 * loadResourcesWorker finishes without throwing.
	 */
	public boolean bitmapsLoaded;
	
	public Bitmap mainBg;
	public Bitmap mainBgSky;
	public Bitmap mainHazardLights;
	/**
	 * Fixed at six slots. The main_bg_smoke_particle_colors resource array must have no more than
	 * six entries, or the copy loop overruns the array.
	 */
	public int[] mainBgSmokeParticleColors = new int[6];
	public Bitmap[] mainBgSmokeParticleBitmaps = new Bitmap[3];
	public Bitmap[] mainBgFloatingStuffBitmaps = new Bitmap[2];
	public Bitmap[] mainALogoBitmaps = new Bitmap[1];
	// Only use this for character wallpapers
	public Bitmap[] characterBgBitmaps = new Bitmap[2];
	
	// All foregrounds that overlap (characters basically)
	public Bitmap[] characterFgBitmaps = new Bitmap[2];
	public Bitmap storeLinkBitmap;
	public Bitmap storeLinkTextBitmap;
	public Bitmap marvelCopyrightLogoBitmap;
	public Bitmap[] screenCrackBitmaps = new Bitmap[4];
	
	public Bitmap[] mainCarFireBitmaps = new Bitmap[3];
	public Bitmap[] mainBlackWidowBitmaps = new Bitmap[1];
	public Bitmap[] mainCaptainAmericaBitmaps = new Bitmap[1];
	public Bitmap[] mainHawkeyeBitmaps = new Bitmap[1];
	public Bitmap[] mainIronManBitmaps = new Bitmap[2];
	public Bitmap[] mainTheHulkBitmaps = new Bitmap[1];
	public Bitmap[] mainThorBitmaps = new Bitmap[1];
	public Bitmap[] mainCaptainAmericaShieldBitmaps = new Bitmap[1];
	
	// These are by themselves since they are only on the main wallpaper.
	public Bitmap mainBlackWidowHair = null;
	public Bitmap mainHawkeyeBow = null;
	public Bitmap mainHawkeyeSunglassesHighlight = null;
	public Bitmap mainHawkeyeSunglassesGlow = null;
	public Bitmap mainIronManPalmBlast = null;
	public Bitmap mainThorHammer = null;
	public Bitmap mainThorShine = null;
	public Bitmap mainTheHulkHead = null;
	public Bitmap mainTheHulkLegs = null;
	public Bitmap mainTheHulkClothInner = null;
	public Bitmap mainTheHulkClothOuter = null;
	
	/**
	 * Reads the selected type from Prefs and recomputes the static dimensions. init() must already
	 * have run so the static resources field is set. Bitmaps are not loaded here; loadResources
	 * does that.
	 */
	public ResourceManager(Context ctx) {
		this.context = ctx;
		setTypes(Prefs.getSelectedWallpaperType());
		bitmapsLoaded = false;
		
		setDimensions();
	}
	
	/**
	 * CharacterModel.getType maps the wallpaper type to a character type.
	 * getSelectedCharacterModel treats -1 as "no character".
	 */
	private void setTypes(int aWallpaperType) {
		wallpaperType = aWallpaperType;
		characterType = CharacterModel.getType(wallpaperType);
	}
	
	public boolean isMainAvengersUpgradeWallpaper() {
		return (wallpaperType == Prefs.WTYPE_MAIN_UPGRADED);
	}
	
	public CharacterModel getSelectedCharacterModel() {
		// Returns null for type -1. Any other type is looked up in allCharacters, which is null
		// until initStaticResources has run.
		return (characterType == -1) ? null : allCharacters.get(characterType);
	}
	
	/**
	 * The order matters: setDimensions and initStaticResources both read resources, and
	 * reloadStorefrontImages needs orientation, which setDimensions sets.
	 */
	public static void init() {
		resources = CustomApplication.getContext().getResources();

		// NOTE: This will calculate and set all the static members.
		setDimensions();

		// This will set all necessary static members. (only do this once so it won't waste time)
		initStaticResources();
	}
	
	/**
	 * Calculates and stores the static screen dimensions and scale values.
	 */
	public static void setDimensions() {
		// The WindowManager display supplies the raw and size-range values used by
		// calculateMinMaxValues. That call must come first because trueScale and scaleDownTo are
		// built from its min and max dimensions.
		final WindowManager wm = (WindowManager) CustomApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		calculateMinMaxValues(display);

		scale = resources.getDisplayMetrics().density;
		densityDpi = resources.getDisplayMetrics().densityDpi;
		// Example for a 1080x1920 screen: minDimension 1080 gives trueScale 1080 / 320 = 3.375.
		trueScale = minDimension / MDPI_WIDTH;

		orientation = resources.getConfiguration().orientation;

		// Same screen: landscapeNoteScale = 1080 / 1920 = 0.5625, scaleDownTo = 1920 / 1280 = 1.5,
		// SCALED_BG_WIDTH = 1900 * 1.5 = 2850 and SCALED_BG_HEIGHT = 1920. The background's height
		// always ends up equal to the longest screen side.
		landscapeNoteScale = (float)minDimension / (float)maxDimension;
		scaleDownTo = ((float)maxDimension / BASE_BG_HEIGHT);
		SCALED_BG_WIDTH = BASE_BG_WIDTH * scaleDownTo;
		SCALED_BG_HEIGHT = BASE_BG_HEIGHT * scaleDownTo;

		ViewConfiguration viewConfiguration = ViewConfiguration.get(CustomApplication.getContext());
		scaledTouchSlop = viewConfiguration.getScaledTouchSlop();
	}
	
	public static boolean isPortrait() {
		// Any orientation other than landscape or square counts as portrait, including
		// ORIENTATION_UNDEFINED.
		return ((orientation != Configuration.ORIENTATION_LANDSCAPE) && (orientation != Configuration.ORIENTATION_SQUARE));
	}
	
	public static boolean isTablet() {
		// All three conditions must hold. Width and height are both at least 600 pixels, and the
		// density factor must equal exactly 1.5, so a large screen at any other density returns
		// false.
		return ((screenWidth >= 600) && (screenHeight >= 600) && (scale == 1.5f));
	}
	
	public static boolean isXoom() {
		return ((screenWidth >= 800) && (screenHeight >= 800));
	}
	
	/**
	 * This is a static method used to set all static resources that are needed
	 * by multiple activities (set up static info, all the storefronts, etc).
	 * 
	 * This should only be called once at app launch.
	 */
	public static void initStaticResources() {
		// Each block runs only while its target is missing, so repeat calls skip work already
		// done. The storefront images are also rebuilt if they were recycled.
		if ((storefrontBg == null) || storefrontBg.isRecycled()) {
			reloadStorefrontImages();
		}
		if (allCharacters == null) {
			allCharacters = new TreeMap<Integer, CharacterModel>();

			int tempCharacterType;
			// One CharacterModel per entry of CharacterModel.ALL_TYPES. A duplicate type in that
			// array would replace the earlier model under the same key.
			for (int i = 0; i < CharacterModel.NUM_ENTRIES; i++) {
				tempCharacterType = CharacterModel.ALL_TYPES[i];

				allCharacters.put(tempCharacterType, new CharacterModel(tempCharacterType));
			}
		}
		if (applyAsDialogListviewEntryArray == null) {
			// The array length is fixed at four. Both the name array and the icon array must hold
			// at least four entries, or the loop below overruns them.
			applyAsDialogListviewEntryArray = new ApplyAsDialogListviewEntry[4];

			final String[] allApplyAsNames = getStringArray(R.array.all_apply_as_list_names);
			final int[] allApplyAsIconResIds = getResourceIds(R.array.all_apply_as_list_icons);

			for (int i = 0; i < applyAsDialogListviewEntryArray.length; i++) {
				applyAsDialogListviewEntryArray[i] = new ApplyAsDialogListviewEntry(allApplyAsNames[i], allApplyAsIconResIds[i]);
			}
		}
	}
	
	public static void reloadStorefrontImages() {
		// The bitmaps are reloaded when they are missing or recycled, or when the
		// orientation-specific resource differs from the one last loaded.
		boolean reload = (storefrontBg == null) || storefrontBg.isRecycled();
		if (isPortrait()) {
			// The header id always changes together with the background id, so comparing only the
			// background id is enough to detect an orientation switch.
			if (currentStorefrontBgId != R.drawable.store_bg_port) {
				currentStorefrontBgId = R.drawable.store_bg_port;
				currentStorefrontHeaderId = R.drawable.store_header_port;
				reload = true;
			}
		} else {
			if (currentStorefrontBgId != R.drawable.store_bg_land) {
				currentStorefrontBgId = R.drawable.store_bg_land;
				currentStorefrontHeaderId = R.drawable.store_header_land;
				reload = true;
			}
		}
		// The bitmaps are only replaced when the orientation-specific resource changed, or when
		// they were never loaded or were recycled. A repeat call in the same orientation keeps
		// the current bitmaps.
		if (reload) {
			storefrontBg = unloadBitmap(storefrontBg);
			storefrontHeader = unloadBitmap(storefrontHeader);
			
			// The old bitmaps are recycled and a collection is requested before decoding the
			// replacements, so both pairs are not held at once.
			System.gc();
			
			try {
				// The normal path uses RGB_565, which has no alpha channel. The low-quality path
				// uses ARGB_4444.
				if (Prefs.shouldUseLowerQualityImages()) {
					reloadStorefrontWorker(BITMAP_CONFIG_LOW);
				} else {
					reloadStorefrontWorker(FAST_BITMAP_CONFIG);
				}
			} catch (OutOfMemoryError error) {
				storefrontBg = unloadBitmap(storefrontBg);
				storefrontHeader = unloadBitmap(storefrontHeader);
				
				System.gc();
				
				Prefs.setUseLowerQualityImages(true);
				// Just load the resources anyway so the app doesn't crash
				reloadStorefrontWorker(BITMAP_CONFIG_LOW);
			}
		}
	}
	
	/**
	 * The background is decoded before the header. If the header fails, storefrontBg already holds
	 * a new bitmap, which the catch block in reloadStorefrontImages then frees.
	 */
	private static void reloadStorefrontWorker(Bitmap.Config aConfig) throws OutOfMemoryError {
		storefrontBg = loadBitmap(currentStorefrontBgId, aConfig, true, 0f);
		storefrontHeader = loadBitmap(currentStorefrontHeaderId, aConfig, true, 0f);
	}
	
	public static StateListDrawable createStateListDrawable(int normalStateId, int pressedStateId) {
		StateListDrawable sld = new StateListDrawable();
		// StateListDrawable picks the first state set that matches. The empty set matches every
		// state, so the pressed entry must be added before it.
		sld.addState(new int[]{android.R.attr.state_pressed},
				resources.getDrawable(pressedStateId));  // pressed
		sld.addState(new int[] {},
				resources.getDrawable(normalStateId));  // default
		return sld;
	}
	
	public static int getResId(String aResourcePrefix, String aFile) {
		// Example: getResId("main", "bg") looks up the drawable named "main_bg" in
		// Prefs.PACKAGE_NAME. getIdentifier returns 0 when no such resource exists.
		return getResourceId(getResourceName(aResourcePrefix, aFile));
	}
	
	public static String getResourceName(String aResourcePrefix, String aFile) {
		return String.format("%s_%s", aResourcePrefix, aFile);
	}
	
	public static int getResourceId(String aResourceName) {
		return resources.getIdentifier(aResourceName, "drawable", Prefs.PACKAGE_NAME);
	}
	
	public static float getPlayOverlayOpacity() {
		// With base and parent base both 1, the fraction comes back unchanged. For example, a
		// resource value of 50% yields 0.5.
		return resources.getFraction(R.dimen.ic_play_overlay_opacity, 1, 1);
	}
	
	public static Sound[] getAllSoundsArray() {
		return allSoundsArray;
	}
	
	public static List<CharacterModel> getAllCharacterEntries() {
		// Each call returns a new ArrayList, so changing the list does not alter the map.
		return new ArrayList<CharacterModel>(allCharacters.values());
	}
	
	public static CharacterModel getCharacter(int aCharacterModelType) {
		return allCharacters.get(aCharacterModelType);
	}
	
	public static ApplyAsDialogListviewEntry[] getApplyAsDialogListviewEntryArray() {
		return applyAsDialogListviewEntryArray;
	}
	
	/**
	 * This is the one place where we load and control the sizes of all the various resources.
	 */
	public void loadResources() {
		// Same fallback as the storefront reload. A first out-of-memory error unloads everything,
		// stores the low-quality preference and retries with ARGB_4444. A second error propagates
		// to the caller.
		try {
			if (Prefs.shouldUseLowerQualityImages()) {
				loadResourcesWorker(BITMAP_CONFIG_LOW);
			} else {
				loadResourcesWorker(BITMAP_CONFIG_DEFAULT);
			}
		} catch (OutOfMemoryError error) {
			unloadResources();
			Prefs.setUseLowerQualityImages(true);
			// Load the resources anyway, just a bit more of a quality loss
			loadResourcesWorker(BITMAP_CONFIG_LOW);
		}
	}
	
	/**
	 * This is the one place where we load and control the sizes of all the various resources.
	 * @throws OutOfMemoryError 
	 */
	public void loadResourcesWorker(Bitmap.Config aConfig) throws OutOfMemoryError {
		// Cleared first so the flag stays false if any decode below throws.
		bitmapsLoaded = false;
		
		TypedArray drawableArray;
		
		drawableArray = resources.obtainTypedArray(R.array.main_bg_smoke_particle_colors);
		for (int i = 0; i < drawableArray.length(); i++) {
			mainBgSmokeParticleColors[i] = drawableArray.getColor(i, 0);
		}
		drawableArray.recycle();
		
		// A type that is neither a main nor a character wallpaper loads only the three bitmaps
		// that follow.
		if (Prefs.isMainWallpaperType(wallpaperType)) {
			handleMainWallpaperTypeLoading(aConfig);
		} else if (Prefs.isCharacterWallpaperType(wallpaperType)) {
			handleCharacterWallpaperTypeLoading(aConfig);
		}
		
		// The two store-link images always use ARGB_8888, whatever aConfig is. The low-quality
		// fallback therefore does not shrink them.
		storeLinkBitmap = loadBitmap(R.drawable.store_link, BITMAP_CONFIG_DEFAULT, true, 0f);
		storeLinkTextBitmap = loadBitmap(R.drawable.store_link_text, BITMAP_CONFIG_DEFAULT, true, 0f);
		marvelCopyrightLogoBitmap = loadBitmap(R.drawable.marvel_copyright_logo, aConfig, true, 0f);
		
		bitmapsLoaded = true;
	}
	
	private void handleMainWallpaperTypeLoading(Bitmap.Config aConfig) {
		screenCrackBitmaps = loadBitmaps(R.array.screen_crack_images, aConfig, true, 0f);
		// loadLayers runs unloadLayerRelatedBitmaps, which also recycles the logo, car-fire, smoke
		// and floating arrays. Those arrays must therefore be loaded after this call, or they
		// would be freed right after loading.
		loadLayers(wallpaperType, aConfig);
		mainALogoBitmaps = loadBitmaps(R.array.a_logo_images, aConfig, true, 0f);
		mainCarFireBitmaps = loadBitmaps(R.array.main_car_fire_images, aConfig, true, 0f);
		mainBgSmokeParticleBitmaps = loadBitmaps(R.array.main_bg_smoke_particle_images, aConfig, true, 0f);
		mainBgFloatingStuffBitmaps = loadBitmaps(R.array.main_bg_floating_stuff_images, aConfig, true, 0f);
	}
	
	private void handleCharacterWallpaperTypeLoading(Bitmap.Config aConfig) {
		// characterType must be a key in allCharacters. Otherwise selectedCharacter is null and
		// the next line throws.
		final CharacterModel selectedCharacter = allCharacters.get(characterType);
		
		// NOTE: Only load the selected character resources in the whole arrays here.
		characterFgBitmaps = loadBitmaps(selectedCharacter.getFgFilepaths(), BITMAP_CONFIG_DEFAULT, true, 0f);
		characterBgBitmaps = loadBitmaps(selectedCharacter.getBgFilepaths(), FAST_BITMAP_CONFIG, true, 0f);
		
		screenCrackBitmaps = loadBitmaps(R.array.screen_crack_images, aConfig, true, 0f);
	}
	
	/**
	 * Load the rest of the wallpaper data with the given wallpaper/character type.
	 */
	public void reloadResources(int aWallpaperType) {
		// The type must be set before loading, because the load branches on wallpaperType and
		// characterType.
		setTypes(aWallpaperType);
		
		unloadResources();
		loadResources();
	}
	
	public void loadLayers(int aWallpaperType, Bitmap.Config aConfig) {
		// This needs to unload all layer-related bitmaps on every call
		unloadLayerRelatedBitmaps(true);

		// The switch below reads the instance wallpaperType field. Only WTYPE_MAIN_UPGRADED loads
		// the extra character arrays and single bitmaps; for other types, the arrays keep their
		// old lengths with null slots and the singles stay null.
		mainBg = loadBitmap(R.drawable.main_bg, aConfig, true, 0f);
		
		mainTheHulkBitmaps = loadBitmaps(R.array.main_the_hulk_images, aConfig, true, 0f);
		mainThorBitmaps = loadBitmaps(R.array.main_thor_images, aConfig, true, 0f);
		
		switch (wallpaperType) {
		case Prefs.WTYPE_MAIN_UPGRADED:
			mainBlackWidowBitmaps = loadBitmaps(R.array.main_black_widow_images, aConfig, true, 0f);
			mainCaptainAmericaBitmaps = loadBitmaps(R.array.main_captain_america_images, aConfig, true, 0f);
			mainHawkeyeBitmaps = loadBitmaps(R.array.main_hawkeye_images, aConfig, true, 0f);
			mainIronManBitmaps = loadBitmaps(R.array.main_iron_man_images, aConfig, true, 0f);
			
			mainCaptainAmericaShieldBitmaps = loadBitmaps(R.array.main_captain_america_shield_images, aConfig, true, 0f);
			
			// These are by themselves since they are only on the main wallpaper.
			mainBlackWidowHair = loadBitmap(R.drawable.main_black_widow_hair, aConfig, true, 0f);
			mainHawkeyeBow = loadBitmap(R.drawable.main_hawkeye_bow, aConfig, true, 0f);
			mainHawkeyeSunglassesGlow = loadBitmap(R.drawable.main_hawkeye_sunglasses_glow, aConfig, true, 0f);
			mainHawkeyeSunglassesHighlight = loadBitmap(R.drawable.main_hawkeye_sunglasses_highlight, aConfig, true, 0f);
			mainIronManPalmBlast = loadBitmap(R.drawable.main_iron_man_palm_blast, aConfig, true, 0f);
			break;
		}
		
		// These layers are loaded for every main type, after the upgraded-only set.
		mainTheHulkLegs = loadBitmap(R.drawable.main_the_hulk_legs, aConfig, true, 0f);
		mainTheHulkHead = loadBitmap(R.drawable.main_the_hulk_head, aConfig, true, 0f);
		
		mainThorHammer = loadBitmap(R.drawable.main_thor_hammer_glow, aConfig, true, 0f);
		mainThorShine = loadBitmap(R.drawable.main_shine, aConfig, true, 0f);
		
		mainTheHulkClothInner = loadBitmap(R.drawable.main_the_hulk_cloth_inner, aConfig, true, 0f);
		mainTheHulkClothOuter = loadBitmap(R.drawable.main_the_hulk_cloth_outer, aConfig, true, 0f);
		
		// The sky has no alpha channel because it uses RGB_565 regardless of aConfig.
		mainBgSky = loadBitmap(R.drawable.main_bg_sky, FAST_BITMAP_CONFIG, true, 0f);
		mainHazardLights = loadBitmap(R.drawable.main_hazard_lights, aConfig, true, 0f);
	}

	/**
	 * Returns the background bitmap of the current wallpaper type, or null for an unknown type.
	 */
	public Bitmap getWidestBitmap() {
		// Main types return mainBg and character types return the first background bitmap. Both
		// are null until loadResources has run for that type.
		Bitmap aBitmap = null;
		
		switch (wallpaperType) {
		case Prefs.WTYPE_MAIN_FREE:
		case Prefs.WTYPE_MAIN_UPGRADED:
			aBitmap = mainBg;
			break;
		case Prefs.WTYPE_BLACK_WIDOW:
		case Prefs.WTYPE_CAPTAIN_AMERICA:
		case Prefs.WTYPE_HAWKEYE:
		case Prefs.WTYPE_THE_HULK:
		case Prefs.WTYPE_IRON_MAN:
		case Prefs.WTYPE_NICK_FURY:
		case Prefs.WTYPE_THOR:
			aBitmap = characterBgBitmaps[0];
			break;
		}
		
		return aBitmap;
	}
	
	public static String[] getStringArray(int aTypedArrayId) {
		// TypedArray must be recycled after use. Each helper reads every entry first and then
		// recycles.
		TypedArray arr = CustomApplication.getContext().getResources().obtainTypedArray(aTypedArrayId);
		String[] strings = new String[arr.length()];
		for (int i = 0; i < arr.length(); i++) {
			strings[i] = arr.getString(i);
		}
		arr.recycle();
		
		return strings;
	}
	
	public static String getResourceName(int aResId) {
		return CustomApplication.getContext().getResources().getResourceEntryName(aResId);
	}
	
	public static int[] getResourceIds(int aTypedArrayId) {
		TypedArray arr = CustomApplication.getContext().getResources().obtainTypedArray(aTypedArrayId);
		int[] drawableIds = new int[arr.length()];
		for (int i = 0; i < arr.length(); i++) {
			// An entry that is not a resource reference becomes NO_RESOURCE_ID (-1).
			drawableIds[i] = arr.getResourceId(i, NO_RESOURCE_ID);
		}
		arr.recycle();
		
		return drawableIds;
	}
	
	public static int[] getColors(int aTypedArrayId) {
		TypedArray arr = CustomApplication.getContext().getResources().obtainTypedArray(aTypedArrayId);
		int[] colors = new int[arr.length()];
		for (int i = 0; i < arr.length(); i++) {
			// Each entry is resolved to a color int. The second argument is used only when an
			// entry holds no color.
			colors[i] = arr.getColor(i, android.R.color.white);
		}
		arr.recycle();
		
		return colors;
	}
	
	/**
	 * Loads a drawable resource and optionally scales it down.
	 * @throws OutOfMemoryError 
	 */
	public static Bitmap loadBitmap(int resId, Bitmap.Config aConfig, boolean scaleDown, float scaleValue) throws OutOfMemoryError {
		// A new Options object per call, so concurrent or nested calls never share decode
		// settings.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = aConfig;
		options.inDither = false;
		
		// decodeResource applies density scaling, so this bitmap may differ in size from the raw
		// file. createSmallerBitmap2 sizes its output from the raw bounds instead.
		Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);
		
		if (scaleDown) {
			// If the scale value is 0, then it will default to the already scaled-down wallpaper for the LW
			final float newScaleToValue = (scaleValue != 0f) ? (scaleDownTo * scaleValue) : scaleDownTo;
			
			// Example: scaleDownTo 1.5 with scaleValue 0 scales by 1.5. With scaleValue 0.5 it
			// scales by 0.75. The source bitmap is recycled inside and the new one is returned.
			bitmap = createSmallerBitmap2(bitmap, resId, newScaleToValue, aConfig);
		}
		
		return bitmap;
	}
	
	/**
	 * Loads a bitmap file and optionally scales it.
	 * @throws OutOfMemoryError 
	 */
	public static Bitmap loadBitmap(String aFilepath, Bitmap.Config aConfig, boolean scaleDown, float scaleValue) throws OutOfMemoryError {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = aConfig;
		options.inDither = false;
		
		Bitmap bitmap;
		// Raw file bounds are read first. Scaling uses these sizes, not the decoded bitmap's.
		final int[] size = getBitmapSize(aFilepath);
		// Unless isXoom() is true, a scaleDown request scales by scaleDownTo, times scaleValue
		// when it is nonzero. Otherwise the image is scaled only when scaleValue is nonzero, and
		// then by scaleValue alone, without scaleDownTo.
		if (!isXoom() && scaleDown) {
			options.inScaled = false;
			bitmap = BitmapFactory.decodeFile(aFilepath, options);
			
			final float newScaleToValue = (scaleValue != 0f) ? (scaleDownTo * scaleValue) : scaleDownTo;
			bitmap = createSmallerBitmap2(bitmap, size, aFilepath, newScaleToValue, aConfig);
		} else {
			options.inScaled = true;
			bitmap = BitmapFactory.decodeFile(aFilepath, options);
			
			if (scaleValue != 0f) {
				bitmap = createSmallerBitmap2(bitmap, size, aFilepath, scaleValue, aConfig);
			}
		}
		
		return bitmap;
	}
	
	public static Bitmap createSmallerBitmap2(Bitmap aBitmapToScale, int[] aSize, String aFilepath, float aScaleValue, Bitmap.Config aConfig) {
		// The output size comes from the given raw size, so 1900x1280 at 1.5 gives 2850x1920.
		// Fractions are truncated by the int cast.
		int newWidth = (int) (aSize[0] * aScaleValue);
		int newHeight = (int) (aSize[1] * aScaleValue);
		Bitmap retBitmap = Bitmap.createBitmap(newWidth, newHeight, aConfig);
		
		// Get bitmap width/height and get ratio of view to bitmap
		float ratioX = newWidth / (float) aBitmapToScale.getWidth();
		// The ratios map the decoded bitmap, whatever its size, onto the target. If it decoded at
		// 1900 wide, ratioX is 2850 / 1900 = 1.5.
		float ratioY = newHeight / (float) aBitmapToScale.getHeight();
		float middleX = newWidth / 2f;
		float middleY = newHeight / 2f;
		
		Matrix scaleMatrix = new Matrix();
		// Scaling about the target centre, with the source drawn centred on that point, makes the
		// scaled image fill the target from 0 to newWidth. The left edge middleX - w/2 maps to
		// middleX - newWidth/2 = 0.
		scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);
		
		Canvas canvas = new Canvas(retBitmap);
		canvas.setMatrix(scaleMatrix);
		canvas.drawBitmap(aBitmapToScale, middleX - (aBitmapToScale.getWidth() / 2), middleY - (aBitmapToScale.getHeight() / 2), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		// The source is recycled here. Callers must not use the bitmap they passed in.
		aBitmapToScale.recycle();
		
		System.gc();
		
		return retBitmap;
	}
	
	public static Bitmap createSmallerBitmap2(Bitmap aBitmapToScale, int aResourceId, float aScaleValue, Bitmap.Config aConfig) {
		// Get the original resource size
		int[] size = getBitmapSize(aResourceId);
		
		// Scale the bitmap to the least amount of space
		int newWidth = (int) (size[0] * aScaleValue);
		// Same centred matrix scaling as the file version, but the target size comes from the
		// resource's unscaled bounds. Unlike the file version, this one does not request a
		// collection.
		int newHeight = (int) (size[1] * aScaleValue);
		Bitmap retBitmap = Bitmap.createBitmap(newWidth, newHeight, aConfig);
		
		// Get bitmap width/height and get ratio of view to bitmap
		float ratioX = newWidth / (float) aBitmapToScale.getWidth();
		float ratioY = newHeight / (float) aBitmapToScale.getHeight();
		float middleX = newWidth / 2f;
		float middleY = newHeight / 2f;
		
		Matrix scaleMatrix = new Matrix();
		scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);
		
		Canvas canvas = new Canvas(retBitmap);
		canvas.setMatrix(scaleMatrix);
		canvas.drawBitmap(aBitmapToScale, middleX - (aBitmapToScale.getWidth() / 2), middleY - (aBitmapToScale.getHeight() / 2), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		aBitmapToScale.recycle();
		
		return retBitmap;
	}
	
	// Scales the bitmap by the given factor into a new bitmap and recycles the source.
	public static Bitmap createSmallerBitmap(Bitmap aBitmapToScale, float aScaleValue) {
		// The size is based on the bitmap's own dimensions. Example: 400x300 at 0.5 gives 200x150
		// with filtering.
		int newWidth = (int) (aBitmapToScale.getWidth() * aScaleValue);
		int newHeight = (int) (aBitmapToScale.getHeight() * aScaleValue);
		Bitmap retBitmap = Bitmap.createScaledBitmap(aBitmapToScale, newWidth, newHeight, true);
		aBitmapToScale.recycle();
		
		System.gc();
		
		return retBitmap;
	}
	
	public static Bitmap createSmallerBitmap(Bitmap aBitmapToScale, int aResourceId, float aScaleValue) {
		// Scales to the resource's raw bounds times aScaleValue, not to the decoded bitmap's size.
		// The source is recycled afterwards.
		int[] size = getBitmapSize(aResourceId);
		
		int newWidth = (int) (size[0] * aScaleValue);
		int newHeight = (int) (size[1] * aScaleValue);
		Bitmap retBitmap = Bitmap.createScaledBitmap(aBitmapToScale, newWidth, newHeight, true);
		aBitmapToScale.recycle();
		
		System.gc();
		
		return retBitmap;
	}
	
	private Bitmap[] loadBitmaps(int aResIdArray, Bitmap.Config[] aConfigs, boolean scaleDown, float scaleValue) throws OutOfMemoryError {
		TypedArray drawableArray = resources.obtainTypedArray(aResIdArray);
		// The array length follows the resource array. An entry that is not a resource id is
		// passed on as -1.
		Bitmap[] bitmapArray = new Bitmap[drawableArray.length()];
		
		for (int i = 0; i < drawableArray.length(); i++) {
			// The per-item variant needs aConfigs to be at least as long as the resource array.
			bitmapArray[i] = loadBitmap(drawableArray.getResourceId(i, NO_RESOURCE_ID), aConfigs[i], scaleDown, scaleValue);
		}
		drawableArray.recycle();
		
		return bitmapArray;
	}
	
	private Bitmap[] loadBitmaps(int aResIdArray, Bitmap.Config aConfig, boolean scaleDown, float scaleValue) throws OutOfMemoryError {
		TypedArray drawableArray = resources.obtainTypedArray(aResIdArray);
		Bitmap[] bitmapArray = new Bitmap[drawableArray.length()];
		
		for (int i = 0; i < drawableArray.length(); i++) {
			bitmapArray[i] = loadBitmap(drawableArray.getResourceId(i, NO_RESOURCE_ID), aConfig, scaleDown, scaleValue);
		}
		drawableArray.recycle();
		
		return bitmapArray;
	}
	
	private Bitmap[] loadBitmaps(List<String> aFilepathList, Bitmap.Config[] aConfigs, boolean scaleDown, float scaleValue) throws OutOfMemoryError {
		// The result has one bitmap per path, loaded in list order. An empty list gives an empty
		// array.
		Bitmap[] bitmapArray = new Bitmap[aFilepathList.size()];
		
		for (int i = 0; i < aFilepathList.size(); i++) {
			bitmapArray[i] = loadBitmap(aFilepathList.get(i), aConfigs[i], scaleDown, scaleValue);
		}
		
		return bitmapArray;
	}
	
	private Bitmap[] loadBitmaps(List<String> aFilepathList, Bitmap.Config aConfig, boolean scaleDown, float scaleValue) throws OutOfMemoryError {
		Bitmap[] bitmapArray = new Bitmap[aFilepathList.size()];
		
		for (int i = 0; i < aFilepathList.size(); i++) {
			bitmapArray[i] = loadBitmap(aFilepathList.get(i), aConfig, scaleDown, scaleValue);
		}
		
		return bitmapArray;
	}
	
	public static void unloadBitmaps(Bitmap[] aBitmapArray) {
		// A null array is ignored. Each slot is recycled and set to null in place, so the array
		// keeps its length.
		if (aBitmapArray != null) {
			for (int i = 0; i < aBitmapArray.length; i++) {
				aBitmapArray[i] = unloadBitmap(aBitmapArray[i]);
			}
		}
	}
	
	/**
	 * Always returns null, so callers write field = unloadBitmap(field) to recycle and clear a
	 * field in one step.
	 */
	public static Bitmap unloadBitmap(Bitmap aBitmap) {
		// Recycle the bitmap if there is one
		if (aBitmap != null) {
			aBitmap.recycle();
		}
		
		return null;
	}
	
	// NOTE: BE CAREFUL ABOUT WHERE THIS IS CALLED!
	private void unloadLayerRelatedBitmaps(boolean gc) {
		// Every layer bitmap and array filled by loadLayers and handleMainWallpaperTypeLoading is
		// released here. Recycled bitmaps must not be drawn, so drawing code must stop using them
		// first.
		mainBg = unloadBitmap(mainBg);
		mainBgSky = unloadBitmap(mainBgSky);
		mainHazardLights = unloadBitmap(mainHazardLights);
		
		unloadBitmaps(mainALogoBitmaps);
		unloadBitmaps(mainCarFireBitmaps);
		unloadBitmaps(mainBgSmokeParticleBitmaps);
		unloadBitmaps(mainBgFloatingStuffBitmaps);
		
		unloadBitmaps(mainBlackWidowBitmaps);
		unloadBitmaps(mainCaptainAmericaBitmaps);
		unloadBitmaps(mainHawkeyeBitmaps);
		unloadBitmaps(mainIronManBitmaps);
		unloadBitmaps(mainTheHulkBitmaps);
		unloadBitmaps(mainThorBitmaps);
		unloadBitmaps(mainCaptainAmericaShieldBitmaps);
		
		// These are by themselves since they are only on the main wallpaper.
		mainBlackWidowHair = unloadBitmap(mainBlackWidowHair);
		mainHawkeyeBow = unloadBitmap(mainHawkeyeBow);
		mainHawkeyeSunglassesGlow = unloadBitmap(mainHawkeyeSunglassesGlow);
		mainHawkeyeSunglassesHighlight = unloadBitmap(mainHawkeyeSunglassesHighlight);
		mainIronManPalmBlast = unloadBitmap(mainIronManPalmBlast);
		mainThorHammer = unloadBitmap(mainThorHammer);
		mainThorShine = unloadBitmap(mainThorShine);
		mainTheHulkHead = unloadBitmap(mainTheHulkHead);
		mainTheHulkLegs = unloadBitmap(mainTheHulkLegs);
		mainTheHulkClothInner = unloadBitmap(mainTheHulkClothInner);
		mainTheHulkClothOuter = unloadBitmap(mainTheHulkClothOuter);

		if (gc) {
			System.gc();
		}
	}
	
	// NOTE: BE CAREFUL ABOUT WHERE THIS IS CALLED!
	private void unloadAllBitmaps() {
		// The storefront statics are left alone, so the storefront stays valid across wallpaper
		// reloads.
		unloadLayerRelatedBitmaps(true);
		
		unloadBitmaps(characterBgBitmaps);
		unloadBitmaps(characterFgBitmaps);
		unloadBitmaps(screenCrackBitmaps);
		
		storeLinkBitmap = unloadBitmap(storeLinkBitmap);
		storeLinkTextBitmap = unloadBitmap(storeLinkTextBitmap);
		marvelCopyrightLogoBitmap = unloadBitmap(marvelCopyrightLogoBitmap);

		System.gc();
	}
	
	// NOTE: BE CAREFUL ABOUT WHERE THIS IS CALLED! All but storefront stuff.
	public void unloadResources() {
		// The flag is cleared before recycling so readers of bitmapsLoaded stop treating the
		// fields as usable.
		bitmapsLoaded = false;
		unloadAllBitmaps();
	}
	
	public static int[] getBitmapSize(int aResource) {
		int[] size = new int[2];
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decoding allocates no pixels. With inScaled false, outWidth and outHeight
		// are the resource's own pixel size.
		options.inJustDecodeBounds = true;
		options.inScaled = false;
		
		BitmapFactory.decodeResource(resources, aResource, options);
		size[0] = options.outWidth;
		size[1] = options.outHeight;
		return size;
	}
	
	public static int[] getBitmapSize(Bitmap aBitmap) {
		int[] size = new int[2];
		size[0] = aBitmap.getWidth();
		size[1] = aBitmap.getHeight();
		return size;
	}
	
	public static int[] getBitmapSize(String aFilepath) {
		int[] size = new int[2];
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inScaled = false;
		
		BitmapFactory.decodeFile(aFilepath, options);
		size[0] = options.outWidth;
		size[1] = options.outHeight;
		return size;
	}
	
	public static int getScaledValue(float aValueIn) {
		// Rounds to the nearest pixel for positive input. For example, 10 at density 2.0 gives
		// (int)(20 + 0.5) = 20, and 10.3 gives 21.
		return (int)((aValueIn * scale) + 0.5f);
	}
	
	public static int getScaleDownToValue(float aValueIn) {
		// Same rounding with scaleDownTo. For example, 100 at 1.5 gives 150.
		return (int)((aValueIn * scaleDownTo) + 0.5f);
	}
	
	/**
	 * Use this to calculate screenWidth and screenHeight!
	 * 
	 * Also sets the smallest/largest screen sizes and the min/max dimensions, regardless of orientation.
	 */
	private static void calculateMinMaxValues(Display aDisplay) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			try {
				// getRawWidth and getRawHeight are reached by reflection because they are not
				// public API. Any failure falls back to getSize, then to DisplayMetrics.
				Method getRawWidthHiddenMethod = Display.class.getMethod("getRawWidth");
				Method getRawHeightHiddenMethod = Display.class.getMethod("getRawHeight");
				
				int hiddenRawWidth = (Integer) getRawWidthHiddenMethod.invoke(aDisplay);
				int hiddenRawHeight = (Integer) getRawHeightHiddenMethod.invoke(aDisplay);
				
				screenWidth = hiddenRawWidth;
				screenHeight = hiddenRawHeight;
			} catch (Exception e) {
				try {
					Point size = new Point();
					Method getSizeMethod = aDisplay.getClass().getMethod("getSize", Point.class);
					getSizeMethod.invoke(aDisplay, size);
					
					screenWidth = size.x;
					screenHeight = size.y;
				} catch (Exception e1) {
					// Last resort, also used below API 13.
					screenWidth = resources.getDisplayMetrics().widthPixels;
					screenHeight = resources.getDisplayMetrics().heightPixels;
				}
			}
		} else {
			screenWidth = resources.getDisplayMetrics().widthPixels;
			screenHeight = resources.getDisplayMetrics().heightPixels;
		}
		
		// getCurrentSizeRange reports the smallest and largest sizes the app window can take
		// across orientations. Without it, both pairs copy the screen size found above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			try {
				Point outSmallestSize = new Point();
				Point outLargestSize = new Point();
				
				Method getCurrentSizeRangeMethod = aDisplay.getClass().getMethod("getCurrentSizeRange", Point.class, Point.class);
				getCurrentSizeRangeMethod.invoke(aDisplay, outSmallestSize, outLargestSize);
				
				smallestScreenWidth = outSmallestSize.x;
				smallestScreenHeight = outSmallestSize.y;

				largestScreenWidth = outLargestSize.x;
				largestScreenHeight = outLargestSize.y;
			} catch (Exception e) {
				smallestScreenWidth = screenWidth;
				smallestScreenHeight = screenHeight;
				largestScreenWidth = screenWidth;
				largestScreenHeight = screenHeight;
			}
		} else {
			smallestScreenWidth = screenWidth;
			smallestScreenHeight = screenHeight;
			largestScreenWidth = screenWidth;
			largestScreenHeight = screenHeight;
		}
		
		// screenWidth and screenHeight are overwritten with DisplayMetrics values in every case.
		// The raw or getSize values above only feed the smallest and largest fallbacks.
		screenWidth = resources.getDisplayMetrics().widthPixels;
		screenHeight = resources.getDisplayMetrics().heightPixels;
		
		// Example: a largest pair of 1920x1848 and a smallest pair of 1080x1008 give maxDimension
		// 1920 and minDimension 1008.
		maxDimension = Math.max(largestScreenWidth, largestScreenHeight);
		minDimension = Math.min(smallestScreenWidth, smallestScreenHeight);
	}
}
