/*
 * Scrolls two copies of a strip of width `width` to the right in a leapfrog loop: the copy in
 * front moves each frame, the other is kept exactly one width behind it, and when the front copy
 * passes `width` the roles swap. Each `update` then rebuilds one matrix per copy, anchored at the
 * bottom row set in `resetPosition`.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.Random;

public class Smoke extends Sprite {
	private static final int	SKY_1			= 0;
	private static final int	SKY_2			= 1;
	/**
	 * `currentLead` says which copy is in front; `s1Left` and `s2Left` are the copies' x offsets
	 * relative to `getLeftX()`.
	 */
	int							currentLead	= SKY_1;
	float						s1Left;
	float						s2Left;

	// Debug flags
	private static final boolean	DEBUG_FOG			= false;

	/**
	 * Distance per unit of `drawDelay`, so the speed follows elapsed time when smooth animations
	 * are on.
	 */
	float							xSpeed;
	
	private static final int	ALPHA				= 255;
	Paint							paint1				= new Paint();
	Paint							paint2				= new Paint();
	Matrix							matrix1				= new Matrix();
	Matrix							matrix2				= new Matrix();

	public Smoke(Context context, ResourceManager resourceManager, Random gen) {
		super(context, resourceManager, gen);
		this.rm = resourceManager;
		this.animated = false;
		this.allowSlowRunning = false;

		xSpeed = 4 * ResourceManager.scaleDownTo;

		visible = true;
		paint1.setAlpha(ALPHA);
		paint2.setAlpha(ALPHA);

		handleDebug();
	}

	public void init() {
	}

	private void handleDebug() {
	}

	@Override
	public void draw(Canvas canvas, float scrollingOffSet) {
	}

	@Override
	public void update(float scrollingOffSet) {
		super.update(scrollingOffSet);

		// With width 100, s1Left 95, s2Left -5 and a step of 10, s1Left becomes 105, the lead
		// switches to SKY_2, s2Left becomes 5 and s1Left becomes -95, so the old lead wraps
		// behind.
		if (currentLead == SKY_1) {
			s1Left += xSpeed * drawDelay;
			if (s1Left > width) {
				currentLead = SKY_2;
				s2Left += xSpeed * drawDelay;
				s1Left = s2Left - width;
			} else {
				s2Left = s1Left - width;
			}
		} else {
			s2Left += xSpeed * drawDelay;
			if (s2Left > width) {
				currentLead = SKY_1;
				s1Left += xSpeed * drawDelay;
				s2Left = s1Left - width;
			} else {
				s1Left = s2Left - width;
			}
		}

		// Both matrices are cleared because the post operations below would otherwise pile up over
		// frames.
		matrix1.reset();
		matrix2.reset();
		// In both branches the copy placed at `s1Left` gets the horizontal flip around the strip's
		// centre, and the copy at `s2Left` is drawn unflipped.
		if (currentLead == SKY_1) {
			matrix1.postScale(-1, 1, width / 2.0f, height / 2.0f);
			matrix1.postTranslate(s1Left + getLeftX(), getTopY());
			matrix2.postTranslate(s2Left + getLeftX(), getTopY());
		} else {
			matrix2.postScale(-1, 1, width / 2.0f, height / 2.0f);
			matrix1.postTranslate(s2Left + getLeftX(), getTopY());
			matrix2.postTranslate(s1Left + getLeftX(), getTopY());
		}
	}

	@Override
	public void resetPosition(float baseLeft, float baseTop) {
		this.baseLeft = baseLeft;
		this.baseTop = baseTop;
	
		currentLead = SKY_1;
		// Restarts with the first copy in front at half a width and the second copy one width
		// behind it.
		s1Left = width / 2.0f;
		s2Left = s1Left - width;
		// Puts the strip's bottom edge on `ResourceManager.maxDimension`.
		top = ResourceManager.maxDimension - height;		
	}
	@Override
	public void onPreferenceChanged(String key) {
	}
}
