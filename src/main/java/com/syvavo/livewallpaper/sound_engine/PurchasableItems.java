/*
 * Builds one PurchasableItem per code in PurchasableItem.TYPES, in that array's order.
 */
package com.syvavo.livewallpaper.sound_engine;

import java.util.ArrayList;
import java.util.List;

public class PurchasableItems {
	
	private List<PurchasableItem> mPurchasableItems;
	
	public PurchasableItems() {
		mPurchasableItems = new ArrayList<PurchasableItem>();
		for(int i=0; i<PurchasableItem.TYPES.length; i++){
			mPurchasableItems.add(new PurchasableItem(PurchasableItem.TYPES[i]));
		}
	}
	
	public List<PurchasableItem> getPurchasableItems() {
		// Hands out the internal list itself, so a caller's changes alter this holder.
		return mPurchasableItems;
	}
	
}
