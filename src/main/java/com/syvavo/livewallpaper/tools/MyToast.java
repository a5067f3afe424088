/*
 * Keeps the context, text and duration given at construction, plus the last Toast made from them.
 */
package com.syvavo.livewallpaper.tools;

import android.content.Context;
import android.widget.Toast;

/**
 * Holds a message to show as a Toast, possibly many times. Each show() cancels the Toast it
 * showed before, so repeated calls don't queue up copies of the same message.
 */
public class MyToast {

	private final Context context;
	private final CharSequence text;
	private final int duration;
	private Toast toast;

	public MyToast(Context context, int resId, int duration) {
		this(context, context.getText(resId), duration);
	}

	public MyToast(Context context, String text, int duration) {
		// The cast selects the private CharSequence constructor; without it, this call would
		// resolve to itself.
		this(context, (CharSequence) text, duration);
	}

	private MyToast(Context context, CharSequence text, int duration) {
		this.context = context;
		this.text = text;
		this.duration = duration;
	}

	public void show() {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(context, text, duration);
		toast.show();
	}
}
