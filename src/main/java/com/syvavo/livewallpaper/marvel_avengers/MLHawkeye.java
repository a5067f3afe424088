package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.syvavo.livewallpaper.sound_engine.SoundManager;

import java.util.Random;

/**
 * Represents the Hawkeye character.
 * <p />
 * This class makes use of the Main Layer class to create the body, bow, left eye glow and the right eye highlight. 
 *
 */
public class MLHawkeye implements ISprite {
	/** The maximum amount of X-axis slide for the bow. */
	public static final float MAX_BOW_SLIDE_AMPLITUDE = 5f;
	/** The maximum sliding speed for the bow. */
	public static final float MAX_BOW_SLIDE_SPEED = 8f;
	/** The maximum amount of X-axis zoom. */
	public static final float MAX_SCALE_AMOUNT = 1.05f;
	/** The maximum amount of zooming speed. */
	public static final float MAX_SCALE_SPEED = 0.001f;
	/** The maximum amount of X-axis slide. */
	public static final float MAX_SLIDE_AMPLITUDE = 10f;
	/** The maximum amount of sliding speed. */
	public static final float MAX_SLIDE_SPEED = 3f;
	/** The minimum amount of X-axis slide for the bow. */
	public static final float MIN_BOW_SLIDE_AMPLITUDE = 3f;
	/** The minimum sliding speed for the bow. */
	public static final float MIN_BOW_SLIDE_SPEED = 4f;
	/** The minimum amount of X-axis zoom. */
	public static final float MIN_SCALE_AMOUNT = 0.95f;
	/** The minimum amount of zooming speed. */
	public static final float MIN_SCALE_SPEED = 0.00025f;
	/** The minimum amount of X-axis slide. */
	public static final float MIN_SLIDE_AMPLITUDE = 5f;
	/** The minimum amount of sliding speed. */
	public static final float MIN_SLIDE_SPEED = 1.5f;
	
	/** Hawkeye's body X offset. */
	public static final float X_OFFSET = 0.039473683f;
	/** Hawkeye's bow X offset. */
	public static final float X_OFFSET_BOW = 0.046842106f;
	/** Hawkeye's left eye glow X offset. */
	public static final float X_OFFSET_SUNGLASSES_GLOW = 0.18947369f;
	/** Hawkeye's left eye highlight X offset. */
	public static final float X_OFFSET_SUNGLASSES_HIGHLIGHT = 0.20578948f;
	/** Hawkeye's body Y offset. */
	public static final float Y_OFFSET = 0.4421875f;
	/** Hawkeye's bow Y offset. */
	public static final float Y_OFFSET_BOW = 0.55f;
	/** Hawkeye's left eye glow Y offset. */
	public static final float Y_OFFSET_SUNGLASSES_GLOW = 0.5257813f;
	/** Hawkeye's left eye highlight Y offset. */
	public static final float Y_OFFSET_SUNGLASSES_HIGHLIGHT = 0.5179688f;
	
	private static final float X_OFFSET_MODIFIER = -75f; 
	
	/** Main layer for Hawkeye's body image. */
	public MainLayer charLayer;
	/** Main layer for Hawkeye's eye glow. */
	public MainLayer sunglassesGlowLayer;
	/** Main layer for Hawkeye's eye highlight. */
	public MainLayer sunglassesHighlightLayer;
	/** Main layer for Hawkeye's bow image. */
	public MainLayer bowLayer;
	/** List of sound clip paths for the character. */
	public String[] soundboardClipFilenames = null;
	/** Model the Character. */
	public CharacterModel characterModel = null;
	
