/*
 * Shows R.layout.digital_clock_initial_layout and sets its message view to a prompt to tap and
 * unlock the widget.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class DCWPreview extends Activity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.digital_clock_initial_layout);
        
        final TextView upsellMessageView = ((TextView) findViewById(R.id.dcw_upsell_message_tv));
        upsellMessageView.setText("Tap to unlock this widget!");
	}
}
