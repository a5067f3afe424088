/*
 * Drives a home-screen digital clock widget with a rotating character badge. Each broadcast lands
 * in onReceive, which first reloads the shared static state through setup. It then either starts
 * UpdateService directly or first re-arms one of two self-rescheduling alarms: a per-minute tick
 * and a badge-advance timer. UpdateService reads that same static state, builds one RemoteViews
 * tree from the first widget id and pushes it to every widget id. onDisabled stops the service,
 * cancels both alarms and clears the enabled flag that the service checks before it updates.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.syvavo.billing.InAppUtils;
import com.syvavo.dateutils.DateTools;
import com.syvavo.livewallpaper.sound_engine.NewStorefrontActivity;
import com.syvavo.livewallpaper.sound_engine.Sound;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 *	This is the main AppWidgetProvider.
 *  
 *  It is also the BroadcastReceiver for custom advance badge alarm
 *  and service start intents. Alarms / service intents for tick, badge advance, 
 *  and date/time change events originate from here. The service,
 *  UpdateService, processes these update requests.
 * 
 */
public class DigitalClockAppWidgetProvider extends AppWidgetProvider {
	private static final String LOGTAG = Prefs.createLogtag("DigitalClockAppWidgetProvider");
	
	// set to false once the widget provider is disabled
	static boolean enabled = true;	
	
	/* Intent actions & extras */
	public static final boolean LINK_ALL_APP_WIDGETS = true;
	/**
	 * Handled in onReceive by re-arming the badge alarm and starting a refresh with no extras, so
	 * neither layout holder is refilled.
	 */
	public static final String ACTION_RESCHEDULE_ADVANCE_BADGE_ALARM = "com.syvavo.livewallpaper.marvel_avengers.RESCHEDULE_ADVANCE_BADGE_ALARM";
	/**
	 * Kept private because only UpdateService matches it: a start intent with any other action
	 * makes onStart do nothing.
	 */
	private static final String ACTION_UPDATE_DIGITAL_CLOCK_SERVICE = "com.syvavo.livewallpaper.marvel_avengers.UPDATE_DIGITAL_CLOCK_SERVICE";
	public static final String ACTION_UPDATE_DIGITAL_CLOCK = "com.syvavo.livewallpaper.marvel_avengers.UPDATE_DIGITAL_CLOCK";
	public static final String ACTION_MY_TIME_TICK = "com.syvavo.livewallpaper.marvel_avengers.MY_TIME_TICK";
	public static final String ACTION_ADVANCE_BADGE = "com.syvavo.livewallpaper.marvel_avengers.ADVANCE_BADGE";
	/**
	 * When true, buildUpdate empties the dcc holder and adds its nested layout again; the click on
	 * that holder broadcasts with this set to true.
	 */
	public static final String EXTRA_LAYOUT_CROP_CIRCLES = "com.syvavo.livewallpaper.marvel_avengers.EXTRA_LAYOUT_CROP_CIRCLES";
	/**
	 * When true, buildUpdate empties and refills the badge holder; onReceive sets it true only
	 * after a badge advance while the screen is on.
	 */
	public static final String EXTRA_ANIMATE_BADGE_LAYOUT = "com.syvavo.livewallpaper.marvel_avengers.EXTRA_ANIMATE_BADGE_LAYOUT";
	
	// shared static widget state
	private static boolean isUnlocked;
	/**
	 * First id returned at setup, or -1 when none; UpdateService renders the badge of this id for
	 * every widget.
	 */
	private static int mAppWidgetId;	
	private static int [] mWidgetIds;
	private static Context mContext;
	/**
	 * Keyed by widget id and rebuilt from Prefs on every setup, so it holds entries only for ids
	 * placed at that moment.
	 */
	private static Map<Integer, Boolean> mRotateBadgesEnabled;
	private static Map<Integer, Integer> mBadgeIndices;	
	private static AlarmManager mAlarmManager;
	/**
	 * Kept so the next reschedule can cancel the pending alarm before setting a new one; null
	 * until this process first schedules.
	 */
	private static PendingIntent mNextAdvanceBadgePendingIntent;
	private static PendingIntent mNextTimeTickPendingIntent;
	private static PowerManager mPowerManager;
    /**
     * Array order defines the badge index, and the array length (7) is the modulus used when
     * rotating.
     */
    private static final int[] BADGE_RES_IDS = new int[] {
    	R.drawable.dcw_badge_black_widow,
    	R.drawable.dcw_badge_captain_america,
    	R.drawable.dcw_badge_hawkeye,
    	R.drawable.dcw_badge_iron_man,
    	R.drawable.dcw_badge_nick_fury,
    	R.drawable.dcw_badge_the_hulk,
    	R.drawable.dcw_badge_thor
    };

