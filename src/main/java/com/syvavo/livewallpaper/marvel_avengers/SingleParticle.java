package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.syvavo.livewallpaper.tools.Utils;

import java.util.Random;

/**
 * Smoke particle that fades in, drifts upward and sideways while spinning, then fades out over a
 * 4000–5000 ms life. Grouped particles stay hidden after one life.
 */
public class SingleParticle extends Sprite {

	public static final int		DEFAULT_MIN_GROUPED_START_DELAY	= 0;
	public static final int		DEFAULT_MAX_GROUPED_START_DELAY	= 4000;

	public static final float	DEFAULT_MIN_SCALE						= 0.5f;
	public static final float	DEFAULT_MAX_SCALE						= 1.0f;

	public static final float	DEFAULT_MAX_ALPHA_MODIFIER				= 0.5f;
	public static final float	DEFAULT_MIN_ALPHA_MODIFIER				= 0.25f;

	private static final int	ROT_DIR_CW								= 1;
	private static final int	ROT_DIR_CCW								= 2;

	public static final float	DEFAULT_MIN_X_VARIABLE_OFFSET			= -30.0f;
	public static final float	DEFAULT_MAX_X_VARIABLE_OFFSET			= 30.0f;

	public static final float	DEFAULT_X_MIN_FIXED_SPEED				= 0.15f;
	public static final float	DEFAULT_X_MAX_FIXED_SPEED				= 1.0f;

	public static final float	DEFAULT_Y_MIN_FIXED_SPEED				= 1.25f;
	public static final float	DEFAULT_Y_MAX_FIXED_SPEED				= 2.0f;

	public static final float	DEFAULT_MIN_ROTATION_SPEED				= 5.0f;
	public static final float	DEFAULT_MAX_ROTATION_SPEED				= 10.0f;

	public static final int		DEFAULT_MIN_EXPIRE_DELAY				= 4000;
	public static final int		DEFAULT_MAX_EXPIRE_DELAY				= 5000;

	private static final int	FIXED_DIR_POSITIVE						= 1;
	private static final int	FIXED_DIR_NEGATIVE						= 2;

	private long				startTime;
	private int					duration;
	private float				alpha;
	private float				alphaModifier;
	private float				rotationSpeed;
	private float				xFixedSpeed;
	private float				yFixedSpeed;
	private float				xMovement;
	private float				yMovement;

	private float				percentDone;

	private int					rotationDirection;
	private int					fixedDirection;

	private Interpolator		fadeInterpolator						= new AccelerateInterpolator();
	private int					fadeDuration;
	private long				fadeStartTime;

	// Extra offset parameters, if we want to manually position particle emitters
	public float				xOffset									= Float.MIN_VALUE;
	public float				xVariableOffset							= Float.MIN_VALUE;
	public float				yOffset									= Float.MIN_VALUE;

	// If not true this particle will restart at a random position after one cycle, otherwise the particle will be hidden
	public boolean				grouped									= false;

	public int					groupedStartDelay;

	private int					paintColorIndex;

	public SingleParticle(Context c, ResourceManager resourceManager, Random gen, int num) {
		super(c, resourceManager, gen, num);
		this.animated = false;
		this.allowSlowRunning = true;

		// reset(true) sets duration, which randomizeStartTime needs, and skips the grouped start
		// delay.
		reset(true);

		randomizeStartTime();
	}

	private void randomizeStartTime() {
		// Backdates the start by up to one duration so particles begin mid-life and don't all fade
		// in together.
		this.startTime = System.currentTimeMillis() - Utils.getRandomIntEx(0, duration);
	}

	@Override
	public void draw(Canvas canvas, float scrollingOffSet) {
		canvas.drawBitmap(rm.mainBgSmokeParticleBitmaps[index], matrix, paint);
	}

	@Override
	public void update(float scrollingOffSet) {
		super.update(scrollingOffSet);

		// A start time in the future (the grouped delay) keeps the particle invisible without
		// advancing it.
		if (this.startTime > LiveWallpaperService.currentFrameStartTime) {
			percentDone = 0.0f;
			this.alpha = 0.0f;
			this.paint.setAlpha((int) (255 * this.alphaModifier * this.alpha));
		} else {
			percentDone = getPercentDone(this.startTime, this.duration);
			// If we have completed, stop the particle if it is part of a emitter group,
			// otherwise generate a new particle parameters
			if (isAtLeast100PercentDone()) {
				// Grouped particles return before the matrix update, so they stay frozen and
				// transparent until reset is called again.
				if (this.grouped) {
					// Hide this particle
					this.alpha = 0.0f;
					this.paint.setAlpha((int) (255 * this.alphaModifier * this.alpha));
					// Job done, don't update more
					return;
				} else {
					reset(false);
				}
			}
			// Update alpha, rotation and movement parameters
			updateAlpha();
			updateZRotation();
			updateFixedMovement();
			// Rotation and scale pivot on the bitmap center after translation. Any other pivot
			// would swing the particle off its drift path.
			this.matrix.setTranslate(getLeftX() + this.xMovement + this.xVariableOffset, getTopY() + this.yMovement);
			this.matrix.postRotate(this.rotation, (getLeftX() + this.xMovement + this.xVariableOffset) + (width / 2.0f),
				(getTopY() + this.yMovement) + (height / 2.0f));
			this.matrix.postScale(this.scale, this.scale, (getLeftX() + this.xMovement + this.xVariableOffset) + (width / 2.0f),
				(getTopY() + this.yMovement) + (height / 2.0f));
		}
	}

