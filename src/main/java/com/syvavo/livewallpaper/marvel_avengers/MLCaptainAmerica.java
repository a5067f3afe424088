package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Context;
import android.graphics.Canvas;

import com.syvavo.livewallpaper.sound_engine.SoundManager;

import java.util.Random;

/**
 * Represents the Captain America character.
 * <p />
 * This class makes use of the Main Layer class to create the body and the shield.
 *
 */
public class MLCaptainAmerica implements ISprite {
	/** The maximum amount of Y-axis float amplitude. */
	public static final float MAX_FLOAT_AMPLITUDE = 10f;
	/** The minimum amount of Y-axis float amplitude. */
	public static final float MIN_FLOAT_AMPLITUDE = 5f;
	/** Captain America's body X offset. */
	public static final float X_OFFSET = 0.548421f;
	/** Captain America's shield X offset. */
	public static final float X_OFFSET_SHIELD = 0.5610526f;
	/** Captain America's body Y offset. */
	public static final float Y_OFFSET = 160f / 320f;
	/** Captain America's shield Y offset. */
	public static final float Y_OFFSET_SHIELD = 187f / 320f;
	
	/** Main layer for Captain America's shield. */
	public MainLayer shieldLayer;
	/** Main layer for Captain America's body. */
	public MainLayer charLayer;
	/** List of sound clip paths for the character. */
	public String[] soundboardClipFilenames = null;
	/** Model the Character. */
	public CharacterModel characterModel = null;

	/**
	 * Constructor for the Captain America class.
	 * 
	 * @param context the service's context
	 * @param rm the resource manager
	 * @param gen the RNG
	 */
	public MLCaptainAmerica(Context context, ResourceManager rm, Random gen) {
		this.charLayer = new MainLayer(context, rm, gen);
		this.shieldLayer = new MainLayer(context, rm, gen);
		
		// Character id 20 selects this character's model. The clip list is the model's own array
		// reference.
		this.characterModel = ResourceManager.getCharacter(CharacterModel.TYPE_CAPTAIN_AMERICA);
		this.soundboardClipFilenames = this.characterModel.soundboardClipFilenames;
	}
	/**
	 * Loads the bitmaps and sets up the body and shield layers.
	 */
	public void init() {
		this.charLayer.init(this.charLayer.rm.mainCaptainAmericaBitmaps[0], null);
		// The body's float amplitude is chosen within 5 to 10.
		this.charLayer.setFloatAmplitude(MIN_FLOAT_AMPLITUDE, MAX_FLOAT_AMPLITUDE);
		// The shield bitmap is read through charLayer.rm, the same manager passed to both layers.
		this.shieldLayer.init(this.charLayer.rm.mainCaptainAmericaShieldBitmaps[0], null);
		this.charLayer.setOffsets(X_OFFSET, Y_OFFSET);
		this.shieldLayer.setOffsets(X_OFFSET_SHIELD, Y_OFFSET_SHIELD);
		this.shieldLayer.setMovementType(MainLayer.MOVEMENT_TYPE_SLIDE);
		// This must stay after setFloatAmplitude so the shield copies the amplitude already chosen
		// for the body and both move by the same distance.
		this.shieldLayer.verticalAmplitude = this.charLayer.verticalAmplitude;
	}
	/*
	 * (non-Javadoc)
	 * @see com.syvavo.livewallpaper.marvel_avengers.ISprite#draw(android.graphics.Canvas, float)
	 */
	@Override
	public void draw(Canvas c, float xOffset) {
		// The shield is drawn after the body, so it sits on top.
		this.charLayer.draw(c, xOffset);
		this.shieldLayer.draw(c, xOffset);
	}
	/*
	 * (non-Javadoc)
	 * @see com.syvavo.livewallpaper.marvel_avengers.ISprite#update(float)
	 */
	@Override
	public void update(float xOffset) {
		this.charLayer.update(xOffset);
		// This is copied after the body's update so the shield uses this frame's yMovement.
		// Swapping the lines would make the shield trail the body by one frame.
		this.shieldLayer.yMovement = this.charLayer.yMovement;
		this.shieldLayer.update(xOffset);
	}
	/*
	 *  (non-Javadoc)
	 * @see com.syvavo.livewallpaper.marvel_avengers.ISprite#resetPosition(float, float)
	 */
	@Override
	public void resetPosition(float baseLeft, float baseTop) {
		this.charLayer.resetPosition(baseLeft, baseTop);
		this.shieldLayer.resetPosition(baseLeft, baseTop);
	}
	/*
	 *  (non-Javadoc)
	 * @see com.syvavo.livewallpaper.marvel_avengers.ISprite#onPreferenceChanged(java.lang.String)
	 */
	@Override
	public void onPreferenceChanged(String key) {
		this.charLayer.onPreferenceChanged(key);
		this.shieldLayer.onPreferenceChanged(key);
	}
	/**
	 * @return true if the character was within the bounds the bounds of the sprite
	 */
	public boolean isWithinBounds(float x, float y) {
		// Only the body is hit-tested. A touch on the shield alone returns false.
		boolean isWithinBounds = this.charLayer.isWithinBounds(x, y);
		if (isWithinBounds) {
			SoundManager.playSound(this.soundboardClipFilenames[this.characterModel.getRandomSoundIndex()], true, true);
		}
		return isWithinBounds;
	}
}
