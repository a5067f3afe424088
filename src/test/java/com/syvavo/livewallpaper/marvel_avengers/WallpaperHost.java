package com.syvavo.livewallpaper.marvel_avengers;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.android.internal.view.BaseSurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the system's part for LiveWallpaperService under Robolectric: creates the service and an
 * engine, hands the engine a surface whose canvas draws into a bitmap, shows it, and passes on
 * offsets and touches. The engine draws its frames itself.
 */
public class WallpaperHost {

	public final LiveWallpaperService service;
	public final WallpaperService.Engine engine;
	public final BitmapSurfaceHolder holder = new BitmapSurfaceHolder();

	/** Creates the service and attaches a new engine, as the wallpaper manager does. */
	public WallpaperHost(boolean preview, int width, int height) {
		service = Robolectric.setupService(LiveWallpaperService.class);
		engine = service.onCreateEngine();
		// Robolectric has no window session to attach through; the engine gets the attach data
		// (preview flag, requested size) and a bitmap-backed surface directly.
		Object wrapper = ReflectionHelpers.callConstructor(
				ReflectionHelpers.loadClass(getClass().getClassLoader(),
						"android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"),
				ClassParameter.from(WallpaperService.class, service),
				ClassParameter.from(WallpaperService.class, service),
				ClassParameter.from(IWallpaperConnection.class, null),
				ClassParameter.from(IBinder.class, null),
				ClassParameter.from(int.class, WindowManager.LayoutParams.TYPE_WALLPAPER),
				ClassParameter.from(boolean.class, preview),
				ClassParameter.from(int.class, width),
				ClassParameter.from(int.class, height),
				ClassParameter.from(Rect.class, new Rect()),
				ClassParameter.from(int.class, Display.DEFAULT_DISPLAY),
				ClassParameter.from(int.class, 1),
				ClassParameter.from(WallpaperInfo.class, null));
		// The wrapper queues its own attach (which would build a second engine); drop it.
		Object caller = ReflectionHelpers.getField(wrapper, "mCaller");
		((android.os.Handler) ReflectionHelpers.getField(caller, "mH")).removeMessages(10);
		ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
		ReflectionHelpers.setField(engine, "mSurfaceHolder", holder);
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		resize(width, height);
	}

	/** A new surface size, e.g. after a rotation. */
	public void resize(int width, int height) {
		holder.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		holder.setSurfaceFrameSize(width, height);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
	}

	public void setVisible(boolean visible) {
		engine.onVisibilityChanged(visible);
	}

	/** Runs the main looper until the engine has posted its next frame, and returns that frame. */
	public Bitmap nextFrame() {
		int posted = holder.posted;
		for (int i = 0; i < 1000 && holder.posted == posted; i++) {
			SystemClock.sleep(20);
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		return holder.bitmap;
	}

	/** A launcher's scroll position, with four home screens. */
	public void scrollTo(float xOffset) {
		engine.onOffsetsChanged(xOffset, 0.5f, 0.25f, 0f, 0, 0);
	}

	public void touch(int action, float x, float y) {
		engine.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** Writes the bitmap as a PNG into the build directory and returns the file. */
	public static File save(Bitmap bitmap, String name) throws Exception {
		Properties config = new Properties();
		try (InputStream in = WallpaperHost.class.getClassLoader()
				.getResourceAsStream("com/android/tools/test_config.properties")) {
			config.load(in);
		}
		File file = new File(new File(config.getProperty("android_resource_apk")).getParentFile(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The surface: every locked canvas draws into the current bitmap. */
	public static class BitmapSurfaceHolder extends BaseSurfaceHolder {
		public Bitmap bitmap;
		public int posted;

		@Override
		public Canvas lockCanvas() {
			return new Canvas(bitmap);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			posted++;
		}

		@Override
		public boolean isCreating() {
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
			return true;
		}
	}
}
