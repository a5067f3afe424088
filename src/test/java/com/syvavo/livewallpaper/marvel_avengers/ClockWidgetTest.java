/*
 * Drives the clock widget end to end under Robolectric. A widget is placed through the shadow
 * widget host, its broadcasts are delivered on the main looper, and then each UpdateService start
 * is run by hand, because Robolectric does not run started services itself. Alarms are read and
 * fired through the shadow AlarmManager, found by the action of their saved intent. Purchases are
 * recorded through ResponseHandler before a widget is placed, so the provider renders the unlocked
 * layout; without a purchase it renders the unlock prompt.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavo.billing.Consts.PurchaseState;
import com.syvavo.billing.ResponseHandler;
import com.syvavo.dateutils.DateTools;
import com.syvavo.livewallpaper.sound_engine.LegacyMediaProvider;
import com.syvavo.livewallpaper.sound_engine.NewStorefrontActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLegacyContextImpl.class)
public class ClockWidgetTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * These shadows expose the widgets' rendered views and the scheduled alarms, both for the one
	 * test application.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@Before
	public void setUp() {
		// An unlocked widget registers its alarm sound with the media store.
		LegacyMediaProvider.install();
	}

	/** Places a widget: the host sends APPWIDGET_ENABLED and APPWIDGET_UPDATE to the provider. */
	private int placeWidget() {
		int id = widgets.createWidget(DigitalClockAppWidgetProvider.class, R.layout.digital_clock_initial_layout);
		// Services run before the id is returned, so callers see the layout that UpdateService
		// produced.
		runStartedServices();
		return id;
	}

	/** Lets the broadcasts reach the provider, then runs the services it started, as the system would. */
	private void runStartedServices() {
		// Idling first lets broadcasts sent by createWidget, or by a settings change, reach the
		// provider and queue their service starts.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Draining until null also runs any service start that was queued while an earlier one
		// ran.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			// Every started service must be the widget's UpdateService; anything else fails the
			// test here.
			assertEquals(DigitalClockAppWidgetProvider.UpdateService.class.getName(), info.serviceInfo.name);
			// Each start builds a fresh service instance and runs onCreate, then onStartCommand
			// with flags 0 and start id 1.
			Robolectric.buildService(DigitalClockAppWidgetProvider.UpdateService.class, intent).create().startCommand(0, 1);
		}
	}

	private void unlock() {
		ResponseHandler.purchaseResponse(app, PurchaseState.PURCHASED, "clock_widget_upgrade", 1, System.currentTimeMillis(), null);
		// Idling runs the observer callbacks that the purchase posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowAlarmManager.ScheduledAlarm alarmFor(String action) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Returns the first alarm whose PendingIntent carries the action, or null; fire needs
			// such an alarm to exist.
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	private void fire(String action) {
		// Firing sends the alarm's intent, and runStartedServices then delivers it and runs the
		// update it starts.
		alarms.fireAlarm(alarmFor(action));
		runStartedServices();
	}

	private static int imageOf(View root, int id) {
		// Images are compared by the resource id their drawable was created from.
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String timeShown(View root) {
		// Five ids: two hour digits, two minute digits and the AM/PM mark.
		return Arrays.toString(new int[] { imageOf(root, R.id.dcw_hour_0), imageOf(root, R.id.dcw_hour_1),
				imageOf(root, R.id.dcw_minute_0), imageOf(root, R.id.dcw_minute_1), imageOf(root, R.id.dcw_am_pm) });
	}

	private static String timeOf(Calendar c) {
		// Calendar.HOUR runs from 0 to 11, and DateTools shows 0 as 12: hour 0 maps to digit
		// images 1 and 2, and hour 9 maps to 0 and 9.
		return Arrays.toString(new int[] { DateTools.getHour0(c.get(Calendar.HOUR)), DateTools.getHour1(c.get(Calendar.HOUR)),
				DateTools.getMinute0(c.get(Calendar.MINUTE)), DateTools.getMinute1(c.get(Calendar.MINUTE)),
				DateTools.getAmPm(c.get(Calendar.AM_PM)) });
	}

	@Test
	public void lockedWidgetShowsTheUnlockPromptAndOpensTheStore() {
		int id = placeWidget();
		View root = widgets.getViewFor(id);
		TextView upsell = root.findViewById(R.id.dcw_upsell_message_tv);
		assertEquals(View.VISIBLE, upsell.getVisibility());
		assertEquals("Tap to unlock this widget!", upsell.getText().toString());
		assertEquals(View.GONE, root.findViewById(R.id.dcw_hour_0).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.dcw_badge).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.dcw_date_tv).getVisibility());

		root.findViewById(R.id.clock_initial_layout_root).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(NewStorefrontActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void unlockedWidgetShowsTimeDateAndBadgeAndTicksEveryMinute() {
		// Unlocking before placement makes the first update render the clock layout.
		unlock();
		// The minute may change while the widget is being placed, so either the time before or the
		// time after is accepted.
		Calendar before = Calendar.getInstance();
		int id = placeWidget();
		Calendar after = Calendar.getInstance();
		View root = widgets.getViewFor(id);

		assertEquals(View.GONE, root.findViewById(R.id.dcw_upsell_message_tv).getVisibility());
		assertEquals(View.VISIBLE, root.findViewById(R.id.dcw_hour_0).getVisibility());
		assertTrue(timeShown(root), Arrays.asList(timeOf(before), timeOf(after)).contains(timeShown(root)));
		String date = ((TextView) root.findViewById(R.id.dcw_date_tv)).getText().toString();
		// The date check allows the same before-or-after window.
		assertTrue(date, date.equals(DateTools.getFormattedDate(before)) || date.equals(DateTools.getFormattedDate(after)));
		assertEquals(R.drawable.dcw_colon, imageOf(root, R.id.dcw_colon));
		// Nothing chosen yet: all characters, rotating from the first badge.
		assertEquals(R.drawable.dcw_badge_black_widow, imageOf(root, R.id.dcw_badge));

		// The tick lands one second past the next minute and then schedules the following one.
		ShadowAlarmManager.ScheduledAlarm tick = alarmFor(DigitalClockAppWidgetProvider.ACTION_MY_TIME_TICK);
		long now = System.currentTimeMillis();
		// Example: at now = 125500 ms the next minute starts at 180000, so the tick is at 181000,
		// within now + 61000 = 186500.
		assertTrue(tick.triggerAtTime > now && tick.triggerAtTime <= now + 61000);
		// triggerAtTime is in epoch milliseconds, so a remainder of 1000 modulo 60000 means one
		// second past a minute.
		assertEquals(1000, tick.triggerAtTime % 60000);
		fire(DigitalClockAppWidgetProvider.ACTION_MY_TIME_TICK);
		ShadowAlarmManager.ScheduledAlarm next = alarmFor(DigitalClockAppWidgetProvider.ACTION_MY_TIME_TICK);
		// A fired tick must leave a new tick alarm, again one second past a minute, so the clock
		// keeps ticking.
		assertTrue(next != tick && next.triggerAtTime % 60000 == 1000);
		assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.dcw_minute_1).getVisibility());
	}

	@Test
	public void badgeRotatesAtTheChosenFrequency() {
		unlock();
		int id = placeWidget();
		long now = System.currentTimeMillis();
		// The default rotation alarm is about 15 seconds after placement, with 2 seconds of slack
		// for the time setup took.
		assertEquals(now + 15000, alarmFor(DigitalClockAppWidgetProvider.ACTION_ADVANCE_BADGE).triggerAtTime, 2000);

		// Choosing "every minute" in the widget settings reschedules the rotation.
		DCWSettings settings = Robolectric.buildActivity(DCWSettings.class).setup().get();
		((ListPreference) settings.findPreference("dcw_badge_transition_frequency")).setValue("2");
		// The preference change takes effect once the queued broadcasts and services run.
		runStartedServices();
		assertEquals(now + 60000, alarmFor(DigitalClockAppWidgetProvider.ACTION_ADVANCE_BADGE).triggerAtTime, 2000);

		fire(DigitalClockAppWidgetProvider.ACTION_ADVANCE_BADGE);
		// Starting from the first badge, one advance shows the second, and the rotation alarm is
		// set again for the next step.
		assertEquals(R.drawable.dcw_badge_captain_america, imageOf(widgets.getViewFor(id), R.id.dcw_badge));
		assertNotNull(alarmFor(DigitalClockAppWidgetProvider.ACTION_ADVANCE_BADGE));
	}

	@Test
	public void anUpdateAfterARebootSetsTheAlarmsAgainAndTheLastRemovalCancelsThemAfterARestart() {
		unlock();
		int id = placeWidget();
		// A reboot clears the alarms; the host then sends only APPWIDGET_UPDATE.
		AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The loop iterates over a copy, so cancelling cannot disturb it, whatever
		// getScheduledAlarms returns.
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
			manager.cancel(alarm.operation);
		}
		// Calling onReceive directly delivers only the update, as after a reboot, carrying this
		// widget's id.
		new DigitalClockAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		runStartedServices();
		assertNotNull(alarmFor(DigitalClockAppWidgetProvider.ACTION_MY_TIME_TICK));
		assertNotNull(alarmFor(DigitalClockAppWidgetProvider.ACTION_ADVANCE_BADGE));

		// A new process holds none of the pending intents that set them.
		ReflectionHelpers.setStaticField(DigitalClockAppWidgetProvider.class, "mNextTimeTickPendingIntent", null);
		ReflectionHelpers.setStaticField(DigitalClockAppWidgetProvider.class, "mNextAdvanceBadgePendingIntent", null);
		new DigitalClockAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		// Zero scheduled alarms shows that both the tick and the rotation were cancelled.
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void badgeTapOpensWidgetSettingsAndCropCirclesTapAddsTheirLayout() {
		unlock();
		int id = placeWidget();
		View root = widgets.getViewFor(id);
		// Tapping the badge opens DCWSettings for this widget, passing its id in
		// EXTRA_APPWIDGET_ID.
		root.findViewById(R.id.dcw_badge_layout_holder).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(DCWSettings.class.getName(), started.getComponent().getClassName());
		assertEquals(id, started.getIntExtra(DCWSettings.EXTRA_APPWIDGET_ID, -1));

		ViewGroup dcc = root.findViewById(R.id.dcw_dcc_layout_holder);
		// The dcc holder starts empty; tapping it leads to an update that adds one child layout.
		assertEquals(0, dcc.getChildCount());
		dcc.performClick();
		runStartedServices();
		// The view is read again from the host, so the check sees the views the update rendered.
		dcc = widgets.getViewFor(id).findViewById(R.id.dcw_dcc_layout_holder);
		assertEquals(1, dcc.getChildCount());
	}

	@Test
	public void choosingOneBadgeStopsRotationAndShowsIt() {
		unlock();
		int id = placeWidget();
		DCWSettings settings = Robolectric.buildActivity(DCWSettings.class,
				new Intent(app, DCWSettings.class).putExtra(DCWSettings.EXTRA_APPWIDGET_ID, id)).setup().get();
		((ListPreference) settings.findPreference("dcw_selected_character_badge")).setValue(String.valueOf(Prefs.DCW_SBI_IRON_MAN));
		List<String> sent = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			sent.add(intent.getAction());
		}
		assertTrue(sent.contains(DigitalClockAppWidgetProvider.ACTION_RESCHEDULE_ADVANCE_BADGE_ALARM));
		runStartedServices();
		// Once the services run, no rotation alarm remains, so the chosen badge is not replaced.
		assertNull(alarmFor(DigitalClockAppWidgetProvider.ACTION_ADVANCE_BADGE));
		// The plain update keeps the badge layout it has and shows the chosen badge in it.
		assertEquals(R.drawable.dcw_badge_iron_man, imageOf(widgets.getViewFor(id), R.id.dcw_badge));
	}

	@Test
	public void alarmClockEntryOnlyWhenASystemClockIsInstalled() {
		DCWSettings settings = Robolectric.buildActivity(DCWSettings.class).setup().get();
		// Without a system clock activity the settings screen omits the alarm clock entry, while
		// the badge preference is present.
		assertNull(settings.findPreference("open_native_alarmclock_settings"));
		assertNotNull(settings.findPreference("dcw_selected_character_badge"));

		// Registering a clock activity with the shadow package manager makes the rebuilt screen
		// add the entry, and tapping it launches that package.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(
				new ComponentName("com.android.deskclock", "com.android.deskclock.AlarmClock"));
		settings = Robolectric.buildActivity(DCWSettings.class).setup().get();
		SettingsTest.tap(settings, "open_native_alarmclock_settings");
		assertEquals("com.android.deskclock", shadowOf(settings).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void previewShowsTheUnlockPrompt() {
		// Nothing is bought here, so the preview also renders the locked prompt.
		DCWPreview preview = Robolectric.buildActivity(DCWPreview.class).setup().get();
		TextView upsell = preview.findViewById(R.id.dcw_upsell_message_tv);
		assertEquals(View.VISIBLE, upsell.getVisibility());
		assertEquals("Tap to unlock this widget!", upsell.getText().toString());
	}

	@Test
	public void dateToolsPicksTwelveHourDigitsAndFormatsTheDate() {
		// Hour 0 shows 12 as images 1 and 2, and hour 11 starts with 1; minute 5 is padded as 0
		// and 5, and minute 59 starts with 5.
		assertEquals(R.drawable.dcw_1, DateTools.getHour0(0));
		assertEquals(R.drawable.dcw_2, DateTools.getHour1(0));
		assertEquals(R.drawable.dcw_0, DateTools.getHour0(9));
		assertEquals(R.drawable.dcw_9, DateTools.getHour1(9));
		assertEquals(R.drawable.dcw_1, DateTools.getHour0(11));
		assertEquals(R.drawable.dcw_0, DateTools.getMinute0(5));
		assertEquals(R.drawable.dcw_5, DateTools.getMinute1(5));
		assertEquals(R.drawable.dcw_5, DateTools.getMinute0(59));
		assertEquals(R.drawable.dcw_pm, DateTools.getAmPm(Calendar.PM));
		Calendar c = Calendar.getInstance();
		c.set(2024, Calendar.JANUARY, 5);
		// The date reads as the upper-case weekday, the three-letter month and the unpadded day.
		assertEquals("FRIDAY JAN 5", DateTools.getFormattedDate(c));
	}

	@Test
	public void badgeIndexWrapsAndAFixedChoiceStopsRotation() {
		unlock();
		// Setting the rotating index to the last badge before placement makes the first render
		// show that badge.
		Prefs.setDCWSRotatingSelectedBadgeIndex(Prefs.DCW_SBI_THOR);
		int id = placeWidget();
		assertEquals(R.drawable.dcw_badge_thor, imageOf(widgets.getViewFor(id), R.id.dcw_badge));
		// From the last badge, the next index wraps back to the first.
		assertEquals(Prefs.DCW_SBI_BLACK_WIDOW, DigitalClockAppWidgetProvider.getNextBadgeIndex(id));

		Prefs.setDefaultDCWSelectedBadgeIndex(Prefs.DCW_SBI_HAWKEYE);
		// Setting a default fixed badge turns rotation off for the widget and makes that badge its
		// selection.
		assertEquals(false, Prefs.getDCWRotateBadgesEnabled(id));
		assertEquals(Prefs.DCW_SBI_HAWKEYE, Prefs.getDCWSelectedBadgeIndex(id));
		Prefs.setDCWSelectedBadgeIndex(id, Prefs.DCW_SBI_THOR);
		// A per-widget choice is also read back as the default.
		assertEquals(Prefs.DCW_SBI_THOR, Prefs.getDefaultDCWSelectedBadgeIndex());
	}
}
