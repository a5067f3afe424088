/*
 * Contract for plain sprites: per-frame draw and update, parent-relative repositioning, and
 * preference-change handling.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.graphics.Canvas;

public interface ISprite 
{
	void draw(Canvas c, float offset);
	void update(float offset);
	void resetPosition(float parentLeft, float parentTop);
	void onPreferenceChanged(String key);
}
