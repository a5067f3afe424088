package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.syvavo.livewallpaper.sound_engine.SoundManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Represents the black widow character.
 * <p />
 * This class makes use of the Main Layer class to create the body and the hair.
 *
 */
public class MLBlackWidow implements ISprite {
	/** The amount of hair sprites to create. */
	public static final int NUM_HAIR_SPRITES = 2;
	/** The black widow body's X offset. */
	public static final float X_OFFSET = 0f;
	/** The hair sprites' X offset. */
	public static final float X_OFFSET_HAIR = 0.14578947f;
	/** The black widow body's Y offset. */
	public static final float Y_OFFSET = 114f / 320f;
	/** The hair sprites' Y offset. */
	public static final float Y_OFFSET_HAIR = 0.3890625f;

	private static final float Y_OFFSET_MODIFIER = 35f;
	
	/** List of sound clip paths for the character. */
	public String[] soundboardClipFilenames = null;
	/** Model the Character. */
	public CharacterModel characterModel = null;
	/** Main layer for the black widow body image. */
	public MainLayer charLayer;
	/** Main layer list for the black widow hair images. */
	public List<MainLayer> hairSprites;
	
	/**
	 * Constructor for the black widow class.
	 * 
	 * @param context the service's context
	 * @param rm the resource manager
	 * @param gen the RNG
	 */
	public MLBlackWidow(Context context, ResourceManager rm, Random gen) {
		// The body and both hair layers share one resource manager, context and random generator.
		this.charLayer = new MainLayer(context, rm, gen);
		this.hairSprites = new ArrayList<MainLayer>();
		for (int i = 0; i < NUM_HAIR_SPRITES; i++) {
			MainLayer hairSprite = new MainLayer(context, rm, gen);
			this.hairSprites.add(hairSprite);
		}
		
		// Character id 10 selects this character's model. The clip list is the model's own array
		// reference, not a copy.
		this.characterModel = ResourceManager.getCharacter(CharacterModel.TYPE_BLACK_WIDOW);
		this.soundboardClipFilenames = this.characterModel.soundboardClipFilenames;
	}
	/**
	 * Loads the bitmaps and sets up the body and hair layers.
	 */
	public void init() {
		// init reads bitmaps through charLayer.rm, so the resource manager's bitmaps must be
		// loaded before this runs. Only the first slot gets a bitmap; the second stays null.
		this.charLayer.init(this.charLayer.rm.mainBlackWidowBitmaps[0], null);
		this.charLayer.setOffsets(X_OFFSET, Y_OFFSET);
		
		for (int i = 0; i < NUM_HAIR_SPRITES; i++) {
			MainLayer hairSprite = this.hairSprites.get(i);
			
			// Both hair layers get the same bitmap, offsets and settings.
			hairSprite.init(this.charLayer.rm.mainBlackWidowHair, null);
			// Paint.setFlags replaces the paint's whole flag set, so any flags set earlier on this
			// paint are cleared.
			hairSprite.paint.setFlags(Paint.FILTER_BITMAP_FLAG);
			hairSprite.setOffsets(X_OFFSET_HAIR, Y_OFFSET_HAIR);	
			hairSprite.setLayerType(MainLayer.TYPE_BW_HAIR);
		}
	}
	/*
	 * (non-Javadoc)
	 * @see com.syvavo.livewallpaper.marvel_avengers.ISprite#draw(android.graphics.Canvas, float)
	 */
	@Override
	public void draw(Canvas c, float xOffset) {
		// The body is drawn first so the hair layers paint over it.
		this.charLayer.draw(c, xOffset);
		
		for (int i = 0; i < NUM_HAIR_SPRITES; i++) {
			MainLayer hairSprite = this.hairSprites.get(i);
			
			hairSprite.draw(c, xOffset);
		}
	}
	/*
	 * (non-Javadoc)
	 * @see com.syvavo.livewallpaper.marvel_avengers.ISprite#update(float)
	 */
	@Override
	public void update(float xOffset) {
		this.charLayer.update(xOffset);
		
		for (int i = 0; i < NUM_HAIR_SPRITES; i++) {
			MainLayer hairSprite = this.hairSprites.get(i);
			
			hairSprite.update(xOffset);
		}
	}
	/*
	 *  (non-Javadoc)
	 * @see com.syvavo.livewallpaper.marvel_avengers.ISprite#resetPosition(float, float)
	 */
	@Override
	public void resetPosition(float baseLeft, float baseTop) {
		this.charLayer.resetPosition(baseLeft, baseTop);
		
		for (int i = 0; i < NUM_HAIR_SPRITES; i++) {
			MainLayer hairSprite = this.hairSprites.get(i);
			
			hairSprite.resetPosition(baseLeft, baseTop);
		}
	}
	/*
	 *  (non-Javadoc)
	 * @see com.syvavo.livewallpaper.marvel_avengers.ISprite#onPreferenceChanged(java.lang.String)
	 */
	@Override
	public void onPreferenceChanged(String key) {
		this.charLayer.onPreferenceChanged(key);
		
		for (int i = 0; i < NUM_HAIR_SPRITES; i++) {
			MainLayer hairSprite = this.hairSprites.get(i);
			
			hairSprite.onPreferenceChanged(key);
		}
	}
	/**
	 * @return true if the character was within the bounds the bounds of the sprite
	 */
	public boolean isWithinBounds(float x, float y) {

		// Only the body layer is hit-tested, so a touch that lands on the hair alone plays nothing
		// and returns false.
		boolean isWithinBounds = this.charLayer.isWithinBounds(x, y);
		if (isWithinBounds) {
			// getRandomSoundIndex must return an index inside soundboardClipFilenames, or this
			// throws on every hit.
			SoundManager.playSound(this.soundboardClipFilenames[this.characterModel.getRandomSoundIndex()], true, true);
		}
		return isWithinBounds;
	}
}
