/*
 * Preference screen built from R.xml.dcw_settings inside R.layout.settings_layout. onCreate reads
 * the widget id from EXTRA_APPWIDGET_ID, removes the native alarm clock entry when
 * DigitalClockAppWidgetProvider cannot find a system clock, and registers for changes to the
 * default shared preferences, which onDestroy undoes. Changes to the selected badge or to the
 * badge transition frequency are logged through FlurryUtils and then broadcast as a request to
 * reschedule the advance-badge alarm.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.syvavo.livewallpaper.tools.FlurryUtils;

import java.util.HashMap;
import java.util.Map;

public class DCWSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
		
    private static final String LOGTAG = Prefs.createLogtag("DCWSettings");
    
    public static final String EXTRA_APPWIDGET_ID = "com.syvavo.livewallpaper.marvel_avengers.EXTRA_APPWIDGET_ID";
    
    /**
     * -1 marks that no widget id arrived; onCreate and onDestroy reset it, and
     * Prefs.getDCWRotateBadgesEnabled receives it unchanged.
     */
    private int appWidgetId = -1;
    
    private SharedPreferences mPrefs;

    private PreferenceScreen prefScreen;
    private Preference badgeTransitionFrequencyPref;
    private Preference selectedBadgePref;
    private Preference openNativeAlarmClockSettingsPref;

    @Override
    protected void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
    	
    	appWidgetId = -1;
    	Intent intentIn = getIntent();
        if (intentIn != null) {
            appWidgetId = intentIn.getIntExtra(EXTRA_APPWIDGET_ID, -1);
        }
        
    	addPreferencesFromResource(R.xml.dcw_settings);
    	setContentView(R.layout.settings_layout);

        prefScreen = (PreferenceScreen) findPreference("settings_root");
        
        badgeTransitionFrequencyPref = prefScreen.findPreference("dcw_badge_transition_frequency");
        
        selectedBadgePref = prefScreen.findPreference("dcw_selected_character_badge");

        openNativeAlarmClockSettingsPref = prefScreen.findPreference("open_native_alarmclock_settings");
        // Checked once at creation, so onPreferenceTreeClick can reach openNativeAlarmClock only
        // if a clock component was found at that time.
        if(! DigitalClockAppWidgetProvider.canFindSystemClock()) {
        	prefScreen.removePreference(openNativeAlarmClockSettingsPref);
        }
        
    	mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	// Paired with the unregister in onDestroy; without that pairing the activity would keep
    	// receiving change callbacks after it is destroyed.
    	mPrefs.registerOnSharedPreferenceChangeListener(this);
    	
        reload();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	mPrefs.unregisterOnSharedPreferenceChangeListener(this);
    	appWidgetId = -1;
    }

    private void reload() {
    	handlePrefState();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        FlurryUtils.onStartSession(this);
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        FlurryUtils.onEndSession(this);
        
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        String logPrefText = null;
        boolean logPrefState = false;
        if (key.equals("dcw_selected_character_badge")) {
        } else if (key.equals("dcw_rotate_badges_enabled")) {
            logPrefText = "dcw_rotate_badges";
        	logPrefState = Prefs.getDCWRotateBadgesEnabled(appWidgetId);
        } else if (key.equals("open_native_alarmclock_settings")) {
        	FlurryUtils.logEvent(key);
        	openNativeAlarmClock(this);
        }
        
        // Only the rotate-badges key sets logPrefText: that click logs, for example,
        // "dcw_rotate_badges_enabled" when the stored value is true, and returns true without
        // calling super. Every other key, including the alarm clock key after it has launched the
        // clock, falls to the default handling.
        boolean result = false;
        if (logPrefText != null) {
            FlurryUtils.logEvent(String.format("%s_%s", logPrefText, logPrefState ? "enabled" : "disabled"));
            result = true;
        } else {
            result = super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return result;
    }
    
    private void handlePrefState() {
    	
    }
    
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    	// Only these two keys react here; each logs the name of its new value and then broadcasts
    	// the same reschedule action, and all other keys are ignored.
    	if(key.equals("dcw_selected_character_badge")) {
    		Map<String,String> mappedInfo = new HashMap<String,String>();
    		mappedInfo.put("value", Prefs.getDCWSelectedBadgeIndexName());
    		FlurryUtils.logEvent(key,mappedInfo);

    		sendBroadcast(new Intent("com.syvavo.livewallpaper.marvel_avengers.RESCHEDULE_ADVANCE_BADGE_ALARM"));
    	} else if(key.equals("dcw_badge_transition_frequency")) {
    		handlePrefState();

    		Map<String,String> mappedInfo = new HashMap<String,String>();
    		mappedInfo.put("value", Prefs.getDCWBadgeTransitionFrequencyName());
    		FlurryUtils.logEvent(key,mappedInfo);
    		
    		sendBroadcast(new Intent("com.syvavo.livewallpaper.marvel_avengers.RESCHEDULE_ADVANCE_BADGE_ALARM"));
    	}
	}
	
	/**
	 * Builds a launcher-style main intent aimed explicitly at the installed clock component that
	 * DigitalClockAppWidgetProvider reports.
	 */
	private static void openNativeAlarmClock(Context context) {
		Intent alarmClockIntent = new Intent(Intent.ACTION_MAIN)
			.addCategory(Intent.CATEGORY_LAUNCHER);
		alarmClockIntent.setComponent(DigitalClockAppWidgetProvider.getInstalledClockComponentName());
		context.startActivity(alarmClockIntent);
	}
}