	public void reset(boolean init) {
		// Reset the particle
		this.index = Utils.getRandomIntEx(0, rm.mainBgSmokeParticleBitmaps.length);
		this.width = rm.mainBgSmokeParticleBitmaps[index].getWidth();
		this.height = rm.mainBgSmokeParticleBitmaps[index].getHeight();

		this.xMovement = 0;
		this.yMovement = 0;
		// Unlike the speeds, this ±30 offset is not multiplied by ResourceManager.scale.
		this.xVariableOffset = Utils.getRandomFloat(DEFAULT_MIN_X_VARIABLE_OFFSET, DEFAULT_MAX_X_VARIABLE_OFFSET);

		// Grouped particles get a random start delay, except on the initial reset
		this.startTime = LiveWallpaperService.currentFrameStartTime;
		if (this.grouped && !init) {
			this.groupedStartDelay = Utils.getRandomIntIn(DEFAULT_MIN_GROUPED_START_DELAY, DEFAULT_MAX_GROUPED_START_DELAY);
			this.startTime += this.groupedStartDelay;
		}

		// Long.MIN_VALUE marks that no fade is running.
		this.fadeStartTime = Long.MIN_VALUE;
		this.percentDone = 0.0f;
		this.alpha = 1.0f;
		// Caps opacity. With 0.5 the paint alpha peaks at 255 * 0.5 * 1.0 = 127.
		this.alphaModifier = Utils.getRandomFloat(DEFAULT_MIN_ALPHA_MODIFIER, DEFAULT_MAX_ALPHA_MODIFIER);

		this.paintColorIndex = Utils.getRandomIntEx(0, rm.mainBgSmokeParticleColors.length);
		// SRC_ATOP paints the color only where the bitmap is opaque, keeping the particle's shape
		// and alpha.
		ColorFilter filter = new PorterDuffColorFilter(rm.mainBgSmokeParticleColors[this.paintColorIndex], PorterDuff.Mode.SRC_ATOP);
		this.paint.setColorFilter(filter);

		// Rotation parameters
		this.rotation = Utils.getRandomFloat(0.0f, 359.0f);
		this.rotationDirection = CustomApplication.getGenerator().nextBoolean() ? ROT_DIR_CW : ROT_DIR_CCW;
		this.rotationSpeed = Utils.getRandomFloat(DEFAULT_MIN_ROTATION_SPEED, DEFAULT_MAX_ROTATION_SPEED);

		// Scale parameters
		this.scale = Utils.getRandomFloat(DEFAULT_MIN_SCALE, DEFAULT_MAX_SCALE);

		// Life cycle parameters
		this.duration = Utils.getRandomIntIn(DEFAULT_MIN_EXPIRE_DELAY, DEFAULT_MAX_EXPIRE_DELAY);

		// Fixed movement parameters
		this.fixedDirection = CustomApplication.getGenerator().nextBoolean() ? FIXED_DIR_NEGATIVE : FIXED_DIR_POSITIVE;
		// Speeds are pixels per drawDelay unit, scaled to the screen.
		this.xFixedSpeed = Utils.getRandomFloat(DEFAULT_X_MIN_FIXED_SPEED, DEFAULT_X_MAX_FIXED_SPEED) * ResourceManager.scale;
		this.yFixedSpeed = Utils.getRandomFloat(DEFAULT_Y_MIN_FIXED_SPEED, DEFAULT_Y_MAX_FIXED_SPEED) * ResourceManager.scale;
	}

