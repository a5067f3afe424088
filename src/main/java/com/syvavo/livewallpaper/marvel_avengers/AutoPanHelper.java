/*
 * Moves a horizontal scroll offset back and forth between 0 and 1 on its own. onPreferenceChanged
 * reads the pan-speed preference and sets xSpeed. updateOffsets, called once per frame, moves
 * xOffset by that speed times a time-based factor and reverses direction at each end. Until
 * onPreferenceChanged runs, xSpeed is 0 and nothing moves.
 */
package com.syvavo.livewallpaper.marvel_avengers;

public class AutoPanHelper {
	private static final String LOGTAG = Prefs.createLogtag(AutoPanHelper.class.getSimpleName());
	
	public final static float MIN_X_OFFSET = 0.0f;
	public final static float MAX_X_OFFSET = 1.0f;
	
	public final static int TYPE_LINEAR_STRAFE = 1;
	
	public static final int DIR_LEFT	= 1;
	public static final int DIR_RIGHT	= 2;
	
	public float xOffset;
	public float yOffset;
	
	public float xSpeed;
	public float baseXSpeed;
	
	public float xStep;
	public float yStep;
	
	public int xPixels;
	public int yPixels;
	
	private int type;
	private int direction;
	
	private int speedType;
	
	private float drawDelay;
	private boolean allowSlowRunning;
	private long drawDelta;
	private long lastDrawnTime;
	
	public AutoPanHelper(int type) {
		allowSlowRunning = true;
		
		this.type = type;
		
		// The starting direction is chosen at random.
		direction = CustomApplication.getGenerator().nextBoolean() ? DIR_LEFT : DIR_RIGHT;
		xOffset = 0.5f;
		yOffset = 0.5f;
		
		xStep = 0.25f;
		yStep = 0.25f;
		
		xPixels = 0;
		yPixels = 0;
		
		baseXSpeed = 0.0025f;
	}

	public void updateOffsets() {
		setDrawDelay();
		
		switch (type) {
			case TYPE_LINEAR_STRAFE:
				
				if (direction == DIR_RIGHT) {
					xOffset += xSpeed * drawDelay;
					
					// An overshoot is clamped to the edge and reverses direction, so xOffset stays
					// within 0 to 1.
					if (xOffset > MAX_X_OFFSET) {
						direction = DIR_LEFT;
						xOffset = MAX_X_OFFSET;
					}
				}
				else if (direction == DIR_LEFT){
					xOffset -= xSpeed * drawDelay;
					
					if (xOffset < MIN_X_OFFSET) {
						direction = DIR_RIGHT;
						xOffset = MIN_X_OFFSET;
					}
				}
				
			break;
		}
	}
	
	public void onPreferenceChanged(String key) {
		speedType = Prefs.getSceneAutoPanType();
		
		// Medium gives 0.0025, slow 0.000825 and fast 0.004375 per unit of draw delay.
		xSpeed = baseXSpeed * getPanMultiplier();
	}
	
	private float getPanMultiplier() {
		// An unknown speed type leaves the multiplier at 0, which stops panning.
		float multiplier = 0.0f;
		
		switch (speedType) {
		case Prefs.AUTO_PAN_TYPE_SLOW:
			multiplier = 0.33f;
			break;
		case Prefs.AUTO_PAN_TYPE_MEDIUM:
			multiplier = 1.0f;
			break;
		case Prefs.AUTO_PAN_TYPE_FAST:
			multiplier = 1.75f;
			break;
		}
		
		return multiplier;
	}
	
	private void setDrawDelay() {
		// Set the draw delay to 1.0f on slow devices
		if (LiveWallpaperService.USE_SMOOTHER_ANIMATIONS && (!LiveWallpaperService.RUN_SLOW || !allowSlowRunning)) {
			drawDelta = (LiveWallpaperService.currentFrameStartTime - lastDrawnTime);
			// A 40 ms gap gives 0.4, so at medium speed xOffset moves by 0.001 that frame.
			drawDelay = (drawDelta) / 100.0f;
			
			// If we last drew a frame over 0.5s ago treat this as the first frame
			if (lastDrawnTime == 0 || drawDelta > 500) {
				drawDelay = 0.0f;
			}
		}
		else {
			drawDelay = 1.0f;
		}
		
		// The stored time is read only in time-based mode, where it measures the next gap.
		lastDrawnTime = LiveWallpaperService.currentFrameStartTime;
	}
}
