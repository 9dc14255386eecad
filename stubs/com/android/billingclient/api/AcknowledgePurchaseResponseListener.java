// Stand-in for Google Play Billing Library 4.x (com.android.billingclient:billing): AcknowledgePurchaseResponseListener.
package com.android.billingclient.api;

/**
 * Receives, on the main thread, the answer to acknowledgePurchase.
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
