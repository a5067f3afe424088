/*
 * Drives the per-character storefront list through tone previews, purchases, downloads and
 * applying a tone as the alarm sound. The activity is always built from the intent that
 * Prefs.openCharacterStorefrontActivity starts, and the main looper is idled after each step so
 * posted UI work runs. Rows are found through the adapter and inflated with helpers shared from
 * StorefrontActivityTest. Purchases are simulated by calling ResponseHandler.purchaseResponse
 * directly. Downloads come from a local ToneServer on port 80, which serves files named by catalog
 * id from a temporary folder. LegacyMediaProvider is installed before every test so the app can
 * register ringtone files by path.
 */
package com.syvavo.livewallpaper.sound_engine;

import static com.syvavo.livewallpaper.sound_engine.StorefrontActivityTest.choose;
import static com.syvavo.livewallpaper.sound_engine.StorefrontActivityTest.row;
import static com.syvavo.livewallpaper.sound_engine.StorefrontActivityTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.syvavo.billing.Consts.PurchaseState;
import com.syvavo.billing.InAppUtils;
import com.syvavo.billing.ResponseHandler;
import com.syvavo.livewallpaper.marvel_avengers.CharacterModel;
import com.syvavo.livewallpaper.marvel_avengers.CharacterStorefrontItem;
import com.syvavo.livewallpaper.marvel_avengers.Prefs;
import com.syvavo.livewallpaper.marvel_avengers.R;
import com.syvavo.livewallpaper.tools.KeyTools;
import com.syvavo.toneserver.ToneServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CharacterStorefrontActivityTest {
	/**
	 * The tone is stored as a dot-prefixed name built from an md5 of its key. The same name is
	 * used under both Prefs.CONTENT_ROOT and Prefs.PUBLIC_RINGTONES_PATH.
	 */
	public static final String TONE_FILE = "." + KeyTools.md5("main_avengers_tone");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private CharacterStorefrontActivity activity;
	private ListView list;

	private LegacyMediaProvider mediaStore;

	@Before
	public void setUp() {
		// Storage is reported as mounted for every test, since the download and apply assertions
		// read files written under those roots.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mediaStore = LegacyMediaProvider.install();
	}

	private void open() {
		open(CharacterModel.TYPE_MAIN_AVENGERS);
	}

	private void open(int characterType) {
		// Opening goes through the app's own entry point, and the intent it starts is captured and
		// used to build the activity. Whatever extras that intent carries therefore reach the
		// activity as they would in the app.
		Prefs.openCharacterStorefrontActivity(app, characterType);
		activity = Robolectric.buildActivity(CharacterStorefrontActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		list = activity.getListView();
	}

	private int tonePosition() {
		// The loop has no upper bound and relies on the list holding a tone item.
		for (int i = 0; ; i++) {
			if (((CharacterStorefrontItem) activity.getListAdapter().getItem(i)).isTone()) {
				return i;
			}
		}
	}

	private View toneRow() {
		// Idling first lets pending adapter changes show before the row is taken.
		shadowOf(Looper.getMainLooper()).idle();
		return row(list, tonePosition());
	}

	/** The tone row shows APPLY; applies it as the Alarm sound through the dialog. */
	private void applyToneAsAlarm() {
		Button apply = (Button) toneRow().findViewById(R.id.btn_apply_as);
		assertEquals("APPLY", apply.getText().toString());

		apply.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView choices = (ListView) dialog.findViewById(R.id.apply_as_alert_dialog_listview);
		// Choice index 1 is the entry this helper treats as Alarm. The later TYPE_ALARM and
		// TYPE_RINGTONE assertions depend on that position.
		choose(choices, 1);
		dialog.findViewById(R.id.apply_as_confirm_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 500 times at 20 ms intervals, about 10 s in all. The final assert turns a
	 * timeout into a test failure.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Tone files for the replacement server, named by catalog id as it expects. */
	public static byte[] serveTone(File folder) throws Exception {
		// Copies a bundled tone asset into the folder under the catalog id the server expects, and
		// returns its bytes so a download can be compared against them.
		byte[] bytes = RuntimeEnvironment.getApplication().getAssets().open("hq_main_avengers_tone.mp3").readAllBytes();
		Files.write(new File(folder, "545718.mp3").toPath(), bytes);
		return bytes;
	}

	@Test
	public void toneTapsPreviewAndStopAndBuyGoesToBilling() {
		// Every media source is reported as 500 ms long with no preparation delay, so previews can
		// play under the shadow player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		open();
		assertEquals(4, activity.getListAdapter().getCount());

		tap(toneRow());
		assertTrue(SoundManager.isPlaying());
		ImageView overlay = (ImageView) toneRow().findViewById(R.id.character_badge_overlay);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// While the preview plays, the row's badge overlay shows the stop icon.
		assertEquals(R.drawable.ic_stop, shadowOf(overlay.getDrawable()).getCreatedFromResId());
		tap(toneRow());
		assertFalse(SoundManager.isPlaying());
		assertEquals(View.GONE, toneRow().findViewById(R.id.character_badge_overlay).getVisibility());

		Button buy = (Button) toneRow().findViewById(R.id.btn_apply_as);
		assertEquals("BUY", buy.getText().toString());
		buy.performClick();
		// Confirming the purchase-type dialog only requests the purchase. Nothing unlocks until a
		// billing answer arrives, which is why the button still reads BUY afterwards.
		ShadowDialog.getLatestDialog().findViewById(R.id.choose_purchase_type_confirm_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("InAppBillingService").stream()
				.anyMatch(log -> log.msg.equals("requestPurchase main_avengers_tone_upgrade")));
		assertFalse(InAppUtils.isMainAvengersRingtoneUnlocked());
		assertEquals("BUY", ((Button) toneRow().findViewById(R.id.btn_apply_as)).getText().toString());
	}

	@Test
	public void everyCharactersTonePreviewPlays() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// Each preview is tapped a second time to stop it before the next character's screen
		// opens.
		for (int type : CharacterModel.CHARACTER_TYPES) {
			open(type);
			tap(toneRow());
			assertTrue(CharacterModel.getFilenamePrefix(type), SoundManager.isPlaying());
			tap(toneRow());
		}
	}

	@Test
	public void boughtToneIsDownloadedWithProgressThenAppliedAsChosen() throws Exception {
		byte[] bytes = serveTone(tmp.getRoot());
		ToneServer server = new ToneServer(tmp.getRoot(), 80);
		// The latch makes the server pause partway through the file until it is counted down. This
		// leaves the download observably in progress.
		server.holdMidFile = new CountDownLatch(1);
		server.start();
		try {
			open();
			File tone = new File(Prefs.CONTENT_ROOT + TONE_FILE);
			// Deleting any earlier copy forces the purchase to trigger a fresh download.
			tone.delete();
			ResponseHandler.purchaseResponse(app, PurchaseState.PURCHASED, "main_avengers_tone_upgrade", 1,
					System.currentTimeMillis(), null);
			shadowOf(Looper.getMainLooper()).idle();

			// The server holds the second half of the file: the row shows the download's progress.
			final CharacterStorefrontItem item = (CharacterStorefrontItem) activity.getListAdapter().getItem(tonePosition());
			// Computed in integer maths: for 1000 bytes this is 500 * 100 / 1000 = 50, and for
			// 1001 bytes it is 500 * 100 / 1001 = 49.
			final int half = (bytes.length / 2) * 100 / bytes.length;
			waitFor(() -> item.isDownloadingAsset() && item.getDownloadProgress() == half);
			ProgressBar bar = (ProgressBar) toneRow().findViewById(R.id.downloading_progress_bar);
			assertEquals(View.VISIBLE, bar.getVisibility());
			assertEquals(half, bar.getProgress());
			// While downloading, the progress bar replaces the apply button.
			assertEquals(View.GONE, toneRow().findViewById(R.id.btn_apply_as).getVisibility());

			// Releasing the latch lets the server send the rest of the file.
			server.holdMidFile.countDown();
			waitFor(() -> !item.isDownloadingAsset());
			assertArrayEquals(bytes, Files.readAllBytes(tone.toPath()));
			applyToneAsAlarm();
			assertEquals("'Avengers - The Avengers' applied as the default Alarm sound", ShadowToast.getTextOfLatestToast());
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
			// Applying copies the tone into the public ringtones folder and registers that copy
			// with the media store.
			assertTrue(new File(Prefs.PUBLIC_RINGTONES_PATH + TONE_FILE).length() > 0);
			assertNotNull(mediaStore.rowFor(Prefs.PUBLIC_RINGTONES_PATH + TONE_FILE));
		} finally {
			server.stop();
		}
	}

	@Test
	public void anotherCharactersBoughtToneIsFetchedAtOnceThenAppliedFromTheFetchedFile() throws Exception {
		byte[] bytes = app.getAssets().open("preview_black_widow_tone.mp3").readAllBytes();
		// Black Widow's tone has its own catalog id file, and its bytes come from the preview
		// asset.
		Files.write(new File(tmp.getRoot(), "545717.mp3").toPath(), bytes);
		ToneServer server = new ToneServer(tmp.getRoot(), 80).start();
		try {
			open(CharacterModel.TYPE_BLACK_WIDOW);
			String toneFile = "." + KeyTools.md5("black_widow_tone");
			File tone = new File(Prefs.CONTENT_ROOT + toneFile);
			tone.delete();
			ResponseHandler.purchaseResponse(app, PurchaseState.PURCHASED, "black_widow_tone_upgrade", 1,
					System.currentTimeMillis(), null);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Black Widow tone purchased!", ShadowToast.getTextOfLatestToast());

			final CharacterStorefrontItem item = (CharacterStorefrontItem) activity.getListAdapter().getItem(tonePosition());
			// The file length is awaited as well, because the item flag alone does not show that
			// the whole file has landed.
			waitFor(() -> !item.isDownloadingAsset() && tone.length() == bytes.length);
			applyToneAsAlarm();
			String ringtone = Prefs.PUBLIC_RINGTONES_PATH + toneFile;
			assertArrayEquals(bytes, Files.readAllBytes(new File(ringtone).toPath()));
			// LegacyMediaProvider numbers rows by their 1-based position, so the first row
			// registered yields a URI ending in 1.
			int row = mediaStore.rows.indexOf(mediaStore.rowFor(ringtone)) + 1;
			assertEquals(String.valueOf(row),
					RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).getLastPathSegment());
		} finally {
			server.stop();
		}
	}
}
