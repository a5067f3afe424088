/*
 * Starts ACRA crash reporting for the application object held by CustomApplication.
 */
package com.syvavo.livewallpaper.tools;

import com.syvavo.livewallpaper.marvel_avengers.CustomApplication;

import org.acra.ACRA;

public class AcraUtils {

	/**
	 * Hands the application on to ACRA, which reads its settings from the @ReportsCrashes
	 * annotation on CustomApplication. Call it from CustomApplication.onCreate, after the instance
	 * is set.
	 */
	public static void init() {
		ACRA.init(CustomApplication.getApplication());
	}
}
