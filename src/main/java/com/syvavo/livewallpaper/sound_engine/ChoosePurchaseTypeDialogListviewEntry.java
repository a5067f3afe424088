/*
 * Describes one purchase option in a dialog list and can be written to and rebuilt from an Android
 * Parcel. The first constructor derives the title and description from the purchase type and the
 * initialUpsell flag. The Parcel constructor restores every field exactly as writeToParcel stored
 * it.
 */
package com.syvavo.livewallpaper.sound_engine;

import android.os.Parcel;

import com.syvavo.livewallpaper.marvel_avengers.CharacterStorefrontItem;
import com.syvavo.livewallpaper.marvel_avengers.Prefs;

public class ChoosePurchaseTypeDialogListviewEntry implements android.os.Parcelable {
    
    private static final String LOGTAG = Prefs.createLogtag(ChoosePurchaseTypeDialogListviewEntry.class.getSimpleName());

    public String title;
    public String price;
    public String inAppItemName;
    public String description;
    public int purchaseType;
    public boolean selected = false;
    public boolean initialUpsell;
    public int normalResId;
    public int pressedResId;
    
    
    
    /**
     * characterName is only used for the non-upsell live wallpaper and tone titles. The price and
     * resource ids are stored unchanged.
     */
    public ChoosePurchaseTypeDialogListviewEntry(
            boolean initialUpsell,
            int purchaseType,
            String characterName,
            String inAppName, 
            int normalResId, 
            int pressedResId,
            String price) 
    {
        super();
        this.purchaseType = purchaseType;
        this.price = price;
        this.inAppItemName = inAppName;
        this.normalResId = normalResId;
        this.pressedResId = pressedResId;
        this.initialUpsell = initialUpsell;
        // A purchaseType that matches no case leaves title and description null.
        switch (purchaseType) {
        case CharacterStorefrontItem.TYPE_LW:     // character
            if (initialUpsell) {
                title = "Unlock Wallpaper";
                description = "Unlock all Avengers + Soundboard Only";
            } else {
                // Upper-casing the format turns %s into %S, which also upper-cases the argument,
                // so "Thor" gives "THOR LIVE WP".
                title = String.format("%s LIVE WP".toUpperCase(), characterName);
                description = "Live wallpaper";
            }
            break;
        case CharacterStorefrontItem.TYPE_TONE:     // tone
            if (initialUpsell) {
                title = "Avengers Ringtone";
                description = "";
            } else {
                title = String.format("%s TONE".toUpperCase(), characterName);
                description = "Tone";
            }
                break;
        // The clock title is the same either way; only the description differs.
        case CharacterStorefrontItem.TYPE_CLOCK:     // clock
            if (initialUpsell) {
                title = "Avengers Clock";
                description = "";
            } else {
                title = "Avengers Clock";
                description = "Clock";
            }
            break;
        // The ultimate pack ignores initialUpsell and always gets the same text.
        case CharacterStorefrontItem.TYPE_ULTIMATE_PACK:     // whole bundle
            title = "Avengers Ultimate Pack";
            description = "Unlock all Avengers + Clock + Ringtone + Soundboard";
            break;
            
        default:
            break;
        }
        
        this.selected = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Builds entries from a Parcel through the Parcel constructor, and builds empty arrays of the
     * requested size.
     */
    public class MyCreator implements android.os.Parcelable.Creator<ChoosePurchaseTypeDialogListviewEntry> 
    {
        @Override
        public ChoosePurchaseTypeDialogListviewEntry createFromParcel(Parcel source) {
            return new ChoosePurchaseTypeDialogListviewEntry(source);
        }

        @Override
        public ChoosePurchaseTypeDialogListviewEntry[] newArray(int size) {
            return new ChoosePurchaseTypeDialogListviewEntry[size];
        }
        
    }

    /**
     * Field order here must match the reads in the Parcel constructor. Changing one side without
     * the other shifts every later value.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(price);
        out.writeString(inAppItemName);
        out.writeString(description);
        out.writeInt(purchaseType);
        // Booleans are stored as 1 or 0.
        out.writeInt(selected ? 1 : 0);
        out.writeInt(initialUpsell ? 1 : 0);
        out.writeInt(normalResId);
        out.writeInt(pressedResId);
    }

    public ChoosePurchaseTypeDialogListviewEntry(Parcel in) {
        title = in.readString();
        price = in.readString();
        inAppItemName = in.readString();
        description = in.readString();
        purchaseType = in.readInt();
        // Any value other than 1 reads back as false.
        selected = in.readInt() == 1 ? true : false;
        initialUpsell = in.readInt() == 1 ? true : false;
        normalResId = in.readInt();
        pressedResId = in.readInt();
    }

}
