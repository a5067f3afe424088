/*
 * Stands in for the wallpaper system in tests. It builds LiveWallpaperService through Robolectric,
 * wires a new engine by reflection to a bare attach record and to a BitmapSurfaceHolder, then
 * calls the surface, offset, visibility and touch callbacks directly. Frames land in the holder's
 * bitmap, and each unlockCanvasAndPost bumps a counter that nextFrame watches to know a frame is
 * done. Call order: the constructor creates and sizes the surface, scrollTo optionally sets
 * offsets, show() sends them and makes the engine visible, and nextFrame then steps the looper.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.android.internal.view.BaseSurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the system's part for LiveWallpaperService under Robolectric: creates the service and an
 * engine, hands the engine a surface whose canvas draws into a bitmap, shows it, and passes on
 * offsets and touches. The engine draws its frames itself. While visible it re-posts its next
 * frame at once, so the main looper never idles: drive it with nextFrame(), and hide it before
 * idling the looper or creating another host (Robolectric idles the looper when creating one).
 */
public class WallpaperHost {

	public final LiveWallpaperService service;
	public final WallpaperService.Engine engine;
	public final BitmapSurfaceHolder holder = new BitmapSurfaceHolder();
	/**
	 * Time let pass for each frame on both clocks; 25 ms gives 40 frames a second.
	 */
	private static final int FRAME_MS = 25;
	/**
	 * Last offsets set by scrollTo, replayed by show(); both stay 0 until scrollTo is called.
	 */
	private float xOffset;
	private float xOffsetStep;

	/** Creates the service and attaches a new engine, as the wallpaper manager does. */
	public WallpaperHost(boolean preview, int width, int height) {
		service = Robolectric.setupService(LiveWallpaperService.class);
		engine = service.onCreateEngine();
		// Robolectric has no window session (nor a working WallpaperManager) to attach through:
		// the engine gets the attach record with the preview flag and a bitmap-backed surface.
		Object wrapper = allocate("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper");
		ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
		ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
		// Set before onCreate, so the callbacks below already see the bitmap-backed holder.
		ReflectionHelpers.setField(engine, "mSurfaceHolder", holder);
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		// Creates the first bitmap and reports the surface change once the surface exists.
		resize(width, height);
	}

	private Object allocate(String className) {
		try {
			// Reads the JDK's Unsafe singleton reflectively and allocates an instance without
			// calling any constructor; any failure is rethrown unchecked.
			java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			// The class is loaded through this class's loader, so the wrapper comes from the same
			// loader as the engine that holds it.
			return ((sun.misc.Unsafe) f.get(null)).allocateInstance(getClass().getClassLoader().loadClass(className));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A new surface size, e.g. after a rotation. */
	public void resize(int width, int height) {
		// A new bitmap on every resize: later frames draw into it, while a bitmap returned earlier
		// by nextFrame keeps the old size.
		holder.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		holder.setSurfaceFrameSize(width, height);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
	}

	public void setVisible(boolean visible) {
		engine.onVisibilityChanged(visible);
	}

	/**
	 * Shows the wallpaper as the system does once its window is laid out: the pending offsets
	 * (all 0 in a preview, where no launcher sets any), then the visibility.
	 */
	public void show() {
		// Offsets go out before visibility, so the first visible frame is drawn at the right
		// scroll position.
		engine.onOffsetsChanged(xOffset, 0f, xOffsetStep, 0f, 0, 0);
		setVisible(true);
	}

	/**
	 * Lets a frame's time pass (on the wall clock the app reads and on the looper's clock), then
	 * runs the main looper until the engine has posted its next frame, and returns that frame.
	 */
	public Bitmap nextFrame() {
		try {
			// Thread.sleep moves the wall clock that the scene's animations read.
			Thread.sleep(FRAME_MS);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		// Under Robolectric this advances only the looper's clock, which times delayed tasks, so
		// both sleeps are needed.
		SystemClock.sleep(FRAME_MS);
		int posted = holder.posted;
		// Runs one queued task at a time until the post count changes; the cap of 1000 tasks ends
		// the loop when the engine posts nothing, for example while hidden, and the current bitmap
		// is returned anyway.
		for (int i = 0; i < 1000 && holder.posted == posted; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// The same bitmap object every time until the next resize, so a caller that needs an
		// earlier frame must copy it.
		return holder.bitmap;
	}

	/** A launcher's scroll position, with four home screens. */
	public void scrollTo(float xOffset) {
		this.xOffset = xOffset;
		// The step is fixed at 0.25; only the position changes between calls.
		xOffsetStep = 0.25f;
		engine.onOffsetsChanged(xOffset, 0f, xOffsetStep, 0f, 0, 0);
	}

	/** A touch, recycled once the engine has it, as the system's input queue does. */
	public void touch(int action, float x, float y) {
		// Uses the looper's uptime as the event time, so touches line up with the clock that
		// nextFrame advances.
		MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		engine.onTouchEvent(event);
		// Recycled right after the call, so the engine must copy anything it keeps from the event.
		event.recycle();
	}

	/** Writes the bitmap as a PNG into the build directory and returns the file. */
	public static File save(Bitmap bitmap, String name) throws Exception {
		Properties config = new Properties();
		// Robolectric's test_config.properties names the resource APK, and the PNG is written into
		// that APK's directory.
		try (InputStream in = WallpaperHost.class.getClassLoader()
				.getResourceAsStream("com/android/tools/test_config.properties")) {
			// A missing resource gives a null stream, and Properties.load then throws
			// NullPointerException.
			config.load(in);
		}
		File file = new File(new File(config.getProperty("android_resource_apk")).getParentFile(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 does not affect the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The surface: every locked canvas draws into the current bitmap. */
	public static class BitmapSurfaceHolder extends BaseSurfaceHolder {
		public Bitmap bitmap;
		/**
		 * Counts the frames posted; it never resets, and nextFrame compares its value before and
		 * after running tasks.
		 */
		public int posted;

		@Override
		public Canvas lockCanvas() {
			// A new Canvas over the current bitmap on every lock, so drawing after a resize goes
			// into the new bitmap.
			return new Canvas(bitmap);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// The dirty rectangle is ignored; the whole bitmap can be drawn.
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			// Nothing is copied on post, because the bitmap already holds the drawing; posting
			// only counts the frame.
			posted++;
		}

		@Override
		public boolean isCreating() {
			// Reports the surface as settled rather than in the middle of creation.
			return false;
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		@Override
		public void onUpdateSurface() {
		}

		@Override
		public void onRelayoutContainer() {
		}

		@Override
		public boolean onAllowLockCanvas() {
			// Locking is always allowed, so the engine can draw whenever it asks.
			return true;
		}
	}
}
