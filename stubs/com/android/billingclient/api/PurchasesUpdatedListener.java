// Stand-in for Google Play Billing Library 4.x (com.android.billingclient:billing): PurchasesUpdatedListener.
package com.android.billingclient.api;

import java.util.List;

/**
 * Told, on the main thread, how a purchase flow ended; purchases is null unless something was bought.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
