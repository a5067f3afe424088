package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Context;
import android.graphics.Canvas;

import com.syvavo.livewallpaper.sound_engine.SoundManager;

import java.util.Random;

/**
 * Represents the Iron Man character.
 * <p />
 * This class makes use of the Main Layer class to create the body, white suit, and the repulsor beam. 
 * <p />
 * This class also makes use of the Color-Slider technique for the repulser beam's flashing beam.
 *
 */
public class MLIronMan implements ISprite {
	/** The maximum color slider duration. */
	public static final int MAX_FADE_DURATION = 600;
	/** The maximum amount of Y-axis float amplitude. */
	public static final float MAX_FLOAT_AMPLITUDE = 20f;
	/** The maximum amount of delay between color sliders. */
	public static final int MAX_NEXT_FADE_DELAY = 1500;
	/** The minimum color slider duration. */
	public static final int MIN_FADE_DURATION = 350;
	/** The minimum amount of Y-axis float amplitude. */
	public static final float MIN_FLOAT_AMPLITUDE = 10f;
	/** The minimum amount of delay between color sliders. */
	public static final int MIN_NEXT_FADE_DELAY = 750;

	/** Iron Man armor X offset. */
	public static final float X_OFFSET = 0.62842107f;
	/** Iron Man repulsor X offset. */
	public static final float X_OFFSET_PALM_BLAST = 0.8442105f;
	/** Iron Man armor Y offset. */
	public static final float Y_OFFSET = 0.1609375f;
	/** Iron Man repulsor Y offset. */
	public static final float Y_OFFSET_PALM_BLAST = 0.1609375f;
	
	/** List of sound clip paths for the character. */
	public String[] soundboardClipFilenames = null;
	/** Model the Character. */
	public CharacterModel characterModel = null;
	/** Main layer for Iron Man's body image. */
	public MainLayer charLayer;
	/** Main layer for Iron Man's palm. */
	public MainLayer palmBlastLayer;
	
	/**
	 * Constructor for the Iron Man class.
	 * 
	 * @param context the service's context
	 * @param rm the resource manager
	 * @param gen the RNG
	 */
	public MLIronMan(Context context, ResourceManager rm, Random gen) {
		this.charLayer = new MainLayer(context, rm, gen);
		this.palmBlastLayer = new MainLayer(context, rm, gen);
		
		// Character id 50 selects this character's model. The clip list is the model's own array
		// reference.
		this.characterModel = ResourceManager.getCharacter(CharacterModel.TYPE_IRON_MAN);
		this.soundboardClipFilenames = this.characterModel.soundboardClipFilenames;
	}
	/**
	 * Loads the bitmaps and sets up the body and palm blast layers.
	 */
	public void init() {
		// The body takes both slots from mainIronManBitmaps, so that array needs at least two
		// entries.
		this.charLayer.init(this.charLayer.rm.mainIronManBitmaps[0], this.charLayer.rm.mainIronManBitmaps[1]);
		// The palm blast uses only the second slot, and its first slot is null.
		this.palmBlastLayer.init(null, this.charLayer.rm.mainIronManPalmBlast);
		// The float amplitude is chosen within 10 to 20 and is set only on the body.
		this.charLayer.setFloatAmplitude(MIN_FLOAT_AMPLITUDE, MAX_FLOAT_AMPLITUDE);
		this.charLayer.setOffsets(X_OFFSET, Y_OFFSET);
		this.charLayer.setMovementType(MainLayer.MOVEMENT_TYPE_FLOAT);
		// The fade duration is 350 to 600 and the delay between fades is 750 to 1500, both in the
		// same units. One fade plus its delay therefore spans 1100 to 2100.
		this.palmBlastLayer.setFadeDuration(MIN_FADE_DURATION, MAX_FADE_DURATION);
		this.palmBlastLayer.setNextFadeDelay(MIN_NEXT_FADE_DELAY, MAX_NEXT_FADE_DELAY);
		this.palmBlastLayer.setOffsets(X_OFFSET_PALM_BLAST, Y_OFFSET_PALM_BLAST);
	}
	/*
	 * (non-Javadoc)
	 * @see com.syvavo.livewallpaper.marvel_avengers.ISprite#draw(android.graphics.Canvas, float)
	 */
	@Override
	public void draw(Canvas c, float xOffset) {
		this.charLayer.draw(c, xOffset);
		// The blast is drawn after the body, so it appears on top.
		this.palmBlastLayer.draw(c, xOffset);
	}
	/*
	 * (non-Javadoc)
	 * @see com.syvavo.livewallpaper.marvel_avengers.ISprite#update(float)
	 */
	@Override
	public void update(float xOffset) {
		this.charLayer.update(xOffset);
		// This is copied after the body's update so the blast rides the body's current vertical
		// offset. Reversing the order makes it lag one frame.
		this.palmBlastLayer.yMovement = this.charLayer.yMovement;
		this.palmBlastLayer.update(xOffset);
	}
	/*
	 *  (non-Javadoc)
	 * @see com.syvavo.livewallpaper.marvel_avengers.ISprite#resetPosition(float, float)
	 */
	@Override
	public void resetPosition(float baseLeft, float baseTop) {
		this.charLayer.resetPosition(baseLeft, baseTop);
		this.palmBlastLayer.resetPosition(baseLeft, baseTop);
	}
	/*
	 *  (non-Javadoc)
	 * @see com.syvavo.livewallpaper.marvel_avengers.ISprite#onPreferenceChanged(java.lang.String)
	 */
	@Override
	public void onPreferenceChanged(String key) {
		this.charLayer.onPreferenceChanged(key);
		this.palmBlastLayer.onPreferenceChanged(key);
	}	
	/**
	 * @return true if the character was within the bounds the bounds of the sprite
	 */
	public boolean isWithinBounds(float x, float y) {

		// Only the body is hit-tested. A touch on the blast alone returns false.
		boolean isWithinBounds = this.charLayer.isWithinBounds(x, y);
		if (isWithinBounds) {
			SoundManager.playSound(this.soundboardClipFilenames[this.characterModel.getRandomSoundIndex()], true, true);
		}

		return isWithinBounds;
	}
}
