package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.syvavo.livewallpaper.sound_engine.SoundManager;

import java.util.Random;

/**
 * Represents The Hulk character.
 * <p />
 * This class makes use of the Main Layer class to create the Hulk's body, head, legs, and shirts.
 *
 */
public class MLTheHulk implements ISprite {
	/** The maximum rotation speed. */
	public static final float MAX_ROT_SPEED = 2f;
	/** The maximum amount of X-axis scale. */
	public static final float MAX_SCALE_AMOUNT = 1.075f;
	/** The maximum amount of zooming speed. */
	public static final float MAX_SCALE_SPEED = 0.001f;
	/** The maximum amount of X-axis slide. */
	public static final float MAX_SLIDE_AMPLITUDE = 10f;
	/** The minimum rotation speed, also used as the sliding speed. */
	public static final float MIN_ROT_SPEED = 5f;
	/** The minimum amount of X-axis scale. */
	public static final float MIN_SCALE_AMOUNT = 1f;
	/** The minimum amount of zooming speed. */
	public static final float MIN_SCALE_SPEED = 0.00025f;
	/** The minimum amount of X-axis slide. */
	public static final float MIN_SLIDE_AMPLITUDE = 2.25f;
	/** The hulk's body X offset. */
	public static final float X_OFFSET = 0.34210527f;
	/** The hulk's cloth inner X offset. */
	public static final float X_OFFSET_CLOTH_INNER = 0.54473686f;	
	/** The hulk's cloth outer X offset. */
	public static final float X_OFFSET_CLOTH_OUTER = 0.6210526f;
	/** The hulk's fist X offset. */
	public static final float X_OFFSET_FIST = 0.36736843f;
	/** The hulk's head X offset. */
	public static final float X_OFFSET_HEAD = 0.53157896f;
	/** The hulk's legs X offset. */
	public static final float X_OFFSET_LEGS = 0.34210527f;
	/** The hulk's body Y offset. */
	public static final float Y_OFFSET = 0.2546875f;
	/** The hulk's cloth inner Y offset. */
	public static final float Y_OFFSET_CLOTH_INNER = 0.821875f;	
	/** The hulk's cloth outer Y offset. */
	public static final float Y_OFFSET_CLOTH_OUTER = 0.7007812f;
	/** The hulk's fist Y offset. */
	public static final float Y_OFFSET_FIST = 0.7734375f;
	/** The hulk's head Y offset. */
	public static final float Y_OFFSET_HEAD = 0.434375f;
	/** The hulk's legs Y offset. */
	public static final float Y_OFFSET_LEGS = 0.6617187f;
	
	/** The hulk's cloth inner Z rotation offset - x. */
	public static final float X_ROT_OFFSET_CLOTH_INNER = 0.69565217391304347826086956521739f;	
	/** The hulk's cloth outer Z rotation offset - x. */
	public static final float X_ROT_OFFSET_CLOTH_OUTER = 1f/4f;
	/** The hulk's cloth inner Z rotation offset - y. */
	public static final float Y_ROT_OFFSET_CLOTH_INNER = 2f/15f;	
	/** The hulk's cloth outer Z rotation offset - y. */
	public static final float Y_ROT_OFFSET_CLOTH_OUTER = 5f/9f;

	/** List of sound clip paths for the character. */
	public String[] soundboardClipFilenames = null;
	/** Model the Character. */
	public CharacterModel characterModel = null;
	/** Main layer for The Hulk's body image. */
	public MainLayer charLayer;

	/** Main layer for The Hulk's head. */
	public MainLayer headLayer;
	/** Main layer for The Hulk's legs. */
	public MainLayer legsLayer;
	/** Main layer for The Hulk's inner cloth. */
	public MainLayer clothInnerSprite;
	/** Main layer for The Hulk's outer cloth. */
	public MainLayer clothOuterSprite;
	
