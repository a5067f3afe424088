package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.syvavo.livewallpaper.tools.Utils;

import java.util.Random;

/**
 * One drifting ember. It moves at a fixed speed along the x or y axis and sways across that axis
 * on a cosine wave. It fades in and out over its lifetime, then picks a new bitmap, size and path
 * once it expires or leaves the screen.
 */
public class FireEmber extends Sprite
{
	//Static defaults
	public final static int DEFAULT_MIN_EXPIRE_DELAY = 5000;
	public final static int DEFAULT_MAX_EXPIRE_DELAY = 10000;
	public final static float DEFAULT_MIN_FLOAT_AMPLITUDE = 25f;
	public final static float DEFAULT_MAX_FLOAT_AMPLITUDE = 50f;
	public final static float DEFAULT_MIN_FIXED_SPEED = 2.5f;
	public final static float DEFAULT_MAX_FIXED_SPEED = 5f;	
	public final static float DEFAULT_MIN_FLOAT_ANGLE_STEP = 2.5f;
	public final static float DEFAULT_MAX_FLOAT_ANGLE_STEP = 5f;
	public final static float DEFAULT_MIN_SCALE = 0.5f;
	public final static float DEFAULT_MAX_SCALE = 1f;
	/**
	 * Largest tilt in degrees. The tilt is sin(angle) times this value, so it stays within plus or
	 * minus 45.
	 */
	public final static float EMBER_PATH_ROT = 45f;
	
	//Direction & sub-direction constants	
	private final static int FIXED_X = 1;	
	private final static int FIXED_Y = 2;
	
	private final static int FIXED_DIR_POSITIVE = 1;	
	private final static int FIXED_DIR_NEGATIVE = 2;
			
	private Interpolator fadeInterpolator = new AccelerateInterpolator();
	
	//Movement
	private float xMovement;
	private float yMovement;
	private float rotMovement;
	private float simpleRotMovement;
	private float simpleRotMovementDegrees;
	private float rotMovementAngle;
	private float rotMovementAngleStep;
	private float rotAmplitude;
	private float rotSpeedMultiplier = 1f;
	private int fixedType;
	private int fixedDirection;
	private float fixedMovement;
	private float fixedSpeed;
	
	//Initial & time
	private long startTime;
	private int  duration;
	private float percentDone = 0;
	private float alpha;
	private long fadeStartTime;
	private int   fadeDuration;
		
	//Other
	private boolean rotAmplitudeChangeAtCenter;
	
	public FireEmber(Context context, ResourceManager rm, Random gen, int id) 
	{
		super(context, rm, gen, id);
		
		this.animated = false;
		this.allowSlowRunning = false;
		
		// reset() must run before the start time is staggered. It overwrites startTime and sets
		// the duration used for the random offset, so embers created together start at different
		// points of their lives.
		reset();
		
		//Start time, we want to randomize this
		this.startTime = LiveWallpaperService.currentFrameStartTime - Utils.getRandomIntEx(0, duration);
		// Filters the bitmap so scaling and rotation by the matrix stay smooth.
		paint.setFlags(Paint.FILTER_BITMAP_FLAG);
	}
	
	public void draw(Canvas c, float xOffset) 
	{
		//Draw the ember
		c.drawBitmap(this.rm.mainBgFloatingStuffBitmaps[this.index], matrix, paint);
	}
		
	/**
	 * Order matters. percentDone is computed first so an expired ember resets before alpha is
	 * applied. The matrix is translated, then rotated and scaled about the bitmap's centre at its
	 * moved position.
	 */
	public void update(float xOffset) 
	{	
		super.update(xOffset);
		
		//Update the % done status
		percentDone = this.getPercentDone(startTime, duration);
		
		//If 100% completed, reset the ember
		if (isAtLeast100PercentDone())
			reset();
		
		//Set the alpha value
		updateAlpha();	
		
		//Update any fixed movement
		updateFixedMovement();
		
		//Set the x,y position
		updateFloat();
				
		//Set the final matrix coords
		this.matrix.setTranslate(getLeftX()+this.xMovement, getTopY()+this.yMovement);
		
		//Set the rotation
		this.matrix.postRotate(this.simpleRotMovementDegrees, getLeftX()+this.xMovement+(this.width/2f), getTopY()+this.yMovement+(this.height/2f));
		
		//Set the scale
		this.matrix.postScale(this.scale, this.scale, getLeftX()+this.xMovement+(this.width/2f), getTopY()+this.yMovement+(this.height/2f));
		
		//If not still visible given our current X-offset, reset the ember
		if (!this.isVisibleOnscreen(this.xMovement, this.yMovement))
			reset();
	}
	
