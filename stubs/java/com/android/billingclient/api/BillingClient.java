/*
 * Stand-in for the Google Play Billing client, a billing service that isn't served here. It
 * connects and answers unpaid: the store holds no product and no purchase, and a purchase flow ends
 * as cancelled by the user. Only test code may fill `products` and `owned` or set `checkout`.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class BillingClient
{
    public static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    public static final List<Purchase> owned = new ArrayList<>();
    public static Function<BillingFlowParams, Purchase> checkout;

    public interface BillingResponseCode
    {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_DISCONNECTED = -1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType
    {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static class Builder
    {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        public Builder enablePendingPurchases() { return this; }

        /**
         * Builds without checking for a listener or for enablePendingPurchases, both of which the
         * real builder requires and throws without.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }

    public void startConnection(BillingClientStateListener stateListener)
    {
        // Connects at once and calls the listener before returning, with no Play service behind
        // it; the real client answers asynchronously.
        ready = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "connected"));
    }

    public void endConnection() { ready = false; }

    public boolean isReady() { return ready; }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener)
    {
        if (!ready)
        {
            responseListener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), new ArrayList<>());
            return;
        }
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : owned)
            if (products.containsKey(purchase.getSku()) && skuType.equals(products.get(purchase.getSku()).getType()))
                list.add(purchase);
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), list);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener)
    {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus)
            if (products.containsKey(sku) && params.type.equals(products.get(sku).getType()))
                list.add(products.get(sku));
        responseListener.onSkuDetailsResponse(result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED, ""), list);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        if (!ready || params.skuDetails == null)
            return result(BillingResponseCode.DEVELOPER_ERROR, "no product to buy");
        // The purchase comes only from the checkout hook, so without it every flow ends
        // USER_CANCELED, and the listener is called before this method returns, not later from the
        // Play purchase screen.
        Purchase paid = checkout == null ? null : checkout.apply(params);
        if (paid == null)
        {
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "cancelled by the user"), null);
        }
        else
        {
            owned.add(paid);
            List<Purchase> list = new ArrayList<>();
            list.add(paid);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), list);
        }
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener)
    {
        boolean removed = owned.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
        responseListener.onConsumeResponse(result(removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, ""), params.purchaseToken);
    }

    private static BillingResult result(int code, String message) { return new BillingResult(code, message); }
}
