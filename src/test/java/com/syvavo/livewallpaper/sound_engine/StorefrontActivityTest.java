/*
 * Opens the character storefront through Prefs, as the app does, and checks its list: the entry
 * count, which screen and extras each tapped row starts, and the settings button. It also opens
 * the purchase-type dialog to check that a tapped row takes the radio mark, and checks that a
 * shared background bitmap recycled after one screen is loaded again by the next.
 */
package com.syvavo.livewallpaper.sound_engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.syvavo.livewallpaper.marvel_avengers.CharacterModel;
import com.syvavo.livewallpaper.marvel_avengers.Prefs;
import com.syvavo.livewallpaper.marvel_avengers.R;
import com.syvavo.livewallpaper.marvel_avengers.ResourceManager;
import com.syvavo.livewallpaper.marvel_avengers.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StorefrontActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The list row of an adapter position, as laid out under the header. */
	static View row(ListView list, int position) {
		// Child index is position plus header count minus first visible position; e.g. one header
		// with the list at the top puts position 2 at child 3. A position that is not laid out
		// gives null.
		return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	/** A finger down and up on the view, as the screen sends them. */
	static void tap(View view) {
		// Down and up share one time and the point (1,1) inside the view, so a clickable view
		// takes them as a tap and posts its click, which idling then runs.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsTheCharactersAndOpensTheirScreens() {
		Prefs.openStorefrontActivity(app);
		StorefrontActivity activity = Robolectric.buildActivity(StorefrontActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.getListView();
		assertEquals(CharacterModel.NUM_ENTRIES, activity.getListAdapter().getCount());

		// Entries are ordered by type: the Ultimate Pack (5), The Avengers (7), Black Widow (10), ...
		tap(row(list, 0));
		// The next screen is started from the activity, so its intent is read from the activity's
		// shadow.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(StorefrontActivityPhase1.class.getName(), intent.getComponent().getClassName());
		// -1 is only the default that would show the extra missing.
		assertEquals(15, intent.getIntExtra(StorefrontActivityPhase1.EXTRA_DIALOG_TYPE, -1));

		View blackWidow = row(list, 2);
		// Black Widow's row is recognised by the drawable its name image was created from.
		ImageView name = (ImageView) blackWidow.findViewById(R.id.character_name_image);
		assertEquals(R.drawable.name_black_widow, shadowOf(name.getDrawable()).getCreatedFromResId());
		tap(blackWidow);
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(CharacterStorefrontActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(CharacterModel.TYPE_BLACK_WIDOW, intent.getIntExtra(CharacterModel.EXTRA_CHARACTER_MODEL_TYPE, -1));

		// The settings button is found through the list view and clicked directly.
		list.findViewById(R.id.btn_settings).performClick();
		assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** The radio image a dialog row shows. */
	private static int radio(ListView choices, int position) {
		// Idles first so the rows show the marks set by the last click.
		shadowOf(Looper.getMainLooper()).idle();
		ImageView radio = (ImageView) choices.getChildAt(position).findViewById(R.id.al_radio_btn);
		return shadowOf(radio.getDrawable()).getCreatedFromResId();
	}

	/** Taps a dialog row: the first row was marked, and the tapped one is marked in its place. */
	static void choose(ListView choices, int position) {
		assertEquals(R.drawable.btn_radio_filled, radio(choices, 0));
		// Clicks the row at position, passing the same number as its id.
		choices.performItemClick(choices.getChildAt(position), position, position);
		assertEquals(R.drawable.btn_radio_empty, radio(choices, 0));
		assertEquals(R.drawable.btn_radio_filled, radio(choices, position));
	}

	@Test
	public void thePurchaseTypeDialogOpensAndMarksTheTappedEntry() {
		Prefs.openStorefrontActivity(app);
		StorefrontActivity activity = Robolectric.buildActivity(StorefrontActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		// Dialog 0 is the purchase-type dialog, shown directly on the activity.
		activity.showDialog(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView choices = (ListView) dialog.findViewById(R.id.choose_purchase_type_alert_dialog_listview);
		choose(choices, 3);
	}

	@Test
	public void aRecycledBackgroundIsLoadedAgain() {
		Prefs.openStorefrontActivity(app);
		Robolectric.buildActivity(StorefrontActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		// Recycles the static storefront bitmap that the first screen loaded.
		ResourceManager.storefrontBg.recycle();
		// A second screen, from a plain explicit intent, must see the recycled bitmap and load a
		// new one.
		Robolectric.buildActivity(StorefrontActivity.class, new Intent(app, StorefrontActivity.class)).setup();
		assertFalse(ResourceManager.storefrontBg.isRecycled());
	}
}
