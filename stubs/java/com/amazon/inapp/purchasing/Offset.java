package com.amazon.inapp.purchasing;

/*
 * STAND-IN for the second store's in-app purchasing SDK, written for this project from its
 * callers only (StorefrontActivityPhase1, NewStorefrontActivity). It answers unpaid: a purchase
 * request comes back FAILED and purchase updates list nothing. The app uses it only with the
 * sku_name "az".
 */

/** A position in the list of purchase updates, kept by the app as its string form. */
public final class Offset {

	public static final Offset BEGINNING = new Offset("BEGINNING");

	private final String value;

	private Offset(String value) {
		this.value = value;
	}

	public static Offset fromString(String value) {
		return BEGINNING.value.equals(value) ? BEGINNING : new Offset(value);
	}

	@Override
	public String toString() {
		return value;
	}
}
