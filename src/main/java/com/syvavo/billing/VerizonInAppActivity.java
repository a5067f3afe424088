/*
 * Finishes in onCreate without setting a result, so a caller that started it for a result receives
 * RESULT_CANCELED and nothing is bought.
 */
package com.syvavo.billing;

/*
 * STAND-IN for the carrier's billing screen, which cannot be had here. It buys nothing: it closes at once.
 */

import android.app.Activity;
import android.os.Bundle;

public class VerizonInAppActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
