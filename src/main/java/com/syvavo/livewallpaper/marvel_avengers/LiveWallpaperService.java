package com.syvavo.livewallpaper.marvel_avengers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.PatternMatcher;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.syvavo.billing.InAppUtils;
import com.syvavo.livewallpaper.sound_engine.SoundManager;
import com.syvavo.livewallpaper.sound_engine.StorefrontActivityPhase1;
import com.syvavo.livewallpaper.tools.FlurryUtils;
import com.syvavo.livewallpaper.tools.Utils;

import java.util.Random;

/**
 * Wallpaper service whose drawable pieces (resources, layers, crack, record, logo) belong to the
 * service, so every engine it creates, preview and home screen alike, shares the same instances.
 */
public class LiveWallpaperService extends WallpaperService {

	static final float DRAW_DELAY_SCALE_FACTOR = 100.0f;
	// we alright with running a frame as slow as 500 mS
	static final int MAX_TIME_TO_DRAW = 500;
	/**
	 * A frame period of 100 ms or more, under 10 frames per second, sets RUN_SLOW in drawFrame.
	 */
	static final int TARGET_FPS_PER_FRAME_MS = 100;
	static boolean RUN_SLOW;

	public static long currentFrameStartTime;
	static long currentFrameEndTime;

	// Toggle game mode if we dont want to use smoother animations
	public static boolean USE_SMOOTHER_ANIMATIONS = true;

	public static final int DEFAULT_ANIMATION_FPS = 40;

	public static final String LOGTAG = Prefs.createLogtag(LiveWallpaperService.class.getSimpleName());

	public static long masterLastDrawnTime = System.currentTimeMillis();
	public static float masterDrawDelay = 1.0f;

	private Random mGenerator;
	private ResourceManager mResManager;
	private ScreenCrack mScreenCrack;
	private MarvelLogo mMarvelLogo;
	private MainLayers mMainLayers;
	private CharacterLayers mSingleCharacterLayers;
	private Record mRecord;

	public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

	private final Handler mHandler = new Handler();

	private BroadcastReceiver screenCrackReceiver;

	private static final int CHECK_DOWNLOAD_TONES_DELAY = 120000;
	private DownloadHelper mDownloadHelper = null;

	private boolean upgradeShownOnce = false;
	/**
	 * Polls for outstanding downloads and re-posts itself every 120000 ms (two minutes) until
	 * removed in onDestroy or when the wallpaper is hidden.
	 */
	private final Runnable mCheckDownloadTones = new Runnable() {
		public void run() {
			mDownloadHelper.checkForOutstandingDownloads();
			// and then schedule to run again in a bit for next try
			mHandler.removeCallbacks(mCheckDownloadTones);
			// Removing first leaves at most one pending copy, even when this runs from an
			// immediate post while a delayed one is queued.
			mHandler.postDelayed(mCheckDownloadTones, CHECK_DOWNLOAD_TONES_DELAY);
		}
	};

