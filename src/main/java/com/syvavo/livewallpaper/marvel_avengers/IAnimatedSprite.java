/*
 * Contract for frame-animated sprites: per-frame draw and update, repositioning within a parent,
 * preference changes, plus animation listener callbacks.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.graphics.Canvas;
import android.view.animation.Animation;

public interface IAnimatedSprite extends Animation.AnimationListener
{
	void draw(Canvas c, float offset);
	void update(float offset);
	void onAnimationNextFrame();	
	void resetPosition(float parentLeft, float parentTop);
	void onPreferenceChanged(String key);
}