	//Reset these values
	private void reset()
	{
		//Randomly pick the bitmap index
		this.index = Utils.getRandomIntEx(0, this.rm.mainBgFloatingStuffBitmaps.length);

		//Set these based on the index chosen		
		this.width = this.rm.mainBgFloatingStuffBitmaps[index].getWidth();
		this.height = this.rm.mainBgFloatingStuffBitmaps[index].getHeight();
		
		//Set to defaults		
		this.startTime = LiveWallpaperService.currentFrameStartTime;
		// Long.MIN_VALUE means no fade is running. updateAlpha starts a fade only when it sees
		// this marker.
		this.fadeStartTime = Long.MIN_VALUE;
		this.percentDone   = 0;
		this.fixedMovement = 0;
		this.alpha = 1;
		this.scale = Utils.getRandomFloat(FireEmber.DEFAULT_MIN_SCALE, FireEmber.DEFAULT_MAX_SCALE);
		// Lifetime in the time units of currentFrameStartTime. The fade timing below is derived
		// from it.
		this.duration = Utils.getRandomIntIn(FireEmber.DEFAULT_MIN_EXPIRE_DELAY, FireEmber.DEFAULT_MAX_EXPIRE_DELAY);
		
		//Randmoly determine which fixed direction we'll travel in
		this.fixedType = CustomApplication.getGenerator().nextBoolean() ? FIXED_X : FIXED_Y;
		this.fixedDirection = CustomApplication.getGenerator().nextBoolean() ? FIXED_DIR_NEGATIVE : FIXED_DIR_POSITIVE;
		
		//Randomly select a starting angle between 0-359 degrees
		this.rotMovementAngle = Utils.getRandomFloat(0f, 359f);		
		// Both the speed and the sway amplitude are multiplied by ResourceManager.scale, so the
		// motion follows the screen scale.
		this.fixedSpeed = Utils.getRandomFloat(FireEmber.DEFAULT_MIN_FIXED_SPEED, FireEmber.DEFAULT_MAX_FIXED_SPEED)*ResourceManager.scale;;
		this.rotMovementAngleStep = Utils.getRandomFloat(FireEmber.DEFAULT_MIN_FLOAT_ANGLE_STEP, FireEmber.DEFAULT_MAX_FLOAT_ANGLE_STEP);
		this.rotAmplitude = Utils.getRandomFloat(FireEmber.DEFAULT_MIN_FLOAT_AMPLITUDE, FireEmber.DEFAULT_MAX_FLOAT_AMPLITUDE)*ResourceManager.scale;;
	}
	
	//Update the alpha
	private void updateAlpha()
	{
		//0-35%, fade in, 80-100%, fade out
		if (this.percentDone <= 0.35f)
		{
			//Within the first 5%, set the fade in values
			if ((this.percentDone <= 0.05f) && (this.fadeStartTime == Long.MIN_VALUE))
			{
				// The fade-in can only start within the first 5% of the lifetime and lasts a
				// quarter of it. For example, a duration of 8000 gives a fade of 2000.
				this.fadeStartTime = LiveWallpaperService.currentFrameStartTime;
				this.fadeDuration = (int)(this.duration*0.25f);	
			}
		
			//Set the interpolator
			float alphaTemp = getPercentDone(this.fadeStartTime, this.fadeDuration);
			
			//Reset the fade start time
			if (alphaTemp >= 1f)
				this.fadeStartTime = Long.MIN_VALUE;
			
			// The default AccelerateInterpolator returns t squared, so halfway through the fade
			// the alpha is 0.25.
			this.alpha = this.fadeInterpolator.getInterpolation(alphaTemp);
		}
		else if (this.percentDone >= 0.80f)
		{			
			// On the first frame past 80%, the fade-out is set to the remaining lifetime. For
			// example, at 0.8 of 8000 it lasts 1600, so alpha reaches 0 as the ember expires.
			if (this.fadeStartTime == Long.MIN_VALUE)
			{
				this.fadeStartTime = LiveWallpaperService.currentFrameStartTime;
				this.fadeDuration = (int)((1f - this.percentDone)*this.duration);			
			}
						
			float alphaTemp = getPercentDone(this.fadeStartTime, this.fadeDuration);
					
			// The input is reversed, so alpha falls from 1 along (1-t) squared.
			this.alpha = this.fadeInterpolator.getInterpolation(1-alphaTemp);
		}
		
		//If alpha >1, set to 1
		if (this.alpha > 1f)
			this.alpha = 1;

		// Paint alpha is in the range 0 to 255.
		this.paint.setAlpha((int)(255f*alpha));
	}
	
