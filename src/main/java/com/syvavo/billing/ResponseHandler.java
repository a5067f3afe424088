/*
 * Keeps a single static PurchaseObserver and forwards each billing answer to it by posting a
 * Runnable through the observer, so callbacks run on the observer's Handler thread. Answers that
 * arrive while no observer is registered are dropped, but purchaseResponse still records ownership
 * first.
 */
package com.syvavo.billing;

import android.content.Context;
import android.util.Log;

import com.syvavo.billing.Consts.PurchaseState;
import com.syvavo.billing.Consts.ResponseCode;

/**
 * Hands the billing service's answers on to the one registered PurchaseObserver. A purchase report is
 * recorded where InAppUtils reads it before the observer hears of it, so that the item is owned even
 * when no screen is open.
 */
public class ResponseHandler {
	private static final String TAG = "ResponseHandler";

	/**
	 * Holds at most one observer; a later register replaces the earlier one without notice.
	 */
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		// Clearing only on a match means a screen that unregisters late cannot remove the observer
		// a newer screen has registered.
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	public static void checkBillingSupportedResponse(final boolean supported) {
		// Copying the field into a final local keeps the null check and the post on the same
		// object, even if unregister runs in between.
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onBillingSupported(supported);
				}
			});
		}
	}

	/**
	 * The store reports the state of an item: a purchased item is recorded as owned, a refunded one is
	 * no longer owned. Then the observer is told.
	 */
	public static void purchaseResponse(Context context, final PurchaseState purchaseState, final String productId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		Log.i(TAG, "purchaseResponse " + productId + " " + purchaseState);
		if (purchaseState == PurchaseState.PURCHASED) {
			// commit writes the item before the callback is posted, so the callback already sees
			// it owned; InAppUtilsTest checks this order.
			InAppUtils.getInAppPrefs(context).edit().putBoolean(productId, true).commit();
		} else if (purchaseState == PurchaseState.REFUNDED) {
			// A refund deletes the key. CANCELED matches neither branch, so it leaves the stored
			// state unchanged and is only forwarded.
			InAppUtils.getInAppPrefs(context).edit().remove(productId).commit();
		}
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
				}
			});
		}
	}

	public static void responseCodeReceived(final InAppBillingService.RequestPurchase request,
			final ResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	public static void responseCodeReceived(final InAppBillingService.RestoreTransactions request,
			final ResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			});
		}
	}
}
