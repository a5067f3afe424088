/*
 * Pairs a background and a foreground CharacterLayer to create parallax. Both scroll across the
 * overflow between the widest bitmap and the screen width. The background moves linearly with
 * savedBaseXOffset, and the foreground follows a curve bent by the selected character model. draw
 * copies the background's lighting alpha to the foreground so both glow together; setOffsets feeds
 * the scroll position, and init must run before update.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Context;
import android.graphics.Canvas;

import java.util.Random;

public class CharacterLayers extends Sprite {

	private static final String LOGTAG = Prefs.createLogtag(CharacterLayers.class.getSimpleName());
	
	private static final float BASELINE_CENTER = 0.5f; // randomize this as well?
	
	public CharacterLayer bgLayer;
	public CharacterLayer fgLayer;
	public CharacterModel model;
	      
	private float savedBaseXOffset;
	
	private static final boolean LINK_LIGHTING_BG_AND_FG = true;
	
	public CharacterLayers(Context context, ResourceManager rm, Random gen) {
		super(context, rm, gen);
		
		bgLayer = null;
		fgLayer = null;
		model = null;
		
		bgLayer = new CharacterLayer(context, rm, gen);
		fgLayer = new CharacterLayer(context, rm, gen);
	}
	
	public void init() {
		// Index 0 of each bitmap array is the normal image and index 1 the lit one.
		bgLayer.init(rm.characterBgBitmaps[0], rm.characterBgBitmaps[1]);
		fgLayer.init(rm.characterFgBitmaps[0], rm.characterFgBitmaps[1]);

		model = rm.getSelectedCharacterModel();
	}

	@Override
	public void update(float xOffset) {
		// Passing 0 and 1 makes this a plain linear mapping of savedBaseXOffset.
		bgLayer.update(getOffset(0.0f, 1.0f));
		fgLayer.update(getOffset());
	}

	@Override
	public void draw(Canvas c, float xOffset) {
		bgLayer.draw(c, xOffset);
		
		if (LINK_LIGHTING_BG_AND_FG) {
			// This is copied after the background draws, so the foreground uses the same alpha in
			// the same frame.
			fgLayer.alpha = bgLayer.alpha;
		}
		
		fgLayer.draw(c, xOffset);
	}

	@Override
	public void resetPosition(float parentLeft, float parentTop) {
		this.baseLeft = parentLeft;
		this.baseTop = parentTop;
		
		bgLayer.resetPosition(parentLeft, parentTop);
		fgLayer.resetPosition(parentLeft, parentTop);
	}

	@Override
	public void onPreferenceChanged(String key) {
		bgLayer.onPreferenceChanged(key);
		fgLayer.onPreferenceChanged(key);
	}
	
	public void setOffsets(float baseXOffset) {
		savedBaseXOffset = baseXOffset;
	}
	
	private float getOffset() {
		// With a 1500 px widest bitmap and a 1000 px screen the range is 500, so a curve value of
		// 0.2 places the foreground at -100.
		return (-((float)rm.getWidestBitmap().getWidth() - (float)ResourceManager.screenWidth) * getVariableOffsetFromFixedOffset());
	}
	
	private float getOffset(float min, float max) {
		return (-((float)rm.getWidestBitmap().getWidth() - (float)ResourceManager.screenWidth) * (min + ((max - min) * savedBaseXOffset))); 
	}
	
	/**
	 * Maps 0 to 0, 0.5 to model.variableCenterOffset and 1 to 1, in straight segments. With a
	 * variableCenterOffset of 0.4, an offset of 0.25 gives 0.2 and 0.75 gives 0.7, where the
	 * background would use 0.25 and 0.75.
	 */
	private float getVariableOffsetFromFixedOffset() {
		
		float variableOffset = 1.0f;
		
		if (savedBaseXOffset < BASELINE_CENTER) {
			variableOffset = (savedBaseXOffset * 2.0f) * model.variableCenterOffset;
		}
		else if (savedBaseXOffset == BASELINE_CENTER) {
			variableOffset = model.variableCenterOffset;
		}
		else if (savedBaseXOffset > BASELINE_CENTER) {
			float multiplierPast0 = ((savedBaseXOffset - BASELINE_CENTER) * 2.0f); 
			variableOffset = (multiplierPast0 * (1.0f - model.variableCenterOffset)) + model.variableCenterOffset;
		}
		
		return variableOffset;
	}
}
