/*
 * Tests the tone download path against a local ToneServer that serves files from a temporary
 * folder. A recorded purchase makes DownloadHelper fetch the missing tone, store it under
 * CONTENT_ROOT, show a toast and add a media store row at the public ringtones path. setUp mounts
 * storage, installs LegacyMediaProvider, reloads the app-wide data and deletes any stored tone, so
 * each test starts without the file. Tests poll with waitFor for the file and for the sound's
 * downloading flag, then idle the main looper so that posted toasts appear.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import static com.syvavo.livewallpaper.sound_engine.CharacterStorefrontActivityTest.TONE_FILE;
import static com.syvavo.livewallpaper.sound_engine.CharacterStorefrontActivityTest.serveTone;
import static com.syvavo.livewallpaper.sound_engine.CharacterStorefrontActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.syvavo.billing.Consts.PurchaseState;
import com.syvavo.billing.ResponseHandler;
import com.syvavo.livewallpaper.sound_engine.LegacyMediaProvider;
import com.syvavo.livewallpaper.sound_engine.NetworkConnection;
import com.syvavo.livewallpaper.sound_engine.Sound;
import com.syvavo.toneserver.ToneServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {
	/**
	 * A fresh folder for each test, used as the server's root; serveTone is given it and returns
	 * the bytes of the tone.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Where a downloaded tone lands; CONTENT_ROOT and TONE_FILE are joined by plain string
	 * concatenation, so the separator must come from one of them.
	 */
	private final File tone = new File(Prefs.CONTENT_ROOT + TONE_FILE);
	private LegacyMediaProvider mediaStore;
	private ToneServer server;

	@Before
	public void setUp() throws Exception {
		// As the wallpaper service starts: storage mounted, the app-wide data loaded; no tone stored yet.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mediaStore = LegacyMediaProvider.install();
		CustomApplication.initializeStaticAppWideData();
		tone.delete();
		// Kept so that tearDown stops the server after every test, whether the test passed or
		// failed.
		server = new ToneServer(tmp.getRoot(), 80).start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void pollDownloadsABoughtMissingToneAndAppliesIt() throws Exception {
		byte[] bytes = serveTone(tmp.getRoot());
		// Records a purchase of the tone upgrade the way a billing response would, so the next
		// poll finds a bought tone that has no file.
		ResponseHandler.purchaseResponse(app, PurchaseState.PURCHASED, "main_avengers_tone_upgrade", 1,
				System.currentTimeMillis(), null);
		DownloadHelper helper = new DownloadHelper(app);
		helper.init();
		helper.checkForOutstandingDownloads();

		final Sound sound = ResourceManager.getCharacter(CharacterModel.TYPE_MAIN_AVENGERS).sound;
		// Waits until the file exists and the sound no longer reports a download in progress, so
		// the bytes compared below are complete.
		waitFor(() -> tone.exists() && !sound.isDownloadingAsset());
		assertArrayEquals(bytes, Files.readAllBytes(tone.toPath()));
		// The toast is posted to the main looper; idling runs it before its text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("The Avengers ringtone available now.", ShadowToast.getTextOfLatestToast());
		assertNotNull(mediaStore.rowFor(Prefs.PUBLIC_RINGTONES_PATH + TONE_FILE));
		// With the file present, the sound no longer asks for a download.
		assertFalse(sound.shouldDownloadSound());
	}

	/** A tone the server has no file for, or no network, fails without leaving a file. */
	@Test
	public void downloadFailsForAnUnknownToneOrOffline() throws Exception {
		DownloadHelper helper = new DownloadHelper(app);
		CharacterStorefrontItem item = ResourceManager.getCharacter(CharacterModel.TYPE_MAIN_AVENGERS).toneItem;
		// Nothing has been served into the folder yet, so this request fails, returns false and
		// leaves no file behind.
		assertFalse(NetworkConnection.downloadAssets(helper, item, 7, CharacterStorefrontItem.TYPE_TONE));
		assertFalse(tone.exists());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("The Avengers ringtone download failed.", ShadowToast.getTextOfLatestToast());

		serveTone(tmp.getRoot());
		// With no active network, the same request fails even though the tone is now served; this
		// call passes a null helper.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(NetworkConnection.downloadAssets(null, item, 7, CharacterStorefrontItem.TYPE_TONE));
		assertFalse(tone.exists());
	}

	@Test
	public void anAssetsHashComesFromTheHasher() throws Exception {
		byte[] bytes = serveTone(tmp.getRoot());
		// The expected value is the MD5 of the served bytes as exactly 32 lowercase hex digits.
		// Signum 1 makes BigInteger read the digest as unsigned, and %032x keeps leading zeros, so
		// a digest that starts with 0x0f still gives 32 characters.
		assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes))),
				NetworkConnection.getLWAssetMd5Hashcode("545718.mp3"));
	}
}
