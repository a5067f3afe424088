/*
 * Animates one wallpaper layer: a base bitmap plus a lit bitmap whose alpha fades in and out in an
 * endless cycle, moved by any mix of float, slide, scale, fist-shake and body-rotate motions and,
 * for some layer types, a rotation. The fade cycle is driven through a Handler: init posts a
 * fade-in, update advances alpha from the shared frame start time, and posted runnables restart
 * the timer and re-randomize durations at each phase change. Each update call advances the motion
 * state by drawDelay and rebuilds the sprite matrix, which draw then uses for both bitmaps. Call
 * init before setCenterRotOffset, because the rotation offsets are fractions of the width and
 * height that init sets.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.syvavo.livewallpaper.tools.Utils;

import java.util.Random;

public class MainLayer extends Sprite {
	public static final int FADE_IN = 1;
	public static final int FADE_OUT = 2;
	public static final int FADE_WAITING = 3;

	public static final int SCALING_LARGER = 2;
	public static final int SCALING_SMALLER = 3;

	public static final int MOVEMENT_TYPE_FLOAT = 1;
	/**
	 * Movement types are bit flags (1, 2, 4, 8, 16) held together in movementType, so one layer
	 * can combine several motions.
	 */
	public static final int MOVEMENT_TYPE_FIST_SHAKE = 1 << 3;
	public static final int MOVEMENT_TYPE_SLIDE = 1 << 1;
	public static final int MOVEMENT_TYPE_SCALE = 1 << 2;
	public static final int MOVEMENT_TYPE_BODY_ROTATE = 1 << 4;

	public static final int TYPE_BW_HAIR = 10;
	public static final int TYPE_TH_SHINE = 15;

	public static final int ROT_DIR_CW = 0;
	public static final int ROT_DIR_CCW = 1;

	public static final int SLIDE_DIR_LEFT = 5;
	public static final int SLIDE_DIR_RIGHT = 6;

	public static final float DEFAULT_MAX_ALPHA_FLOAT = 1f;
	public static final int DEFAULT_MAX_FADE_DURATION = 2000;
	public static final int DEFAULT_MIN_FADE_DURATION = 350;
	public static final int DEFAULT_MAX_NEXT_FADE_DELAY = 0;
	public static final int DEFAULT_MIN_NEXT_FADE_DELAY = 0;

	public static final int DEFAULT_MIN_NEXT_BODY_ROTATE_COUNT = 1;
	public static final int DEFAULT_MAX_NEXT_BODY_ROTATE_COUNT = 2;
	public static final int DEFAULT_MIN_NEXT_BODY_ROTATE_DELAY = 3000;
	public static final int DEFAULT_MAX_NEXT_BODY_ROTATE_DELAY = 5000;
	public static final float DEFAULT_MIN_FLOAT_AMPLITUDE = 15;
	public static final float DEFAULT_MAX_FLOAT_AMPLITUDE = 25;
	public static final float DEFAULT_MIN_X_SLIDE_SPEED = 4;
	public static final float DEFAULT_MAX_X_SLIDE_SPEED = 8;
	public static final float DEFAULT_MIN_SCALE_AMOUNT = 0.975f;
	public static final float DEFAULT_MAX_SCALE_AMOUNT = 1.025f;
	public static final float DEFAULT_MIN_SCALE_SPEED = 0.001f;
	public static final float DEFAULT_MAX_SCALE_SPEED = 0.0025f;

	public static final float MAX_X_SLIDE_AMOUNT = 5f;
	public static final float DEFAULT_MAX_SLIDE_AMPLITUDE = 10f;
	public static final float MIN_X_SLIDE_AMOUNT = -5f;
	public static final float DEFAULT_MIN_SLIDE_AMPLITUDE = 5f;

	public static final float MIN_FLOAT_ANGLE_STEP = 3f;
	public static final float MAX_FLOAT_ANGLE_STEP = 5f;
	public static final float MIN_FIST_SHAKE_ANGLE_STEP = 10f;
	public static final float MAX_FIST_SHAKE_ANGLE_STEP = 40f;
	public static final float MIN_HAIR_ROTATION_SPEED = 2.5f;
	public static final float MAX_HAIR_ROTATION_SPEED = 4f;
	public static final float FIST_SHAKE_AMPLITUDE = 5f;

	public static final int MIN_HAIR_ROTATION_DEGREES = -20;
	public static final int MAX_HAIR_ROTATION_DEGREES = 15;

	public static final float MIN_SHINE_ROTATION_SPEED = 0.5f;
	public static final float MAX_SHINE_ROTATION_SPEED = 2.5f;
	public static final int MIN_SHINE_ROTATION_DEGREES = 45;
	public static final int MAX_SHINE_ROTATION_DEGREES = 270;

	public static final int TYPE_HU_CLOTH_INNER = 20;
	public static final int TYPE_HU_CLOTH_OUTER = 25;
	public static final float MIN_CLOTH_ROTATION_SPEED = 0.75f;
	public static final float MAX_CLOTH_ROTATION_SPEED = 1.5f;
	public static final int MIN_CLOTH_ROTATION_DEGREES = -20;
	public static final int MAX_CLOTH_ROTATION_DEGREES = 0;

	private static final String LOGTAG = Prefs.createLogtag("MainLayer");
	/**
	 * Sentinel meaning the layer has no fractional placement; resetPosition keeps the base
	 * position while xOffset still equals it.
	 */
	private static final float NOT_SET_VALUE = -1e6f;

	public static final int L_BACK = 0;
	public static final int L_FRONT = 1;

	private int minFadeDuration; 
	private int maxFadeDuration;
	private int minNextFadeDelay; 
	private int maxNextFadeDelay;

	public Bitmap bitmapNormal;
	public Bitmap bitmapLit;
	public Paint paintLight = new Paint();
	/**
	 * A fade picks one interpolator by index and uses it for both the fade-in and the fade-out
	 * curve.
	 */
	public Interpolator ALL_INTERPOLATORS[] = { new DecelerateInterpolator(), new AccelerateInterpolator() };

	private Handler mHandler = new Handler();

	private long fadeStartTime;
	private int interpolatorIndex;
	private int fadeDuration, nextFadeDelay;
	public int layerType = -1;

	public float xOffset = NOT_SET_VALUE;
	public float yOffset = NOT_SET_VALUE;
	public float alpha;
	/**
	 * Fraction of the current fade phase that has elapsed, from 0 to 1; isFading reads it.
	 */
	private float percentDone = 0;
	private float minFloatAmplitude = 0;
	private float maxFloatAmplitude = 0;
	private float minSlideSpeed = 0;
	private float maxSlideSpeed = 0;
	private float minSlideAmplitude = 0;
	private float maxSlideAmplitude = 0;
	private float minScaleAmount = 0;
	private float maxScaleAmount = 0;
	private float minScaleSpeed = 0;
	private float maxScaleSpeed = 0;
	private int minNextBodyRotateDelay = 0;
	private int maxNextBodyRotateDelay = 0;
	private int nextBodyRotateDelay = 0;
	private int minNextBodyRotateCount = 0;
	private int maxNextBodyRotateCount = 0;
	private int bodyRotateCount = 0;
	private int nextBodyRotateCount = 0;
	/**
	 * One of FADE_IN, FADE_OUT or FADE_WAITING; during FADE_WAITING alpha is left unchanged until
	 * the delayed fade-in runnable fires.
	 */
	private int fadeType;
	/**
	 * OR of the MOVEMENT_TYPE_* flags; setMovementType only adds bits, so motions accumulate
	 * across calls.
	 */
	private int movementType;
	private float horizontalMovementAngle;
	private float verticalMovementAngle;
	private float verticalMovementAngleStep;
	private float verticalSpeedMultiplier;
	private float rotDegrees = 0;
	private float rotDir;
	private float rotDegreesSpeed;
	protected float verticalAmplitude;
	protected float horizontalAmplitude;
	/**
	 * Guards that let the float and slide amplitudes be re-randomized only once per cycle while
	 * the angle sits in the 265 to 275 window; they are cleared when the angle wraps past 360.
	 */
	protected boolean verticalAmplitudeChangeAtCenter;
	protected boolean horizontalAmplitudeChangeAtCenter;
	protected float xMovement = 0;
	protected float yMovement = 0;
	protected float scaleValue = 1f;
	private float xSlideSpeed;
	private float scaleType;
	private float scaleSpeed;
	private int slideDir;
	private float scaleCenterX = 0;
	private float scaleCenterY = 0;
	/**
	 * Frame time before which body rotation is paused; it is pushed forward after each completed
	 * burst of swings.
	 */
	private long nextBodyRotateTime = 0;
	public float maxAlpha;
	private float rotXOffset;
	private float rotYOffset;
	public boolean shouldDrawNormalTwice = false;

	/**
	 * Starts a new fade-in: sets the phase first so that randomize sees FADE_IN and re-randomizes
	 * the shine rotation.
	 */
	private Runnable mStartFadeInRunnable = new Runnable() {
		@Override
		public void run() {
			fadeType = FADE_IN;
			startFading();
		}
	};
	/**
	 * Restarts the timer for the fade-out without changing the phase; update has already set
	 * FADE_OUT before posting it.
	 */
	private Runnable mStartFadingRunnable = new Runnable() {
		@Override
		public void run() {
			startFading();
		}
	};

	/**
	 * Only fills in default ranges; no bitmap or motion is set up until init, setLayerType and
	 * setMovementType are called.
	 */
	public MainLayer(Context context, ResourceManager resources, Random gen) {
		super(context, resources, gen);
		animated = false;
		minFadeDuration = DEFAULT_MIN_FADE_DURATION;
		maxFadeDuration = DEFAULT_MAX_FADE_DURATION;
		minNextFadeDelay = DEFAULT_MIN_NEXT_FADE_DELAY;
		maxNextFadeDelay = DEFAULT_MAX_NEXT_FADE_DELAY;
		maxAlpha = DEFAULT_MAX_ALPHA_FLOAT;
		minFloatAmplitude = DEFAULT_MIN_FLOAT_AMPLITUDE;
		maxFloatAmplitude = DEFAULT_MAX_FLOAT_AMPLITUDE;
		minSlideSpeed = DEFAULT_MIN_X_SLIDE_SPEED;
		maxSlideSpeed = DEFAULT_MAX_X_SLIDE_SPEED;
		maxSlideAmplitude = DEFAULT_MAX_SLIDE_AMPLITUDE;
		minSlideAmplitude = DEFAULT_MIN_SLIDE_AMPLITUDE;
		maxSlideAmplitude = DEFAULT_MAX_SLIDE_AMPLITUDE;
		minScaleAmount = DEFAULT_MIN_SCALE_AMOUNT;
		maxScaleAmount = DEFAULT_MAX_SCALE_AMOUNT;
		minScaleSpeed = DEFAULT_MIN_SCALE_SPEED;
		maxScaleSpeed = DEFAULT_MAX_SCALE_SPEED;
		minNextBodyRotateDelay = DEFAULT_MIN_NEXT_BODY_ROTATE_DELAY;
		maxNextBodyRotateDelay = DEFAULT_MAX_NEXT_BODY_ROTATE_DELAY;
		minNextBodyRotateCount = DEFAULT_MIN_NEXT_BODY_ROTATE_COUNT;
		maxNextBodyRotateCount = DEFAULT_MAX_NEXT_BODY_ROTATE_COUNT;
	}

	/**
	 * Size comes from the normal bitmap, or from the lit one when there is no normal bitmap; with
	 * both null the width and height are left as they were. The fade-in is posted rather than run,
	 * so it starts on the handler's next turn.
	 */
	public void init(Bitmap bitmapNormal, Bitmap bitmapLit) {
		this.bitmapNormal = bitmapNormal;
		this.bitmapLit = bitmapLit;

		if (this.bitmapNormal != null) {
			width = bitmapNormal.getWidth();
			height = bitmapNormal.getHeight();
		} else if (this.bitmapLit != null) {
			width = bitmapLit.getWidth();
			height = bitmapLit.getHeight();
		}
		mHandler.post(mStartFadeInRunnable);
		// The base bitmap always draws fully opaque; only paintLight fades.
		paint.setAlpha(255);
	}

	/**
	 * Fractions of the scaled background size, applied in resetPosition; for example 0.5 on a
	 * 1080-wide background puts the left edge at 540.
	 */
	public void setOffsets(float x, float y) {
		xOffset = x;
		yOffset = y;
	}

	/**
	 * Resets the angle and picks the rotation style: hair and cloth swing back and forth from a
	 * random starting direction, shine turns one way at a random speed.
	 */
	public void setLayerType(int t) {
		layerType = t;
		rotDegrees = 0;

		if (layerType == TYPE_BW_HAIR) {
			rotDir = CustomApplication.getGenerator().nextBoolean() ? ROT_DIR_CW : ROT_DIR_CCW;
			randomizeHairRot();
		} else if (layerType == TYPE_TH_SHINE) {
			randomizeShineRot();
		} else if (layerType == TYPE_HU_CLOTH_INNER || layerType == TYPE_HU_CLOTH_OUTER) {
			rotDir = CustomApplication.getGenerator().nextBoolean() ? ROT_DIR_CW : ROT_DIR_CCW;
			randomizeClothRot();
		}
	}

	/**
	 * Converts fractions into a pivot relative to the layer's top-left, e.g. 0.5 and 0.25 on a 200
	 * by 80 bitmap give a pivot at 100, 20; used only for cloth layers.
	 */
	public void setCenterRotOffset(float xOffset, float yOffset) {
		rotXOffset = getWidth() * xOffset;
		rotYOffset = getHeight() * yOffset;
	}

	public void setFadeDuration(int min, int max) {
		minFadeDuration = min;
		maxFadeDuration = max;
	}

	public void setNextFadeDelay(int min, int max) {
		minNextFadeDelay = min;
		maxNextFadeDelay = max;
	}

	public void setFloatAmplitude(float min, float max) {
		minFloatAmplitude = min;
		maxFloatAmplitude = max;
	}

	public void setSlideSpeed(float min, float max) {
		minSlideSpeed = min;
		maxSlideSpeed = max;
	}

	public void setSlideAmplitude(float min, float max) {
		minSlideAmplitude = min;
		maxSlideAmplitude = max;
	}

	public void setScaleAmount(float min, float max) {
		minScaleAmount = min;
		maxScaleAmount = max;
	}

	public void setScaleSpeed(float min, float max) {
		minScaleSpeed = min;
		maxScaleSpeed = max;
	}

	private void randomizeVerticalAmplitude() {
		verticalAmplitude = Utils.getRandomFloat(gen, minFloatAmplitude, maxFloatAmplitude);
	}

	private void randomizeHorizontalAmplitude() {
		horizontalAmplitude = Utils.getRandomFloat(gen, minSlideAmplitude, maxSlideAmplitude);
	}

	/**
	 * Every call draws new random start angles, even for flags set earlier, so the vertical and
	 * horizontal phases of separate layers differ.
	 */
	public void setMovementType(int type) {
		addBitmaskFlag(type);

		verticalMovementAngle = Utils.getRandomFloat(gen, 0f, 359f);
		horizontalMovementAngle = Utils.getRandomFloat(gen, 0f, 359f);

		if (isBitmaskFlagSet(MainLayer.MOVEMENT_TYPE_FLOAT)) {
			randomizeVerticalAmplitude();
		}
		if (isBitmaskFlagSet(MainLayer.MOVEMENT_TYPE_FIST_SHAKE)) {
			// Fist shake uses a fixed amplitude, overriding any float amplitude drawn just above.
			verticalAmplitude = FIST_SHAKE_AMPLITUDE;
		}
		if (isBitmaskFlagSet(MainLayer.MOVEMENT_TYPE_SLIDE) || isBitmaskFlagSet(MainLayer.MOVEMENT_TYPE_BODY_ROTATE)) {
			randomizeHorizontalAmplitude();
			xMovement = 0;
			// Starting the slide from zero offset; the first update recomputes xMovement from the
			// cosine of the random angle.
			slideDir = CustomApplication.getGenerator().nextBoolean() ? MainLayer.SLIDE_DIR_LEFT : MainLayer.SLIDE_DIR_RIGHT;
		}

		if (isBitmaskFlagSet(MainLayer.MOVEMENT_TYPE_SCALE)) {
			scaleValue = 1;
			scaleType = CustomApplication.getGenerator().nextBoolean() ? MainLayer.SCALING_LARGER : MainLayer.SCALING_SMALLER;
		}

		randomizeMovementType();
	}
	
	private void addBitmaskFlag(int newMask) {
		movementType |= newMask;
	}


	private void clearBitmaskFlag(int flag) {
        movementType &= ~(flag);
    }

	private void removeBitmaskFlag(int baseMask, int flag) {
		if (isBitmaskFlagSet(flag)) {
			movementType &= ~(flag);
		}
	}
	
	/**
	 * True when any bit of mask is set in movementType, not only when all of them are.
	 */
	public boolean isBitmaskFlagSet(int mask) {
        return (movementType & mask) != 0;
    }

	/**
	 * Re-draws the speeds for every active motion; it is called at each cycle boundary so the
	 * motion speed varies from cycle to cycle, and all speeds are multiplied by
	 * ResourceManager.scale.
	 */
	private void randomizeMovementType() {
		if (isBitmaskFlagSet(MOVEMENT_TYPE_FLOAT)) {
			verticalMovementAngleStep = Utils.getRandomFloat(MIN_FLOAT_ANGLE_STEP, MAX_FLOAT_ANGLE_STEP) * ResourceManager.scale;
		}
		if (isBitmaskFlagSet(MOVEMENT_TYPE_FIST_SHAKE)) {
			// The fist-shake angle runs from 0 to 1440, so the first two cosine cycles (below 720)
			// use the slow step and the last two use the fast step, e.g. 10 versus 40 times the
			// scale.
			if (verticalMovementAngle < 720f) {
				verticalMovementAngleStep = MIN_FIST_SHAKE_ANGLE_STEP * ResourceManager.scale;
			} else {
				verticalMovementAngleStep = MAX_FIST_SHAKE_ANGLE_STEP * ResourceManager.scale;
			}
		}
		if (isBitmaskFlagSet(MOVEMENT_TYPE_SLIDE) || isBitmaskFlagSet(MOVEMENT_TYPE_BODY_ROTATE)) {
			xSlideSpeed = Utils.getRandomFloat(minSlideSpeed, maxSlideSpeed) * ResourceManager.scale;
			nextBodyRotateDelay = Utils.getRandomIntIn(minNextBodyRotateDelay, maxNextBodyRotateDelay);
			nextBodyRotateCount = Utils.getRandomIntIn(0.7f, maxNextBodyRotateCount, minNextBodyRotateCount);
		}
		if (isBitmaskFlagSet(MOVEMENT_TYPE_SCALE)) {
			scaleSpeed = Utils.getRandomFloat(minScaleSpeed, maxScaleSpeed) * ResourceManager.scale;
		}
		// Any change to the vertical multiplier is reset to 1 here.
		verticalSpeedMultiplier = 1f;
	}

	private void randomizeClothRot() {
		rotDegreesSpeed = Utils.getRandomFloat(MIN_CLOTH_ROTATION_SPEED, MAX_CLOTH_ROTATION_SPEED) * ResourceManager.scale;
	}

	private void randomizeHairRot() {
		rotDegreesSpeed = Utils.getRandomFloat(MIN_HAIR_ROTATION_SPEED, MAX_HAIR_ROTATION_SPEED) * ResourceManager.scale;
	}

	private void randomizeShineRot() {
		rotDegrees = 0;
		rotDir = CustomApplication.getGenerator().nextBoolean() ? ROT_DIR_CW : ROT_DIR_CCW;
		rotDegreesSpeed = Utils.getRandomFloat(MIN_SHINE_ROTATION_SPEED, MAX_SHINE_ROTATION_SPEED) * ResourceManager.scale;
	}

	/**
	 * Called at the start of every fade phase: each phase gets its own duration, and the delay and
	 * interpolator are redrawn too.
	 */
	private void randomize() {
		fadeDuration = Utils.getRandomIntEx(minFadeDuration, maxFadeDuration);
		nextFadeDelay = Utils.getRandomIntIn(gen, minNextFadeDelay, maxNextFadeDelay);
		interpolatorIndex = Utils.getRandomIntEx(0, ALL_INTERPOLATORS.length);

		// Only the fade-in start reaches this, because the fade-out runnable is posted after
		// update has set FADE_OUT, so the shine rotation changes once per full fade cycle.
		if (fadeType != FADE_OUT) {
			if (layerType == TYPE_TH_SHINE) {
				randomizeShineRot();
			}
		}
	}

	@Override
	public void draw(Canvas canvas, float sxOffset) {
		paintLight.setAlpha((int) (255 * maxAlpha * alpha));
		if (bitmapNormal != null) {
			canvas.drawBitmap(bitmapNormal, matrix, paint);
			// Drawing the normal bitmap twice stacks it, making any partly transparent pixels more
			// opaque.
			if (shouldDrawNormalTwice) {
				canvas.drawBitmap(bitmapNormal, matrix, paint);
			}
		}
		if (bitmapLit != null) {
			canvas.drawBitmap(bitmapLit, matrix, paintLight);
		}
	}

	/**
	 * Both coordinates must be nonzero for the extra scale in update to apply.
	 */
	protected void setScaleCenter(float centerx, float centery) {
		scaleCenterX = centerx;
		scaleCenterY = centery;
	}

	@Override
	public void update(float sxOffset) {
		update(sxOffset, false);
	}

	@Override
	public void update(float sxOffset, boolean measureFromFrameStart) {
		super.update(sxOffset, measureFromFrameStart);

		// Fade progress comes from the shared frame start time, not from drawDelay, so it stays
		// correct even when frames are skipped.
		percentDone = getPercentDone(fadeDuration);
		if (fadeType == FADE_IN) {
			alpha = ALL_INTERPOLATORS[interpolatorIndex].getInterpolation(percentDone);
			if (percentDone >= 1f) {
				// The switch to FADE_OUT happens here, but the timer restarts only when the posted
				// runnable runs; both runnables are removed first so only one phase change is
				// queued.
				fadeType = FADE_OUT;
				percentDone = 0;
				mHandler.removeCallbacks(mStartFadingRunnable);
				mHandler.removeCallbacks(mStartFadeInRunnable);
				mHandler.post(mStartFadingRunnable);
			}
		} else if (fadeType == FADE_OUT) {
			// The fade-out replays the same curve backwards, so alpha goes from 1 to 0 as
			// percentDone goes from 0 to 1.
			alpha = ALL_INTERPOLATORS[interpolatorIndex].getInterpolation(1f - percentDone);
			if (percentDone >= 1f) {
				percentDone = 0;
				fadeType = FADE_WAITING;
				mHandler.removeCallbacks(mStartFadingRunnable);
				mHandler.removeCallbacks(mStartFadeInRunnable);
				// With no delay the next fade-in is posted at once; otherwise it waits
				// nextFadeDelay milliseconds.
				if (nextFadeDelay == 0) {
					mHandler.post(mStartFadeInRunnable);
				} else {
					mHandler.postDelayed(mStartFadeInRunnable, nextFadeDelay);
				}
			}
		}

		// Hair swings between -20 and 15 degrees, and each reversal draws a new speed.
		if (layerType == TYPE_BW_HAIR) {
			if (rotDir == ROT_DIR_CW) {
				rotDegrees += rotDegreesSpeed * drawDelay;
				if (rotDegrees > MAX_HAIR_ROTATION_DEGREES) {
					rotDir = ROT_DIR_CCW;
					randomizeHairRot();
				}
			} else if (rotDir == ROT_DIR_CCW) {
				rotDegrees -= rotDegreesSpeed * drawDelay;
				if (rotDegrees < MIN_HAIR_ROTATION_DEGREES) {
					rotDir = ROT_DIR_CW;
					randomizeHairRot();
				}
			}
		} else if (layerType == TYPE_TH_SHINE) {
			if (rotDir == ROT_DIR_CW) {
				rotDegrees += rotDegreesSpeed * drawDelay;
			} else if (rotDir == ROT_DIR_CCW) {
				rotDegrees -= rotDegreesSpeed * drawDelay;
			}
		}
		if(isBitmaskFlagSet(MainLayer.MOVEMENT_TYPE_FLOAT)) {
			updateYFloat();
		}
		
		if(isBitmaskFlagSet(MainLayer.MOVEMENT_TYPE_FIST_SHAKE)) {
			updateYFistShake();
		}
		
		if(isBitmaskFlagSet(MainLayer.MOVEMENT_TYPE_SLIDE)) {
			updateXSlide();
		}
		
		if(isBitmaskFlagSet(MainLayer.MOVEMENT_TYPE_SCALE)) {
			updateScale();
		}
		
		if(isBitmaskFlagSet(MainLayer.MOVEMENT_TYPE_BODY_ROTATE)) {
			updateBodyRotate();
		}
		if (layerType == TYPE_HU_CLOTH_INNER || layerType == TYPE_HU_CLOTH_OUTER) {
			updateClothRot();
		}
		
		// The matrix is rebuilt from scratch every frame: translate, then rotate, then scale, so
		// rotation and scale pivots include the current xMovement and yMovement.
		matrix.reset();
		matrix.postTranslate(getLeftX() + xMovement, getTopY() + yMovement);

		// hair, shine and pure body rotation pivot on the center; cloth pivots on its configured offset
		if (layerType == TYPE_BW_HAIR || layerType == TYPE_TH_SHINE || movementType == MOVEMENT_TYPE_BODY_ROTATE) {
			// The equality test means body rotation pivots on the center only when it is the sole
			// movement flag.
			matrix.postRotate(rotDegrees, getCenterX() + xMovement, getCenterY() + yMovement);
		} else if (layerType == TYPE_HU_CLOTH_INNER || layerType == TYPE_HU_CLOTH_OUTER) {
			matrix.postRotate(rotDegrees, getLeftX() + xMovement + rotXOffset, getTopY() + yMovement + rotYOffset);
		}
		if (isBitmaskFlagSet(MainLayer.MOVEMENT_TYPE_SCALE)) {
			matrix.postScale(scaleValue, scaleValue,getCenterX() + xMovement, getCenterY() + yMovement);
		}
		// This scale is applied in addition to the centered one above when the SCALE flag is also
		// set.
		if ((scaleCenterX != 0) && (scaleCenterY != 0)) {
			matrix.postScale(scaleValue, scaleValue, scaleCenterX + xMovement, scaleCenterY + yMovement);
		}
	}

	/**
	 * Swings the layer by amplitude * sin(angle), e.g. amplitude 8 at angle 90 gives 8 degrees;
	 * the angle advances by xSlideSpeed per unit of drawDelay.
	 */
	private void updateBodyRotate() {
		if ((drawDelay != 0) && (LiveWallpaperService.currentFrameStartTime > nextBodyRotateTime)) {
			float xFrom = 0f;
			horizontalMovementAngle += xSlideSpeed * drawDelay;
			// Windows around 90 and 270, where the sine is at its peaks; every frame inside a
			// window adds one to the count, so the count measures frames near the extremes.
			if ((horizontalMovementAngle > 85 && horizontalMovementAngle < 95) || (horizontalMovementAngle > 265 && horizontalMovementAngle < 275)) {
				bodyRotateCount++;
				if(bodyRotateCount >= nextBodyRotateCount) {
					bodyRotateCount = 0;
					// After enough counted frames the swing pauses for nextBodyRotateDelay
					// milliseconds and the speed, delay and count target are redrawn.
					nextBodyRotateTime = LiveWallpaperService.currentFrameStartTime + nextBodyRotateDelay;
					randomizeMovementType();
				}
			}
			if (horizontalMovementAngle >= 360f) {
				horizontalAmplitudeChangeAtCenter = false;
				horizontalMovementAngle -= 360f;
			}
			// During a pause this line is skipped, so rotDegrees keeps its last value.
			rotDegrees = (xFrom) + (horizontalAmplitude  * (float) Math.sin((horizontalMovementAngle) * Math.PI / 180.0));
		}
		
	}
	
	/**
	 * scaleValue ping-pongs between minScaleAmount and maxScaleAmount, e.g. 0.975 and 1.025 by
	 * default, redrawing the speed at each turn.
	 */
	private void updateScale() {
		if (scaleType == SCALING_SMALLER) {
			scaleValue -= scaleSpeed * drawDelay;
			if (scaleValue < minScaleAmount) {
				scaleType = SCALING_LARGER;
				randomizeMovementType();
			}
		} else if (scaleType == SCALING_LARGER) {
			scaleValue += scaleSpeed * drawDelay;
			if (scaleValue > maxScaleAmount) {
				scaleType = SCALING_SMALLER;
				randomizeMovementType();
			}
		}
	}

	/**
	 * Cloth swings between -20 and 0 degrees, redrawing its speed at each reversal.
	 */
	private void updateClothRot() {
		if (rotDir == ROT_DIR_CW) {
			rotDegrees += rotDegreesSpeed * drawDelay;
			if (rotDegrees > MAX_CLOTH_ROTATION_DEGREES) {
				rotDir = ROT_DIR_CCW;
				randomizeClothRot();
			}
		} else if (rotDir == ROT_DIR_CCW) {
			rotDegrees -= rotDegreesSpeed * drawDelay;
			if (rotDegrees < MIN_CLOTH_ROTATION_DEGREES) {
				rotDir = ROT_DIR_CW;
				randomizeClothRot();
			}
		}
	}

	/**
	 * xMovement = amplitude * cos(angle), oscillating around zero offset.
	 */
	private void updateXSlide() {
		if (drawDelay != 0) {
			float xFrom = 0f;
			horizontalMovementAngle += xSlideSpeed * drawDelay;
			// Near 270 degrees the cosine is about 0, so the amplitude can change there without a
			// visible jump in position.
			if (horizontalMovementAngle > 265 && horizontalMovementAngle < 275) {
				if(!horizontalAmplitudeChangeAtCenter){
					horizontalAmplitudeChangeAtCenter = true;
					randomizeHorizontalAmplitude();
				}
			}
			// Subtracting 360 rather than resetting keeps the overshoot, so the phase stays
			// continuous across the wrap.
			if (horizontalMovementAngle >= 360f) {
				horizontalAmplitudeChangeAtCenter = false;
				horizontalMovementAngle -= 360f;
				randomizeMovementType();
			}
			xMovement = (xFrom) + (horizontalAmplitude  * (float) Math.cos((horizontalMovementAngle) * Math.PI / 180.0));
		}
	}

	private void updateYFistShake() {
		if (drawDelay != 0) {
			float yFrom = 0f;
			verticalMovementAngle += verticalMovementAngleStep * drawDelay;
			// Every frame while the angle is between 720 and 900 calls this, which switches to the
			// fast step; wrapping at 1440 brings the angle below 720 and back to the slow step.
			if (verticalMovementAngle >= 720f && verticalMovementAngle <= 900f) {
				randomizeMovementType();
			} else if (verticalMovementAngle >= 1440f) {
				verticalMovementAngle -= 1440f;
				randomizeMovementType();
			}
			yMovement = yFrom + (verticalAmplitude * verticalSpeedMultiplier * (float) Math.cos((verticalMovementAngle) * Math.PI / 180.0));
		}
	}

	/**
	 * Vertical float uses the same cosine scheme as the horizontal slide: the amplitude is redrawn
	 * once near 270 degrees, and the speed is redrawn at each wrap past 360.
	 */
	private void updateYFloat() {
		if (drawDelay != 0) {
			float yFrom = 0f;
			verticalMovementAngle += verticalMovementAngleStep * drawDelay;
			if (verticalMovementAngle > 265 && verticalMovementAngle < 275) {
				if(!verticalAmplitudeChangeAtCenter){
					verticalAmplitudeChangeAtCenter = true;
					randomizeVerticalAmplitude();
				}
			} 
			if (verticalMovementAngle >= 360f) {
				verticalAmplitudeChangeAtCenter = false;
				verticalMovementAngle -= 360f;
				randomizeMovementType();
			}
			yMovement = yFrom + (verticalAmplitude * verticalSpeedMultiplier * (float) Math.cos((verticalMovementAngle) * Math.PI / 180.0));
		}
	}

	/**
	 * Elapsed time over duration, capped at 1; for example 250 ms into a 1000 ms fade gives 0.25.
	 */
	public float getPercentDone(int duration) {
		float durationScaled = duration;
		if ((LiveWallpaperService.currentFrameStartTime - fadeStartTime) <= durationScaled) {
			return (LiveWallpaperService.currentFrameStartTime - fadeStartTime) / durationScaled;
		}
		return 1.0f;
	}

	/**
	 * True while a phase is in progress; percentDone is set to 0 at each phase change, so this can
	 * be true during FADE_WAITING.
	 */
	public boolean isFading() {
		return (percentDone >= 0f && percentDone < 1f);
	}

	/**
	 * Marks the current frame as the phase start; getPercentDone measures from this point.
	 */
	public void startFading() {
		fadeStartTime = LiveWallpaperService.currentFrameStartTime;
		randomize();
	}

	@Override
	public void resetPosition(float left, float top) {
		baseLeft = left;
		baseTop = top;
		// Only xOffset is checked, so setOffsets must be used to set both fractions together;
		// without offsets the layer keeps its previous left and top.
		if (xOffset != NOT_SET_VALUE) {
			this.left = ResourceManager.SCALED_BG_WIDTH * xOffset;
			this.top = ResourceManager.SCALED_BG_HEIGHT * yOffset;
		}
	}

	@Override
	public void onPreferenceChanged(String key) {
	}
}
