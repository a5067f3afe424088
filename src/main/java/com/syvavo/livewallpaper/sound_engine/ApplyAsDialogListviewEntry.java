/*
 * Holds one selectable list row: a display name, an icon resource id and a selection flag that
 * starts false. hasIcon treats both 0 and -1 as meaning no icon.
 */
package com.syvavo.livewallpaper.sound_engine;

public class ApplyAsDialogListviewEntry {
    
    public String name;
    public int iconResId;
    public boolean selected = false;
    
    public ApplyAsDialogListviewEntry(String name, int iconResId) {
        super();
        this.name = name;
        this.iconResId = iconResId;
        this.selected = false;
    }
    
    public boolean hasIcon() {
        return this.iconResId != -1  &&  this.iconResId != 0;
    }
    
}
