/*
 * Models one purchasable product for one character (the ultimate pack, the character's pack,
 * TYPE_LW, a tone or the clock) and answers the storefront's questions about it: whether it is
 * owned, which label, icon, price and in-app item name to show, which purchase rows to offer, and
 * which button title to display. The constructor fixes the type and calls init, which fills the
 * display fields and caches ownership, while isPurchased re-checks ownership on every call. Tone
 * items hand sound, download state and progress to characterModel.sound, while other items keep
 * their own downloadingAsset and downloadProgress. Downloads run on a new thread that sets
 * downloadingAsset around NetworkConnection.downloadAssets and reports to an optional
 * IDownloadListener.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Context;
import android.util.Log;

import com.syvavo.billing.InAppUtils;
import com.syvavo.livewallpaper.sound_engine.ChoosePurchaseTypeDialogListviewEntry;
import com.syvavo.livewallpaper.sound_engine.IDownloadListener;
import com.syvavo.livewallpaper.sound_engine.NetworkConnection;
import com.syvavo.livewallpaper.tools.KeyTools;
import com.syvavo.livewallpaper.tools.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CharacterStorefrontItem {
	private static final String LOGTAG = Prefs.createLogtag("CharacterStorefrontItem");
	
    /**
     * Item type codes that every per-type switch below tests; any other value falls to default
     * branches that return -1, an empty string or false.
     */
    public static final int TYPE_ULTIMATE_PACK = 1;
    public static final int TYPE_PACK = 2;
    public static final int TYPE_LW = 3;
    public static final int TYPE_TONE = 4;
    public static final int TYPE_CLOCK = 5;
    
    /**
     * TYPE_PACK is not part of this array.
     */
    public static final int[] ALL_TYPES = {
        TYPE_ULTIMATE_PACK,
        TYPE_LW,
        TYPE_CLOCK,
        TYPE_TONE
    };
    
    public static final String TYPE_ULTIMATE_PACK_STRING = "Ultimate Pack";
    public static final String TYPE_PACK_STRING = "Pack";
    public static final String TYPE_LW_STRING = "Live Wallpaper";
    public static final String TYPE_TONE_STRING = "Tone";
    public static final String TYPE_CW_STRING = "Clock Widget";
    
    public static final String TYPE_ULTIMATE_PACK_TOAST_STRING = "ultimate pack";
    public static final String TYPE_PACK_TOAST_STRING = "pack";
    public static final String TYPE_LW_TOAST_STRING = "wallpaper";
    public static final String TYPE_TONE_TOAST_STRING = "ringtone";
    public static final String TYPE_CW_TOAST_STRING = "clock widget";
    
    public static final String KEY_CHARACTER_TYPE_STRING = "character";
    public static final String KEY_TYPE_STRING = "type";

    /**
     * Fixed display prices returned by getPurchaseAmountByPurchaseType; they are constant text,
     * not values read from billing.
     */
    public static final String PRICE_ULTIMATE_PACK = "$2.99";
    public static final String PRICE_PACK = "$1.99";
    public static final String PRICE_LW = "$1.99";
    public static final String PRICE_TONE = "$0.99";
    public static final String PRICE_CLOCK = "$0.99";
    
    public static final String PACK_NAME = "name_all";
    public static final String LW = "live_wallpaper";
    public static final String TONE = "tone";
    public static final String CHARACTER_STOREFRONT_TEXT = "cst";
    public static final String IC = "ic";
    
    public static final int INDIVIDUAL_CHAR_IMAGES = 4;
    
	/**
	 * Cached result of recheckPurchased(type), set in init and refreshed by every isPurchased
	 * call.
	 */
	private boolean purchased;    
    
    /**
     * Set only in init, from the item's own type; getInAppItemNameByPurchaseType resolves names
     * for any requested type instead.
     */
    private String inAppItemName;
    private boolean downloadingAsset;
        
    /**
     * Holds the last list built by getChoosePurchaseTypeDialogListviewEntries and is replaced on
     * each call.
     */
    private List<ChoosePurchaseTypeDialogListviewEntry> choosePTListEntries;
    
    public CharacterModel characterModel;
    public String characterModelFilenamePrefix;
    public int characterModelBadgeId;
    public String typeString;
    public String toastTypeString;
    public int textImageId;
    public int iconId;
    public int type;
    /**
     * Progress of non-tone downloads; getDownloadProgress reports the sound's progress for tone
     * items instead.
     */
    public int downloadProgress;
    
    /**
     * characterModel must be non-null because its fields are read at once; filenamePrefix and
     * badgeId are copied here, so later changes to the model do not reach equals or the pack icon.
     */
    public CharacterStorefrontItem(CharacterModel characterModel, int typeIn) {
        this.characterModel = characterModel;
        characterModelFilenamePrefix = characterModel.filenamePrefix;
        characterModelBadgeId = characterModel.badgeId;
        this.type = typeIn;
        init();
    }

    /**
     * Fills the display fields for the item's type, then caches ownership. Pack types take their
     * text image from PACK_NAME with the character's filename prefix and use the badge as icon;
     * TYPE_LW, tone and clock use shared images keyed by CHARACTER_STOREFRONT_TEXT or IC, with the
     * clock reusing the TYPE_LW images. An unknown type leaves the strings null and the ids zero,
     * and purchased ends false.
     */
    private void init() {
        switch (type) {
            case TYPE_ULTIMATE_PACK:
                typeString = TYPE_ULTIMATE_PACK_STRING;
                toastTypeString = TYPE_ULTIMATE_PACK_TOAST_STRING;
                textImageId = ResourceManager.getResId(PACK_NAME, characterModelFilenamePrefix);
                iconId = characterModelBadgeId;
                inAppItemName = "ultimate_pack_upgrade";
                break;
            case TYPE_PACK:
                typeString = TYPE_PACK_STRING;
                toastTypeString = TYPE_PACK_TOAST_STRING;
                textImageId = ResourceManager.getResId(PACK_NAME, characterModelFilenamePrefix);
                iconId = characterModelBadgeId;
                inAppItemName = characterModel.packUpgradeIAN;
                break;
            case TYPE_LW:
                typeString = TYPE_LW_STRING;
                toastTypeString = TYPE_LW_TOAST_STRING;
                textImageId = ResourceManager.getResId(CHARACTER_STOREFRONT_TEXT,LW);
                iconId = ResourceManager.getResId(IC,LW);
                inAppItemName = characterModel.liveWallpaperUpgradeIAN;
                break;
            case TYPE_TONE:
                typeString = TYPE_TONE_STRING;
                toastTypeString = TYPE_TONE_TOAST_STRING;
                textImageId = ResourceManager.getResId(CHARACTER_STOREFRONT_TEXT,TONE);
                iconId = ResourceManager.getResId(IC,TONE);
                inAppItemName = characterModel.toneUpgradeIAN;
                break;
            case TYPE_CLOCK:
            	typeString = TYPE_CW_STRING;
            	toastTypeString = TYPE_CW_TOAST_STRING;
            	textImageId = ResourceManager.getResId(CHARACTER_STOREFRONT_TEXT,LW);
            	iconId = ResourceManager.getResId(IC,LW);
                inAppItemName = "clock_widget_upgrade";
            	break;
            default:
                break;
        }
        recheckPurchased();
    }
    
    private void recheckPurchased() {
        purchased = recheckPurchased(type);
    }
    
    /**
     * Ownership follows a hierarchy: the ultimate pack unlocks every type, the character's pack
     * unlocks the pack, TYPE_LW and tone, and the clock needs the ultimate pack or its own
     * clockUpgradeIAN. Example: with only packUpgradeIAN verified, TYPE_TONE returns true but
     * TYPE_CLOCK returns false. Each || chain stops at the first verified item.
     */
    private boolean recheckPurchased(int typeIn) {
        boolean result = false;
        switch (typeIn) {
            case TYPE_ULTIMATE_PACK:
                result = InAppUtils.verifiedUltimatePackUpgrade();
                break;
            case TYPE_PACK:
                result = InAppUtils.verifiedUltimatePackUpgrade() || InAppUtils.verifyPref(characterModel.packUpgradeIAN);
                break;
            case TYPE_LW:
                result = InAppUtils.verifiedUltimatePackUpgrade() || InAppUtils.verifyPref(characterModel.packUpgradeIAN) || InAppUtils.verifyPref(characterModel.liveWallpaperUpgradeIAN);
                break;
            case TYPE_TONE:
                result = InAppUtils.verifiedUltimatePackUpgrade() || InAppUtils.verifyPref(characterModel.packUpgradeIAN) || InAppUtils.verifyPref(characterModel.toneUpgradeIAN);
                break;
            case TYPE_CLOCK:
            	result = InAppUtils.verifiedUltimatePackUpgrade() || InAppUtils.verifyPref(characterModel.clockUpgradeIAN);
            	break;
            default:
                break;
        }
        return result;
    }

    public boolean isPack() {
        return type == TYPE_PACK;
    }

    public boolean isLW() {
    	return type == TYPE_LW;
    }

    public boolean isTone() {
    	return type == TYPE_TONE;
    }
    
    public boolean isClock() {
    	return type == TYPE_CLOCK;
    }

    /**
     * Builds the rows of the choose-purchase-type dialog. Index i maps to a type in the fixed
     * order ultimate pack, TYPE_LW, clock, tone, and getListEntryCount limits how many are
     * considered. Example: for a TYPE_LW item whose character pack was bought, the ultimate pack
     * row stays, the TYPE_LW and tone rows drop out as owned, and the clock row appears unless the
     * ultimate pack or clockUpgradeIAN is verified.
     */
    public List<ChoosePurchaseTypeDialogListviewEntry> getChoosePurchaseTypeDialogListviewEntries(boolean initialUpsell) {
        List<ChoosePurchaseTypeDialogListviewEntry> temp = new ArrayList<ChoosePurchaseTypeDialogListviewEntry>();
        for (int i = 0; i < getListEntryCount(); i++) {
            int purchaseTypeTemp = 0;
            switch (i) {
                case 0:
                    purchaseTypeTemp = TYPE_ULTIMATE_PACK;
                    break;
                case 1:
                    purchaseTypeTemp = TYPE_LW;
                    break;
                case 2:
                	purchaseTypeTemp = TYPE_CLOCK;
                	break;
                case 3:
                    purchaseTypeTemp = TYPE_TONE;
                    break;
            }
            // Purchased individual items are hidden; the ultimate pack entry is always listed
            if (!recheckPurchased(purchaseTypeTemp)
                    || (purchaseTypeTemp != TYPE_PACK && purchaseTypeTemp != TYPE_CLOCK
                    && purchaseTypeTemp != TYPE_LW && purchaseTypeTemp != TYPE_TONE)) {
                if (!(purchaseTypeTemp == TYPE_PACK && (recheckPurchased(TYPE_LW) || recheckPurchased(TYPE_TONE)))) {
                    temp.add(new ChoosePurchaseTypeDialogListviewEntry(initialUpsell,
                            purchaseTypeTemp,
                            characterModel.hrName,
                            getInAppItemNameByPurchaseType(purchaseTypeTemp),
                            getNormalIconResId(purchaseTypeTemp),
                            getPressedIconResId(purchaseTypeTemp),
                            getPurchaseAmountByPurchaseType(purchaseTypeTemp)));
                }
            }
        }
        choosePTListEntries = temp;
        return choosePTListEntries;
    }

    /**
     * A TYPE_PACK item gets 2, so only the ultimate pack and TYPE_LW rows are considered; every
     * other known type gets all 4. An unknown type returns -1, so the dialog loop runs zero times
     * and the list is empty.
     */
    public int getListEntryCount() {
        switch (type) {
            case TYPE_ULTIMATE_PACK:
                return 4;
            case TYPE_PACK:
                return 2;
            case TYPE_LW:
            	return 4;
            case TYPE_TONE:
            	return 4;
            case TYPE_CLOCK:
            	return 4;
            default:
                return -1;
        }
    }

    /**
     * Only the ultimate pack has its own icon; every other purchase type resolves through
     * characterModel.type with the "normal" state, so pack, TYPE_LW, tone and clock rows share one
     * image. Unknown types return -1.
     */
    public int getNormalIconResId(int purchaseType) {
        switch (purchaseType) {
            case TYPE_ULTIMATE_PACK:
                return CharacterModel.getResId(IC, CharacterModel.TYPE_ULTIMATE_PACK, "normal");
            case TYPE_PACK:
            	return CharacterModel.getResId(IC, characterModel.type, "normal");
            case TYPE_LW:
                return CharacterModel.getResId(IC, characterModel.type, "normal");
            case TYPE_TONE:
                return CharacterModel.getResId(IC, characterModel.type, "normal");
            case TYPE_CLOCK:
            	return CharacterModel.getResId(IC, characterModel.type, "normal");
            default:
                return -1;
        }
    }
    
    /**
     * Mirrors getNormalIconResId with the "pressed" state; the two must change together so a row's
     * icons match.
     */
    public int getPressedIconResId(int purchaseType) {
        switch (purchaseType) {
            case TYPE_ULTIMATE_PACK:
                return CharacterModel.getResId(IC, CharacterModel.TYPE_ULTIMATE_PACK, "pressed");
            case TYPE_PACK:
            	return CharacterModel.getResId(IC, characterModel.type, "pressed");
            case TYPE_LW:
                return CharacterModel.getResId(IC, characterModel.type, "pressed");
            case TYPE_TONE:
                return CharacterModel.getResId(IC, characterModel.type, "pressed");
            case TYPE_CLOCK:
            	return CharacterModel.getResId(IC, characterModel.type, "pressed");
            default:
                return -1;
        }
    }

    /**
     * Unknown types give an empty string, not null.
     */
    public String getPurchaseAmountByPurchaseType(int purchaseType) {
        switch (purchaseType) {
        	case TYPE_ULTIMATE_PACK:
        	    return PRICE_ULTIMATE_PACK;
        	case TYPE_PACK:
        	    return PRICE_PACK;
        	case TYPE_LW:
        	    return PRICE_LW;
        	case TYPE_TONE:
        		return PRICE_TONE;
        	case TYPE_CLOCK:
        		return PRICE_CLOCK;
        	default:
        	    return "";
        }
    }
    
    /**
     * Resolves the name for any requested type: the ultimate pack uses one name shared by all
     * characters, and the others come from characterModel.
     */
    public String getInAppItemNameByPurchaseType(int purchaseType) {
        switch (purchaseType) {
            case TYPE_ULTIMATE_PACK:
                return "ultimate_pack_upgrade";
            case TYPE_PACK:
                return characterModel.packUpgradeIAN;
            case TYPE_LW:
                return characterModel.liveWallpaperUpgradeIAN;
            case TYPE_TONE:
                return characterModel.toneUpgradeIAN;
            case TYPE_CLOCK:
            	return characterModel.clockUpgradeIAN;
            default:
                return "";
        }
    }


    /**
     * Returns a new map with the character's hrName under "character" and the type label under
     * "type"; the label is null for an unknown type.
     */
    public HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_CHARACTER_TYPE_STRING, characterModel.hrName);
        map.put(KEY_TYPE_STRING, typeString);
        return map;
    }

    /**
     * Only tone items act; for other types the call does nothing.
     */
    public void applySound(Context context, int soundType, boolean setAsActive) {
        if (isTone()) {
            characterModel.sound.applySound(context, soundType, setAsActive);
        }
    }

    public String getFullName() {
        return characterModel.hrName;
    }

    public String getPrefixedFullName() {
        // Tone items take their name from the sound; others join hrName and the toast label, so a
        // clock item for a character named X gives "X - clock widget".
        return isTone() ? characterModel.sound.getPrefixedFullName() : String.format("%s - %s", characterModel.hrName, toastTypeString);
    }

    public String getPurchaseOrApplyAsTitle() {
    	// Unpurchased gives "BUY". Purchased in phase 1 gives "APPLY" only for a tone that is
    	// downloading or already plays its high-quality version, else "RETRY". In phase 2 that
    	// tone case, or an unapplied TYPE_LW item that is downloading or has its files, gives
    	// "APPLY"; an applied TYPE_LW item gives "REMOVE"; anything else "RETRY". With neither
    	// phase active the result is null.
    	return isPurchased() ? Prefs.isPhase1() ? (isTone() && (downloadingAsset || characterModel.sound.isHighQualityVersionAvailableToPlay())) ? "APPLY" : "RETRY" : Prefs.isPhase2() ? (isTone() && (downloadingAsset || characterModel.sound.isHighQualityVersionAvailableToPlay())) || (shouldApplyLW() && (downloadingAsset || characterModel.downloadedWallpaperFilesExist())) ? "APPLY" : shouldRemoveLW() ? "REMOVE" : "RETRY" : null : "BUY";
    }

    /**
     * This and shouldRemoveLW are exact opposites for TYPE_LW items and both false for every other
     * type.
     */
    public boolean shouldApplyLW() {
    	return isLW() && !characterModel.isWallpaperApplied();
    }
    
    public boolean shouldRemoveLW() {
    	return isLW() && characterModel.isWallpaperApplied();
    }
    
    /**
     * Phase 1 drops owned pack and TYPE_LW items; phase 2 drops only owned packs and keeps owned
     * TYPE_LW items, whose title then comes out as APPLY, REMOVE or RETRY. Tone items stay in both
     * phases, and with neither phase active nothing is removed.
     */
    public boolean shouldRemoveFromItemList() {
        if (Prefs.isPhase1()) {
            return isPurchased() && !(isTone()) ? (isPack() || isLW()) ? true : false : false;
        } else if (Prefs.isPhase2()) {
            return isPurchased() && !(isTone() || isLW()) ? isPack() ? true : false : false;
        } else return false;
    }
    
    /**
     * Re-checks InAppUtils on every call, so a purchase completed after construction shows without
     * rebuilding the item.
     */
    public boolean isPurchased() {
        recheckPurchased();
        return purchased;
    }

    /**
     * For tones the download thread sets both this item's flag and the sound's flag, so the two
     * agree while that thread runs.
     */
    public boolean isDownloadingAsset() {
        return isTone() ? characterModel.sound.isDownloadingAsset() : downloadingAsset;
    }
    
    public int getDownloadProgress() {
    	return isTone() ? characterModel.sound.getDownloadProgress() : downloadProgress;
    }

    public String getInAppItemName() {
        return inAppItemName;
    }

    /**
     * This and the next two getters return data only for tone items; every other type gets an
     * empty string.
     */
    public String getInternalName() {
        return isTone() ? characterModel.toneInternalName : "";
    }

    /**
     * The result is KeyTools.md5 of the tone's internal name and becomes the file name in the
     * preview path methods below.
     */
    public String getObfuscatedName() {
        return isTone() ? KeyTools.md5(getInternalName()) : "";
    }

    public String getCatalogId() {
        return isTone() ? characterModel.toneCatalogId : "";
    }

    /**
     * Items match on type and filename prefix, so two instances built from models that share a
     * prefix are equal. The parameter type makes this an overload: calls through an Object
     * reference, as collections make, still use Object.equals.
     */
    public boolean equals(CharacterStorefrontItem anotherItem) {
        if (type == anotherItem.type && characterModelFilenamePrefix.equals(anotherItem.characterModelFilenamePrefix)) {
            return true;
        } else {
            return false;
        }
    }

    public String getFullPurchasedPreviewFilename(String previewName) {
        return isTone() ?
            Prefs.CONTENT_ROOT + "." + getObfuscatedName() :
            Prefs.CONTENT_ROOT + previewName;
    }

    /**
     * Same naming as getFullPurchasedPreviewFilename, but rooted at EXTERNAL_STORAGE_ROOT.
     */
    public String getFullPurchasedTemporaryPreviewFilename(String previewName) {
        return isTone() ?
            Prefs.EXTERNAL_STORAGE_ROOT + "." + getObfuscatedName() :
            Prefs.EXTERNAL_STORAGE_ROOT + previewName;
    }

    /**
     * Both entry points pass characterModel.type as the model type and fix the item type, whatever
     * this item's own type is.
     */
    public void downloadToneInANewThread(final IDownloadListener downloadListener) {
    	downloadItemInANewThread(downloadListener, characterModel.type, TYPE_TONE);
    }
    
    public void downloadLWInANewThread(final IDownloadListener downloadListener) {
    	downloadItemInANewThread(downloadListener, characterModel.type, TYPE_LW);
    }

    /**
     * Returns at once while the work runs on a new thread. Nothing happens when characterModelType
     * equals TYPE_CLOCK or no SD card is mounted, and a call made while downloadingAsset is set
     * only logs. The listener may be null, and it is called from the background thread.
     */
    private void downloadItemInANewThread(final IDownloadListener downloadListener, final int characterModelType, final int itemType) {
        Thread downloadThread = new Thread() {
            @Override
            public void run() {
                try {
                	if(characterModelType != TYPE_CLOCK) {
	                	if (!Utils.isSdCardMounted()) {
	                        Log.i(LOGTAG, "sdcard unmounted. aborting download");
	                    } else if (!downloadingAsset) {
	                        if (downloadListener != null) {
	                            downloadListener.onDownloadStarted(CharacterStorefrontItem.this, characterModelType, itemType);
	                        }
	                        Log.i(LOGTAG, String.format("Attempting to download '%s'", getInternalName()));
	                        // Set before downloadAssets so that a later call sees the flag and
	                        // skips; for tones the sound's flag is set too, because
	                        // isDownloadingAsset reads that one.
	                        downloadingAsset = true;
	                        if (isTone()) characterModel.sound.downloadingAsset = true;
	                        // downloadAssets reports success as a boolean. Either result is only
	                        // logged and the flags are cleared afterwards, while an IOException
	                        // jumps straight to the catch.
	                        if (NetworkConnection.downloadAssets(downloadListener, CharacterStorefrontItem.this, characterModelType, itemType)) {
	                            Log.i(LOGTAG, String.format("'%s' downloaded successfully", getInternalName()));
	                        } else {
	                            Log.i(LOGTAG, String.format("'%s' downloaded failed", getInternalName()));
	                        }
	                        downloadingAsset = false;
	                        if (isTone()) characterModel.sound.downloadingAsset = false;
	                    } else {
	                        Log.i(LOGTAG, String.format("'%s' is in the process of being downloaded", getInternalName()));
	                    }
                	}
                } catch (IOException e) {
                    e.printStackTrace();
                    // The download failed: it is no longer in progress, and the listener hears so.
                    downloadingAsset = false;
                    if (isTone()) characterModel.sound.downloadingAsset = false;
                    if (downloadListener != null) {
                        downloadListener.onDownloadFinished(CharacterStorefrontItem.this, false, characterModelType, itemType);
                    }
                }
            }
        };
        downloadThread.start();
    }
}