	/**
	 * Constructor for the Hulk class that initializes and prepares all the required resources.
	 * 
	 * @param context the service's context
	 * @param rm the resource manager
	 * @param gen the RNG
	 */
	public MLTheHulk(Context context, ResourceManager rm, Random gen) {
		this.charLayer = new MainLayer(context, rm, gen);
		this.headLayer = new MainLayer(context, rm, gen);
		this.legsLayer = new MainLayer(context, rm, gen);
		this.clothInnerSprite = new MainLayer(context, rm, gen);
		this.clothOuterSprite = new MainLayer(context, rm, gen);
		
		// Character id 40 selects this character's model. The clip list is the model's own array
		// reference.
		this.characterModel = ResourceManager.getCharacter(CharacterModel.TYPE_THE_HULK);
		this.soundboardClipFilenames = this.characterModel.soundboardClipFilenames;
	}
	/**
	 * Loads the bitmaps and sets up the body, head, legs and cloth layers.
	 */
	public void init() {
		this.charLayer.init(this.charLayer.rm.mainTheHulkBitmaps[0], null);
		this.charLayer.shouldDrawNormalTwice = true;
		// Passing one value as both bounds pins the slide speed at 5.
		this.charLayer.setSlideSpeed(MIN_ROT_SPEED, MIN_ROT_SPEED);
		// The amplitude is likewise pinned at 2.25 by using the same value for both bounds.
		this.charLayer.setSlideAmplitude(MIN_SLIDE_AMPLITUDE, MIN_SLIDE_AMPLITUDE);
		// Scale ranges from 1 to 1.075 and speed from 0.00025 to 0.001, so the body grows by at
		// most 7.5% and never goes below 1.
		this.charLayer.setScaleAmount(MIN_SCALE_AMOUNT, MAX_SCALE_AMOUNT);
		this.charLayer.setScaleSpeed(MIN_SCALE_SPEED, MAX_SCALE_SPEED);
		this.headLayer.init(this.charLayer.rm.mainTheHulkHead, null);
		this.legsLayer.init(this.charLayer.rm.mainTheHulkLegs, null);
		this.clothInnerSprite.init(this.charLayer.rm.mainTheHulkClothInner, null);
		this.clothOuterSprite.init(this.charLayer.rm.mainTheHulkClothOuter, null);
		// Each part has its own offsets. Head, legs and the cloth pieces get no slide or scale
		// settings of their own.
		this.charLayer.setOffsets(X_OFFSET, Y_OFFSET);
		this.headLayer.setOffsets(X_OFFSET_HEAD, Y_OFFSET_HEAD);
		this.legsLayer.setOffsets(X_OFFSET_LEGS, Y_OFFSET_LEGS);
		this.clothInnerSprite.setOffsets(X_OFFSET_CLOTH_INNER, Y_OFFSET_CLOTH_INNER);
		this.clothOuterSprite.setOffsets(X_OFFSET_CLOTH_OUTER, Y_OFFSET_CLOTH_OUTER);
		this.charLayer.setMovementType(MainLayer.MOVEMENT_TYPE_BODY_ROTATE);
		// Only the two cloth layers get a layer type and a rotation pivot.
		this.clothInnerSprite.setLayerType(MainLayer.TYPE_HU_CLOTH_INNER);
		this.clothOuterSprite.setLayerType(MainLayer.TYPE_HU_CLOTH_OUTER);
		// The pivot offsets are given as fractions, for example the outer cloth at 1/4 across and
		// 5/9 down.
		this.clothInnerSprite.setCenterRotOffset(X_ROT_OFFSET_CLOTH_INNER, Y_ROT_OFFSET_CLOTH_INNER);
		this.clothOuterSprite.setCenterRotOffset(X_ROT_OFFSET_CLOTH_OUTER, Y_ROT_OFFSET_CLOTH_OUTER);
		// The flags are set after init, unlike Hawkeye, which sets them in its constructor. Head
		// and legs keep whatever flags their paints already have. setFlags replaces the whole flag
		// set.
		this.charLayer.paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		this.clothInnerSprite.paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		this.clothOuterSprite.paint.setFlags(Paint.FILTER_BITMAP_FLAG);
	}
	/*
	 * (non-Javadoc)
	 * @see com.syvavo.livewallpaper.marvel_avengers.ISprite#draw(android.graphics.Canvas, float)
	 */
	@Override
	public void draw(Canvas c, float xOffset) {
		// Paint order runs back to front: both cloth pieces first, then legs, body and head.
		// Reordering these calls changes which parts overlap.
		this.clothInnerSprite.draw(c, xOffset);
		this.clothOuterSprite.draw(c, xOffset);
		this.legsLayer.draw(c, xOffset);
		this.charLayer.draw(c, xOffset);
		this.headLayer.draw(c, xOffset);
	}
	/*
	 * (non-Javadoc)
	 * @see com.syvavo.livewallpaper.marvel_avengers.ISprite#update(float)
	 */
	@Override
	public void update(float xOffset) {
		// Each layer updates on its own. No values are copied from the body to the other parts,
		// unlike the Hawkeye and Iron Man overlays.
		this.charLayer.update(xOffset);
		this.headLayer.update(xOffset);
		this.legsLayer.update(xOffset);
		this.clothInnerSprite.update(xOffset);
		this.clothOuterSprite.update(xOffset);
	}
	/*
	 *  (non-Javadoc)
	 * @see com.syvavo.livewallpaper.marvel_avengers.ISprite#resetPosition(float, float)
	 */
	@Override
	public void resetPosition(float baseLeft, float baseTop) {
		this.charLayer.resetPosition(baseLeft, baseTop);
		this.headLayer.resetPosition(baseLeft, baseTop);
		this.legsLayer.resetPosition(baseLeft, baseTop);
		this.clothInnerSprite.resetPosition(baseLeft, baseTop);
		this.clothOuterSprite.resetPosition(baseLeft, baseTop);
	}
	/*
	 *  (non-Javadoc)
	 * @see com.syvavo.livewallpaper.marvel_avengers.ISprite#onPreferenceChanged(java.lang.String)
	 */
	@Override
	public void onPreferenceChanged(String key) {
		this.charLayer.onPreferenceChanged(key);
		this.headLayer.onPreferenceChanged(key);
		this.legsLayer.onPreferenceChanged(key);
		this.clothInnerSprite.onPreferenceChanged(key);
		this.clothOuterSprite.onPreferenceChanged(key);
	}
	/**
	 * @return true if the character was within the bounds the bounds of the sprite
	 */
	public boolean isWithinBounds(float x, float y) {

		// Only the body is hit-tested. Touches on the head, legs or cloth alone return false.
		boolean isWithinBounds = this.charLayer.isWithinBounds(x, y);
		if (isWithinBounds) {
			SoundManager.playSound(this.soundboardClipFilenames[this.characterModel.getRandomSoundIndex()], true, true);
		}

		return isWithinBounds;
	}
}
