/*
 * Owns 25 SingleParticle sprites, placed at one of three fractional positions chosen by the type
 * passed to init(), and forwards update, draw, position and preference calls to each of them. Left
 * and right types mark their particles grouped and run them in bursts. Once every particle is at
 * least fully done, update() waits a random delay, drawn from 5000–8000 ms for left and 4000–9000
 * ms for right, then resets them all. Middle particles are never restarted here. init() must run
 * first, since every other method reads mParticles.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Context;
import android.graphics.Canvas;

import com.syvavo.livewallpaper.tools.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ParticleGenerator extends Sprite {
	
	public static final int NUM_PARTICLES = 25;
	public static final int TYPE_LEFT = 0;
	public static final int TYPE_MIDDLE = 1;
	public static final int TYPE_RIGHT = 2;
	public static final float X_OFFSET_LEFT_POSITION = 0.10f;
	public static final float X_OFFSET_MIDDLE_POSITION = 0.41315788f;
	public static final float X_OFFSET_RIGHT_POSITION = 0.7410526f;
	public static final float Y_OFFSET_LEFT_POSITION = 0.68359375f;
	public static final float Y_OFFSET_MIDDLE_POSITION = 0.703125f;
	public static final float Y_OFFSET_RIGHT_POSITION = 0.77031250f;
	
	/**
	 * Indexed by type (0 left, 1 middle, 2 right). TYPES maps each type to itself, so a type
	 * outside 0..2 throws ArrayIndexOutOfBoundsException in init().
	 */
	public static final float[] X_OFFSETS = {X_OFFSET_LEFT_POSITION, X_OFFSET_MIDDLE_POSITION, X_OFFSET_RIGHT_POSITION};
	public static final float[] Y_OFFSETS = {Y_OFFSET_LEFT_POSITION, Y_OFFSET_MIDDLE_POSITION, Y_OFFSET_RIGHT_POSITION};
	
	public static final int[] TYPES = {TYPE_LEFT, TYPE_MIDDLE, TYPE_RIGHT};
	
	public List<SingleParticle> mParticles = null;

	public static final int LEFT_MIN_GROUPED_PARTICLES_RESTART_DELAY = 5000;
	public static final int LEFT_MAX_GROUPED_PARTICLES_RESTART_DELAY = 8000;
	public static final int RIGHT_MIN_GROUPED_PARTICLES_RESTART_DELAY = 4000;
	public static final int RIGHT_MAX_GROUPED_PARTICLES_RESTART_DELAY = 9000;
	
	
	/**
	 * Set by reset() only for left and right; it stays 0 for the middle type.
	 */
	private int groupedParticlesStartDelay;
	
	/**
	 * True from the moment every grouped particle is finished until the restart, so the finished
	 * check doesn't re-arm the timer every frame.
	 */
	private boolean waitingForRestart;
	private long nextRestartTime;
	
	/**
	 * Particle Generator that either creates a grouped set of particles or a non-grouped particles.
	 * 
	 * @param context
	 * @param rm
	 * @param gen
	 */
	public ParticleGenerator(Context context, ResourceManager rm, Random gen) {
		super(context, rm, gen);
		
		waitingForRestart = false;
	}
	
	private boolean hasGroupedParticles() {
		return type == TYPE_LEFT || type == TYPE_RIGHT;
	}
	
	/**
	 * Draws a fresh delay at each restart, so the gaps between bursts vary.
	 */
	private void reset() {
		
		if (type == TYPE_LEFT) {
			groupedParticlesStartDelay = 
				Utils.getRandomIntEx(LEFT_MIN_GROUPED_PARTICLES_RESTART_DELAY, LEFT_MAX_GROUPED_PARTICLES_RESTART_DELAY);
		} else if (type == TYPE_RIGHT) {
			groupedParticlesStartDelay = 
				Utils.getRandomIntEx(RIGHT_MIN_GROUPED_PARTICLES_RESTART_DELAY, RIGHT_MAX_GROUPED_PARTICLES_RESTART_DELAY);
		}
		
		waitingForRestart = false;
	}
	
	private void restartGroupedParticles() {
		for(int i = 0; i < NUM_PARTICLES; i++) {
			mParticles.get(i).reset(false);
		}

		reset();
	}

	public void init(int type) {
		this.type = type;

		if (hasGroupedParticles()) {
			reset();
		}
		
		mParticles = new ArrayList<SingleParticle>(NUM_PARTICLES);

		for(int i = 0; i < NUM_PARTICLES; i++) {
			SingleParticle tempSingleParticle = new SingleParticle(context, rm, gen, i);
			tempSingleParticle.setOffsets(X_OFFSETS[TYPES[type]], Y_OFFSETS[TYPES[type]]);
			
			if (hasGroupedParticles()) {
				tempSingleParticle.grouped = true;
			}
			
			mParticles.add(tempSingleParticle);
		}
	}

	/**
	 * Returns false for the middle type, and as soon as any particle is under 100% done.
	 */
	private boolean areAllGroupedParticlesFinished() {
		
		boolean allFinished = false;

		if(hasGroupedParticles()) {
			for(int i = 0; i < NUM_PARTICLES; i++) {
				SingleParticle tempSingleParticle = mParticles.get(i);
				
				if(!tempSingleParticle.isAtLeast100PercentDone()) {
					return allFinished; // not finished
				}
			}
			allFinished = true;
		}
		return allFinished;	
	}

	@Override
	public void draw(Canvas c, float xOffset) {
		for(int i = 0; i < NUM_PARTICLES; i++) {

			SingleParticle tempSingleParticle = mParticles.get(i);
			tempSingleParticle.draw(c, xOffset);
		}
	}

	@Override
	public void update(float xOffset) {
		
		for(int i = 0; i < NUM_PARTICLES; i++) {
			
			SingleParticle tempSingleParticle = mParticles.get(i);
			tempSingleParticle.update(xOffset);
		}

		// The timer starts in the first update that sees every particle finished. It fires on the
		// first frame strictly past nextRestartTime; for example, finishing at 10000 ms with a
		// 6000 ms delay restarts on the first frame after 16000 ms.
		if(!waitingForRestart && areAllGroupedParticlesFinished()) {
			waitingForRestart = true;
			nextRestartTime = LiveWallpaperService.currentFrameStartTime + groupedParticlesStartDelay;
		} else if(waitingForRestart && LiveWallpaperService.currentFrameStartTime > nextRestartTime) {
			restartGroupedParticles();
		}
	}

	@Override
	public void resetPosition(float baseLeft, float baseTop) {
		for(int i = 0; i < NUM_PARTICLES; i++) {

			SingleParticle tempSingleParticle = mParticles.get(i);
			tempSingleParticle.resetPosition(baseLeft, baseTop);
		}
	}
	
	@Override
	public void onPreferenceChanged(String key) {
		for(int i = 0; i < NUM_PARTICLES; i++) {

			SingleParticle tempSingleParticle = mParticles.get(i);
			tempSingleParticle.onPreferenceChanged(key);
		}
	}
	
	public void onResumeCallback() {
		// Only the middle type forwards the resume callback.
		if(!hasGroupedParticles()) {
			for(int i = 0; i < NUM_PARTICLES; i++) {
				
				SingleParticle tempSingleParticle = mParticles.get(i);
				tempSingleParticle.onResumeCallback();
			}
		}
	}
}
