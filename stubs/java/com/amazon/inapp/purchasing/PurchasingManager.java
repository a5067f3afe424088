package com.amazon.inapp.purchasing;

/*
 * STAND-IN for the second store's in-app purchasing SDK, written for this project from its
 * callers only (StorefrontActivityPhase1, NewStorefrontActivity). It answers unpaid: a purchase
 * request comes back FAILED and purchase updates list nothing. The app uses it only with the
 * sku_name "az".
 */

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public final class PurchasingManager {

	private static BasePurchasingObserver observer;
	private static final Handler handler = new Handler(Looper.getMainLooper());

	private PurchasingManager() {
	}

	/** Keeps the observer and tells it, on the main thread, that the SDK is available. */
	public static void registerObserver(final BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Always false here; the SDK passes true when running in sandbox mode.
				purchasingObserver.onSdkAvailable(false);
			}
		});
	}

	/** Answers, on the main thread, that the purchase failed: nothing is bought. */
	public static void initiatePurchaseRequest(final String sku) {
		final BasePurchasingObserver current = observer;
		if (current == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Always FAILED here, with no store contact; the SDK reports the store's actual
				// outcome.
				current.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null));
			}
		});
	}

	/** Answers, on the main thread, with no receipts, no revoked skus and nothing more to fetch. */
	public static void initiatePurchaseUpdatesRequest(final Offset offset) {
		final BasePurchasingObserver current = observer;
		if (current == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				current.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
						PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
						Collections.<Receipt>emptySet(), Collections.<String>emptySet(), offset, false));
			}
		});
	}
}
