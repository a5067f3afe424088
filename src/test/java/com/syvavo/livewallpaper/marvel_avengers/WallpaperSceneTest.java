/*
 * Renders the main wallpaper scene off-screen and checks both the pixels drawn and the layer
 * offsets behind them. Each test builds a WallpaperHost, calls show() and then steps frames with
 * nextFrame(). Scroll and auto-pan settings take effect between frames. The bitmap is checked by
 * counting pixels near the flat colours of the placeholder art. The MainLayers instance is read
 * out of the service by reflection, so offsets can be compared directly. The ember test skips the
 * host's frame loop and advances the service's static frame clock by hand, then calls update on
 * the embers itself.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The main scene as the engine draws it: its layers, the preview, scrolling and auto-pan. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class WallpaperSceneTest {
	// Colours of the placeholder art (res/drawable/main_*.png).
	private static final int SKY = 0xFF4A90D9, BG = 0xB06B5B4B;
	/**
	 * count() compares only red, green and blue, so the alpha of these constants matters only
	 * where over() blends BG onto SKY.
	 */
	private static final int THOR = 0xFF3050A0, HULK = 0xFF2E8B2E, HULK_LEGS = 0xFF6A2C91, A_LOGO = 0xFFE03030;

	@Test
	public void thePreviewDrawsTheMainSceneCentredInPortrait() {
		checkPreview(480, 800);
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void thePreviewDrawsTheMainSceneCentredInLandscape() {
		checkPreview(800, 480);
	}

	/**
	 * Only the tenth frame is inspected. Each count threshold of 1000 pixels is about a quarter of
	 * a percent of a 480 × 800 frame (384000 pixels).
	 */
	private void checkPreview(int width, int height) {
		WallpaperHost host = new WallpaperHost(true, width, height);
		host.show();
		Bitmap frame = null;
		for (int i = 0; i < 10; i++) {
			frame = host.nextFrame();
		}
		// The sky shows through the (half transparent) background.
		assertTrue(count(frame, over(SKY, BG)) > 1000);
		for (int layer : new int[] {A_LOGO, THOR, HULK, HULK_LEGS}) {
			assertTrue(count(frame, layer) > 1000);
		}
		// The car fire, in whichever of its three frames.
		assertTrue(count(frame, 0xFFFF8C00) + count(frame, 0xFFFF6A00) + count(frame, 0xFFFFA500) > 1000);
		// Centred: the scene overhangs the screen by the same amount on both sides.
		MainLayers layers = ReflectionHelpers.getField(host.service, "mMainLayers");
		// If the background were 600 wide on a 480 screen, the overhang is 120 and the expected
		// offset is -60. The tolerance of 1 absorbs the integer halving.
		assertEquals(-(layers.bgLayer.getWidth() - width) / 2, layers.bgLayer.offset, 1);
	}

	@Test
	public void scrollingMovesTheLayersAtTheirOwnSpeeds() {
		WallpaperHost host = new WallpaperHost(false, 480, 800);
		host.show();
		MainLayers layers = ReflectionHelpers.getField(host.service, "mMainLayers");
		Bitmap frame = host.nextFrame();
		assertTrue(count(frame, THOR) > 1000);
		double bg = layers.bgLayer.offset, thor = layers.mThor.charLayer.offset;
		host.nextFrame();
		// A second frame with no scroll must leave the offset exactly where it was (delta 0). Any
		// movement measured below therefore comes from scrollTo alone.
		assertEquals(bg, layers.bgLayer.offset, 0);

		host.scrollTo(1f);
		frame = host.nextFrame();
		// The background scrolls by its whole overhang; the characters in front move further.
		assertEquals(bg - (layers.bgLayer.getWidth() - 480), layers.bgLayer.offset, 1);
		assertTrue(thor - layers.mThor.charLayer.offset > bg - layers.bgLayer.offset);
		// At the far end of the scroll, Thor's layer has moved wholly off the screen, so none of
		// its colour remains.
		assertEquals(0, count(frame, THOR));
	}

	@Test
	public void autoPanMovesTheSceneByItselfAndIgnoresTheLauncher() {
		// The speed is stored as a string and written with commit() before the host is built. The
		// service therefore starts with fast auto-pan already set.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("scene_auto_pan_speed_type", String.valueOf(Prefs.AUTO_PAN_TYPE_FAST)).commit();
		WallpaperHost host = new WallpaperHost(false, 480, 800);
		host.show();
		MainLayers layers = ReflectionHelpers.getField(host.service, "mMainLayers");
		host.nextFrame();
		double start = layers.bgLayer.offset;
		host.scrollTo(1f);
		for (int i = 0; i < 10; i++) {
			host.nextFrame();
		}
		// The scene must have moved, yet by less than 100 pixels after ten frames. It drifted on
		// its own instead of following the launcher's jump to the far end.
		double moved = Math.abs(layers.bgLayer.offset - start);
		assertTrue(moved > 0 && moved < 100);
	}

	@Test
	public void anEmberStartsEachLifeWhereItsPathBegins() {
		WallpaperHost host = new WallpaperHost(false, 480, 800);
		host.show();
		host.nextFrame();
		MainLayers layers = ReflectionHelpers.getField(host.service, "mMainLayers");
		int lives = 0;
		// 12.5 s of 25 ms frames: every ember outlives its life (at most 10 s) at least once.
		for (int frame = 0; frame < 500; frame++) {
			// Each pass simulates one 25 ms frame: the previous start becomes the last-drawn time
			// and the clock moves on. 500 passes give 12500 ms.
			LiveWallpaperService.masterLastDrawnTime = LiveWallpaperService.currentFrameStartTime;
			LiveWallpaperService.currentFrameStartTime += 25;
			layers.mFireEmbers.update(0);
			for (FireEmber ember : layers.mFireEmbers.mFireEmbers) {
				// An ember whose startTime equals this frame's start began a new life in this very
				// frame.
				if ((long) ReflectionHelpers.getField(ember, "startTime") == LiveWallpaperService.currentFrameStartTime) {
					lives++;
					// At most a frame's travel, well under its speed per tenth of a second.
					assertEquals(0, (float) ReflectionHelpers.getField(ember, "fixedMovement"),
							(float) ReflectionHelpers.getField(ember, "fixedSpeed"));
				}
			}
		}
		// Each ember must have restarted at least once over the run, so the restarts must number
		// at least NUM_EMBERS.
		assertTrue(lives >= FireEmbers.NUM_EMBERS);
	}

	/** The colour a fill of the given colour gives over another. */
	private static int over(int below, int above) {
		Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(pixel);
		canvas.drawColor(below);
		canvas.drawColor(above);
		return pixel.getPixel(0, 0);
	}

	/** Pixels of the frame within 3 per channel of the colour. */
	private static int count(Bitmap frame, int color) {
		int n = 0;
		for (int y = 0; y < frame.getHeight(); y++) {
			for (int x = 0; x < frame.getWidth(); x++) {
				int p = frame.getPixel(x, y);
				if (Math.abs(Color.red(p) - Color.red(color)) <= 3 && Math.abs(Color.green(p) - Color.green(color)) <= 3
						&& Math.abs(Color.blue(p) - Color.blue(color)) <= 3) {
					n++;
				}
			}
		}
		return n;
	}
}
