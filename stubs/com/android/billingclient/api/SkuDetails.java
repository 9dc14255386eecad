// Stand-in for Google Play Billing Library 4.x (com.android.billingclient:billing): SkuDetails.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store describes it, read from its JSON ("productId", "title", "price").
 */
public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.json = new JSONObject(jsonSkuDetails);
    }

    /**
     * The product id.
     */
    public String getSku() {
        return json.optString("productId");
    }

    public String getTitle() {
        return json.optString("title");
    }

    /**
     * The formatted price, currency included.
     */
    public String getPrice() {
        return json.optString("price");
    }
}
