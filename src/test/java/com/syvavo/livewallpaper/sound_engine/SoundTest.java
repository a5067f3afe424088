/*
 * Checks that a Sound put into a Bundle, flattened into a Parcel and read back keeps the same
 * title and full filename.
 */
package com.syvavo.livewallpaper.sound_engine;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	@Test
	public void aSoundPassedInABundleIsReadBack() {
		Sound sent = Sound.createClockWidgetAlarmSound();
		Bundle bundle = new Bundle();
		bundle.putParcelable("sound", sent);
		Parcel parcel = Parcel.obtain();
		bundle.writeToParcel(parcel, 0);
		// Rewinds to the start so the Bundle is read from where it was written.
		parcel.setDataPosition(0);

		Sound read = parcel.readBundle(Sound.class.getClassLoader()).getParcelable("sound");
		assertEquals(sent.getTitle(), read.getTitle());
		assertEquals(sent.getFullFilename(), read.getFullFilename());
	}
}
