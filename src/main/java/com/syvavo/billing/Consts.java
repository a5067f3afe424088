/*
 * Enumerates the answers a billing request can get and the states an item can have in a purchase
 * report.
 */
package com.syvavo.billing;

/**
 * The store billing codes that the storefronts compare against.
 */
public class Consts {
	/** The answer to a billing request. */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE
	}

	/** The state of an item in a purchase report. A refunded item is no longer owned. */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED
	}
}
