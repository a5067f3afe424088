package com.amazon.inapp.purchasing;

/*
 * STAND-IN for the second store's in-app purchasing SDK, written for this project from its
 * callers only (StorefrontActivityPhase1, NewStorefrontActivity). It answers unpaid: a purchase
 * request comes back FAILED and purchase updates list nothing. The app uses it only with the
 * sku_name "az".
 */

public class ItemDataResponse {
}
