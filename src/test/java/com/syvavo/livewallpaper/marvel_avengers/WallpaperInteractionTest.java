/*
 * Tests the wallpaper's reactions through WallpaperHost on a 240 by 400 screen: SMS, call and
 * unread-mail broadcasts crack the screen and play its sound, scrolls and touches fade in the
 * store link, a timed upgrade popup opens, a bought character's layers load, and a tap on a
 * character plays a clip. State is read from the service's private fields by reflection, and the
 * sound played is identified by the data source given to the static MediaPlayer of SoundManager or
 * SoundManager2. runFor advances the looper clock for delayed tasks and animate sleeps for
 * wall-clock animations; both then draw two frames.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import com.syvavo.billing.Consts.PurchaseState;
import com.syvavo.billing.ResponseHandler;
import com.syvavo.livewallpaper.sound_engine.NewStorefrontActivity;
import com.syvavo.livewallpaper.sound_engine.SoundManager;
import com.syvavo.livewallpaper.sound_engine.SoundManager2;
import com.syvavo.livewallpaper.sound_engine.StorefrontActivityPhase1;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The wallpaper's interactive jobs, driven as the host drives the service and its engine:
 * broadcasts, touches, scrolls and preference changes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w240dp-h400dp-port-mdpi")
public class WallpaperInteractionTest {
	/**
	 * Matches the w240dp-h400dp mdpi qualifiers, where one dp is one pixel.
	 */
	private static final int W = 240, H = 400;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// A phone: the service listens for texts and calls only where telephony exists.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		// Every sound plays; a data source in the package is told apart by where its bytes start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(250, 0));
		// Asset descriptors all point into the package's file, so a source is keyed by its start
		// offset; asset() builds the expected source through the same transform, so assertEquals
		// can match the two.
		DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
	}

	/**
	 * Reads a private field reflectively; the type comes from the assignment at the call site.
	 */
	private static <T> T field(Object owner, String name) {
		return ReflectionHelpers.getField(owner, name);
	}

	/** The data source a player was last given, if it is started. */
	private static DataSource playing(Class<?> soundManager) {
		// Reads the static mMediaPlayer of the given manager class, so SoundManager and
		// SoundManager2 are checked separately.
		ShadowMediaPlayer player = shadowOf((MediaPlayer) ReflectionHelpers.getStaticField(soundManager, "mMediaPlayer"));
		// Any state other than STARTED counts as not playing and gives null.
		return player.getState() == ShadowMediaPlayer.State.STARTED ? player.getDataSource() : null;
	}

	private DataSource asset(String name) throws IOException {
		AssetFileDescriptor afd = app.getAssets().openFd(name);
		// Built from the asset's own offset and length, so it equals the source the player holds
		// when the app plays that asset.
		return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	}

	/**
	 * Down and then up at the same point with no frame in between; the drag in the last test shows
	 * that moving between them does not count.
	 */
	private static void tap(WallpaperHost host, float x, float y) {
		host.touch(MotionEvent.ACTION_DOWN, x, y);
		host.touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Lets the main looper's clock, which times the service's delayed tasks, pass; then draws. */
	private static void runFor(WallpaperHost host, int millis) {
		SystemClock.sleep(millis);
		host.nextFrame();
		host.nextFrame();
	}

	/** Lets real time pass, as the scene's animations run on the wall clock; then draws. */
	private static void animate(WallpaperHost host, int millis) throws InterruptedException {
		Thread.sleep(millis);
		host.nextFrame();
		host.nextFrame();
	}

	private void deliver(WallpaperHost host, Intent broadcast) {
		// Sent through the application; the two frames step the main looper, so the receiver runs
		// and its effect is drawn.
		app.sendBroadcast(broadcast);
		host.nextFrame();
		host.nextFrame();
	}

	private static Intent ringing(String state) {
		// Only the state extra is set: RINGING cracks the screen and IDLE does not, as the second
		// test checks.
		return new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state);
	}

	private static Intent unreadMail(int count) {
		// The count extra decides the outcome: 0 cracks nothing, while 1 or 2 cracks the screen.
		return new Intent("android.intent.action.PROVIDER_CHANGED", Uri.parse("content://gmail-ls/unread/^i"))
				.putExtra("count", count);
	}

	private static void setPref(String key, boolean value) {
		// commit() writes synchronously, so the value is stored before the next broadcast is
		// delivered.
		PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext()).edit().putBoolean(key, value).commit();
	}

	private void buy(String itemId) {
		ResponseHandler.purchaseResponse(app, PurchaseState.PURCHASED, itemId, 1, System.currentTimeMillis(), null);
	}

	@Test
	public void textCallAndUnreadMailCrackTheScreenWithItsSoundUntilATap() throws Exception {
		// A home-screen engine, shown and drawn once before the crack is read from the service.
		WallpaperHost host = new WallpaperHost(false, W, H);
		host.setVisible(true);
		host.nextFrame();
		ScreenCrack crack = field(host.service, "mScreenCrack");

		Intent[] broadcasts = { new Intent(LiveWallpaperService.SMS_RECEIVED_ACTION),
				ringing(TelephonyManager.EXTRA_STATE_RINGING), unreadMail(2) };
		// The three broadcasts run in turn on one host; each crack is cleared by the tap before
		// the next arrives, which the first assertion in the loop checks.
		for (Intent broadcast : broadcasts) {
			assertFalse(crack.visible);
			deliver(host, broadcast);
			assertTrue(broadcast.getAction(), crack.visible);
			// Each crack starts screen_crack.ogg on SoundManager2's player.
			assertEquals(asset("screen_crack.ogg"), playing(SoundManager2.class));

			// The crack grows a frame at most every 100 ms.
			for (int i = 0; i < 20 && !crack.isWaitingForTap(); i++) {
				animate(host, 100);
			}
			assertTrue(crack.isWaitingForTap());
			tap(host, W / 2, H / 2);
			// 1.1 s after the tap, the crack is gone.
			animate(host, 1100);
			assertFalse(crack.visible);
		}
	}

	@Test
	public void eachCrackNeedsItsSettingAndTheSoundItsOwn() throws Exception {
		WallpaperHost host = new WallpaperHost(false, W, H);
		host.setVisible(true);
		host.nextFrame();
		ScreenCrack crack = field(host.service, "mScreenCrack");

		// With all three notifications off, none of the broadcasts cracks the screen.
		setPref("screen_crack_notification_sms_enabled", false);
		setPref("screen_crack_notification_phone_ringing_enabled", false);
		setPref("screen_crack_notification_gmail_enabled", false);
		deliver(host, new Intent(LiveWallpaperService.SMS_RECEIVED_ACTION));
		deliver(host, ringing(TelephonyManager.EXTRA_STATE_RINGING));
		deliver(host, unreadMail(2));
		assertFalse(crack.visible);

		setPref("screen_crack_notification_phone_ringing_enabled", true);
		setPref("screen_crack_notification_gmail_enabled", true);
		// A call that stops ringing, or mail with nothing unread, cracks nothing.
		deliver(host, ringing(TelephonyManager.EXTRA_STATE_IDLE));
		deliver(host, unreadMail(0));
		assertFalse(crack.visible);

		// Turning the sound off stops only the sound; the crack still shows.
		setPref("screen_crack_sound_enabled", false);
		deliver(host, unreadMail(1));
		assertTrue(crack.visible);
		assertNull(playing(SoundManager2.class));
	}

	@Test
	public void scrollOrTouchFadesTheStoreLinkInAndATapOnItOpensTheNewStorefront() throws Exception {
		WallpaperHost host = new WallpaperHost(false, W, H);
		host.setVisible(true);
		host.nextFrame();
		Record record = field(host.service, "mRecord");
		// The store link stays idle until something moves the wallpaper.
		assertFalse(record.animating);

		host.scrollTo(0.25f);
		assertTrue(record.animating);
		// One second of fading brings the link to full opacity, 255.
		animate(host, 1000);
		assertEquals(255, record.paint.getAlpha());
		// Left alone, it fades out again.
		animate(host, 100);
		animate(host, 2000);
		animate(host, 1000);
		assertFalse(record.animating);

		// A touch at (10, 390) fades the link in again, but starts no activity.
		host.touch(MotionEvent.ACTION_DOWN, 10, H - 10);
		host.touch(MotionEvent.ACTION_UP, 10, H - 10);
		assertTrue(record.animating);
		assertNull(shadowOf(app).getNextStartedActivity());

		// A tap at the centre of the link's bounds opens NewStorefrontActivity.
		tap(host, record.left + record.width / 2, record.top + record.height / 2);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(NewStorefrontActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void theUpgradePopupOpensThreeSecondsAfterTheWallpaperShowsOncePerService() {
		WallpaperHost host = new WallpaperHost(false, W, H);
		host.setVisible(true);
		// 2.9 s of looper time opens nothing; 0.2 s more, 3.1 s in all since the wallpaper became
		// visible, opens the popup.
		runFor(host, 2900);
		assertNull(shadowOf(app).getNextStartedActivity());
		runFor(host, 200);

		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(StorefrontActivityPhase1.class.getName(), popup.getComponent().getClassName());
		assertEquals(StorefrontActivityPhase1.DIALOG_ID_CHOOSE_PURCHASE_TYPE,
				popup.getIntExtra(StorefrontActivityPhase1.EXTRA_DIALOG_TYPE, -1));
		assertTrue(popup.getBooleanExtra(StorefrontActivityPhase1.EXTRA_IS_AUTOMATIC_POPUP, false));

		// Hiding and showing the wallpaper again in the same service does not schedule the popup a
		// second time.
		host.setVisible(false);
		host.setVisible(true);
		runFor(host, 3100);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theUpgradePopupWaitsForAVisibleWallpaperNothingBoughtAndNotHidden() {
		WallpaperHost host = new WallpaperHost(false, W, H);
		// Hidden again before the 3 s are up.
		host.setVisible(true);
		runFor(host, 1000);
		host.setVisible(false);
		// idleFor runs the looper 3 s ahead while the wallpaper is hidden; the popup timed from
		// the earlier show does not open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(app).getNextStartedActivity());

		// With the popup hidden by preference, nothing opens even after 3.1 s of visibility.
		Prefs.setUpgradePopupHidden(true);
		host.setVisible(true);
		runFor(host, 3100);
		host.setVisible(false);
		assertNull(shadowOf(app).getNextStartedActivity());

		Prefs.setUpgradePopupHidden(false);
		// A bought character upgrade holds the popup back as well.
		buy("thor_lw_upgrade");
		host.setVisible(true);
		runFor(host, 3100);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Writes a character's wallpaper files where the download puts them. */
	private static void supplyDownloadedFiles(CharacterModel character, int bgColor) throws IOException {
		// Copied into a new list, so adding the foreground paths leaves the model's own list
		// unchanged.
		List<String> paths = new ArrayList<String>(character.getBgFilepaths());
		paths.addAll(character.getFgFilepaths());
		for (String path : paths) {
			boolean bg = path.endsWith(CharacterModel.BG_SUFFIX);
			// Backgrounds are 1900x1280 JPEGs filled with bgColor and foregrounds are 600x1280
			// transparent PNGs, so a frame shows the background colour wherever the background is
			// drawn.
			Bitmap bitmap = Bitmap.createBitmap(bg ? 1900 : 600, 1280, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(bg ? bgColor : Color.TRANSPARENT);
			File file = new File(path);
			// Creates the download folders, which may not exist yet.
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(bg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
			}
		}
	}

	@Test
	public void aBoughtCharacterTypeReloadsTheWallpaperWithThatCharactersLayers() throws Exception {
		WallpaperHost host = new WallpaperHost(false, W, H);
		host.setVisible(true);
		host.nextFrame();
		ResourceManager rm = field(host.service, "mResManager");
		CharacterModel blackWidow = ResourceManager.getCharacter(CharacterModel.TYPE_BLACK_WIDOW);
		supplyDownloadedFiles(blackWidow, Color.BLUE);

		// Not bought: nothing is written and the scene stays.
		Prefs.setSelectedWallpaperType(Prefs.WTYPE_BLACK_WIDOW);
		// The setter refuses a type that has not been bought, so the stored type stays the free
		// scene.
		assertEquals(Prefs.WTYPE_MAIN_FREE, Prefs.getSelectedWallpaperType());
		assertEquals(Prefs.WTYPE_MAIN_FREE, rm.wallpaperType);

		buy(blackWidow.liveWallpaperUpgradeIAN);
		// After the purchase, the same call switches the resource manager's type and loads the
		// layers for that character.
		Prefs.setSelectedWallpaperType(Prefs.WTYPE_BLACK_WIDOW);
		assertEquals(Prefs.WTYPE_BLACK_WIDOW, rm.wallpaperType);
		CharacterLayers layers = field(host.service, "mSingleCharacterLayers");
		assertSame(blackWidow, layers.model);
		int pixel = host.nextFrame().getPixel(W / 2, H / 2);
		// The centre pixel must be strongly blue: 0xFF0000FF passes, with blue 255 and red and
		// green 0, and the margins allow for JPEG and scaling drift.
		assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 50 && Color.green(pixel) < 50);
	}

	@Test
	public void aTapOnACharacterOfTheUpgradedScenePlaysOneOfItsClips() throws Exception {
		// Bought and selected before the host is built, so the engine starts with the upgraded
		// scene.
		buy("main_avengers_upgrade");
		Prefs.setSelectedWallpaperType(Prefs.WTYPE_MAIN_UPGRADED);
		WallpaperHost host = new WallpaperHost(false, W, H);
		host.setVisible(true);
		// The middle of the home screens shows the Hulk, who is in front of the others.
		host.scrollTo(0.5f);
		host.nextFrame();
		MainLayers layers = field(host.service, "mMainLayers");
		MainLayer hulk = layers.mTheHulk.charLayer;
		float x = hulk.getCenterX(), y = hulk.getCenterY();

		// A drag is not a tap, even one that ends on him, and a tap plays nothing while character
		// sounds are off.
		host.touch(MotionEvent.ACTION_DOWN, x + 100, y);
		// Down 100 px to the right of the Hulk and up on him counts as a drag, not a tap.
		host.touch(MotionEvent.ACTION_UP, x, y);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// ST_DISABLED as the stream type turns character sounds off, so the tap below plays
		// nothing.
		prefs.edit().putString("character_sound_effects_stream_type", String.valueOf(Prefs.ST_DISABLED)).commit();
		tap(host, x, y);
		assertNull(playing(SoundManager.class));

		// Removing the key brings back the default stream, under which a tap plays a clip.
		prefs.edit().remove("character_sound_effects_stream_type").commit();
		tap(host, x, y);
		List<DataSource> clips = new ArrayList<DataSource>();
		for (String clip : layers.mTheHulk.soundboardClipFilenames) {
			clips.add(asset(clip));
		}
		// The clip is chosen from the Hulk's own soundboard list, so the test checks only that it
		// is one of them.
		assertTrue(clips.contains(playing(SoundManager.class)));
	}
}
