/*
 * Renders the launcher window and two wallpaper engines into bitmaps and makes no assertions; its
 * only output is the paths of the saved PNGs, printed to standard output. Both engines are
 * WallpaperHost instances, and the preview is hidden before the home engine is created, because a
 * visible engine keeps the main looper busy.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would (the application, the launcher activity, then the wallpaper
 * service with an engine for the preview and one for the home screen, on a 480x800 screen) and
 * saves what they show as PNGs under the build directory. Not part of the suite (its name does
 * not end in Test); run it with
 * mvn -q -B test -Dtest=StartWallpaper -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class StartWallpaper {

	@Test
	public void start() throws Exception {
		// Robolectric has already created the application (CustomApplication) from the manifest.
		Activity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		// The decor view is measured and laid out by hand at exactly 480 by 800 before drawing, so
		// the bitmap has the screen's size.
		View window = launcher.getWindow().getDecorView();
		Bitmap launcherShot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 800);
		window.draw(new Canvas(launcherShot));
		System.out.println("Launcher window: " + WallpaperHost.save(launcherShot, "launcher.png"));

		// LaunchActivity has asked for the live wallpaper screen with this wallpaper chosen: the
		// system shows it there as a preview.
		WallpaperHost host = new WallpaperHost(true, 480, 800);
		host.show();
		// Twenty frames of 25 ms each let about half a second of animation run before the saved
		// frame.
		for (int i = 0; i < 20; i++) {
			host.nextFrame();
		}
		System.out.println("Wallpaper preview frame: " + WallpaperHost.save(host.nextFrame(), "wallpaper.png"));

		// Once set, the preview closes and the home screen shows it, here with the launcher on the
		// second of four screens.
		host.setVisible(false);
		WallpaperHost home = new WallpaperHost(false, 480, 800);
		// Set before show(), so that the first offsets the new engine receives are the scrolled
		// ones.
		home.scrollTo(0.25f);
		home.show();
		for (int i = 0; i < 20; i++) {
			home.nextFrame();
		}
		System.out.println("Wallpaper home screen frame: " + WallpaperHost.save(home.nextFrame(), "wallpaper-home.png"));
	}
}
