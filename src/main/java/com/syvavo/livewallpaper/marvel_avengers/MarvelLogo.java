/*
 * Draws rm.marvelCopyrightLogoBitmap near the bottom-right corner through a fade-in, hold and
 * fade-out sequence that startAnimation() begins. update() compares the inherited offset before
 * and after super.update() to detect swipes. A swipe keeps the logo shown or fades it back in, and
 * 2000 ms without change starts the fade-out. Timers read
 * LiveWallpaperService.currentFrameStartTime, and Long.MAX_VALUE marks a timer that is not
 * running.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Context;
import android.graphics.Canvas;
import android.view.animation.Animation;

import com.syvavo.livewallpaper.tools.Utils;

import java.util.Random;

public class MarvelLogo extends AnimatedSprite {

	/**
	 * update() has no case for STATE_INVALID, so the logo stays idle until startAnimation().
	 */
	private static final int STATE_INVALID = -1;
	private static final int STATE_FADE_IN = 0;
	private static final int STATE_NORMAL = 1;
	private static final int STATE_FADE_OUT = 2;

	private static final int ALPHA_FADE_IN_MS = 1000;
	private static final int ALPHA_FADE_OUT_DELAY_MS = 2000;
	private static final int ALPHA_FADE_OUT_MS = 1000;
	
	private boolean isSpinning;
	
	private int state;

	private float alpha;
	
	private float percentFadeInDone;
	private float percentFadeOutDelayDone;
	private float percentFadeOutDone;

	private long alphaFadeInStartTime;
	/**
	 * Length of the current fade-in: ALPHA_FADE_IN_MS from startAnimation(), or ALPHA_FADE_OUT_MS
	 * when a fade-out is reversed.
	 */
	private long alphaFadeInMs;

	private long alphaFadeOutStartTime;

	private long alphaFadeOutDelayStartTime;

	private float leftRecordFrame;
	private float topRecordFrame;
	
	public boolean animating;

	private double previousOffset;

	public MarvelLogo(Context context, ResourceManager rm, Random gen) {
		super(context, rm, gen);
		
		isSpinning = false;

		width = rm.marvelCopyrightLogoBitmap.getWidth();
		height = rm.marvelCopyrightLogoBitmap.getHeight();
		
		state = STATE_INVALID;
		
		animated = false;
		animationFps = 100;
		animating = false;
		
		visible = false;
		
		reset();
	}

	@Override
	public void draw(Canvas c, float xOffset) {
		if (visible && animating) {
			c.drawBitmap(rm.marvelCopyrightLogoBitmap, matrix, paint);
		}		
	}
	
	@Override
	public void resetPosition(float baseLeft, float baseTop) {
		/* Effectively nullifies any swipe movements. */
		left = ResourceManager.screenWidth - width;
		// For example, a 1080x1920 screen, a 200x100 logo and scaleDownTo 0.5 give left 880 and
		// top 1740.
		top = ResourceManager.screenHeight - height - (160 * ResourceManager.scaleDownTo);
	}

	@Override
	public void update(float xOffset) {
		
		// Must be captured before super.update(); every offsetsChanged() call later in this update
		// compares against it.
		previousOffset = offset;
		
		/* This will set offsetsChanged() if it changes. */
		super.update(xOffset);
		
		switch (state) {
		case STATE_FADE_IN:
			
			percentFadeInDone = Utils.getPercentDone(alphaFadeInStartTime, alphaFadeInMs);
			alpha = percentFadeInDone;
			
			if (percentFadeInDone >= 1.0f) {
				alpha = 1.0f;
				
				state = STATE_NORMAL;
			}
			
			break;
			
		case STATE_NORMAL:
			
			// While the offset stays still, the delay timer starts once and then keeps its start
			// time. Any offset change cancels it, so the fade-out begins only after 2000 ms with
			// no change.
			if (!offsetsChanged() && 
				alphaFadeOutDelayStartTime == Long.MAX_VALUE) {
				
				alphaFadeOutDelayStartTime = LiveWallpaperService.currentFrameStartTime;
			} else if (offsetsChanged()) {
				alphaFadeOutDelayStartTime = Long.MAX_VALUE;
			}
			
			if (alphaFadeOutDelayStartTime != Long.MAX_VALUE) {
				percentFadeOutDelayDone = 
					Utils.getPercentDone(alphaFadeOutDelayStartTime, ALPHA_FADE_OUT_DELAY_MS);
				
				if (percentFadeOutDelayDone >= 1.0f) {
					state = STATE_FADE_OUT;
					
					alphaFadeOutStartTime = LiveWallpaperService.currentFrameStartTime;
					
					alphaFadeOutDelayStartTime = Long.MAX_VALUE;
				}
			}
			
			break;
			
		case STATE_FADE_OUT:
			percentFadeOutDone = Utils.getPercentDone(alphaFadeOutStartTime, ALPHA_FADE_OUT_MS);
			
			alpha = 1.0f - percentFadeOutDone;
			
			// An offset change turns the fade-out back into a fade-in from the current alpha, at the
			// fade-out's rate, so it lasts as long as the fade-out had run. For example, 400 ms into
			// the fade-out gives a 400 ms fade-in.
			if (offsetsChanged()) {
				alphaFadeInMs = ALPHA_FADE_OUT_MS;
				alphaFadeInStartTime = LiveWallpaperService.currentFrameStartTime - (long) (alpha * alphaFadeInMs);
				
				state = STATE_FADE_IN;
				break;
			}
			
			// reset() returns the logo to STATE_INVALID, so it stays hidden until the next
			// startAnimation().
			if (percentFadeOutDone >= 1.0f) {
				index = 0;
				animating = false;
				alpha = 0.0f;
				reset();
			}
			break;
		}
		
		if (offsetsChanged()) {
			animated = true;
		}
		
		updateAlpha();
		
		matrix.setTranslate(left, top);
	}
	
	/**
	 * Gives 360 degrees of rotation per offset step. For example, xOffsetStep 0.25 makes maxSteps
	 * 4 and maxRotation 1440, so xOffset 0.5 gives 720. Preview calls leave the rotation
	 * unchanged.
	 */
	public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
			float yOffsetStep, int xPixelOffset, int yPixelOffset, boolean isPreview) {
		
		if (!isPreview) {
			float maxSteps = 1.0f / xOffsetStep;
			float maxRotation = 360.0f * maxSteps;

			rotation = (xOffset * maxRotation);
		}
	}
	
	@Override
	public void onPreferenceChanged(String key) {
	}
	
	/**
	 * Returns true if the offset differs from the one saved at the start of the update call.
	 */
	private boolean offsetsChanged() {
		isSpinning = previousOffset != offset;
		
		return isSpinning;
	}

	private void updateAlpha() {
		// Maps alpha 0..1 onto paint alpha 0..255; 0.5 gives 127.
		paint.setAlpha((int) (alpha * 255));
	}
	
	private void reset() {
		state = STATE_INVALID;
		alphaFadeInStartTime = Long.MAX_VALUE;
		alphaFadeOutStartTime = Long.MAX_VALUE;
		alphaFadeOutDelayStartTime = Long.MAX_VALUE;
	}
	
	/**
	 * Ignored while already animating, so repeated calls don't restart the fade.
	 */
	public void startAnimation() {
		if (!animating) {
			state = STATE_FADE_IN;
			alphaFadeInMs = ALPHA_FADE_IN_MS;
			animating = true;
			alphaFadeInStartTime = LiveWallpaperService.currentFrameStartTime;
		}
	}
	
	/**
	 * The padded, scaled rectangle leaves out any offset term; the comparisons are strict, so
	 * points exactly on its edge miss.
	 */
	public boolean isWithinBoundsNoOffset(float x, float y) {
		return 
				(x > parentLeft * scale + baseLeft * scale + left * scale - withinBoundsPadding)
				&&
				(x < parentLeft * scale + baseLeft * scale + left * scale + width * scale + withinBoundsPadding)
				&&
				(y > parentTop * scale + baseTop * scale + top * scale - withinBoundsPadding)
				&&
				(y < parentTop * scale + baseTop * scale + top * scale + height * scale + withinBoundsPadding);
	}

	public boolean onTouchEvent(int x, int y) {
		boolean triggered = false;
		
		if (visible && animating && isWithinBoundsNoOffset(x, y)) {
			Prefs.openStorefrontActivity(context);
			triggered = true;
		}
		
		return triggered;
	}

	@Override
	public void onAnimationStart(Animation animation) {}
	@Override
	public void onAnimationEnd(Animation animation) {
		index = 0;
		
		if (!offsetsChanged()) {
			animated = false;
		}
	}
	@Override
	public void onAnimationRepeat(Animation animation) {}
	@Override
	public void onAnimationNextFrame() {
	}
}