	/**
	 * Life phases: fade in up to 35 %, hold alpha between 35 % and 60 %, fade out from 60 %.
	 */
	private void updateAlpha() {
		// If during the fade in period of the life of the particle, make it appear
		if (percentDone <= 0.35f) {
			// A fade-in only starts if a frame lands in the first 5 %. A 4000 ms life gives a 1200
			// ms fade that ends by 35 %, so the marker is cleared before the fade-out needs it.
			if (percentDone <= 0.05f) {
				if (fadeStartTime == Long.MIN_VALUE) {
					fadeStartTime = LiveWallpaperService.currentFrameStartTime;
					// Make fade to last between the first 30 % of the particle duration
					fadeDuration = (int) (0.3f * this.duration);
				}
			}
			// With no fade started, the elapsed time from Long.MIN_VALUE wraps negative. The
			// interpolator squares it into a value above 1, which the clamp below turns into full
			// alpha.
			float fadePercentDone = getPercentDone(fadeStartTime, fadeDuration);
			if (fadePercentDone >= 1.0f) {
				fadeStartTime = Long.MIN_VALUE;
			} else {
				// AccelerateInterpolator squares its input, so halfway through the fade alpha is
				// 0.25.
				this.alpha = fadeInterpolator.getInterpolation(fadePercentDone);
			}
			// If during the fade out period of the life of the particle, make it disappear
		} else if (percentDone >= 0.6f) {
			if (fadeStartTime == Long.MIN_VALUE) {
				fadeStartTime = LiveWallpaperService.currentFrameStartTime;
				// Make fade to last based on the remaining particle duration
				fadeDuration = (int) ((1.0f - percentDone) * duration);
			}
			// The fade-out spans the rest of the life. Starting at 60 % of 5000 ms gives 2000 ms,
			// with alpha (1 - f)^2.
			float fadePercentDone = getPercentDone(fadeStartTime, fadeDuration);
			this.alpha = fadeInterpolator.getInterpolation(1.0f - fadePercentDone);
		}
		// Make sure the max value isn't violated
		if (this.alpha > 1.0f) {
			this.alpha = 1.0f;
		}
		// Update the alpha value on the color paint object
		this.paint.setAlpha((int) (255 * this.alphaModifier * this.alpha));
	}

	private void updateZRotation() {
		if (this.rotationDirection == ROT_DIR_CW) {
			// rotationSpeed is degrees per drawDelay unit; rotation is never wrapped to 0–360.
			this.rotation += this.rotationSpeed * this.drawDelay;
		} else if (this.rotationDirection == ROT_DIR_CCW) {
			this.rotation -= this.rotationSpeed * this.drawDelay;
		}
	}

	private void updateFixedMovement() {
		if (this.fixedDirection == FIXED_DIR_NEGATIVE) {
			this.xMovement -= this.xFixedSpeed * this.drawDelay;
		} else if (this.fixedDirection == FIXED_DIR_POSITIVE) {
			this.xMovement += this.xFixedSpeed * this.drawDelay;
		}
		// y always decreases, so particles rise; only the x direction is random.
		this.yMovement -= this.yFixedSpeed * this.drawDelay;
	}

	public boolean isAtLeast100PercentDone() {
		return this.percentDone >= 1.0f;
	}

	/**
	 * Returns elapsed / duration, or exactly 1.0 once elapsed exceeds duration. A start in the
	 * future gives a negative value.
	 */
	public float getPercentDone(long startTimeIn, int durationIn) {
		// Calculates a percent value of how much time has passed since that
		// corresponding animation was started (compared to its whole duration).
		// Gets the percentage of time elapsed.
		float percentDone = 1.0f;
		if ((LiveWallpaperService.currentFrameStartTime - startTimeIn) <= durationIn) {
			percentDone = (float) (LiveWallpaperService.currentFrameStartTime - startTimeIn) / durationIn;
		}
		return percentDone;
	}

	@Override
	public void resetPosition(float parentLeft, float parentTop) {
		// Custom reset position for particles to be able to
		// position them relative to the scaled up background
		this.parentLeft = parentLeft;
		this.parentTop = parentTop;
		// Float.MIN_VALUE means no manual position was set, and yOffset is only read together with
		// xOffset. For example, xOffset 0.5 puts left at half the scaled background width.
		if (xOffset != Float.MIN_VALUE) {
			this.left = ResourceManager.SCALED_BG_WIDTH * xOffset;
			this.top = ResourceManager.SCALED_BG_HEIGHT * yOffset;
		}
	}

	public void setOffsets(float xOffset, float yOffset) {
		this.xOffset = xOffset;
		this.yOffset = yOffset;
	}

	public void onResumeCallback() {
		// More than the longest possible life has passed since the start, so the old phase is
		// stale and a new random one is picked.
		if ((System.currentTimeMillis() - startTime) > DEFAULT_MAX_EXPIRE_DELAY) {
			randomizeStartTime();
		}

	}

	@Override
	public void onPreferenceChanged(String key) {
	}
}
