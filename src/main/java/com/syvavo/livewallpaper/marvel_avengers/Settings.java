/*
 * Settings screen for the wallpaper. onCreate loads the preference XML, caches the individual
 * preference objects and registers for shared-preference changes, which onDestroy undoes. reload
 * runs on create and again on every resume, adding or removing entries according to purchase
 * state, telephony hardware and phase. Clicks on tracked entries are logged to Flurry with their
 * new state and then consumed, while changes to the sound stream or auto-pan speed either reload
 * sounds or log the chosen value.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.syvavo.billing.InAppUtils;
import com.syvavo.livewallpaper.sound_engine.SoundManager;
import com.syvavo.livewallpaper.tools.AppRater;
import com.syvavo.livewallpaper.tools.FlurryUtils;
import com.syvavo.livewallpaper.tools.Utils;

import java.util.HashMap;
import java.util.Map;

public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String LOGTAG = Prefs.createLogtag("Settings");

    private PreferenceCategory sceneCat;
    private PreferenceCategory notificationCat;
    private PreferenceScreen prefScreen;
    /**
     * Kept as fields so that reload can add them back after removing them, since a removed
     * preference can no longer be found through prefScreen.
     */
    private Preference soundEffectCheckbox;
    private Preference smsEnabledCheckbox;
    private Preference phoneRingingEnabledCheckbox; 
    private Preference storeLinkEnabledCheckbox;
    private Preference mainSceneCharactersEnabledCheckbox;
    private Preference characterSoundEffectsStreamType;

    private SharedPreferences mPrefs;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // Set title with app name
        setTitle(String.format(getString(R.string.settings_title), getString(R.string.storefront_name)));
        
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.settings);

        setContentView(R.layout.settings_layout);
        // The root exists only after addPreferencesFromResource has loaded the XML.
        prefScreen = (PreferenceScreen) findPreference("settings_root");

        // These lookups depend on the keys defined in R.xml.settings; a key that is not found
        // gives null here.
        sceneCat = (PreferenceCategory) prefScreen.findPreference("cat_scene");
        notificationCat = (PreferenceCategory) prefScreen.findPreference("cat_notification");

        // Find prefs
        soundEffectCheckbox = prefScreen.findPreference("screen_crack_sound_enabled");
        smsEnabledCheckbox = prefScreen.findPreference("screen_crack_notification_sms_enabled");
        phoneRingingEnabledCheckbox = prefScreen.findPreference("screen_crack_notification_phone_ringing_enabled");
        storeLinkEnabledCheckbox = prefScreen.findPreference("scene_store_link_enabled");
        mainSceneCharactersEnabledCheckbox = prefScreen.findPreference("main_scene_characters_enabled");
        characterSoundEffectsStreamType = prefScreen.findPreference("character_sound_effects_stream_type");

        // Registering here pairs with the unregister call in onDestroy.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mPrefs.registerOnSharedPreferenceChangeListener(this);

        // reload depends on the cached preference fields found above.
        reload();

        // App rater
        AppRater.addClick(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregister listener
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }
 
    private void reload() {

        // Remove storelink pref category if we are using unpurchased Avengers
        // wallpaper aka locked trial version
        if (!InAppUtils.isMainAvengersWallpaperUnlocked()) {
            // Removing an entry that is already gone just returns false, so reload can run any
            // number of times.
            sceneCat.removePreference(storeLinkEnabledCheckbox);
            sceneCat.removePreference(mainSceneCharactersEnabledCheckbox);
            sceneCat.removePreference(characterSoundEffectsStreamType);
        }
        else {
            // Add characters pref as well if Avengers is unlocked
            if (InAppUtils.isMainAvengersWallpaperUnlocked()) {
                // Adds an entry back only when its key is missing from the category, which
                // prevents duplicates when reload runs on each resume after an unlock.
                if (sceneCat.findPreference(storeLinkEnabledCheckbox.getKey()) == null)
                    sceneCat.addPreference(storeLinkEnabledCheckbox);
                if (sceneCat.findPreference(mainSceneCharactersEnabledCheckbox.getKey()) == null)
                    sceneCat.addPreference(mainSceneCharactersEnabledCheckbox);
                if (sceneCat.findPreference(characterSoundEffectsStreamType.getKey()) == null)
                    sceneCat.addPreference(characterSoundEffectsStreamType);
            }
        }
        
        // Remove phone prefs if we don't have a phone
        if (!Utils.hardwareTelephonyFeatureAvailable()) {
            // Without telephony hardware the SMS and ringing triggers cannot fire, so those
            // entries are hidden.
            notificationCat.removePreference(smsEnabledCheckbox);
            notificationCat.removePreference(phoneRingingEnabledCheckbox);
        }
        
        // Remove scene character pref if we're using phase 2
        if (Prefs.isPhase2()) {
            // Runs after the unlock branch, so in phase 2 the characters entry is removed even if
            // it was just added back.
            sceneCat.removePreference(mainSceneCharactersEnabledCheckbox);
        }

        // Runs last, so the sound checkbox reflects the current trigger settings after the list is
        // rebuilt.
        handleSoundsCheckbox();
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
        final String prefname = preference.getKey();
        boolean enabled = false;
        String flurryEvent = null;

        // A checkbox stores its new value before this callback runs, so each getter below returns
        // the state after the click.
        if (prefname.equals("screen_crack_notification_sms_enabled")) {
            handleSoundsCheckbox();
            flurryEvent = "screen_crack_notification_sms";
            enabled = Prefs.getScreenCrackSMSNotificationsEnabled();
        }
        else if (prefname.equals("screen_crack_notification_gmail_enabled")) {
            handleSoundsCheckbox();
            flurryEvent = "screen_crack_notification_gmail";
            enabled = Prefs.getScreenCrackGmailNotificationsEnabled();
        }
        else if (prefname.equals("screen_crack_notification_phone_ringing_enabled")) {
            handleSoundsCheckbox();
            flurryEvent = "screen_crack_notification_phone_ringing";
            enabled = Prefs.getScreenCrackPhoneRingingNotificationsEnabled();
        }
        else if (prefname.equals("screen_crack_sound_enabled")) {
            handleSoundsCheckbox();
            flurryEvent = "screen_crack_sound";
            enabled = Prefs.getScreenCrackSoundEnabled();
        }
        else if (prefname.equals("main_scene_characters_enabled")) {
            flurryEvent = "main_scene_characters";
            enabled = Prefs.getSceneCharactersEnabled();
            // Characters on selects wallpaper type 1, and characters off selects type 0.
            if (enabled)
                Prefs.setSelectedWallpaperType(1);
            else
                Prefs.setSelectedWallpaperType(0);
            
        }
        else if (prefname.equals("scene_store_link_enabled")) {
            handleSoundsCheckbox();
            flurryEvent = "scene_store_link";
            enabled = Prefs.getSceneStoreLinkEnabled();
        }
        else if (prefname.equals("legal_link")) {
            FlurryUtils.logEvent("terms_and_conditions_viewer_opened");
            Intent browserIntent = new Intent(Settings.this, com.syvavo.livewallpaper.marvel_avengers.LegalCopyActivity.class);
            startActivity(browserIntent);
        }

        if (flurryEvent != null) {
            // Example: turning the crack sound on logs "screen_crack_sound_enabled"; returning
            // true marks the click as handled.
            FlurryUtils.logEvent(String.format("%s_%s", flurryEvent, enabled ? "enabled" : "disabled"));
            return true;
        }

        // legal_link and untracked keys reach the default handler, which opens nested preference
        // screens.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private void handleSoundsCheckbox() {
        // The sound checkbox is usable only while at least one screen-crack trigger is on.
        soundEffectCheckbox.setEnabled(Prefs.areAnyScreenCrackAnimationsEnabled());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("character_sound_effects_stream_type")) {
            // Sounds are reloaded so that the new stream type takes effect.
            SoundManager.reload();
            
            Map<String, String> mappedInfo = new HashMap<String, String>();
            // The chosen setting's name is logged under "value".
            mappedInfo.put("value", Prefs.getCharacterSoundEffectsStreamTypeName());
            FlurryUtils.logEvent(key, mappedInfo);
        }
        else if (key.equals("scene_auto_pan_speed_type")) {
            Map<String, String> mappedInfo = new HashMap<String, String>();
            mappedInfo.put("value", Prefs.getSceneAutoPanTypeName());
            FlurryUtils.logEvent(key, mappedInfo);
        }
    }
}
