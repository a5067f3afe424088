/*
 * Fades a lit bitmap in and out over a normal bitmap without end. Each fade gets a random duration
 * and easing curve. update turns the time since the fade began into a fraction and eases it into
 * alpha. Once the fraction reaches 1, update flips between fading in and fading out and starts a
 * new fade. draw paints the normal bitmap with the base paint and the lit one at that alpha; init
 * must run before update or draw.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.syvavo.livewallpaper.tools.Utils;

import java.util.Random;

public class CharacterLayer extends Sprite {
	public static final int MIN_FADE_DURATION	= 350;
	public static final int MAX_FADE_DURATION	= 2000;
	
	public static final int FADE_IN		= 1;
	public static final int FADE_OUT	= 2;
	
	public static final int L_BACK		= 0;
	public static final int L_FRONT		= 1;
	
	public float alpha;

	public Paint paintLight;
	public Bitmap bitmapNormal;
	public Bitmap bitmapLit;
	
	/**
	 * Index 0 eases out and index 1 eases in; randomize picks one of them for each fade.
	 */
	public Interpolator[] ALL_INTERPOLATORS;

	public int layerType;

	private int fadeDuration;
	private int fadeType;
	private int interpolatorIndex;
	private long fadeStartTime;
	private float percentDone;
	
	public CharacterLayer(Context context, ResourceManager rm, Random gen) {
		super(context, rm, gen);
		
		ALL_INTERPOLATORS = new Interpolator[] {
			new DecelerateInterpolator(),
			new AccelerateInterpolator()
		};
		
		paintLight = new Paint();
		
		layerType = -1;
		percentDone = 0.0f;
		
		this.animated = false;
	}
	
	public void init(Bitmap bitmap_n, Bitmap bitmap_l) {
		bitmapNormal = bitmap_n;
		bitmapLit = bitmap_l;
		
		width = bitmap_n.getWidth();
		height = bitmap_n.getHeight();
		
		fadeType = CharacterLayer.FADE_IN;
		
		startFading();
	}
	
	private void randomize() {
		// Fade durations fall between 350 and 2000 ms.
		fadeDuration = Utils.getRandomIntEx(MIN_FADE_DURATION, MAX_FADE_DURATION);
		interpolatorIndex = Utils.getRandomIntEx(0, ALL_INTERPOLATORS.length);
	}
	
	@Override
	public void draw(Canvas c, float xOffset) {
		// Alpha from 0 to 1 is scaled to 0..255 and truncated, so 0.5 gives 127.
		paintLight.setAlpha((int)(255.0f * alpha));
		c.drawBitmap(bitmapNormal, getLeftX(), getTopY(), this.paint);
		c.drawBitmap(bitmapLit, getLeftX(), getTopY(), paintLight);
	}

	@Override
	public void update(float xOffset) {
		super.update(xOffset);
		
		percentDone = getPercentDone(fadeDuration);
		
		if (fadeType == FADE_IN) {
			// With a 1000 ms fade that is 250 ms in, the fraction is 0.25; the decelerate curve
			// gives 1-(0.75)^2 = 0.4375 and the accelerate curve gives 0.0625.
			alpha = ALL_INTERPOLATORS[this.interpolatorIndex].getInterpolation(percentDone);
		}
		else if (fadeType == FADE_OUT) {
			// Feeding the curve 1 minus the fraction takes alpha from 1 down to 0.
			alpha = ALL_INTERPOLATORS[this.interpolatorIndex].getInterpolation(1.0f - percentDone);
		}
		
		if (!isFading()) {
			if (fadeType == CharacterLayer.FADE_IN) {
				fadeType = CharacterLayer.FADE_OUT;
			}
			else if (fadeType == CharacterLayer.FADE_OUT) {
				fadeType = CharacterLayer.FADE_IN;
			}
			this.startFading();
		}
	}
	
	@Override
	public void resetPosition(float parentLeft, float parentTop) {
		baseLeft = parentLeft;
		baseTop = parentTop;
	}
	
	@Override
	public void onPreferenceChanged(String key) {
		// Nothing needs to be done here
	}
	
	public float getPercentDone(int duration) {

		// Elapsed time at or beyond the duration gives 1, which ends the fade.
		if ((LiveWallpaperService.currentFrameStartTime-fadeStartTime) <= duration)
			return (float)(LiveWallpaperService.currentFrameStartTime-fadeStartTime)/(float)duration;
		else return 1.0f;
	}
	
	public boolean isFading() {
		// A fraction of exactly 1 counts as finished, so the direction switches on the first
		// update at or past the duration.
		return ((percentDone >= 0) && (percentDone < 1));
	}
	
	public void startFading() {
		fadeStartTime = LiveWallpaperService.currentFrameStartTime;
		
		randomize();
	}
}
