/* Stand-in for the Google Play Billing client API (see BillingClient). */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A product as the store's JSON describes it. */
public class SkuDetails
{
    private final JSONObject json;

    public SkuDetails(String originalJson) throws JSONException { json = new JSONObject(originalJson); }

    public String getSku() { return json.optString("productId"); }
    public String getType() { return json.optString("type"); }
    public String getPrice() { return json.optString("price"); }
}
