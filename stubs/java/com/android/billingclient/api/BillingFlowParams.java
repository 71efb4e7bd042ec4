/* Stand-in for the Google Play Billing client API (see BillingClient). */
package com.android.billingclient.api;

public class BillingFlowParams
{
    SkuDetails skuDetails;
    String accountId, profileId;

    public SkuDetails getSkuDetails() { return skuDetails; }
    public String getObfuscatedAccountId() { return accountId; }
    public String getObfuscatedProfileId() { return profileId; }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder
    {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails details) { params.skuDetails = details; return this; }
        public Builder setObfuscatedAccountId(String id) { params.accountId = id; return this; }
        public Builder setObfuscatedProfileId(String id) { params.profileId = id; return this; }
        /**
         * Builds without checking that SkuDetails was set, unlike the real builder, which throws;
         * launchBillingFlow then answers DEVELOPER_ERROR.
         */
        public BillingFlowParams build() { return params; }
    }
}