    private static AppWidgetManager mWidgetManager = null;
        
    /**
     * Runs at the start of every onReceive and reloads all static fields, so the service always
     * sees values from the latest broadcast.
     */
    private void setup(Context context) {
    	// The clock alarm sound is applied again on each broadcast while the widget is unlocked.
    	if (InAppUtils.isClockWidgetUnlocked()) {
			Sound clockAlarmSound = Sound.createClockWidgetAlarmSound();
			clockAlarmSound.applySound(context, RingtoneManager.TYPE_ALL, false);
    	}

		mContext = context;
		mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		mWidgetManager = AppWidgetManager.getInstance(context);
		// Empty when no widget of this provider is placed; onReceive then skips all custom
		// actions.
		mWidgetIds = mWidgetManager.getAppWidgetIds(new ComponentName(context, DigitalClockAppWidgetProvider.class));
		
		if (mWidgetIds != null && mWidgetIds.length > 0) {
			mAppWidgetId = mWidgetIds[0];
		} else {
			mAppWidgetId = -1;
		}
    	
		// Cached here, so a purchase only changes what the widget shows after the next broadcast
		// runs setup.
		isUnlocked = InAppUtils.isClockWidgetUnlocked();
		mBadgeIndices = new HashMap<Integer, Integer>();
		mRotateBadgesEnabled = new HashMap<Integer, Boolean>();
		for (int i = 0; i < mWidgetIds.length; i++) {
			int appWidgetId = mWidgetIds[i];	        	
			mBadgeIndices.put(appWidgetId, Prefs.getDCWSelectedBadgeIndex(appWidgetId));
			mRotateBadgesEnabled.put(appWidgetId, Prefs.getDCWRotateBadgesEnabled(appWidgetId));
		}		
	}
	   
    @Override
    public void onReceive(Context context, Intent intent) {    	
    	// setup must come before super.onReceive, which dispatches to onEnabled, onUpdate and
    	// onDisabled; those use mAlarmManager and mContext set here.
    	setup(context);    	
    	String action = intent.getAction();
    	// With no widgets or no action, the custom handling is skipped, but super.onReceive below
    	// still runs.
    	if (mWidgetIds != null && mWidgetIds.length > 0 && action != null) {
        	
    		Log.i(LOGTAG, "action = " + action);
        	
	    	// Time and timezone changes refresh the display at once instead of waiting up to a
	    	// minute for the next tick.
	    	if (action.equals(ACTION_UPDATE_DIGITAL_CLOCK)
	    			|| action.equals(Intent.ACTION_TIME_CHANGED)
	    			|| action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
	    		
	    		// Refresh the clock, passing on the crop circles flag
    			boolean layoutCropCircles = intent.getBooleanExtra(EXTRA_LAYOUT_CROP_CIRCLES, false); 
	    		context.startService(new Intent(ACTION_UPDATE_DIGITAL_CLOCK_SERVICE)
	    				.putExtra(EXTRA_LAYOUT_CROP_CIRCLES, layoutCropCircles));
	    		
	    	} else if (action.equals(ACTION_ADVANCE_BADGE)) {
	    		
	    		// The alarm is re-armed before the screen check so rotation keeps running while
	    		// the screen is off. The badge only moves, and its holder is only refilled, while
	    		// the screen is on.
	    		rescheduleNextAdvanceBadgeAlarm();
	    		if (mPowerManager.isScreenOn()) {
	    			advanceBadge(mAppWidgetId);
	    			context.startService(new Intent(ACTION_UPDATE_DIGITAL_CLOCK_SERVICE)
	    			.putExtra(EXTRA_ANIMATE_BADGE_LAYOUT, true));
	    		}
	    		
	    	} else if (action.equals(ACTION_MY_TIME_TICK)) {
	    		
	    		// Custom alarm that starts our service on the minute.
	    		// This alarm reschedules itself for the next minute
	    		// to keep things going.
	    		rescheduleNextTimeTickAlarm();
				// Passes false so the badge holder is left as it was and only the time and date
				// change.
				context.startService(new Intent(ACTION_UPDATE_DIGITAL_CLOCK_SERVICE)
		    	.putExtra(EXTRA_ANIMATE_BADGE_LAYOUT, false));
	    		
	    	} else if (action.equals(ACTION_RESCHEDULE_ADVANCE_BADGE_ALARM)) {
	
	    		// Start service with default parameters
	    		rescheduleNextAdvanceBadgeAlarm();
				context.startService(new Intent(ACTION_UPDATE_DIGITAL_CLOCK_SERVICE));
	    	}
    	}
    	// The base AppWidgetProvider dispatch turns system widget broadcasts into calls to
    	// onUpdate, onEnabled, onDisabled and onDeleted.
    	super.onReceive(context, intent);
    }    
        
