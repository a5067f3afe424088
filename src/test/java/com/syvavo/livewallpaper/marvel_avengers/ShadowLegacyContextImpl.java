/*
 * Replaces ContextImpl's service-intent validation under Robolectric with a check on the running
 * app's target SDK, and calls Robolectric's own validation only at LOLLIPOP and above.
 */
package com.syvavo.livewallpaper.marvel_avengers;

/*
 * TEST DOUBLE of the platform's rule for service intents: an app that targets an SDK below 21
 * (this one targets 19) may start a service by an implicit intent; the platform only logs a
 * warning. Robolectric's ShadowContextImpl refuses every implicit service intent whatever the
 * target; this shadow applies the platform's rule instead. Use: @Config(shadows = ...).
 */

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Targets the same class as ShadowContextImpl, so listing it in a test's shadows replaces the
 * stock shadow for that test.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowLegacyContextImpl extends ShadowContextImpl {
	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
		// Read from the running application's info on each call; LOLLIPOP is 21, so with a target
		// of 19 the check is skipped, and with a target of 21 or more Robolectric's refusal
		// applies.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
