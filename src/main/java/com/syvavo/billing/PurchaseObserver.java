/*
 * Defines the callbacks a screen implements to hear billing answers. ResponseHandler holds one
 * observer at a time and hands each answer to post, so every callback runs on the thread of the
 * Handler given here, not on the caller's thread.
 */
package com.syvavo.billing;

import android.app.Activity;
import android.os.Handler;

import com.syvavo.billing.Consts.PurchaseState;
import com.syvavo.billing.Consts.ResponseCode;

/**
 * Receives the answers of the billing service. ResponseHandler calls the post methods, which run the
 * callbacks on the observer's Handler, so that the activity's UI may be changed from them.
 */
public abstract class PurchaseObserver {
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(InAppBillingService.RequestPurchase request,
			ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(InAppBillingService.RestoreTransactions request,
			ResponseCode responseCode);

	void post(Runnable runnable) {
		// The Handler must not be null; the callback is queued on it, not run in place.
		mHandler.post(runnable);
	}
}
