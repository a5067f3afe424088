/*
 * Checks what the application's start leaves behind under Robolectric: which storefront activities
 * the package manager has enabled for the first phase, and which folders and marker files exist on
 * external storage. The second test blocks the ringtones folder with a plain file and then checks
 * that Utils.createExternalFiles replaces it.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.syvavo.livewallpaper.sound_engine.CharacterStorefrontActivity;
import com.syvavo.livewallpaper.sound_engine.StorefrontActivity;
import com.syvavo.livewallpaper.sound_engine.StorefrontActivityPhase1;
import com.syvavo.livewallpaper.tools.Utils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app start: CustomApplication sets the storefronts for the phase and makes the folders. */
@RunWith(RobolectricTestRunner.class)
public class CustomApplicationTest {

	@Test
	public void phaseOneEnablesOnlyItsStorefrontAndTheExternalFoldersExist() {
		// No test code creates the application; Robolectric has already run its start-up, so the
		// component states and folders checked below come from that start.
		Context app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				pm.getComponentEnabledSetting(new ComponentName(app, StorefrontActivityPhase1.class)));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				pm.getComponentEnabledSetting(new ComponentName(app, StorefrontActivity.class)));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				pm.getComponentEnabledSetting(new ComponentName(app, CharacterStorefrontActivity.class)));

		// Besides the content folder, a .nomedia file must sit in the external storage root, and
		// the public ringtones folder must exist.
		assertTrue(new File(Prefs.CONTENT_ROOT).isDirectory());
		assertTrue(new File(Prefs.EXTERNAL_STORAGE_ROOT, ".nomedia").isFile());
		assertTrue(new File(Prefs.PUBLIC_RINGTONES_PATH).isDirectory());
	}

	@Test
	public void aFileWhereTheRingtonesFolderGoesIsReplacedByTheFolder() throws Exception {
		File ringtones = new File(Prefs.PUBLIC_RINGTONES_PATH);
		// Earlier tests of the same run may have applied tones into it.
		File[] applied = ringtones.listFiles();
		// File.delete removes only an empty directory, so the tones applied by earlier tests are
		// deleted first.
		for (int i = 0; applied != null && i < applied.length; i++) {
			applied[i].delete();
		}
		ringtones.delete();
		// createNewFile succeeds only if nothing is at the path, which also proves the folder is
		// gone.
		assertTrue(ringtones.createNewFile());
		// Runs the folder setup again by hand, because the application's own start ran before the
		// blocking file was placed.
		Utils.createExternalFiles();
		assertTrue(ringtones.isDirectory());
	}
}