    /**
     * Returns the badge index following the currently selected one
     * @param appWidgetId The appwidget id we are looking for
     * @return The next soon-to-be selected badge index 
     */
	public static int getNextBadgeIndex(int appWidgetId) {
		// Wraps around the badge list: index 2 gives 3, and index 6 gives (6+1)%7 = 0, the first
		// badge.
		return (mBadgeIndices.get(appWidgetId)+1)%BADGE_RES_IDS.length;		
	}

    /**
     * Cancels and re-schedules next time tick alarm
     */
	private static void rescheduleNextTimeTickAlarm() {
		// Cancel and resubmit next tick
    	if (mNextTimeTickPendingIntent != null) {
    		// Cancelled first so that only one tick alarm is ever pending from this process.
    		mAlarmManager.cancel(mNextTimeTickPendingIntent);
    	}

    	// Trigger just after the start of the next minute
    	long currentTimeInMillis = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(currentTimeInMillis);
        // Example: at 12:00:45.300, secondsLeft = 15 and millisLeft = 700, so the offset is 15700
        // ms and the alarm fires at 12:01:01.000. At exactly 12:00:00.000 the offset is 61000 ms.
        int secondsLeft = 60 - cal.get(Calendar.SECOND);
        int millisLeft = 1000 - cal.get(Calendar.MILLISECOND);
        long offsetFromNextMinute = (secondsLeft * 1000L) + millisLeft;
        long nextMinute = currentTimeInMillis + offsetFromNextMinute;
		
		Intent tickIntent = new Intent(ACTION_MY_TIME_TICK);
    	// Request code 0 with the same action and FLAG_UPDATE_CURRENT returns the same
    	// PendingIntent each time, which lets onDisabled rebuild it and cancel it.
    	mNextTimeTickPendingIntent = PendingIntent.getBroadcast(mContext,
    			0, tickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	
        // An RTC alarm does not wake the device; a tick that falls due while the device sleeps is
        // delivered when it next wakes, and that tick schedules the following one.
        mAlarmManager.set(AlarmManager.RTC, nextMinute, mNextTimeTickPendingIntent);    	
	}
    
    /**
     * Cancels and re-schedules next advance badge alarm
     */
    private static void rescheduleNextAdvanceBadgeAlarm() {
    	if (mNextAdvanceBadgePendingIntent != null) {
    		mAlarmManager.cancel(mNextAdvanceBadgePendingIntent);
    	}
    	
    	// Settings are read with key 0, and the same 0 is the request code, which matches the
    	// PendingIntent that onDisabled rebuilds to cancel this alarm.
    	int index = 0;
    	// A relative interval in milliseconds, made absolute below by adding the current time.
    	long triggerAtTime = Prefs.getDCWBadgeTransitionFrequencyMillis(index);
    	// When rotation is off, no new alarm is set, and because the old one was cancelled above,
    	// rotation stops until the next reschedule.
    	if (Prefs.getDCWRotateBadgesEnabled(index)) {
    		// Set alarm to advance the badge after the configured interval
    		Intent intent = new Intent(ACTION_ADVANCE_BADGE);
    		mNextAdvanceBadgePendingIntent = PendingIntent.getBroadcast(mContext, index, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    		triggerAtTime += System.currentTimeMillis();
    		mAlarmManager.set(AlarmManager.RTC, triggerAtTime, mNextAdvanceBadgePendingIntent);
    	}

    }
   
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        enabled = true;
        // Placing the first widget starts both self-rescheduling alarm chains.
        rescheduleNextTimeTickAlarm();
        rescheduleNextAdvanceBadgeAlarm();
    }
    
    

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // After a reboot the alarms are gone and only this update arrives, so both are set again.
        rescheduleNextTimeTickAlarm();
        rescheduleNextAdvanceBadgeAlarm();
		// A plain refresh with no extras, so neither layout holder is emptied or refilled.
		context.startService(new Intent(ACTION_UPDATE_DIGITAL_CLOCK_SERVICE));
    }
    	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    	// Stops any running UpdateService; the enabled flag cleared below makes any later start
    	// stop itself at once.
    	context.stopService(new Intent(context, UpdateService.class));
    	// The pending intents are built again as the alarms were set with them, so the cancels
    	// match even when this process did not set them, e.g. after a restart.
    	mAlarmManager.cancel(PendingIntent.getBroadcast(context, 0, new Intent(ACTION_ADVANCE_BADGE), PendingIntent.FLAG_UPDATE_CURRENT));
    	mAlarmManager.cancel(PendingIntent.getBroadcast(context, 0, new Intent(ACTION_MY_TIME_TICK), PendingIntent.FLAG_UPDATE_CURRENT));    	
		enabled = false;
    }

	/**
	 * Returns whether or not it is time to advance the current badge
	 * @return true if it is time to advance the current badge; false if not
	 */
	public static boolean shouldAdvanceBadge(int appWidgetId) {
		boolean returnValue = false;
		
		// Get the current time in seconds and minutes
		Calendar calendar = Calendar.getInstance();		
		// Example: with the fifteen-second setting, second 45 gives 45 % 15 == 0, so true, while
		// second 20 gives false. With the one-hour setting, only minute 0 gives true. A frequency
		// matching no case returns false.
		int frequency = Prefs.getDCWBadgeTransitionFrequency(appWidgetId);
		
		int second = calendar.get(Calendar.SECOND);		
		int minute = calendar.get(Calendar.MINUTE);
		
		// Check if it is time to advance badge
		switch (frequency) {
		case Prefs.DCW_BTF_FIFTEEN_SECONDS:
			if((second % 15 == 0)) {
				returnValue = true;
			}
			break;
			
		case Prefs.DCW_BTF_THIRTY_SECONDS:
			if((second % 30 == 0)) {
				returnValue = true;
			}
			break;
			
		case Prefs.DCW_BTF_ONE_MINUTE:
			returnValue = true;
			break;
			
		case Prefs.DCW_BTF_FIFTEEN_MINUTES:
			if((minute % 15 == 0)) {
				returnValue = true;
			}
			break;
			
		case Prefs.DCW_BTF_THIRTY_MINUTES:
			if((minute % 30 == 0)) {
				returnValue = true;
			}
			break;
			
		case Prefs.DCW_BTF_ONE_HOUR:
			if(minute == 0) {
				returnValue = true;
			}
			break;
		}
		
		return returnValue;
	}
	
    /**
     * Can be called in response to a period alarm prompting us to advance
     * to the next icon
     * @param appWidgetId the associated appWidgetId
     */
    private static void advanceBadge(int appWidgetId) {
    	if (isUnlocked) {
    		Prefs.setDCWSelectedBadgeIndex(appWidgetId, getNextBadgeIndex(appWidgetId));
        	mBadgeIndices.put(appWidgetId, Prefs.getDCWSelectedBadgeIndex(appWidgetId));
    	}
    }    
    
	// HTC, Moto, Samsung, Nexus
	private static final String[][] CLOCK_IMPLEMENTATIONS = {
		{"HTC Alarm Clock", "com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl"},
		{"Standard Alarm Clock", "com.android.deskclock", "com.android.deskclock.AlarmClock"},
		{"Froyo Nexus Alarm Clock", "com.google.android.deskclock", "com.android.deskclock.AlarmClock"},
		{"Moto Blur Alarm Clock", "com.motorola.blur.alarmclock",  "com.motorola.blur.alarmclock.AlarmClock"},
		{"Samsung Galaxy Clock", "com.sec.android.app.clockpackage","com.sec.android.app.clockpackage.ClockPackage"}
	};

	/**
	 * Tries each known clock activity in table order and returns the first one the package manager
	 * resolves; a NameNotFoundException moves on to the next entry.
	 */
	public static ComponentName getInstalledClockComponentName() {
		
		PackageManager pm = CustomApplication.getApplication().getPackageManager();
		for (int i = 0; i < CLOCK_IMPLEMENTATIONS.length; i++) {
			String clockName = CLOCK_IMPLEMENTATIONS[i][0];
			String packageName = CLOCK_IMPLEMENTATIONS[i][1];
			String className = CLOCK_IMPLEMENTATIONS[i][2];
			
			try {
				ComponentName cn = new ComponentName(packageName, className);
				pm.getActivityInfo(cn, PackageManager.GET_META_DATA);				
				return cn;
			} catch (PackageManager.NameNotFoundException nfe) {
				// not installed, try the next clock
			}
			
		}
		// Reached only when no entry resolves, so callers must handle null; canFindSystemClock is
		// that check.
		return null;
	}
    
    public static boolean canFindSystemClock() {
    	return getInstalledClockComponentName() != null;
    }
    
	/**
	 * Started with ACTION_UPDATE_DIGITAL_CLOCK_SERVICE intents. It keeps no widget state of its
	 * own and reads the provider's static fields, which setup fills during onReceive.
	 */
	public static class UpdateService extends Service {
		private static final String LOGTAG = Prefs.createLogtag("DigitalClockAppWidgetProvider-UpdateService");
	    SimpleDateFormat dfToday = new SimpleDateFormat("h:mma");
		com.syvavo.livewallpaper.marvel_avengers.CustomApplication mApp = null;

	    @Override
	    public void onCreate() {
	        super.onCreate();
	    }

	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	    }

	    @Override
	    public void onStart(Intent intent, int startId) {
	    	// Stops itself after onDisabled has cleared enabled, so a late start cannot redraw
	    	// removed widgets.
	    	if(!enabled) {
	    		stopSelf();
	    	} else {
	    		if (intent != null) {
	    			String action = intent.getAction();
	    			if (action != null) {
	    				if (action.equals(ACTION_UPDATE_DIGITAL_CLOCK_SERVICE)) {
			    			boolean layoutCropCircles = intent.getBooleanExtra(
			    					EXTRA_LAYOUT_CROP_CIRCLES, false);
			    			boolean shouldAnimateBadgeLayout = intent.getBooleanExtra(
			    					EXTRA_ANIMATE_BADGE_LAYOUT, false);
	    					// Always renders from mAppWidgetId, the first widget id, regardless of
	    					// which widget triggered the broadcast.
	    					update(mAppWidgetId, layoutCropCircles, shouldAnimateBadgeLayout);
	    				}
	    			}	    			
	    		}
	    	}
	    }
	    
	    /**
	     * Builds the views once and pushes the same RemoteViews to every placed widget id, which
	     * keeps all widgets identical.
	     */
	    public void update(int appWidgetId, boolean layoutCropCircles, boolean shouldAnimateBadgeLayout) {
	    	mApp = (com.syvavo.livewallpaper.marvel_avengers.CustomApplication) getApplication();
	        RemoteViews updateViews = buildUpdate(this, appWidgetId, layoutCropCircles, shouldAnimateBadgeLayout);
	        for (int i : mWidgetIds) {
	        	mWidgetManager.updateAppWidget(i, updateViews);
	        }
	    }
	    
	    public RemoteViews buildUpdate(Context context,
	    		int appWidgetId, boolean layoutCropCircles,
	    		boolean shouldAnimateBadgeLayout) {
	        
	        RemoteViews initialLayoutViews = new RemoteViews(
	        		context.getPackageName(),
	        		R.layout.digital_clock_initial_layout
	        );

	        RemoteViews badgeLayout = new RemoteViews(
	        		context.getPackageName(),
	        		R.layout.dcw_badge_layout
	        );
	        
	        RemoteViews dccLayout = new RemoteViews(
	        		context.getPackageName(),
	        		R.layout.dcw_dcc_layout
	        );
	        
	        // RemoteViews records these actions and replays them in order, so the holder is
	        // emptied before the fresh nested layout is added; without the removal the nested
	        // layout would be added twice.
	        if (shouldAnimateBadgeLayout) {
	        	initialLayoutViews.removeAllViews(R.id.dcw_badge_layout_holder);
	        }
	        if (layoutCropCircles) {
	        	initialLayoutViews.removeAllViews(R.id.dcw_dcc_layout_holder);
	        }
	        	        
	        if (shouldAnimateBadgeLayout) {
	        	initialLayoutViews.addView(R.id.dcw_badge_layout_holder, badgeLayout);	        		        
	        }
	        if (layoutCropCircles) {
	        	initialLayoutViews.addView(R.id.dcw_dcc_layout_holder, dccLayout);
	        }
	        
	        // Visibility, content and clicks are applied to the same tree after the holders are
	        // settled, so one updateAppWidget call carries everything.
	        handleViewVisibility(initialLayoutViews);
	        setTimeViews(initialLayoutViews, appWidgetId);
	        setPendingClicks(context, initialLayoutViews, appWidgetId);
	        
	        return initialLayoutViews;
	    }
	    
	    /**
	     * Calendar.HOUR is 0–11, and the AM/PM field is rendered separately; DateTools maps each
	     * value to the drawable for a digit or marker.
	     */
	    public void setTimeViews(RemoteViews initialLayoutViews, int appWidgetId) {
	    	Calendar calendar = Calendar.getInstance();
	    	// The upsell text is always set; handleViewVisibility decides whether it or the clock
	    	// is shown.
	    	initialLayoutViews.setTextViewText(R.id.dcw_upsell_message_tv, "Tap to unlock this widget!");
	    	// The badge image comes from the cached index loaded by setup or updated by
	    	// advanceBadge.
	    	initialLayoutViews.setImageViewResource(R.id.dcw_badge, BADGE_RES_IDS[mBadgeIndices.get(appWidgetId)]);
	    	initialLayoutViews.setImageViewResource(R.id.dcw_hour_0, DateTools.getHour0(calendar.get(Calendar.HOUR)));
	    	initialLayoutViews.setImageViewResource(R.id.dcw_hour_1, DateTools.getHour1(calendar.get(Calendar.HOUR)));
	    	initialLayoutViews.setImageViewResource(R.id.dcw_colon, R.drawable.dcw_colon);
	    	initialLayoutViews.setImageViewResource(R.id.dcw_minute_0, DateTools.getMinute0(calendar.get(Calendar.MINUTE)));
	    	initialLayoutViews.setImageViewResource(R.id.dcw_minute_1, DateTools.getMinute1(calendar.get(Calendar.MINUTE)));
	    	initialLayoutViews.setImageViewResource(R.id.dcw_am_pm, DateTools.getAmPm(calendar.get(Calendar.AM_PM)));
	    	initialLayoutViews.setTextViewText(R.id.dcw_date_tv, DateTools.getFormattedDate(calendar));
	    }
	    
	    /**
	     * Shows either the upsell text alone (locked) or the badge, digits and date without the
	     * upsell text (unlocked).
	     */
	    private void handleViewVisibility(RemoteViews initialLayoutViews) {
	    	if (isUnlocked) {
	    		initialLayoutViews.setViewVisibility(R.id.dcw_upsell_message_tv, View.GONE);
	    		initialLayoutViews.setViewVisibility(R.id.dcw_badge, View.VISIBLE);
	    		initialLayoutViews.setViewVisibility(R.id.dcw_hour_0, View.VISIBLE);
	    		initialLayoutViews.setViewVisibility(R.id.dcw_hour_1, View.VISIBLE);
	    		initialLayoutViews.setViewVisibility(R.id.dcw_colon, View.VISIBLE);
	    		initialLayoutViews.setViewVisibility(R.id.dcw_minute_0, View.VISIBLE);
	    		initialLayoutViews.setViewVisibility(R.id.dcw_minute_1, View.VISIBLE);
	    		initialLayoutViews.setViewVisibility(R.id.dcw_am_pm, View.VISIBLE);
	    		initialLayoutViews.setViewVisibility(R.id.dcw_date_tv, View.VISIBLE);
	    	} else {
	    		initialLayoutViews.setViewVisibility(R.id.dcw_upsell_message_tv, View.VISIBLE);
	    		initialLayoutViews.setViewVisibility(R.id.dcw_badge, View.GONE);
	    		initialLayoutViews.setViewVisibility(R.id.dcw_hour_0, View.GONE);
	    		initialLayoutViews.setViewVisibility(R.id.dcw_hour_1, View.GONE);
	    		initialLayoutViews.setViewVisibility(R.id.dcw_colon, View.GONE);
	    		initialLayoutViews.setViewVisibility(R.id.dcw_minute_0, View.GONE);
	    		initialLayoutViews.setViewVisibility(R.id.dcw_minute_1, View.GONE);
	    		initialLayoutViews.setViewVisibility(R.id.dcw_am_pm, View.GONE);
	    		initialLayoutViews.setViewVisibility(R.id.dcw_date_tv, View.GONE);
	    	}
    	}
	    
	    public void setPendingClicks(Context context, RemoteViews initialLayoutViews, int appWidgetId) {
	    		    	
			Intent intent = new Intent(context, DigitalClockAppWidgetProvider.class);
			intent.setAction(ACTION_UPDATE_DIGITAL_CLOCK);
			intent.putExtra(DigitalClockAppWidgetProvider.EXTRA_LAYOUT_CROP_CIRCLES, true);
	        
			// Request code 0 with FLAG_UPDATE_CURRENT yields one shared PendingIntent, so every
			// widget's dcc holder triggers the same refresh with the crop-circles flag.
			PendingIntent cropCirclesPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT); 
			initialLayoutViews.setOnClickPendingIntent(R.id.dcw_dcc_layout_holder, cropCirclesPendingIntent);
	    	
	    	if (isUnlocked) {        
		        // Make tapping the widget go to DCWSettings
		        Intent dcwSettingsIntent = new Intent(mContext, DCWSettings.class);
		        dcwSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        dcwSettingsIntent.putExtra("com.syvavo.livewallpaper.marvel_avengers.EXTRA_APPWIDGET_ID", appWidgetId);
		        // Using appWidgetId as the request code keeps the settings PendingIntents distinct
		        // per widget, because extras alone do not make PendingIntents differ.
		        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, dcwSettingsIntent, 0);
		        initialLayoutViews.setOnClickPendingIntent(R.id.dcw_badge_layout_holder, pendingIntent);            
		        
		        // Tapping the clock opens the system clock app if detected
		        if (DigitalClockAppWidgetProvider.canFindSystemClock()) {
		            Intent systemClockIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		            systemClockIntent.setComponent(DigitalClockAppWidgetProvider.getInstalledClockComponentName());
			        pendingIntent = PendingIntent.getActivity(context, 0, systemClockIntent, 0);
			        initialLayoutViews.setOnClickPendingIntent(R.id.clock_initial_layout_root, pendingIntent);
		        	
		        }
	    	} else {
		        Intent storefrontIntent = new Intent(mContext, NewStorefrontActivity.class);
		        storefrontIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        // While locked, a tap anywhere on the root opens the storefront.
		        PendingIntent storefrontPendingIntent = PendingIntent.getActivity(context, 0, storefrontIntent, 0);
		        initialLayoutViews.setOnClickPendingIntent(R.id.clock_initial_layout_root, storefrontPendingIntent);
	    	}
	    }
	    
	    @Override
	    public IBinder onBind(Intent arg0) {
	        // Used only as a started service; binding is not supported.
	        return null;
	    }
	    
	}
}
