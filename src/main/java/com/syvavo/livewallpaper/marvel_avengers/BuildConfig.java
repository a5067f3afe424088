package com.syvavo.livewallpaper.marvel_avengers;

/**
 * This class supplies build-time constants, customized by the build configuration.
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
