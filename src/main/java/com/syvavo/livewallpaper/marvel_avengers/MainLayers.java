/*
 * Builds and drives the main wallpaper scene. init() creates the background, sky, car fire, hazard
 * lights, fire embers, three particle generators, the logo layer and the character sprites chosen
 * by rm.wallpaperType; update(), draw() and resetPosition() then pass each call on to those
 * children. update() turns the value stored by setOffsets() into a separate x offset for each
 * layer, so layers with wider ranges move further for the same swipe. init() must run before the
 * other methods, because they use the children it creates.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Context;
import android.graphics.Canvas;

import java.util.Random;

public class MainLayers extends Sprite {

	public static final float X_OFFSET_CAR_FIRE = 0.41276315f;
	public static final float Y_OFFSET_CAR_FIRE = 0.321875f;
	
	public static final float X_OFFSET_HAZARD_LIGHTS = 0.62973684f;
	public static final float Y_OFFSET_HAZARD_LIGHTS = 0.5445312f;
	
	/* The widest point varies for the background and for the a-logo. */
	private float bgXOffset;
	private float mainLayerALogoXOffset;
	private float hawkeyeCaptAXOffset;
	private float thorXOffset;
	private float theHulkXOffset;
	
	public MainLayer bgLayer;
	public MainBgSky bgSkyLayer;
	public AnimatedSpriteImpl carFireLayer;
	public MainLayer hazardLightsLayer;
	
	public FireEmbers mFireEmbers;
	
	public ParticleGenerator mLeftParticleGenerator;
	public ParticleGenerator mMiddleParticleGenerator;
	public ParticleGenerator mRightParticleGenerator;
	
	public MainLayer mainLayerALogo;
	/**
	 * The free variant caps the logo's alpha at 0.85 and the upgraded one at 0.6; the amplitude
	 * bounds and floating movement are applied only in the free variant.
	 */
	public static final float MAX_FREE_MAIN_AVENGERS_ALPHA_A_LOGO = 0.85f;
	public static final float MAX_UPGRADED_MAIN_AVENGERS_ALPHA_A_LOGO = 0.6f;
	public static final float MIN_FLOAT_AMPLITUDE_A_LOGO = 5.0f;
	public static final float MAX_FLOAT_AMPLITUDE_A_LOGO = 15.0f;
	
	/* Characters for free main avengers. */
	public MLTheHulk mTheHulk;
	public MLThor mThor;
	
	/* Additional characters for upgraded main avengers. */
	public MLBlackWidow mBlackWidow;
	public MLCaptainAmerica mCaptainAmerica;
	public MLHawkeye mHawkeye;
	public MLIronMan mIronMan;
	
	/**
	 * Starts false and is set only in onPreferenceChanged(), so Thor and the Hulk are neither
	 * drawn nor hit-tested until that callback has run at least once.
	 */
	private boolean mShouldShowThorAndHulk;
	
	/* Animation order for car-fire. */
	private static final int[] CAR_FIRE_ANIMATION_INDEX_ORDER = {0,1,2,1};
	
	/* Save the base offset. */
	public float savedBaseXOffset;

	/**
	 * Main layers.
	 * 
	 * @param context
	 * @param rm
	 * @param gen
	 */
	public MainLayers(Context context, ResourceManager rm, Random gen) {
		super(context, rm, gen);
	}

	public void init() {
		
		/*
		 * The background image.
		 */
		bgLayer = new MainLayer(context, rm, gen);
		bgLayer.init(rm.mainBg, null);
		
		bgLayer.resetPosition(baseLeft, baseTop);
		
		/*
		 * The background sky image.
		 */
		bgSkyLayer = new MainBgSky(context, rm, gen);
		bgSkyLayer.init();
		bgSkyLayer.resetPosition(baseLeft, baseTop);

		/*
		 * The car-fire.
		 */
		carFireLayer = new AnimatedSpriteImpl(context, rm, gen);
		carFireLayer.init(rm.mainCarFireBitmaps);
		// Frame indexes 0,1,2,1, so the middle frame appears twice per cycle and the last frame is
		// followed by the middle one.
		carFireLayer.setAnimationIndexOrder(CAR_FIRE_ANIMATION_INDEX_ORDER);
		
		carFireLayer.animationFps = 142;
		carFireLayer.setOffsets(X_OFFSET_CAR_FIRE, Y_OFFSET_CAR_FIRE);
		carFireLayer.resetPosition(baseLeft, baseTop);
		
		/*
		 * The hazard lights.
		 */
		hazardLightsLayer = new MainLayer(context, rm, gen);
		hazardLightsLayer.init(null, rm.mainHazardLights);
		hazardLightsLayer.setOffsets(X_OFFSET_HAZARD_LIGHTS, Y_OFFSET_HAZARD_LIGHTS);
		hazardLightsLayer.resetPosition(baseLeft, baseTop);
		
		/*
		 * The fire embers that appear on the road.
		 */
		mFireEmbers = new FireEmbers(context, rm, gen);
		mFireEmbers.resetPosition(baseLeft, baseTop);
		
		/*
		 * The particle generators.
		 */
		mLeftParticleGenerator = new ParticleGenerator(context, rm, gen);
		mLeftParticleGenerator.init(ParticleGenerator.TYPE_LEFT);
		mLeftParticleGenerator.resetPosition(baseLeft, baseTop);
		
		mMiddleParticleGenerator = new ParticleGenerator(context, rm, gen);
		mMiddleParticleGenerator.init(ParticleGenerator.TYPE_MIDDLE);
		mMiddleParticleGenerator.resetPosition(baseLeft, baseTop);
		
		mRightParticleGenerator = new ParticleGenerator(context, rm, gen);
		mRightParticleGenerator.init(ParticleGenerator.TYPE_RIGHT);
		mRightParticleGenerator.resetPosition(baseLeft, baseTop);
		
		mainLayerALogo = new MainLayer(context, rm, gen);
		// Built from the first logo bitmap; resetALogoPosition() centres it using that same
		// bitmap's width, so the two must stay in step.
		mainLayerALogo.init(rm.mainALogoBitmaps[0], null);
		
		if (rm.wallpaperType == Prefs.WTYPE_MAIN_FREE) {
			mainLayerALogo.setFloatAmplitude(MIN_FLOAT_AMPLITUDE_A_LOGO, MAX_FLOAT_AMPLITUDE_A_LOGO);
			mainLayerALogo.setMovementType(MainLayer.MOVEMENT_TYPE_FLOAT);
			mainLayerALogo.maxAlpha = MAX_FREE_MAIN_AVENGERS_ALPHA_A_LOGO;
		} else {
			mainLayerALogo.maxAlpha = MAX_UPGRADED_MAIN_AVENGERS_ALPHA_A_LOGO;
		}
		
		// Placed by resetALogoPosition() instead of at baseLeft/baseTop.
		resetALogoPosition(baseLeft, baseTop);
		
		// Free builds only Thor and the Hulk, and upgraded builds all six characters. Any other
		// type builds none, and update(), draw(), resetPosition() and onTouch() skip the
		// characters for it in the same way.
		switch (rm.wallpaperType) {
		case Prefs.WTYPE_MAIN_FREE:
			mTheHulk = new MLTheHulk(context, rm, gen);
			mThor = new MLThor(context, rm, gen);
			
			mTheHulk.init();
			mThor.init();
			break;
		case Prefs.WTYPE_MAIN_UPGRADED:
			mBlackWidow = new MLBlackWidow(context, rm, gen);
			mCaptainAmerica = new MLCaptainAmerica(context, rm, gen);
			mHawkeye = new MLHawkeye(context, rm, gen);
			mIronMan = new MLIronMan(context, rm, gen);
			mTheHulk = new MLTheHulk(context, rm, gen);
			mThor = new MLThor(context, rm, gen);
			
			mBlackWidow.init();
			mCaptainAmerica.init();
			mHawkeye.init();
			mIronMan.init();
			mTheHulk.init();
			mThor.init();
			break;
		}
	}

	/**
	 * Only stores the value; it takes effect on the next update(), which reads it through
	 * getOffset().
	 */
	public void setOffsets(float newBaseXOffset) {
		savedBaseXOffset = newBaseXOffset;
	}
	
	/**
	 * @param minRangePoint
	 *            0 is all the way to the left.
	 * @param maxRangePoint
	 *            1 is all the way to the right.
	 * @return the x offset for the given range
	 */
	private float getOffset(float minRangePoint, float maxRangePoint) {
		// Maps savedBaseXOffset linearly onto minRangePoint..maxRangePoint, then scales that by
		// how far the widest bitmap overhangs the screen. The result is negated so the layer
		// shifts left as the offset grows. With a 1500 px bitmap on a 1000 px screen, range 0..1
		// gives 0, -250 and -500 at offsets 0, 0.5 and 1. Range -0.5..1.5 gives +250, -250 and
		// -750, so that layer travels twice as far.
		return -(rm.getWidestBitmap().getWidth() - ResourceManager.screenWidth)
		* (savedBaseXOffset * (maxRangePoint - minRangePoint)
				+ minRangePoint);
	}
	
	/**
	 * Ignores its xOffset argument; every position comes from savedBaseXOffset.
	 */
	@Override
	public void update(float xOffset) {
		/* 
		 * Calculate this once since we have several children that need it.
		 */
		
		bgXOffset = getOffset(0, 1);
		
		// Compared with the background, the logo moves 0.7 times as far, Hawkeye and Captain
		// America 1.5 times, Thor 1.6 times and the Hulk twice as far.
		mainLayerALogoXOffset = getOffset(0.15f, 0.85f);
		hawkeyeCaptAXOffset = getOffset(-0.25f, 1.25f);
		thorXOffset = getOffset(-0.30f, 1.30f);
		theHulkXOffset = getOffset(-0.50f, 1.50f);

		bgLayer.update(bgXOffset, true);
		// Read after bgLayer.update(), so the service's static master fields get any values that
		// update set this frame.
		LiveWallpaperService.masterDrawDelay = bgLayer.drawDelay;
		LiveWallpaperService.masterLastDrawnTime = bgLayer.lastDrawnTime;

		bgSkyLayer.update(bgXOffset);
		carFireLayer.update(bgXOffset);
		mFireEmbers.update(bgXOffset);
		
		mLeftParticleGenerator.update(bgXOffset);
		mMiddleParticleGenerator.update(bgXOffset);
		mRightParticleGenerator.update(bgXOffset);

		hazardLightsLayer.update(bgXOffset);
		
		mainLayerALogo.update(mainLayerALogoXOffset);
		
		switch (rm.wallpaperType) {
		case Prefs.WTYPE_MAIN_FREE:
			mThor.update(thorXOffset);
			mTheHulk.update(theHulkXOffset);
			break;
		case Prefs.WTYPE_MAIN_UPGRADED:
			mBlackWidow.update(bgXOffset);
			mIronMan.update(bgXOffset);
			mHawkeye.update(hawkeyeCaptAXOffset);
			mCaptainAmerica.update(hawkeyeCaptAXOffset);
			mThor.update(thorXOffset);
			mTheHulk.update(theHulkXOffset);
			break;
		}
	}

	/**
	 * Each call paints over the earlier ones. The fire embers are drawn in four passes with
	 * different FireEmbers constants, placed between the other layers so the characters sit among
	 * them.
	 */
	@Override
	public void draw(Canvas c, float xOffset) {
		bgSkyLayer.draw(c, xOffset);
		
		bgLayer.draw(c, xOffset);
		
		mFireEmbers.draw(c, xOffset, FireEmbers.L_FAR_BG);
		
		carFireLayer.draw(c, xOffset);
		
		hazardLightsLayer.draw(c, xOffset);
		
		mLeftParticleGenerator.draw(c, xOffset);
		mMiddleParticleGenerator.draw(c, xOffset);
		mRightParticleGenerator.draw(c, xOffset);
		
		switch (rm.wallpaperType) {
		case Prefs.WTYPE_MAIN_FREE:
			mFireEmbers.draw(c, xOffset, FireEmbers.L_BG);
			
			mainLayerALogo.draw(c, xOffset);
			
			// Thor and the Hulk are still updated every frame while hidden; only their drawing is
			// skipped.
			if (mShouldShowThorAndHulk) {
				mThor.draw(c, xOffset);
			}
			
			mFireEmbers.draw(c, xOffset, FireEmbers.L_MG);
			
			if (mShouldShowThorAndHulk) {
				mTheHulk.draw(c, xOffset);
			}
			break;
		case Prefs.WTYPE_MAIN_UPGRADED:
			mBlackWidow.draw(c, xOffset);
			mIronMan.draw(c, xOffset);
			
			mFireEmbers.draw(c, xOffset, FireEmbers.L_BG);
			
			mainLayerALogo.draw(c, xOffset);
			
			if (mShouldShowThorAndHulk) {
				mThor.draw(c, xOffset);
			}
			
			mCaptainAmerica.draw(c, xOffset);
			mHawkeye.draw(c, xOffset);
			
			mFireEmbers.draw(c, xOffset, FireEmbers.L_MG);
			
			if (mShouldShowThorAndHulk) {
				mTheHulk.draw(c, xOffset);
			}
			break;
		}
		
		mFireEmbers.draw(c, xOffset, FireEmbers.L_FG);
	}
	
	@Override
	public void resetPosition(float baseLeft, float baseTop) {
		this.baseLeft = baseLeft;
		this.baseTop = baseTop;
		
		bgLayer.resetPosition(baseLeft, baseTop);
		bgSkyLayer.resetPosition(baseLeft, baseTop);
		carFireLayer.resetPosition(baseLeft, baseTop);
		mFireEmbers.resetPosition(baseLeft, baseTop);
		mLeftParticleGenerator.resetPosition(baseLeft, baseTop);
		mMiddleParticleGenerator.resetPosition(baseLeft, baseTop);
		mRightParticleGenerator.resetPosition(baseLeft, baseTop);
		hazardLightsLayer.resetPosition(baseLeft, baseTop);

		resetALogoPosition(baseLeft, baseTop);
		
		switch (rm.wallpaperType) {
		case Prefs.WTYPE_MAIN_FREE:
			mTheHulk.resetPosition(baseLeft, baseTop);
			mThor.resetPosition(baseLeft, baseTop);
			break;
		case Prefs.WTYPE_MAIN_UPGRADED:
			mBlackWidow.resetPosition(baseLeft, baseTop);
			mCaptainAmerica.resetPosition(baseLeft, baseTop);
			mHawkeye.resetPosition(baseLeft, baseTop);
			mIronMan.resetPosition(baseLeft, baseTop);
			mTheHulk.resetPosition(baseLeft, baseTop);
			mThor.resetPosition(baseLeft, baseTop);
			break;
		}
	}
	
	/**
	 * Centres the logo horizontally within the widest bitmap and puts it 40 scaled units from the
	 * top; the base arguments are not used. For example, a 1500 px bitmap and a 300 px logo give
	 * left 600, and scale 1.5 gives top 60.
	 */
	private void resetALogoPosition(float baseLeft, float baseTop) {
		float aLayerLeft = rm.getWidestBitmap().getWidth() / 2f
					 - rm.mainALogoBitmaps[0].getWidth() / 2f;
		
		float aLayerTop  = (40 * ResourceManager.scale);
		
		mainLayerALogo.resetPosition(aLayerLeft, aLayerTop);
	}

	@Override
	public void onPreferenceChanged(String key) {
		mShouldShowThorAndHulk = Prefs.shouldShowThorAndHulk();
	}
	
	public void onResumeCallback() {
		mLeftParticleGenerator.onResumeCallback();
		mMiddleParticleGenerator.onResumeCallback();
		mRightParticleGenerator.onResumeCallback();
	}

	/**
	 * The free variant never reports a click. The upgraded variant checks the Hulk, Hawkeye,
	 * Captain America, Thor, Iron Man and Black Widow in that order and stops at the first hit.
	 * Thor and the Hulk count only while shown.
	 */
	public boolean onTouch(int x, int y) {
		
		boolean triggeredClick = false;
		
		switch (rm.wallpaperType) {
		case Prefs.WTYPE_MAIN_FREE:
			
			break;
		case Prefs.WTYPE_MAIN_UPGRADED:
			if (mShouldShowThorAndHulk && mTheHulk.isWithinBounds(x, y)) {
				triggeredClick = true;
			} else if (mHawkeye.isWithinBounds(x, y)) {
				triggeredClick = true;
			} else if (mCaptainAmerica.isWithinBounds(x, y)) {
				triggeredClick = true;
			} else if (mShouldShowThorAndHulk && mThor.isWithinBounds(x, y)) {
				triggeredClick = true;
			} else if (mIronMan.isWithinBounds(x, y)) {
				triggeredClick = true;
			} else if (mBlackWidow.isWithinBounds(x, y)) {
				triggeredClick = true;
			}
			break;
		}
		
		return triggeredClick;
	}
}
