// Stand-in for Google Play Billing Library 4.x (com.android.billingclient:billing): BillingClient.
// There is no store service here, so it answers unpaid: no purchases, and every purchase flow ends cancelled.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The client of the store. Every listener is called later on the main thread, as the real client does.
 */
public class BillingClient {
    private static final String TAG = "BillingClient";

    /**
     * For tests only: the purchases queryPurchasesAsync reports as owned. Empty unless a test adds to
     * it; tests that add should clear it again. Nothing else writes it.
     */
    public static final List<Purchase> testPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    /**
     * Product types.
     */
    public interface SkuType {
        String INAPP = "inapp";
    }

    /**
     * Response codes of BillingResult.getResponseCode().
     */
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Connects; the listener then hears OK and isReady() turns true.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Answers OK with one product per requested id, sorted by product id as the store answers.
     * Title: the id's last dot segment; price: one euro more than that segment's length modulo 5,
     * plus 99 cents.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        List<String> skus = new ArrayList<>(params.getSkusList());
        Collections.sort(skus);
        for (String sku : skus) {
            details.add(makeSkuDetails(sku));
        }
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details);
            }
        });
    }

    /**
     * Answers OK with a copy of testPurchases (empty unless a test added some), whatever the type.
     */
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final List<Purchase> purchases;
        synchronized (testPurchases) {
            purchases = new ArrayList<>(testPurchases);
        }
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases);
            }
        });
    }

    /**
     * Returns OK (the flow "opened"), then ends it as cancelled by the user: the purchases listener
     * hears USER_CANCELED with a null list. Nothing is ever bought.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails == null ? null : params.skuDetails.getSku();
        Log.i(TAG, "Purchase flow for " + sku + " ends cancelled: no store on this device");
        mainHandler.post(new Runnable() {
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(
                        result(BillingResponseCode.USER_CANCELED, "No store: purchase flow cancelled"), null);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    /**
     * Answers OK.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
            }
        });
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static SkuDetails makeSkuDetails(String sku) {
        String name = sku.substring(sku.lastIndexOf('.') + 1);
        String price = String.format(Locale.US, "\u20ac%d.99", 1 + name.length() % 5);
        try {
            JSONObject json = new JSONObject();
            json.put("productId", sku);
            json.put("title", name);
            json.put("price", price);
            return new SkuDetails(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchasesEnabled = true;
            return this;
        }

        /**
         * As in the library, a listener and enablePendingPurchases() are both required.
         */
        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClient(listener);
        }
    }
}
