// Stand-in for Google Play Billing Library 4.x (com.android.billingclient:billing): SkuDetailsResponseListener.
package com.android.billingclient.api;

import java.util.List;

/**
 * Receives, on the main thread, the answer to querySkuDetailsAsync.
 */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
