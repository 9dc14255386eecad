// Stand-in for Google Play Billing Library 4.x (com.android.billingclient:billing): BillingClientStateListener.
package com.android.billingclient.api;

/**
 * Told, on the main thread, when the connection to the store is set up or lost.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