	public void onCreate() {
		super.onCreate();
		CustomApplication.initializeStaticAppWideData();
		currentFrameStartTime = System.currentTimeMillis();

		mGenerator = new Random(System.currentTimeMillis());

		mResManager = new ResourceManager(getApplicationContext());
		mResManager.loadResources();
		// Needs wallpaperType, which is set by loadResources, so it must run after that call.
		reloadWallpaperSpecificItems();

		mScreenCrack = new ScreenCrack(getApplicationContext(), mResManager, mGenerator);
		mMarvelLogo = new MarvelLogo(getApplicationContext(), mResManager, mGenerator);
		
		mRecord = new Record(getApplicationContext(), mResManager, mGenerator);

		// also dont setDimensions() here since it is not accurate on a level
		// that we can safely use it

		mDownloadHelper = new DownloadHelper(this);
		mDownloadHelper.init();

		// Start by listening for SMS messages
		IntentFilter smsReceivedIntentFilter = null;
		// Both telephony filters stay null without telephony hardware; the registration below
		// repeats the same check so a null filter is never registered.
		IntentFilter phoneCallIntentFilter = null;
		// only register for notification listeners is we have telephony
		// capability, ie we're not tablets
		if (Utils.hardwareTelephonyFeatureAvailable()) {
			smsReceivedIntentFilter = new IntentFilter();
			smsReceivedIntentFilter.addAction(SMS_RECEIVED_ACTION);

			// also setup for Phone ringing intents
			phoneCallIntentFilter = new IntentFilter();
			phoneCallIntentFilter.addAction("android.intent.action.PHONE_STATE");
		}
		// now for gmail notifications - gota do data because intent filter is
		// too specific for us otherwise
		IntentFilter gmailReceivedIntentFilter = new IntentFilter();
		gmailReceivedIntentFilter.addAction("android.intent.action.PROVIDER_CHANGED");
		gmailReceivedIntentFilter.addDataScheme("content");
		gmailReceivedIntentFilter.addDataAuthority("gmail-ls", null);
		// The simple glob ".*" matches any path that starts with "/unread/".
		gmailReceivedIntentFilter.addDataPath("/unread/.*", PatternMatcher.PATTERN_SIMPLE_GLOB);

		screenCrackReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// One receiver serves all three filters, so the action string decides which
				// notification setting applies.
				if (action.equals(SMS_RECEIVED_ACTION) && Prefs.getScreenCrackSMSNotificationsEnabled()) {
					mScreenCrack.startAnimation();
				} else if (action.equals("android.intent.action.PHONE_STATE") && Prefs.getScreenCrackPhoneRingingNotificationsEnabled()) {
					String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
					// only if the phone is ringing should you start the crack
					// animation
					if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
						mScreenCrack.startAnimation();
					}
				} else
					// check for gmail action
					if (action.equals("android.intent.action.PROVIDER_CHANGED")) {
						if (Prefs.getScreenCrackGmailNotificationsEnabled()) {
							// A missing count reads as 0, so such a broadcast never starts the
							// animation.
							int unreadCount = intent.getIntExtra("count", 0);
							if (unreadCount > 0)
								mScreenCrack.startAnimation();
						}
					}
			}
		};
		if (Utils.hardwareTelephonyFeatureAvailable()) {
			registerReceiver(screenCrackReceiver, smsReceivedIntentFilter);
			registerReceiver(screenCrackReceiver, phoneCallIntentFilter);
		}
		// Registered whether or not telephony is present.
		registerReceiver(screenCrackReceiver, gmailReceivedIntentFilter);
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	/**
	 * Builds only the layer object for the current type; the other one keeps its earlier value,
	 * possibly null. A type matching neither builds nothing.
	 */
	private void reloadWallpaperSpecificItems() {
		if (Prefs.isMainWallpaperType(mResManager.wallpaperType)) {
			mMainLayers = new MainLayers(getApplicationContext(), mResManager, mGenerator);
			mMainLayers.init();
		} else if (Prefs.isCharacterWallpaperType(mResManager.wallpaperType)) {
			mSingleCharacterLayers = new CharacterLayers(getApplicationContext(), mResManager, mGenerator);
			mSingleCharacterLayers.init();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mResManager.unloadResources();
		mHandler.removeCallbacks(mCheckDownloadTones);
		// One unregister removes all registrations of this receiver.
		unregisterReceiver(screenCrackReceiver);
	}

	@Override
	public Engine onCreateEngine() {
		return new LiveWallpaperEngine();
	}

	/**
	 * Draws every frame while visible and maps scroll offsets, touches and preference changes onto
	 * the shared service objects.
	 */
	class LiveWallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

		private GestureDetector mGestureDetector;
		private float mXOffset;
		private float mFgXOffset;
		private boolean mVisible;
		private SharedPreferences mPrefs;
		private boolean mAutoPanEnabled;
		// this is in case there is a google search bar
		private boolean mHomescreenProbablyHasGoogleSearchBar = false;

		private AutoPanHelper mAutoPanHelper;
		private float savedBaseXOffset;

		// FPS counter
		private int fps;
		private long deltaTime;
		private long lastFpsLogTime = 0;

		// variables required so we dont draw pre-maturely when user does
		// long-click or drag operation
		private MotionEvent lastDownEvent = null;

		// Runnable for drawing the next frame
		private final Runnable mDrawEverything = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		// Runnable for showing the avengers upgrade activity if all is good
		private final Runnable mShowMainAvengersUpgradeActivity = new Runnable() {
			public void run() {
				// send them only if we're still visible
				if (mVisible) {
					upgradeShownOnce = true;
					Prefs.openStorefrontActivityPhase1(LiveWallpaperService.this, StorefrontActivityPhase1.DIALOG_ID_CHOOSE_PURCHASE_TYPE, true);

				}
			}
		};

		/*
		 * Initialize this on startup and any changes we make we can reload it.
		 */
		LiveWallpaperEngine() {
			super();

			// Set up a gesture detector to detect tapping behavior
			initGestureDetector();
			mAutoPanHelper = new AutoPanHelper(AutoPanHelper.TYPE_LINEAR_STRAFE);

			mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			// Loads every preference because the key is null; this relies on the service's
			// onCreate having already built mRecord and mMarvelLogo.
			loadPrefs(null);

			setTouchEventsEnabled(true);
		}

		private void initGestureDetector() {
			mGestureDetector = new GestureDetector(LiveWallpaperService.this, new GestureDetector.OnGestureListener() {

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					return false;
				}

				@Override
				public void onShowPress(MotionEvent e) {

				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					return false;
				}

				@Override
				public void onLongPress(MotionEvent e) {

				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					return false;
				}

				// An awaited screen-crack tap is handled first, and the record gets the touch only
				// when the crack does not take it.
				@Override
				public boolean onDown(MotionEvent e) {
					// if screencrack is waiting for a tap, then let it know
					// that it has been tapped
					if (mScreenCrack.isWaitingForTap()) {
						mScreenCrack.endAnimation();
						return true;
					}
					if (mRecord.onTouchEvent((int) e.getX(), (int) e.getY()))
						return true;
					return false;
				}
			});
			mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					return false;
				}

				@Override
				public boolean onDoubleTapEvent(MotionEvent e) {
					return false;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					return false;
				}
			});
			// we dont want the prolonged pressing of the screen to be
			// interpreted as long-click or we will get odd behavior.
			mGestureDetector.setIsLongpressEnabled(false);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, final String key) {
			loadPrefs(key);
			// check for outstanding downloads right away
			mHandler.removeCallbacks(mCheckDownloadTones);
			// Runs the download check now and restarts the two-minute cycle from this point.
			mHandler.post(mCheckDownloadTones);
		}

		/**
		 * Order matters: new resources, then the type's layers built from them, then offsets and
		 * positions applied to those layers.
		 */
		private void reloadWallpaper() {
			mResManager.reloadResources(Prefs.getSelectedWallpaperType());
			reloadWallpaperSpecificItems();
			resetOffsets();
			resetPositions();
		}

		public void loadPrefs(String key) {
			// if its just the wallpaper type that has been changed, then we
			// need to reload the resources to reflect new data
			if (key != null && key.equals("wallpaper_type")) {
				reloadWallpaper();
			}

			if (Prefs.isMainWallpaperType(mResManager.wallpaperType)) {
				if (mMainLayers != null)
					mMainLayers.onPreferenceChanged(key);
			} else if (Prefs.isCharacterWallpaperType(mResManager.wallpaperType)) {
				if (mSingleCharacterLayers != null)
					mSingleCharacterLayers.onPreferenceChanged(key);
			}

			mAutoPanEnabled = Prefs.getSceneAutoPanEnabled();
			mAutoPanHelper.onPreferenceChanged(key);
			// alert the record that the settings have changed
			mRecord.onPreferenceChanged(key);
			// alert the marvel logo that settings changed
			mMarvelLogo.onPreferenceChanged(key);
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			mHandler.removeCallbacks(mDrawEverything);
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				FlurryUtils.onStartSession(LiveWallpaperService.this);
				// first setup the dimensions right
				ResourceManager.setDimensions();
				checkForFixedGoogleSearchBar();

				// Reload before loadPrefs so the preferences reach the layers of the selected
				// type.
				if (mResManager.wallpaperType != Prefs.getSelectedWallpaperType()) {
					reloadWallpaper();
				}

				loadPrefs(null);
				// The upgrade screen opens after 3000 ms and only if still visible then.
				// upgradeShownOnce lives on the service, so it opens at most once per service
				// instance across all engines.
				if (!isPreview() && shouldShowUpgradeActivity()) {
					mHandler.removeCallbacks(mShowMainAvengersUpgradeActivity);
					mHandler.postDelayed(mShowMainAvengersUpgradeActivity, 3000);
				}

				if (Prefs.isMainWallpaperType(mResManager.wallpaperType)) {
					mMainLayers.onResumeCallback();
					resetPositions();
				}

				// drawFrame re-posts itself, so pending draws are cleared first to keep a single
				// redraw chain.
				mHandler.removeCallbacks(mDrawEverything);
				// check for outstanding downloads right away
				mHandler.removeCallbacks(mCheckDownloadTones);
				mHandler.post(mCheckDownloadTones);
				// immediately draw
				drawFrame();
			} else {
				FlurryUtils.onEndSession(LiveWallpaperService.this);
				SoundManager.stopSound();
				mHandler.removeCallbacks(mCheckDownloadTones);
				// Stops the redraw chain and download polling; drawFrame also stops re-posting
				// once mVisible is false.
				mHandler.removeCallbacks(mDrawEverything);
			}
		}

		private void checkForFixedGoogleSearchBar() {
			// we only need to do google search bar code for homescreen
			if (isPreview()) {
				mHomescreenProbablyHasGoogleSearchBar = false;
			} else {
				mHomescreenProbablyHasGoogleSearchBar = Utils.homescreenProbablyHasGoogleSearchBar();
			}
			// Re-runs the layout because the record's position depends on the search bar flag.
			surfaceChangedWorker();
		}

		private boolean shouldShowUpgradeActivity() {
			return (!upgradeShownOnce && !InAppUtils.isAnythingPurchased() && !Prefs
					.isUpgradePopupHidden());
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);

			mHandler.removeCallbacks(mDrawEverything);
			surfaceChangedWorker();
			drawFrame();
		}

		/**
		 * Positions the scene for the current orientation, then aligns crack, record and logo to
		 * the layer's resulting top-left. With neither type matched, that base stays at 0, 0.
		 */
		private void surfaceChangedWorker() {
			float baseLeft = 0;
			float baseTop = 0;
			// first setup the dimensions right
			ResourceManager.setDimensions();

			if (ResourceManager.isPortrait()) {
				// if portrait we unfortunately have to setup so that the top is at 0, ie 'bottom'
				if (Prefs.isMainWallpaperType(mResManager.wallpaperType)) {
					mMainLayers.resetPosition(0, 0);
				} else if (Prefs.isCharacterWallpaperType(mResManager.wallpaperType)) {
					mSingleCharacterLayers.resetPosition(0, 0);
				}
			} else {
				// in landscape mode shift the scene up
				if (Prefs.isMainWallpaperType(mResManager.wallpaperType)) {
					// Landscape raises the scene by 17.5% of maxDimension, e.g. 1280 * 0.175 = 224
					// px.
					mMainLayers.resetPosition(0, -(ResourceManager.maxDimension
							* 0.175f));
				} else if (Prefs.isCharacterWallpaperType(mResManager.wallpaperType)) {
					mSingleCharacterLayers.resetPosition(0, -(ResourceManager.maxDimension
							* 0.175f));
				}	
			}
				
			
			if (Prefs.isMainWallpaperType(mResManager.wallpaperType)) {
				baseLeft = mMainLayers.left;
				baseTop = mMainLayers.top;
			} else if (Prefs.isCharacterWallpaperType(mResManager.wallpaperType)) {
				baseLeft = mSingleCharacterLayers.left;
				baseTop = mSingleCharacterLayers.top;
			}
			mScreenCrack.resetPosition(baseLeft, baseTop);
			mRecord.resetPosition(baseLeft, baseTop, mHomescreenProbablyHasGoogleSearchBar);
			mMarvelLogo.resetPosition(baseLeft, baseTop);

			if (isPreview()) {
				// if you're coming in from preview then look at the center by
				// default
				if (ResourceManager.isPortrait()) {
					// Centers the preview in portrait, e.g. 800 by 480 gives -(800 - 480) * 0.5 =
					// -160.
					mXOffset = -(ResourceManager.screenHeight - ResourceManager.screenWidth) * 0.5f;
				} else {
					mXOffset = 0;
				}
			} else {
				// Set up the initial offset
				setOffsets();
			}
		}

		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mVisible = false;
			mHandler.removeCallbacks(mDrawEverything);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels,
				int yPixels) {
			// While autopan is on, launcher offsets are ignored; drawFrame feeds autopan offsets
			// to the worker instead.
			if (!mAutoPanEnabled) {
				offsetsChangedWorker(xOffset, yOffset, xStep, yStep, xPixels, yPixels);
			}
		}

		private void offsetsChangedWorker(float xOffset, float yOffset, float xStep, float yStep,
				int xPixels, int yPixels) {
			// in preview without autopan always look at the center
			if (!mAutoPanEnabled && isPreview())
				xOffset = 0.5f;
			// Must be stored before resetOffsets and setOffsets, which both read it.
			savedBaseXOffset = xOffset;

			// save this to a new offset we specially track for use when
			// redrawing the canvas
			// we need to special track this because we need to differentiate
			// from this offset vs. the one autopan sends it
			resetOffsets();

			// just save the offsets and the drawing will happen when we do
			// our continuous drawing
			setOffsets();

			// Record and logo animate only on real scrolling, not on autopan-driven updates.
			if (!mAutoPanEnabled) {
				mRecord.startAnimation();
				mRecord.onOffsetsChanged(xOffset, yOffset, xStep, yStep, xPixels, yPixels,
						isPreview());
				
				mMarvelLogo.startAnimation();
				mMarvelLogo.onOffsetsChanged(xOffset, yOffset, xStep, yStep, xPixels, yPixels,
						isPreview());
			}
		}

		private void resetPositions() {
			if (Prefs.isMainWallpaperType(mResManager.wallpaperType)) {
				mMainLayers.resetPosition(mMainLayers.baseLeft, mMainLayers.baseTop);
			} else if (Prefs.isCharacterWallpaperType(mResManager.wallpaperType)) {
				mSingleCharacterLayers.resetPosition(mSingleCharacterLayers.baseLeft,
						mSingleCharacterLayers.baseTop);
			}
		}

		private void resetOffsets() {
			if (Prefs.isMainWallpaperType(mResManager.wallpaperType)) {
				mMainLayers.setOffsets(savedBaseXOffset);
			} else if (Prefs.isCharacterWallpaperType(mResManager.wallpaperType)) {
				mSingleCharacterLayers.setOffsets(savedBaseXOffset);
			}
		}

		private void setOffsets() {

			// Offset 0 shows the left edge and 1 the right, e.g. (1280 - 720) * 0.5 gives -280.
			mXOffset = -(ResourceManager.maxDimension - ResourceManager.screenWidth) * savedBaseXOffset;
			// the foreground offset is based on the widest bitmap's range;
			// in portrait mode it follows the scroll position, in landscape
			// it stays centered
			if (ResourceManager.isPortrait()) {
				// Portrait follows the scroll across the widest bitmap's range; landscape stays
				// fixed at the center.
				mFgXOffset = -(mResManager.getWidestBitmap().getWidth() - ResourceManager.screenWidth)
						* savedBaseXOffset;
			} else {
				mFgXOffset = -(mResManager.getWidestBitmap().getWidth() - ResourceManager.screenWidth) * 0.5f;
			}
		}

		/*
		 * Store the position of the touch event so we can use it for drawing
		 * later
		 */
		@Override
		public void onTouchEvent(MotionEvent event) {
			if (mVisible) {
				mGestureDetector.onTouchEvent(event);

				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					// A copy: the framework recycles the event once this method returns.
					lastDownEvent = MotionEvent.obtain(event);
					mRecord.startAnimation();
					mMarvelLogo.startAnimation();
					break;
				case MotionEvent.ACTION_UP:
					// Only use motion events for characters if the touch did
					// not move; otherwise we do nothing.
					if (Prefs.isMainWallpaperType(mResManager.wallpaperType)
							&& Prefs.getCharacterSoundEffectsEnabled() && !touchMoved(event)) {
						mMainLayers.onTouch((int) event.getX(), (int) event.getY());
					}
					lastDownEvent = null;
					break;
				}
			}
		}

		/**
		 * check if you touched from down to up
		 * 
		 * @param upEvent
		 * @return true if the touch moved beyond the touch slop since the last
		 *         down event
		 */
		private boolean touchMoved(MotionEvent upEvent) {
			if (lastDownEvent != null) {
				float xMoved = Math.abs(upEvent.getX() - lastDownEvent.getX());
				float yMoved = Math.abs(upEvent.getY() - lastDownEvent.getY());

				// Each axis is checked on its own with strict greater-than, so moving exactly the
				// slop still counts as a tap.
				return xMoved > ResourceManager.scaledTouchSlop
						|| yMoved > ResourceManager.scaledTouchSlop;
			} else {
				// without a down event we report that you have NOT moved,
				// so that we will still process the required logic
				return false;
			}
		}

		/**
		 * Draws one frame and posts the next with no delay while visible, so the rate is bounded
		 * only by canvas locking.
		 */
		private void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {

					currentFrameEndTime = System.currentTimeMillis();
					// Measures the full period since the previous frame start, waiting included,
					// not just drawing time.
					deltaTime = currentFrameEndTime - currentFrameStartTime;
					// if the input time to check has been less than a cutoff
					// time then we are running at normal speeds
					if (deltaTime < TARGET_FPS_PER_FRAME_MS)
						RUN_SLOW = false;
					else {
						RUN_SLOW = true;
					}

					currentFrameStartTime = System.currentTimeMillis();

					// fps counts frames since the last reset, which happens once more than 1000 ms
					// have passed.
					if ((currentFrameStartTime - lastFpsLogTime) > 1000) {
						lastFpsLogTime = currentFrameStartTime;
						fps = 0;
					}

					// Let autopan know if it should update the offsets
					// Offset are how far you scrolled the screen
					// You can imagine the whole game scene having a width of
					// maxDimension
					// And the screen itself doing the scrolling from left to
					// right
					if (mAutoPanEnabled) {
						// Offsets are advanced before updating so this frame already uses them.
						mAutoPanHelper.updateOffsets();

						offsetsChangedWorker(mAutoPanHelper.xOffset, mAutoPanHelper.yOffset,
								mAutoPanHelper.xStep, mAutoPanHelper.yStep, mAutoPanHelper.xPixels,
								mAutoPanHelper.yPixels);
					}

					// clear the background
					c.drawColor(Color.BLACK);

					// Until bitmaps are loaded, only the black background is drawn.
					if (mResManager.bitmapsLoaded) {
						if (Prefs.isMainWallpaperType(mResManager.wallpaperType)) {
							mMainLayers.update(mFgXOffset);
						} else if (Prefs.isCharacterWallpaperType(mResManager.wallpaperType)) {
							mSingleCharacterLayers.update(mFgXOffset);
						}

						mScreenCrack.update(mFgXOffset);
						mRecord.update(mXOffset, mAutoPanEnabled);
						mMarvelLogo.update(mXOffset);

						// Draw order sets stacking: layers first, then logo and record, with the
						// crack on top.
						if (Prefs.isMainWallpaperType(mResManager.wallpaperType)) {
							mMainLayers.draw(c, mFgXOffset);
						} else if (Prefs.isCharacterWallpaperType(mResManager.wallpaperType)) {
							mSingleCharacterLayers.draw(c, mFgXOffset);
						}
						mMarvelLogo.draw(c, mXOffset);
						mRecord.draw(c, mXOffset);
						mScreenCrack.draw(c, mXOffset);
					}
				}
			} finally {
				// Unlock only a canvas that was locked. Unlock errors are printed and swallowed so
				// rescheduling below still runs.
				if (c != null) {
					try {
						holder.unlockCanvasAndPost(c);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Reschedule the next redraw
			mHandler.removeCallbacks(mDrawEverything);
			if (mVisible) {
				mHandler.post(mDrawEverything);
			}

			// Counted even when no canvas could be locked.
			fps++;
		}


	}

}
