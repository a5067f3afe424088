/*
 * Drives the Settings preference screen and LegalCopyActivity under Robolectric. Which entries
 * appear depends on recorded purchases and on the telephony feature, and taps and value changes go
 * through Prefs to SoundManager's stream type and to a running wallpaper engine. A purchase
 * recorded while the screen is open shows up only after a pause and resume. The legal screen tests
 * switch between the terms and privacy panes and check each online link; one test renders the
 * window in native graphics mode and compares the tabs' luminance.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavo.billing.Consts.PurchaseState;
import com.syvavo.billing.ResponseHandler;
import com.syvavo.livewallpaper.sound_engine.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Sets the telephony system feature on Robolectric's package manager; it must be called before
	 * the screen is built, because the SMS and call entries depend on it.
	 */
	private void setTelephony(boolean available) {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, available);
	}

	/** Taps the entry with this key in the screen's list, as the user does. */
	static void tap(PreferenceActivity activity, String key) {
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		// Walks the list adapter rather than the preference tree, so only entries actually on
		// screen can be tapped; items that are not a Preference are skipped.
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// Goes through the list's item click path just as a user's tap does, so a checkbox
				// toggles and a link entry starts its activity.
				list.performItemClick(null, i, adapter.getItemId(i));
				return;
			}
		}
		// An entry that the screen removed makes the test fail here.
		throw new AssertionError("no entry " + key);
	}

	@Test
	public void lockedAndPhoneEntriesAppearOnlyWhenTheyApply() {
		// Without telephony, the SMS and ringing crack entries must be absent, while the Gmail
		// entry stays.
		setTelephony(false);
		ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
		Settings settings = controller.get();
		PreferenceGroup scene = (PreferenceGroup) settings.findPreference("cat_scene");
		// Before any purchase, the store link, character and sound stream entries are missing,
		// while auto pan is present.
		assertNull(scene.findPreference("scene_store_link_enabled"));
		assertNull(scene.findPreference("main_scene_characters_enabled"));
		assertNull(scene.findPreference("character_sound_effects_stream_type"));
		assertNotNull(scene.findPreference("scene_auto_pan_speed_type"));
		PreferenceGroup notification = (PreferenceGroup) settings.findPreference("cat_notification");
		assertNull(notification.findPreference("screen_crack_notification_sms_enabled"));
		assertNull(notification.findPreference("screen_crack_notification_phone_ringing_enabled"));
		assertNotNull(notification.findPreference("screen_crack_notification_gmail_enabled"));

		// After buying the upgrade, a pause and resume of the screen adds those entries to the
		// same group object that was fetched earlier.
		ResponseHandler.purchaseResponse(app, PurchaseState.PURCHASED, "main_avengers_upgrade", 1, System.currentTimeMillis(), null);
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(scene.findPreference("scene_store_link_enabled"));
		assertNotNull(scene.findPreference("main_scene_characters_enabled"));
		assertNotNull(scene.findPreference("character_sound_effects_stream_type"));

		// Turning the characters off goes back to the free scene.
		Prefs.setSelectedWallpaperType(Prefs.WTYPE_MAIN_UPGRADED);
		tap(settings, "main_scene_characters_enabled");
		assertEquals(Prefs.WTYPE_MAIN_FREE, Prefs.getSelectedWallpaperType());
	}

	@Test
	public void crackSoundIsEnabledOnlyWhileACrackNotificationIsOn() {
		// With telephony, all three crack notifications start on. Tapping SMS and Gmail leaves
		// ringing on, so the sound stays enabled; tapping ringing turns the last one off and greys
		// out the sound; turning Gmail back on re-enables it.
		setTelephony(true);
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		Preference sound = settings.findPreference("screen_crack_sound_enabled");
		assertTrue(sound.isEnabled());
		tap(settings, "screen_crack_notification_sms_enabled");
		tap(settings, "screen_crack_notification_gmail_enabled");
		assertTrue(sound.isEnabled());
		tap(settings, "screen_crack_notification_phone_ringing_enabled");
		assertFalse(Prefs.areAnyScreenCrackAnimationsEnabled());
		assertFalse(sound.isEnabled());
		tap(settings, "screen_crack_notification_gmail_enabled");
		assertTrue(sound.isEnabled());
	}

	@Test
	public void changesReachSoundManagerAndTheRunningWallpaper() {
		ResponseHandler.purchaseResponse(app, PurchaseState.PURCHASED, "main_avengers_upgrade", 1, System.currentTimeMillis(), null);
		// Starts a real service and engine, so the test can see a preference change reach a
		// running engine; the engine's private fields are read by reflection.
		LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
		WallpaperService.Engine engine = service.onCreateEngine();
		// Before any change, the character sounds use the ring stream.
		assertEquals(AudioManager.STREAM_RING, (int) ReflectionHelpers.getStaticField(SoundManager.class, "AUDIO_STREAM_TYPE"));

		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		((ListPreference) settings.findPreference("character_sound_effects_stream_type")).setValue(String.valueOf(Prefs.ST_MUSIC));
		assertEquals(AudioManager.STREAM_MUSIC, (int) ReflectionHelpers.getStaticField(SoundManager.class, "AUDIO_STREAM_TYPE"));
		assertEquals("Media volume", Prefs.getCharacterSoundEffectsStreamTypeName());

		// Auto pan starts off in the engine, and the speed change below turns it on.
		assertFalse((Boolean) ReflectionHelpers.getField(engine, "mAutoPanEnabled"));
		((ListPreference) settings.findPreference("scene_auto_pan_speed_type")).setValue(String.valueOf(Prefs.AUTO_PAN_TYPE_MEDIUM));
		assertTrue((Boolean) ReflectionHelpers.getField(engine, "mAutoPanEnabled"));
		assertEquals("Medium", Prefs.getSceneAutoPanTypeName());
	}

	@Test
	public void legalEntryOpensTheLegalScreen() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		tap(settings, "legal_link");
		// The legal entry starts an explicit intent for LegalCopyActivity.
		Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(LegalCopyActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void legalScreenSwitchesTabsAndOpensTheCopyOnline() {
		LegalCopyActivity legal = Robolectric.buildActivity(LegalCopyActivity.class).setup().get();
		View terms = legal.findViewById(R.id.legal_terms_scrollview);
		View privacy = legal.findViewById(R.id.legal_privacy_scrollview);
		// The terms pane shows first, and the privacy pane is GONE rather than just invisible.
		assertEquals(View.VISIBLE, terms.getVisibility());
		assertEquals(View.GONE, privacy.getVisibility());
		assertTrue(((TextView) legal.findViewById(R.id.legal_copy_terms_tv)).getText().toString().startsWith("Terms and Conditions"));
		assertTrue(((TextView) legal.findViewById(R.id.legal_copy_privacy_tv)).getText().toString().startsWith("Privacy Policy"));

		// Each pane has its own view-online button, which fires ACTION_VIEW with that pane's
		// address.
		legal.findViewById(R.id.legal_copy_terms_view_online_btn).performClick();
		Intent online = shadowOf(legal).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, online.getAction());
		assertEquals("http://www.publisher.example/terms", online.getDataString());

		// The privacy tab swaps which pane is shown, and the terms tab swaps it back.
		legal.findViewById(R.id.legal_privacy_btn).performClick();
		assertEquals(View.GONE, terms.getVisibility());
		assertEquals(View.VISIBLE, privacy.getVisibility());
		legal.findViewById(R.id.legal_copy_privacy_view_online_btn).performClick();
		assertEquals("http://www.publisher.example/privacy", shadowOf(legal).getNextStartedActivity().getDataString());

		legal.findViewById(R.id.legal_terms_btn).performClick();
		assertEquals(View.VISIBLE, terms.getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void legalScreenTabLabelsReadOnTheirBackgrounds() {
		LegalCopyActivity legal = Robolectric.buildActivity(LegalCopyActivity.class).setup().get();
		Button terms = (Button) legal.findViewById(R.id.legal_terms_btn);
		Button privacy = (Button) legal.findViewById(R.id.legal_privacy_btn);
		assertActiveTab(terms, privacy);
		privacy.performClick();
		assertActiveTab(privacy, terms);
	}

	/** The active tab's label stands out from its background, which is brighter than the other tab's. */
	private static void assertActiveTab(Button active, Button other) {
		View window = active.getRootView();
		// Draws the whole window into one ARGB bitmap, so both tabs are captured at their window
		// positions.
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		float activeBackground = backgroundLuminance(shot, active);
		// Luminance runs from 0 to 1, and the active label must be more than half that range
		// brighter than its background: white text at 1.0 passes on a background of 0.4
		// (difference 0.6) and fails on one of 0.6.
		assertTrue(Color.luminance(active.getCurrentTextColor()) - activeBackground > 0.5f);
		assertTrue(activeBackground > backgroundLuminance(shot, other));
	}

	private static float backgroundLuminance(Bitmap shot, View tab) {
		int[] at = new int[2];
		tab.getLocationInWindow(at);
		// Samples a point two pixels inside the tab's top-left corner as its background; for
		// example, a tab at (120, 40) is sampled at (122, 42).
		return Color.luminance(shot.getPixel(at[0] + 2, at[1] + 2));
	}
}
