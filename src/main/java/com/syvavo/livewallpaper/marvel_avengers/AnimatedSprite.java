/*
 * Base class for drawable sprites that keeps the position, size, frame index and timing state
 * shared by subclasses. update advances the frame index on a wall-clock interval and then calls
 * onAnimationEnd or onAnimationNextFrame, which subclasses supply. The on-screen position is the
 * sum of parent, base, local and scroll offsets. setDrawDelay turns the time since the last frame
 * into a speed factor that subclasses can multiply into their motion.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.syvavo.livewallpaper.tools.Utils;

import java.util.Random;

abstract public class AnimatedSprite implements IAnimatedSprite {
	protected static final String LOGTAG = Prefs.createLogtag(AnimatedSprite.class.getSimpleName());
	
	// Constants
	public final static int DIR_LEFT  = 0;
	public final static int DIR_RIGHT = 1;
		
	static final int DEFAULT_ANIMATION_FPS = 40;
	static final float DEFAULT_SCALE = 1.0f;
	static final float DEFAULT_ROTATION = 0.0f;
	static final int MAX_ALPHA_INT = 255;
	/**
	 * Zero times the scale, so hit tests use no extra margin unless a subclass changes
	 * withinBoundsPadding.
	 */
	static final float DEFAULT_WITHIN_BOUNDS_PADDING = 0.00f * ResourceManager.trueScale;
	
	protected int index;
	 
	protected int type;
	protected int number;
	protected long savedTime = 0;
	
	protected int animationFps;
	protected float speed;
	protected int width;
	protected int height;
	protected float left;
	protected float top;
	protected float parentLeft;
	protected float parentTop;
	protected float baseLeft;
	protected float baseTop;
	protected Matrix matrix;
	protected Paint paint;
	protected double offset;
	protected boolean animated;
	protected int numFrames;
	protected boolean visible;
	protected float scale;
	protected float rotation;
	protected int color;
	protected float withinBoundsPadding;
	protected long lastDrawnTime;
	protected long drawDelta;
	protected float drawDelay; // Used as a fraction to help change the speed on slower devices. E.g. (<1.0f) = slow, (>1.0f) = fast
	protected float scrollFactor; // The factor used to multiply by scrolling speed to change the scroll rate
	
	protected boolean allowSlowRunning;
	
	protected Context context;
	protected ResourceManager rm;
	protected Random gen;
	
	/**
	 * number_ is stored as given; the three-argument constructor passes -1.
	 */
	public AnimatedSprite(Context context_, ResourceManager rm_, Random gen_, int number_) {
		matrix = new Matrix();
		paint = new Paint();
		
		parentLeft = 0.0f;
		parentTop = 0.0f;
		
		baseLeft = 0.0f;
		baseTop = 0.0f;
		
		left = 0.0f;
		top = 0.0f;
		
		offset = 0.0;
		drawDelay = 1.0f;
		scrollFactor = 1.0f;
		
		index = 0;
		animationFps = DEFAULT_ANIMATION_FPS;
		animated = true;
		scale = DEFAULT_SCALE;
		rotation = DEFAULT_ROTATION;
		color = Color.WHITE;
		withinBoundsPadding = DEFAULT_WITHIN_BOUNDS_PADDING;
		allowSlowRunning = true;
		
		context = context_;
		rm = rm_;
		gen = gen_;
		
		visible = true;
		
		number = number_;
	}
	
	public AnimatedSprite(Context context_, ResourceManager rm_, Random gen_) {
		this(context_, rm_, gen_, -1);
	}

	@Override
	public void update(float xOffset) {
		setDrawDelay();
		// The scroll offset is truncated to whole pixels, so 12.7 becomes 12.
		this.offset = (int)xOffset;
		
		// update index & do animation
		if (animated) {
			long timeNow = System.currentTimeMillis();

			// animationFps acts as a minimum gap in milliseconds between frames: with 40, the
			// index advances at most once every 40 ms, however often update runs.
			if (timeNow - savedTime >= animationFps) {
				index++;
				savedTime = timeNow;
			}

			// Reaching numFrames hands control to onAnimationEnd, which must bring index back into
			// range before the next draw uses it as an array index.
			if (index >= numFrames) {
				onAnimationEnd(null);
			}
			else {
				onAnimationNextFrame();
			}
		}
	}
	
	protected boolean isPastScreenEdgeLeft() {
		// A sprite counts as off screen only once it is a full width beyond the edge, so a partly
		// visible sprite still counts as on screen.
		return (baseLeft + left) < (0.0f - width);
	}
	
	protected boolean isPastScreenEdgeRight() {
		return (baseLeft + left) > (ResourceManager.SCALED_BG_WIDTH + width);
	}
	
	protected boolean isPastScreenEdgeTop() {
		return (baseTop + top) < (0.0f - height);
	}
	
	protected boolean isPastScreenEdgeBottom() {
		return (baseTop + top) > (ResourceManager.SCALED_BG_HEIGHT + height);
	}
	
	protected boolean isVisibleOnscreen() {
		return !(isPastScreenEdgeLeft() || isPastScreenEdgeTop() || isPastScreenEdgeRight() || isPastScreenEdgeBottom());
	}
	
	protected float getLeftX() {
		// Only the horizontal position includes the scroll offset; the vertical position ignores
		// it.
		return parentLeft + baseLeft + left + (float)offset;
	}
	
	protected float getTopY() {
		return parentTop + baseTop + top;
	}
	
	protected float getCenterX() {
		// Integer division, so a width of 31 adds 15.
		return getLeftX() + (width / 2);
	}
	
	protected float getCenterY() {
		return getTopY() + (height / 2);
	}
	
	public int getType() {
		return type;
	}
	
	public float getLeft() {
		return left;
	}
	
	public float getTop() {
		return top;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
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
	
	public boolean isWithinBounds(float x, float y) {
		// Every coordinate term is multiplied by scale, and the box is widened by
		// withinBoundsPadding. Points exactly on an edge fall outside because the comparisons are
		// strict.
		return ((x > parentLeft * scale + (baseLeft * scale) + (left * scale) + (offset * scale) - withinBoundsPadding) &&
				(x < parentLeft * scale + (baseLeft * scale) + (left * scale)  + (offset * scale) + (width * scale) + withinBoundsPadding) &&
				(y > parentTop * scale + (baseTop * scale) + (top * scale) - withinBoundsPadding) &&
				(y < parentTop * scale + (baseTop * scale) + (top * scale) + (height * scale) + withinBoundsPadding)
			);
	}
	
	public void setAnimationFps(int fps) {
		animationFps = fps;
	}
	
	public void setDrawDelay() {
		// Set the draw delay to 1.0f on slow devices
		if (LiveWallpaperService.USE_SMOOTHER_ANIMATIONS && (!LiveWallpaperService.RUN_SLOW || !allowSlowRunning) ) {
			drawDelta = (LiveWallpaperService.currentFrameStartTime - lastDrawnTime);
			// Milliseconds since the last frame divided by 100, so a 40 ms gap gives 0.4 and
			// motion scales with elapsed time.
			drawDelay = (drawDelta) / 100.0f;
			
			// If we last drew a frame over 0.5s ago treat this as the first frame
			if (lastDrawnTime == 0 || drawDelta > 500) {
				drawDelay = 0.0f;
			}
		}
		else {
			// In fixed-step mode every frame moves by the same amount, regardless of elapsed time.
			drawDelay = 1.0f;
		}
		
		lastDrawnTime = LiveWallpaperService.masterLastDrawnTime;
	}
	
	public void randomizeColor(int[] colors) {
		// Picks one entry of colors at random; an empty array makes any index throw.
		color = colors[Utils.getRandomIntEx(0, colors.length)];
	}
}
