/*
 * Frame-by-frame bitmap sprite. init supplies the frames, and an optional index order replays them
 * in a custom sequence. The inherited update loops the animation because onAnimationEnd resets the
 * index to 0.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.animation.Animation;

import java.util.Random;

public class AnimatedSpriteImpl extends AnimatedSprite {

	public Bitmap[] bitmaps;
	public int[] animationIndexOrder;
	public float xOffset;
	public float yOffset;
	
	public AnimatedSpriteImpl(Context context, ResourceManager rm, Random gen) {
		super(context, rm, gen);
		
		animationIndexOrder = null;
		// Float.MIN_VALUE marks the offsets as unset, so resetPosition leaves left and top alone
		// until setOffsets is called.
		xOffset = Float.MIN_VALUE;
		yOffset = Float.MIN_VALUE;
		
		animated = true;
	}

	public void init(Bitmap[] bitmaps) {
		this.bitmaps = bitmaps;
		
		width = bitmaps[0].getWidth();
		height = bitmaps[0].getHeight();
		
		numFrames = bitmaps.length;
	}
	
	public void setAnimationIndexOrder(int[] animationOrder) {
		this.animationIndexOrder = animationOrder;
		// Replaces the frame count set by init, so call it after init; each entry must be a valid
		// index into bitmaps.
		numFrames = animationOrder.length;
	}
	
	@Override
	public void draw(Canvas c, float xOffset) {
		if (animationIndexOrder != null) {
			c.drawBitmap(bitmaps[animationIndexOrder[index]], getLeftX(), getTopY(), paint);
		}
		else {
			c.drawBitmap(bitmaps[index], getLeftX(), getTopY(), paint);
		}
	}
	
	@Override
	public void update(float xOffset) {
		super.update(xOffset);
	}
	
	@Override
	public void onPreferenceChanged(String key) {
	}

	public void setOffsets(float xOffset, float yOffset) {
		this.xOffset = xOffset;
		this.yOffset = yOffset;
	}
	
	@Override
	public void resetPosition(float parentLeft, float parentTop) {
		baseLeft = parentLeft;
		baseTop = parentTop;
		
		if (xOffset != Float.MIN_VALUE) {
			// Offsets are fractions of the scaled background: with a width of 1000 and an xOffset
			// of 0.25, left becomes 250.
			left = ResourceManager.SCALED_BG_WIDTH * xOffset;
			top = ResourceManager.SCALED_BG_HEIGHT * yOffset;
		}
	}
	
	@Override
	public void onAnimationNextFrame() {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		index = 0;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

}