	//Updates the fixed movement
	private void updateFixedMovement()
	{
		//Update any fixed movement
		if (this.fixedDirection == FIXED_DIR_NEGATIVE)
			this.fixedMovement -= this.fixedSpeed*this.drawDelay;
		else if (this.fixedDirection == FIXED_DIR_POSITIVE)
			this.fixedMovement += this.fixedSpeed*this.drawDelay;
		
		// rotMovement here is the sway computed by updateFloat on the previous frame, because
		// update() calls this method first.
		if (this.fixedType == FIXED_X)
		{
			this.xMovement = this.fixedMovement;
			this.yMovement = this.rotMovement;
		}
		else if (this.fixedType == FIXED_Y)
		{
			this.xMovement = this.rotMovement;
			this.yMovement = this.fixedMovement;
		}
	}
	
	//Updates the FireEmber float across the fixed direction
	private void updateFloat()
	{
		// With a drawDelay of 0 the angle and sway hold still. Only the tilt below is recomputed.
		if (this.drawDelay != 0)
		{
			//Based on the angle, determine the float movement
			
			this.rotMovementAngle += (this.rotMovementAngleStep*this.drawDelay);
			
			//If average angle is coming to center
			if ((!this.rotAmplitudeChangeAtCenter) && (this.rotMovementAngle > 265f) && (this.rotMovementAngle < 275f))
				this.rotAmplitudeChangeAtCenter = true;
			
			// Wraps the angle back into 0 to 360, for example 361.5 becomes 1.5.
			if (this.rotMovementAngle >= 360f)
			{
				this.rotAmplitudeChangeAtCenter = false;
				
				this.rotMovementAngle = this.rotMovementAngle-360f;
			}
						
			// For example, an amplitude of 40 at an angle of 60 degrees gives a sway of 20.
			this.rotMovement = this.rotAmplitude*this.rotSpeedMultiplier*(float)Math.cos(Math.toRadians(this.rotMovementAngle));
			this.simpleRotMovement = (float)Math.sin(Math.toRadians(this.rotMovementAngle));
		}	
		
		//Calculate the simple rotation degrees for basic Matrix rotation
		if (this.fixedDirection == FIXED_DIR_NEGATIVE)
		{
			// The sign of the tilt depends on the axis and direction. Travel along y adds 90
			// degrees, so the bitmap is turned a quarter.
			if (this.fixedType == FIXED_X)
				this.simpleRotMovementDegrees = EMBER_PATH_ROT*this.simpleRotMovement;			
			else if (this.fixedType == FIXED_Y)
				this.simpleRotMovementDegrees = -1*EMBER_PATH_ROT*this.simpleRotMovement+90f;			
		}
		else if (this.fixedDirection == FIXED_DIR_POSITIVE)
		{
			if (this.fixedType == FIXED_X)
				this.simpleRotMovementDegrees = -1*EMBER_PATH_ROT*this.simpleRotMovement;
			else if (this.fixedType == FIXED_Y)
				this.simpleRotMovementDegrees = EMBER_PATH_ROT*this.simpleRotMovement+90f;			
		}			
	}
	
	//Is the % done at least 100%?
	public boolean isAtLeast100PercentDone()
	{
		if (this.percentDone >=1)
			return true;
		else
			return false;
	}
	
	//Returns the % done for a given start time and duration
	public float getPercentDone(long startTimeIn, int durationIn)
	{
		// Elapsed time divided by the duration, capped at 1. For example, 3000 into 8000 gives
		// 0.375. The result is not clamped below 0.
		float percentDone;

		//Actual % done relative to movement start time
		if ((LiveWallpaperService.currentFrameStartTime-startTimeIn) <= durationIn)
			percentDone = (float)(LiveWallpaperService.currentFrameStartTime-startTimeIn)/durationIn;
		else
			percentDone = 1;
		
		return percentDone;
	}
	
	//Reset the object's position
	public void resetPosition(float parentLeft, float parentTop)
	{
		this.parentLeft = parentLeft;
		this.parentTop = parentTop;

		// Each ember gets its own random base within the scaled background. The parent position is
		// shared.
		this.baseLeft = Utils.getRandomFloat(0, ResourceManager.SCALED_BG_WIDTH);
		this.baseTop = Utils.getRandomFloat(0, ResourceManager.SCALED_BG_HEIGHT);
	}
	
	public void onPreferenceChanged(String key)
	{
		
	}
}
