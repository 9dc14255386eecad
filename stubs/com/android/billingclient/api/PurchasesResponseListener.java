// Stand-in for Google Play Billing Library 4.x (com.android.billingclient:billing): PurchasesResponseListener.
package com.android.billingclient.api;

import java.util.List;

/**
 * Receives, on the main thread, the owned purchases from queryPurchasesAsync.
 */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