	/**
	 * Constructor for the Hawkeye class that initializes and prepares all the required resources.
	 * 
	 * @param context the service's context
	 * @param rm the resource manager
	 * @param gen the RNG
	 */
	public MLHawkeye(Context context, ResourceManager rm, Random gen) {
		this.charLayer = new MainLayer(context, rm, gen);
		this.bowLayer = new MainLayer(context, rm, gen);
		this.sunglassesGlowLayer = new MainLayer(context, rm, gen);
		this.sunglassesHighlightLayer = new MainLayer(context, rm, gen);
		
		// The filter flags are set here in the constructor, before init. setFlags replaces the
		// whole flag set on each paint.
		this.charLayer.paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		this.bowLayer.paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		this.sunglassesGlowLayer.paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		this.sunglassesHighlightLayer.paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		
		// Character id 30 selects this character's model. The clip list is the model's own array
		// reference.
		this.characterModel = ResourceManager.getCharacter(CharacterModel.TYPE_HAWKEYE);
		this.soundboardClipFilenames = this.characterModel.soundboardClipFilenames;
	}
	/**
	 * Loads the bitmaps and sets up the body, bow and sunglasses layers.
	 */
	public void init() {
		this.charLayer.init(this.charLayer.rm.mainHawkeyeBitmaps[0], null);
		// The body's ranges are slide speed 1.5 to 3, slide amplitude 5 to 10, scale 0.95 to 1.05
		// (at most 5% either way) and scale speed 0.00025 to 0.001.
		this.charLayer.setSlideSpeed(MIN_SLIDE_SPEED, MAX_SLIDE_SPEED);
		this.charLayer.setSlideAmplitude(MIN_SLIDE_AMPLITUDE, MAX_SLIDE_AMPLITUDE);
		this.charLayer.setScaleAmount(MIN_SCALE_AMOUNT, MAX_SCALE_AMOUNT);
		this.charLayer.setScaleSpeed(MIN_SCALE_SPEED, MAX_SCALE_SPEED);
		
		// The bow has its own slide ranges, speed 4 to 8 and amplitude 3 to 5, but no scale
		// setters. Its scale comes from the body in update.
		this.bowLayer.init(this.charLayer.rm.mainHawkeyeBow, null);
		this.bowLayer.setSlideSpeed(MIN_BOW_SLIDE_SPEED, MAX_BOW_SLIDE_SPEED);
		this.bowLayer.setSlideAmplitude(MIN_BOW_SLIDE_AMPLITUDE, MAX_BOW_SLIDE_AMPLITUDE);
		
		// The glow and highlight bitmaps go in the second slot with the first left null, the same
		// pattern as the Iron Man palm blast.
		this.sunglassesGlowLayer.init(null, this.charLayer.rm.mainHawkeyeSunglassesGlow);
		this.sunglassesHighlightLayer.init(null, this.charLayer.rm.mainHawkeyeSunglassesHighlight);
		
		this.charLayer.setOffsets(X_OFFSET, Y_OFFSET);
		this.bowLayer.setOffsets(X_OFFSET_BOW, Y_OFFSET_BOW);
		this.sunglassesGlowLayer.setOffsets(X_OFFSET_SUNGLASSES_GLOW, Y_OFFSET_SUNGLASSES_GLOW);
		this.sunglassesHighlightLayer.setOffsets(X_OFFSET_SUNGLASSES_HIGHLIGHT, Y_OFFSET_SUNGLASSES_HIGHLIGHT);
		this.bowLayer.setMovementType(MainLayer.MOVEMENT_TYPE_SLIDE);
	}
	/*
	 * (non-Javadoc)
	 * @see com.syvavo.livewallpaper.marvel_avengers.ISprite#draw(android.graphics.Canvas, float)
	 */
	@Override
	public void draw(Canvas c, float xOffset) {
		// Draw order is body, bow, glow, highlight. Each later layer paints over the earlier ones.
		this.charLayer.draw(c, xOffset);
		this.bowLayer.draw(c, xOffset);
		this.sunglassesGlowLayer.draw(c, xOffset);
		this.sunglassesHighlightLayer.draw(c, xOffset);
	}
	/*
	 * (non-Javadoc)
	 * @see com.syvavo.livewallpaper.marvel_avengers.ISprite#update(float)
	 */
	@Override
	public void update(float xOffset) {
		// The body must update first. The three overlay layers then copy its fresh scaleValue,
		// scale centre and xMovement, so they scale around the body's centre and slide with it in
		// the same frame.
		this.charLayer.update(xOffset);
		// The bow's scale and centre are set before its own update so this frame uses them.
		this.bowLayer.scaleValue = this.charLayer.scaleValue;
		this.bowLayer.setScaleCenter(this.charLayer.getCenterX(), this.charLayer.getCenterY());
		this.bowLayer.xMovement = this.charLayer.xMovement;
		this.bowLayer.update(xOffset);
		// The glow follows the body exactly like the bow.
		this.sunglassesGlowLayer.scaleValue = this.charLayer.scaleValue;
		this.sunglassesGlowLayer.setScaleCenter(this.charLayer.getCenterX(), this.charLayer.getCenterY());
		this.sunglassesGlowLayer.xMovement = this.charLayer.xMovement;
		this.sunglassesGlowLayer.update(xOffset);
		// The highlight follows the body exactly like the bow.
		this.sunglassesHighlightLayer.scaleValue = this.charLayer.scaleValue;
		this.sunglassesHighlightLayer.setScaleCenter(this.charLayer.getCenterX(), this.charLayer.getCenterY());
		this.sunglassesHighlightLayer.xMovement = this.charLayer.xMovement;
		this.sunglassesHighlightLayer.update(xOffset);
	}
	/*
	 *  (non-Javadoc)
	 * @see com.syvavo.livewallpaper.marvel_avengers.ISprite#resetPosition(float, float)
	 */
	@Override
	public void resetPosition(float baseLeft, float baseTop) {
		this.charLayer.resetPosition(baseLeft, baseTop);
		this.bowLayer.resetPosition(baseLeft, baseTop);
		this.sunglassesGlowLayer.resetPosition(baseLeft, baseTop);
		this.sunglassesHighlightLayer.resetPosition(baseLeft, baseTop);
	}
	/*
	 *  (non-Javadoc)
	 * @see com.syvavo.livewallpaper.marvel_avengers.ISprite#onPreferenceChanged(java.lang.String)
	 */
	@Override
	public void onPreferenceChanged(String key) {
		this.charLayer.onPreferenceChanged(key);
		this.bowLayer.onPreferenceChanged(key);
		this.sunglassesGlowLayer.onPreferenceChanged(key);
		this.sunglassesHighlightLayer.onPreferenceChanged(key);
	}	
	/**
	 * @return true if the character was within the bounds the bounds of the sprite
	 */
	public boolean isWithinBounds(float x, float y) {

		// Only the body is hit-tested. Touches on the bow or sunglasses layers alone return false.
		boolean isWithinBounds = this.charLayer.isWithinBounds(x, y);
		if (isWithinBounds) {
			SoundManager.playSound(this.soundboardClipFilenames[this.characterModel.getRandomSoundIndex()], true, true);
		}

		return isWithinBounds;
	}
}
