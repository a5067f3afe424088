/*
 * Abstract base for wallpaper sprites that keeps their shared layout and timing state. A sprite's
 * drawn x is the sum of `parentLeft`, `baseLeft`, `left` and the scroll offset, and its y is
 * `parentTop + baseTop + top`. `update` must run each frame before a subclass moves anything,
 * because it sets `drawDelay`, the factor that subclasses multiply their speeds by. Edge tests
 * compare a position against the scaled background size, and `isWithinBounds` hit-tests a point
 * against the scaled rectangle.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.syvavo.livewallpaper.tools.Utils;

import java.util.Random;

public abstract class Sprite implements ISprite {
	@SuppressWarnings("unused")
	protected static final String	LOGTAG							= Prefs.createLogtag("Sprite");

	public static final int			DIR_LEFT						= 0;
	public static final int			DIR_RIGHT						= 1;

	static final int				MAX_ALPHA_INT					= 255;
	/**
	 * Multiplying by 0.0f makes the default padding zero whatever `trueScale` is.
	 */
	static final float				DEFAULT_WITHIN_BOUNDS_PADDING	= 0.0f * ResourceManager.trueScale;
	static final int				DEFAULT_ANIMATION_FPS			= 40;

	static final float				DEFAULT_ROTATION				= 0.0f;
	static final float				DEFAULT_SCALE					= 1.0f;

	protected int		type;

	protected int				width;
	protected int				height;
	protected int				numFrames;
	protected Context			context;
	protected ResourceManager	rm;
	protected Random			gen;
	protected float				speed;
	protected long				savedTime						= 0;
	protected long				lastDrawnTime;
	protected long				drawDelta;
	protected Matrix			matrix							= new Matrix();
	protected Paint				paint							= new Paint();
	protected boolean			visible;
	
	protected float				parentLeft						= 0;
	protected float				parentTop						= 0;
	protected float				baseLeft						= 0;
	protected float				baseTop							= 0;

	protected float				left							= 0;
	protected float				top								= 0;
	/**
	 * Holds the scroll offset truncated to an int, so -12.7 becomes -12. Only `getLeftX` adds it,
	 * and y is never scrolled.
	 */
	protected double			offset							= 0;
	/**
	 * Movement multiplier: 1.0 means one fixed step per frame. In smooth mode it is elapsed
	 * milliseconds / 100, so 33 ms gives 0.33.
	 */
	protected float				drawDelay						= 1.0f;
	protected float				scrollFactor					= 1.0f;
	protected int					index = 0;
	protected int					animationFps					= DEFAULT_ANIMATION_FPS;	// Todo add animation capabilities to this class
	protected boolean				animated						= true;

	protected float				scale							= DEFAULT_SCALE;
	protected float				rotation						= DEFAULT_ROTATION;
	protected int					color							= Color.WHITE;

	protected float				withinBoundsPadding				= DEFAULT_WITHIN_BOUNDS_PADDING;
	protected boolean				allowSlowRunning				= true;
	protected int					number;

	/**
	 * `num` is stored in `number`. The three-argument constructor passes -1.
	 */
	public Sprite(Context context, ResourceManager resourceManager, Random gen, int num) {
		this.context = context;
		this.rm = resourceManager;
		this.gen = gen;
		this.visible = true;
		this.number = num;
	}

	public Sprite(Context context, ResourceManager resourceManager, Random gen) {
		this(context, resourceManager, gen, -1);
	}

	/**
	 * Sets `drawDelay` before storing the offset. Subclasses read it right after calling this, so
	 * skipping it leaves them moving by a stale delay.
	 */
	public void update(float scrollingOffSet, boolean measureFromFrameStart) {
		setDrawDelay(measureFromFrameStart);
		this.offset = (int) scrollingOffSet;
	}

	public void update(float scrollingOffSet) {
		this.update(scrollingOffSet, false);
	}

	protected boolean isPastScreenEdgeLeft() {
		return isPastScreenEdgeLeft(0.0f);
	}

	protected boolean isPastScreenEdgeRight() {
		return isPastScreenEdgeRight(0.0f);
	}

	protected boolean isPastScreenEdgeTop() {
		return isPastScreenEdgeTop(0.0f);
	}

	protected boolean isPastScreenEdgeBottom() {
		return isPastScreenEdgeBottom(0.0f);
	}

	protected boolean isVisibleOnscreen() {
		return !(isPastScreenEdgeLeft() || isPastScreenEdgeTop() || isPastScreenEdgeRight() || isPastScreenEdgeBottom());
	}
	
	/**
	 * These checks use only `baseLeft`/`baseTop` plus `left`/`top` and the passed scroll value,
	 * not the parent position. A sprite counts as past an edge only once it is a full width or
	 * height beyond it.
	 */
	protected boolean isPastScreenEdgeLeft(float scrollingOffSet) {
		return baseLeft + left + scrollingOffSet < 0.0f - width;
	}

	protected boolean isPastScreenEdgeRight(float scrollingOffSet) {
		return baseLeft + left + scrollingOffSet > ResourceManager.SCALED_BG_WIDTH + width;
	}

	protected boolean isPastScreenEdgeTop(float scrollingOffSet) {
		return baseTop + top + scrollingOffSet < 0.0f - height;
	}

	protected boolean isPastScreenEdgeBottom(float scrollingOffSet) {
		return baseTop + top + scrollingOffSet > ResourceManager.SCALED_BG_HEIGHT + height;
	}
	
	protected boolean isVisibleOnscreen(float scrollingOffSetX, float scrollingOffSetY) {
		return !(isPastScreenEdgeLeft(scrollingOffSetX) || isPastScreenEdgeTop(scrollingOffSetY) || isPastScreenEdgeRight(scrollingOffSetX) || isPastScreenEdgeBottom(scrollingOffSetY));
	}

	protected float getLeftX() {
		return parentLeft + baseLeft + left + (float) offset;
	}

	protected float getTopY() {
		return parentTop + baseTop + top;
	}

	/**
	 * `width / 2` is integer division, so a width of 5 adds 2.
	 */
	protected float getCenterX() {
		return getLeftX() + (width / 2);
	}

	protected float getCenterY() {
		return getTopY() + (height / 2);
	}

	public int getType() {
		return this.type;
	}

	public float getLeft() {
		return this.left;
	}

	public float getTop() {
		return this.top;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Every term is multiplied by `scale`, which scales the rectangle about the origin rather than
	 * about its centre. With `left` 100, `width` 50, `scale` 2 and everything else 0, only x
	 * strictly between 200 and 300 passes, widened by `withinBoundsPadding` on each side.
	 */
	public boolean isWithinBounds(float x, float y) {
		if (x > ((parentLeft * scale) + (baseLeft * scale) + (left * scale) + (offset * scale)) - withinBoundsPadding && x < (parentLeft * scale) + (baseLeft * scale) + (left * scale) + (offset * scale)
			+ (width * scale) + withinBoundsPadding) {
			if (y > ((parentTop * scale) + (baseTop * scale) + (top * scale)) - withinBoundsPadding && y < (parentTop * scale) + (baseTop * scale) + (top * scale) + (height * scale) + withinBoundsPadding) {
				return true;
			}
		}
		return false;
	}

	public void setAnimationFps(int fps) {
		this.animationFps = fps;
	}

	/**
	 * A fixed delay of 1.0 is used when smooth animations are off, or when the service runs slow
	 * and this sprite allows it. Otherwise the delay is the delta / 100, forced to 0 on the first
	 * frame (`lastDrawnTime` is 0) or after a gap above 500 ms. A 600 ms gap therefore moves
	 * nothing instead of jumping six steps.
	 */
	public void setDrawDelay(boolean measureFromFrameStart) {
		if (!LiveWallpaperService.USE_SMOOTHER_ANIMATIONS || (LiveWallpaperService.RUN_SLOW && this.allowSlowRunning)) {
			drawDelay = 1.0f;
		} else {
			this.drawDelta = LiveWallpaperService.currentFrameStartTime - lastDrawnTime;
			this.drawDelay = (this.drawDelta) / 100.0f;
			if ((lastDrawnTime == 0) || this.drawDelta > 500) {
				this.drawDelay = 0.0f;
			}
		}

		// Normally the next delta is measured from the service's master draw time;
		// measureFromFrameStart measures it from this frame's start instead.
		if (!measureFromFrameStart) {
			this.lastDrawnTime = LiveWallpaperService.masterLastDrawnTime;
		} else {
			this.lastDrawnTime = LiveWallpaperService.currentFrameStartTime;
		}
	}

	/**
	 * The result is used as an array index, so `bgColors` must be non-empty.
	 */
	public void randomizeColor(int[] bgColors) {
		color = bgColors[Utils.getRandomIntEx(0, bgColors.length)];
	}

}
