/*
 * Models one store entry picked by an int type code. The constructor resolves the in-app item id,
 * background drawable and button drawable once, through static lookups keyed on that code.
 * Purchase state is read from InAppUtils each time it is asked for, and shouldShowItem uses it to
 * hide wallpaper, ringtone and ultimate-pack entries once they are bought. A code outside the five
 * constants falls through every switch to a default: a null id, -1 drawables, an empty type
 * string, not purchased and not shown.
 */
package com.syvavo.livewallpaper.sound_engine;

import com.syvavo.billing.InAppUtils;
import com.syvavo.livewallpaper.marvel_avengers.R;

import java.util.HashMap;

public class PurchasableItem {
	public static final int LIVE_WALLPAPER = 0;
	public static final int CLOCK_WIDGET = 1;
	public static final int RINGTONE = 2;
	public static final int ULTIMATE_PACK = 3;
	public static final int KEYBOARD = 4;
	/**
	 * Sets the order of the store list that PurchasableItems builds: ultimate pack first, then
	 * wallpaper, clock widget, ringtone and keyboard. Each code listed here has a case in the id,
	 * drawable and type-string lookups below.
	 */
	public static final int[] TYPES = new int[]{ULTIMATE_PACK, LIVE_WALLPAPER, CLOCK_WIDGET, RINGTONE, KEYBOARD};
	public static final String TYPE_LW_STRING = "Live Wallpaper";
	public static final String TYPE_PACK_STRING = "Pack";
	public static final String TYPE_CLOCK_WIDGET_STRING = "Clock Widget";
	public static final String TYPE_ULTIMATE_PACK_STRING = "Ultimate Pack";
	public static final String TYPE_TONE_STRING = "Tone";
	public static final String TYPE_KEYBOARD_STRING = "Keyboards";
	public static final String KEY_CHARACTER_TYPE_STRING = "character";
	public static final String KEY_TYPE_STRING = "type";
	public static final String BTN_TEXT = "Get It";
	
	private String inAppItemId;
	private int bgResId;
	private int btnResId;
	private int type;
	
	/**
	 * All three derived values are fixed here. For CLOCK_WIDGET the button drawable reflects
	 * purchase state at construction, so a purchase made later shows only in a newly built item.
	 */
	public PurchasableItem(int type){
		this.type = type;
		inAppItemId = getInAppItemId(type);
		bgResId = getEntryBg(type);	
		btnResId = getEntryBtn(type);	
	}
	
	public int getType(){
		return type;
	}
	
	public String getInAppItemId(){
		return inAppItemId;
	}
	
	public int getBgResId(){
		return bgResId;
	}
	
	public int getBtnResId(){
		return btnResId;
	}
	
	public boolean isKeyboard() {
		return type == KEYBOARD;
	}
	
	/**
	 * KEYBOARD gets a placeholder string rather than null; only codes outside the constants yield
	 * null, so callers passing arbitrary ints must check for null.
	 */
	public static String getInAppItemId(int purchasableItemType ){
		String id;
		switch (purchasableItemType) {
		case LIVE_WALLPAPER:
			id = "main_avengers_upgrade";
			break;
		case CLOCK_WIDGET:
			id = "clock_widget_upgrade";
			break;
		case ULTIMATE_PACK:
			id = "ultimate_pack_upgrade";
			break;
		case RINGTONE:
			id = "main_avengers_tone_upgrade";
			break;
		case KEYBOARD:
			id = "NO_ID";
			break;
		default:
			id = null;
		}
		return id;
	}
	
	/**
	 * Clock widget and keyboard entries are always shown, whether bought or not; an unknown type
	 * is never shown.
	 */
	public boolean shouldShowItem(){
		boolean shouldShow = false;
		
		switch (type) {
		case LIVE_WALLPAPER:
			shouldShow = !isItemPurchased();
			break;
		case CLOCK_WIDGET:
			shouldShow = true;
			break;
		case ULTIMATE_PACK:
			shouldShow = !isItemPurchased();
			break;
		case RINGTONE:
			shouldShow = !isItemPurchased();
			break;
		case KEYBOARD:
			shouldShow = true;
			break;
		}
		
		return shouldShow;
	}
	
