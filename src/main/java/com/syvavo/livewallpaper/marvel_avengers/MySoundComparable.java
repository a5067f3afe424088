/*
 * Orders Sound objects by ascending orderNumber, for use with sorting APIs that take a Comparator.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import com.syvavo.livewallpaper.sound_engine.Sound;

import java.util.Comparator;

class MySoundComparable implements Comparator<Sound> {

	@Override
	public int compare(Sound lhs, Sound rhs) {
        // Equal orderNumbers return 0, so a stable sort keeps them in their existing order.
        return (lhs.orderNumber < rhs.orderNumber ? -1 :
                (lhs.orderNumber == rhs.orderNumber ? 0 : 1));
	}

}
