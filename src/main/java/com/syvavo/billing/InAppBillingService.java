/*
 * Answers billing calls without any store. Each call reports straight back through
 * ResponseHandler's static methods, which post to the registered PurchaseObserver, and then
 * returns true. Billing is reported as supported, a purchase request comes back as canceled by the
 * user, and a restore succeeds while reporting no item, so nothing here ever marks an item as
 * owned.
 */
package com.syvavo.billing;

/*
 * STAND-IN for the store's billing service, which cannot be had here. It answers unpaid: billing is
 * supported, restoring finds nothing, and a purchase request comes back not bought. Only a test's own
 * call to ResponseHandler.purchaseResponse may report an item as purchased.
 */

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.syvavo.billing.Consts.ResponseCode;

public class InAppBillingService extends Service {
	private static final String TAG = "InAppBillingService";

	/** A request to buy one item. */
	public class RequestPurchase {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
	}

	/** A request for the items bought before. */
	public class RestoreTransactions {
	}

	/** The stand-in binds to no store, so it needs no context. */
	public void setContext(Context context) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(true);
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		Log.i(TAG, "requestPurchase " + productId);
		// RESULT_USER_CANCELED is the only answer, and purchaseResponse is never called, so
		// InAppUtils records nothing.
		ResponseHandler.responseCodeReceived(new RequestPurchase(productId, developerPayload),
				ResponseCode.RESULT_USER_CANCELED);
		return true;
	}

	public boolean restoreTransactions() {
		Log.i(TAG, "restoreTransactions");
		// An OK with no purchase reports means a restore leaves the owned items as they were.
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), ResponseCode.RESULT_OK);
		return true;
	}

	public void unbind() {
	}
}
