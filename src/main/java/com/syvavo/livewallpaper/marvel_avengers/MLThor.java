/*
 * Groups a Thor body layer, a hammer layer and one shine layer per entry in X_OFFSETS_SHINE into a
 * single sprite that the main layer can treat like any other ISprite. The constructor builds the
 * layers and looks up Thor's character model. init must run before draw or update, because that is
 * where each layer gets its bitmap, offset and paint setup. Each update drives the body first and
 * copies its yMovement into the hammer and shines so they all move together. Only a touch on the
 * body layer counts, and a hit plays a random soundboard clip.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.syvavo.livewallpaper.sound_engine.SoundManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The main layer Thor sprite is actually a group of bitmaps (Thor, the hammer and shine highlights) all animated together.
 * Adhere to the ISprite interface so that it can be used on par with the other main layer sprites.
 */
public class MLThor implements ISprite {
	
	/**
	 * Fractional offsets handed to setOffsets for the body and hammer layers.
	 */
	public final static float X_OFFSET = 0.18f;
	public final static float Y_OFFSET = 0.1828125f;
	public final static float X_OFFSET_HAMMER = 0.24421053f;
	public final static float Y_OFFSET_HAMMER = 0.18125f;
	/**
	 * X and Y shine offsets pair up by index, so both arrays must keep the same length because
	 * SHINE_COUNT comes from the X array alone but also indexes the Y array.
	 */
	public final static float[] X_OFFSETS_SHINE = new float[] {0.33368421f, 0.38f, 0.33315789f, 0.38421053f, 0.32947367f, 0.37894738f};
	public final static float[] Y_OFFSETS_SHINE = new float[] {0.384375f, 0.39140624f, 0.4531250f, 0.4609375f, 0.53046876f, 0.5289062f};
	/** Amplitude for bob on the y-axis*/
	public final static float MIN_FLOAT_AMPLITUDE = 15;
	/**
	 * These bounds are passed only to the body's setFloatAmplitude; the other layers follow the
	 * body's motion through copied values.
	 */
	public final static float MAX_FLOAT_AMPLITUDE = 30;
	
	public final static int SHINE_COUNT = X_OFFSETS_SHINE.length;

	/** Character model with metadata for Thor */
	public CharacterModel characterModel = null;
	
	/** Base layer*/
	public MainLayer charLayer;
	/** Hammer*/
	public MainLayer hammerSprite;
	/** Shine highlights drawn over the character */
	public List<MainLayer> shineSprites;
	
	/** Sound clips played when the character is touched */
	public String soundboardClipFilenames[] = null;
	
	public MLThor(Context context, ResourceManager rm, Random gen) {
		charLayer = new MainLayer(context, rm, gen);
		
		hammerSprite = new MainLayer(context, rm, gen);
		// Special shine sprites
		shineSprites = new ArrayList<MainLayer>();
		// Each shine layer is created here, but it has no bitmap until init.
		for (int i=0; i<SHINE_COUNT; i++) {
			MainLayer shineSprite = new MainLayer(context, rm, gen);
			shineSprites.add(shineSprite);
		}
		
		// The soundboard array is taken from the static character lookup, and isWithinBounds
		// indexes it with the model's random sound index.
		characterModel = ResourceManager.getCharacter(CharacterModel.TYPE_THOR);
		soundboardClipFilenames = characterModel.soundboardClipFilenames;
	}
	
	public void init() {
		// The body passes its bitmap as the first init argument, while the hammer and shines pass
		// null there and give theirs as the second.
		charLayer.init(charLayer.rm.mainThorBitmaps[0], null);
		charLayer.setFloatAmplitude(MIN_FLOAT_AMPLITUDE, MAX_FLOAT_AMPLITUDE);
		
		hammerSprite.init(null, charLayer.rm.mainThorHammer);
		
		charLayer.setOffsets(X_OFFSET, Y_OFFSET);
		hammerSprite.setOffsets(X_OFFSET_HAMMER, Y_OFFSET_HAMMER);
		
		for (int i=0; i<SHINE_COUNT; i++) {
			MainLayer shineSprite = shineSprites.get(i);
			shineSprite.init(null, charLayer.rm.mainThorShine);
			shineSprite.paintLight.setFlags(Paint.FILTER_BITMAP_FLAG);
			shineSprite.setOffsets(X_OFFSETS_SHINE[i], Y_OFFSETS_SHINE[i]);
			shineSprite.setLayerType(MainLayer.TYPE_TH_SHINE);
		}
		// Only the hammer takes the body's verticalAmplitude, and it reads the value as it stands
		// at the end of init; the shines never receive it.
		hammerSprite.verticalAmplitude = charLayer.verticalAmplitude;
	}
	
	@Override
	public void draw(Canvas c, float xOffset) {
		// Layers paint in this order, so the hammer covers the body and the shines cover both.
		charLayer.draw(c, xOffset);
		hammerSprite.draw(c, xOffset);
		
		for (int i=0; i<SHINE_COUNT; i++) {
			MainLayer shineSprite = shineSprites.get(i);
			shineSprite.draw(c, xOffset);
		}
	}
	
	@Override
	public void update(float xOffset) {
		charLayer.update(xOffset);
		// The body must update first so the yMovement copied here belongs to this frame; otherwise
		// the hammer and shines would trail the body by one frame.
		hammerSprite.yMovement = charLayer.yMovement;
		hammerSprite.update(xOffset);
		
		for (int i=0; i<SHINE_COUNT; i++) {
			MainLayer shineSprite = shineSprites.get(i);
			shineSprite.yMovement = charLayer.yMovement;
			shineSprite.update(xOffset);
		}

	}
	
	@Override
	public void resetPosition(float newX, float newY) {
		charLayer.resetPosition(newX, newY);
		// Every layer gets the same position, and their separate offsets keep them apart.
		hammerSprite.resetPosition(newX, newY);
		
		for (int i=0; i<SHINE_COUNT; i++) {
			MainLayer shineSprite = shineSprites.get(i);
			shineSprite.resetPosition(newX, newY);
		}
	}
	
	@Override
	public void onPreferenceChanged(String key) {
		charLayer.onPreferenceChanged(key);
		hammerSprite.onPreferenceChanged(key);
		
		for (int i=0; i<SHINE_COUNT; i++) {
			MainLayer shineSprite = shineSprites.get(i);
			shineSprite.onPreferenceChanged(key);
		}
	}
	
	public boolean isWithinBounds(float x, float y) {
		// Only the body's area counts as a hit, so touches on the hammer or shines alone play
		// nothing and return false.
		boolean insideBounds = charLayer.isWithinBounds(x, y);
		if (insideBounds) {
			SoundManager.playSound(soundboardClipFilenames[characterModel.getRandomSoundIndex()], true, true);
		}
		return insideBounds;
	}

}
