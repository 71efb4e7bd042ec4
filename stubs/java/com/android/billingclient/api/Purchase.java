/* Stand-in for the Google Play Billing client API (see BillingClient). */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store's JSON describes it. */
public class Purchase
{
    private final String originalJson, signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException
    {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return signature; }
    public String getOrderId() { return json.optString("orderId"); }
    public String getPackageName() { return json.optString("packageName"); }
    public String getSku() { return json.optString("productId"); }
    public long getPurchaseTime() { return json.optLong("purchaseTime"); }
    /**
     * Gives the stored purchaseState as it is, default 1; the real class maps a stored 4 to
     * PENDING (2) and anything else to PURCHASED (1).
     */
    public int getPurchaseState() { return json.optInt("purchaseState", 1); }
    public String getPurchaseToken() { return json.optString("purchaseToken"); }
    public String getDeveloperPayload() { return json.optString("developerPayload"); }
    public boolean isAutoRenewing() { return json.optBoolean("autoRenewing"); }

    public AccountIdentifiers getAccountIdentifiers()
    {
        if (!json.has("obfuscatedAccountId") && !json.has("obfuscatedProfileId"))
            return null;
        return new AccountIdentifiers(json.optString("obfuscatedAccountId", null), json.optString("obfuscatedProfileId", null));
    }
}