	/**
	 * Asks InAppUtils on every call with no caching. KEYBOARD has no case, so a keyboard entry
	 * always reports false.
	 */
	public boolean isItemPurchased() {
		boolean purchased = false;
		
		switch (type) {
		case LIVE_WALLPAPER:
			purchased = InAppUtils.isMainAvengersWallpaperUnlocked();
			break;
		case CLOCK_WIDGET:
			purchased = InAppUtils.isClockWidgetUnlocked();
			break;
		case ULTIMATE_PACK:
			purchased = InAppUtils.isUltimatePackOrSimilarUnlocked();
			break;
		case RINGTONE:
			purchased = InAppUtils.isMainAvengersRingtoneUnlocked();
			break;
		}
		
		return purchased;
	}
	
	/**
	 * Static twin of the instance check, used by getEntryBtn while the constructor has only the
	 * type code. Both switches must be changed together to stay in step.
	 */
	private static boolean isItemPurchased(int purchasableItemType) {
		boolean purchased = false;
		
		switch (purchasableItemType) {
		case LIVE_WALLPAPER:
			purchased = InAppUtils.isMainAvengersWallpaperUnlocked();
			break;
		case CLOCK_WIDGET:
			purchased = InAppUtils.isClockWidgetUnlocked();
			break;
		case ULTIMATE_PACK:
			purchased = InAppUtils.isUltimatePackOrSimilarUnlocked();
			break;
		case RINGTONE:
			purchased = InAppUtils.isMainAvengersRingtoneUnlocked();
			break;
		}
		
		return purchased;
	}
	
	/**
	 * Stays -1 for an unknown code, which is not a usable drawable id.
	 */
	private static int getEntryBg(int purchasableItemType) {
		int resId = -1;
		switch (purchasableItemType) {
		case LIVE_WALLPAPER:
			resId = R.drawable.new_store_live_wallpaper;
			break;
		case CLOCK_WIDGET:
			resId = R.drawable.new_store_clock_widget;
			break;
		case ULTIMATE_PACK:
			resId = R.drawable.new_store_ultimate_pack;
			break;
		case RINGTONE:
			resId = R.drawable.new_store_ringtone;
			break;
		case KEYBOARD:
			resId = R.drawable.new_store_keyboard;
			break;
		}
		return resId;
	}
	
	private static int getEntryBtn(int purchasableItemType) {
		int resId =  -1;
		switch (purchasableItemType) {
		case LIVE_WALLPAPER:
			resId = R.drawable.btn_price_199;
			break;
		case CLOCK_WIDGET:
			// Setup as default
			resId = R.drawable.btn_price_99;
			// An unlocked clock widget swaps its price button for a settings button.
			if (isItemPurchased(purchasableItemType))
				resId = R.drawable.btn_red_settings;
			break;
		case ULTIMATE_PACK:
			resId = R.drawable.btn_price_299;
			break;
		case RINGTONE:
			resId = R.drawable.btn_price_99;
			break;
		case KEYBOARD:
			resId = R.drawable.btn_price_99;
			break;	
		}
		return resId;
	}
	
	/**
	 * Returns an empty string, not null, for an unknown code.
	 */
	public static String getTypeString(int purchasableItemType) {
		String typeString = "";
		
		switch (purchasableItemType) {
		case LIVE_WALLPAPER:
			typeString = TYPE_LW_STRING;
			break;
		case CLOCK_WIDGET:
			typeString = TYPE_CLOCK_WIDGET_STRING;
			break;
		case ULTIMATE_PACK:
			typeString = TYPE_ULTIMATE_PACK_STRING;
			break;
		case RINGTONE:
			typeString = TYPE_TONE_STRING;
			break;
		case KEYBOARD:
			typeString = TYPE_KEYBOARD_STRING;
			break;
		}
		
		return typeString;
	}
	
	/**
	 * Builds a new two-key map on each call; the character value is fixed and the type value comes
	 * from getTypeString, so RINGTONE gives "type" to "Tone".
	 */
	public HashMap<String, String> toMap(){
		HashMap<String, String> map = new HashMap<String,String>();
		map.put(KEY_CHARACTER_TYPE_STRING, "The Avengers");
		map.put(KEY_TYPE_STRING, getTypeString(type));
		return map;
	}
	
}
