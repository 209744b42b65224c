// Stand-in for Google Play Billing (served, but needs the Play Store): a product, read from JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    String getSku() {
        return json.optString("productId");
    }
}
