// Stand-in for Google Play Billing Library 4.x (com.android.billingclient:billing): Purchase.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A purchase: the JSON the store signed and its signature.
 * Read keys: "productIds" (array) or "productId", "purchaseToken", "purchaseState", "acknowledged".
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * 1 (purchased) or 2 (pending). As in the library, the JSON's "purchaseState" 4 means pending and
     * any other value (or none) means purchased.
     */
    public int getPurchaseState() {
        return json.optInt("purchaseState", 0) == 4 ? 2 : 1;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    /**
     * The product ids: "productIds" if present, else the single "productId"; empty if neither.
     */
    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                skus.add(ids.optString(i));
            }
        } else if (json.has("productId")) {
            skus.add(json.optString("productId"));
        }
        return skus;
    }

    /**
     * As in the library, true when the JSON has no "acknowledged".
     */
    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged", true);
    }
}
