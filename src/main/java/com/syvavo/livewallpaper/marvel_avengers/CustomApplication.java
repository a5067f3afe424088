/*
 * Sets up process-wide state: onCreate stores the instance for the static getters, starts crash
 * reporting, creates the shared Random, enables or disables the storefront activities by phase,
 * and creates external files. initializeStaticAppWideData and initSoundManager2 pass that stored
 * instance on, so they need onCreate to have run first. getContext, getApplication and
 * isDebuggable all read the same instance.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.syvavo.livewallpaper.sound_engine.CharacterStorefrontActivity;
import com.syvavo.livewallpaper.sound_engine.SoundManager;
import com.syvavo.livewallpaper.sound_engine.SoundManager2;
import com.syvavo.livewallpaper.sound_engine.StorefrontActivity;
import com.syvavo.livewallpaper.sound_engine.StorefrontActivityPhase1;
import com.syvavo.livewallpaper.tools.AcraUtils;
import com.syvavo.livewallpaper.tools.Utils;

import java.io.IOException;
import java.util.Random;

import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class CustomApplication extends Application {
    private static final String LOGTAG = Prefs.createLogtag("CustomApplication");

    private static CustomApplication instance;
    private static Random generator;

    @Override
    public void onCreate() {
        // Assigned first, so every later step, and any static getter called during it, sees a
        // non-null instance.
        instance = this;
        AcraUtils.init();
        super.onCreate();
        // Until this runs, getGenerator returns null.
        generator = new Random();
        // In phase 1 only StorefrontActivityPhase1 stays enabled and the other two storefronts are
        // disabled; otherwise all three are enabled. DONT_KILL_APP applies each change without
        // stopping the running app.
        if (Prefs.isPhase1()) {
            ComponentName componentPhase1 = new ComponentName(instance, StorefrontActivityPhase1.class);
            ComponentName componentPhase2 = new ComponentName(instance, StorefrontActivity.class);
            ComponentName componentPhase3 = new ComponentName(instance, CharacterStorefrontActivity.class);
            getPackageManager().setComponentEnabledSetting(componentPhase1,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            getPackageManager().setComponentEnabledSetting(componentPhase2,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            getPackageManager().setComponentEnabledSetting(componentPhase3,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } else {
            ComponentName componentPhase1 = new ComponentName(instance, StorefrontActivityPhase1.class);
            ComponentName componentPhase2 = new ComponentName(instance, StorefrontActivity.class);
            ComponentName componentPhase3 = new ComponentName(instance, CharacterStorefrontActivity.class);
            getPackageManager().setComponentEnabledSetting(componentPhase1,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            getPackageManager().setComponentEnabledSetting(componentPhase2,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            getPackageManager().setComponentEnabledSetting(componentPhase3,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
        // A failure here is only printed and startup goes on; initializeStaticAppWideData makes
        // the same call again.
        try {
            Utils.createExternalFiles();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unloadApp();
    }

    public void unloadApp() {
    }

    /**
     * Runs in this order: external files, ResourceManager.init, then SoundManager's getInstance
     * followed by init with the stored instance, then the same for SoundManager2. The stored
     * instance is null if onCreate has not yet run.
     */
    public static void initializeStaticAppWideData() {
        try {
            Utils.createExternalFiles();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ResourceManager.init();
        SoundManager.getInstance();
        SoundManager.init(instance);
        initSoundManager2();
    }

    public static void initSoundManager2() {
        SoundManager2.getInstance();
        SoundManager2.init(instance);
    }

    public static CustomApplication getApplication() {
        return instance;
    }

    public static Random getGenerator() {
        return generator;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit of the application flags, where a non-zero AND means the bit
     * is set; this throws if called before onCreate, while instance is still null.
     */
    public static boolean isDebuggable() {
        return 0 != (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }
}
