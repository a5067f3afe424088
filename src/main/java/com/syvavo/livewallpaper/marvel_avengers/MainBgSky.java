/*
 * Scrolls one sky bitmap horizontally by drawing it twice, with the trailing copy exactly one
 * bitmap width behind the leader. When the leader passes that width, the roles swap. init must run
 * before resetPosition, since both use width. draw calls update itself, so each visible frame
 * advances the sky.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

/**
 * Scrolling sky. Performance is taken care of by having a large bitmap and
 * scrolling it continuously, so there is very little actual rendering.
 */
public class MainBgSky extends Sprite {

	Paint paint1 = new Paint();
	Paint paint2 = new Paint();

	int currentLead = SKY_1;

	private final static int ALPHA = 255;

	private final static int SKY_1 = 0;
	private final static int SKY_2 = 1;

	float xSpeed;
	float s1Left;
	float s2Left;
	
	private static final boolean DEBUG_FOG = false;

	public MainBgSky(Context context, ResourceManager rm, Random gen) {
		super(context, rm, gen);
		this.rm = rm;
		animated = false;
		allowSlowRunning = false;
		// The sky moves xSpeed * drawDelay per update, scaled by the resource scale factor.
		xSpeed = ResourceManager.scaleDownTo * 4.0f;
		this.visible = true;
		paint1.setAlpha(ALPHA);
		paint2.setAlpha(ALPHA);
		handleDebug();
	}

	public void init() {
		width = rm.mainBgSky.getWidth();
		height = rm.mainBgSky.getHeight();
	}
	
	private void handleDebug() {
	}

	@Override
	public void draw(Canvas c, float xOffset) {
		if (visible) {
			update(xOffset);
			c.drawBitmap(rm.mainBgSky, s1Left + xOffset, top, paint1);
			c.drawBitmap(rm.mainBgSky, s2Left + xOffset, top, paint2);
		}
	}

	@Override
	public void update(float xOffset) {
		super.update(xOffset);

		// The two copies leapfrog each other so the sky wraps seamlessly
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
	}

	@Override
	public void resetPosition(float newX, float newY) {
		currentLead = SKY_1;
		s1Left = newX;
		// The second copy starts one width left of the first to fill the gap as they scroll right.
		s2Left = s1Left - width;
		
		top = 0;
	}

	@Override
	public void onPreferenceChanged(String key) {

	}

}
