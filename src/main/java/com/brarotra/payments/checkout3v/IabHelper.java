/*
 * Wraps a Play Billing client behind listener-style calls. startSetup connects and marks the
 * helper ready only on an OK setup result, and each query, purchase and consume call checks that
 * mark first and throws IllegalStateException without it. An inventory query chains four
 * asynchronous steps through Runnables: in-app purchases, subscription purchases, in-app details,
 * then subscription details. They fill one Inventory, which finishQuery hands to the listener. A
 * purchase flow first looks up the product's details and then launches billing, and the client's
 * purchase callback, onPurchasesUpdated, passes the outcome to the listener saved for that flow.
 */
package com.brarotra.payments.checkout3v;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper over the Play Billing client. Every listener is called back with the BillingResult that
 * the client gave. Only one query or purchase flow runs at a time.
 */
public class IabHelper implements PurchasesUpdatedListener
{
    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(BillingResult result, List<Purchase> purchases);
    }

    public interface OnConsumeFinishedListener
    {
        /**
         * Gets back the same Purchase object that was passed to consumeAsync, together with the
         * client's result.
         */
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    private final Context mContext;
    private BillingClient mClient;
    /**
     * Only an OK setup result sets this. A service disconnect or dispose clears it, and then
     * checkSetupDone makes every operation throw until startSetup runs again.
     */
    private boolean mSetupDone;
    /**
     * Raised when a query or purchase flow starts. It is lowered by finishQuery, by a failed
     * product lookup in launchFlow, or by onPurchasesUpdated.
     */
    private boolean mAsyncInProgress;
    private boolean mDebugLog;
    private String mDebugTag = "IabHelper";
    /**
     * The listener of the open flow. onPurchasesUpdated takes it and clears it, so a later update
     * with no flow running reaches no listener.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context)
    {
        // Holding the application context keeps the helper from holding on to the Activity it was
        // created with.
        mContext = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable, String tag)
    {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        // A second setup while ready is refused. After a disconnect or dispose the flag is false,
        // so setup may run again and build a new client.
        if (mSetupDone)
            throw new IllegalStateException("IAB helper is already set up.");

        // The helper itself is the purchases listener, so every purchase outcome from this client
        // arrives at onPurchasesUpdated.
        mClient = BillingClient.newBuilder(mContext).setListener(this).enablePendingPurchases().build();
        mClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult result)
            {
                logDebug("Setup finished: " + result.getResponseCode());
                // Any code other than OK leaves the helper unusable, but the listener still
                // receives the result.
                mSetupDone = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                if (listener != null)
                    listener.onIabSetupFinished(result);
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                // Only the flag is cleared; the client is kept, and nothing here reconnects it.
                mSetupDone = false;
            }
        });
    }

    public boolean isSetupDone()
    {
        return mSetupDone;
    }

    public boolean asyncInProgress()
    {
        return mAsyncInProgress;
    }

    /**
     * Queries the owned in-app and subscription purchases and, with queryProducts, the details of
     * moreSkus (in-app) and moreSubsSkus (subscriptions).
     */
    public void queryInventoryAsync(final boolean queryProducts, final List<String> moreSkus, final List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener)
    {
        checkSetupDone("queryInventory");
        mAsyncInProgress = true;
        final Inventory inventory = new Inventory();
        // Example: with queryProducts true, moreSkus [gem] and moreSubsSkus null, the chain looks
        // up owned in-app purchases, then owned subscriptions, then details for gem. The
        // subscription lookup is skipped because its list is null, and finishQuery reports OK with
        // the filled inventory.
        queryPurchases(BillingClient.SkuType.INAPP, inventory, () ->
            queryPurchases(BillingClient.SkuType.SUBS, inventory, () -> {
                // Without products, the two purchase lookups are the whole query and the result is
                // OK even when a purchase lookup failed.
                if (!queryProducts)
                {
                    finishQuery(listener, okResult(), inventory);
                    return;
                }
                querySkuDetails(BillingClient.SkuType.INAPP, moreSkus, inventory, listener, () ->
                    querySkuDetails(BillingClient.SkuType.SUBS, moreSubsSkus, inventory, listener, () ->
                        finishQuery(listener, okResult(), inventory)));
            }));
    }

    private void queryPurchases(String type, final Inventory inventory, final Runnable next)
    {
        mClient.queryPurchasesAsync(type, (result, purchases) -> {
            // A failed lookup adds nothing but still runs next, so the chain goes on with what was
            // gathered so far.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                for (Purchase purchase : purchases)
                    inventory.addPurchase(purchase);
            }
            next.run();
        });
    }

    private void querySkuDetails(String type, List<String> skus, final Inventory inventory,
                                 final QueryInventoryFinishedListener listener, final Runnable next)
    {
        // A null or empty list skips the request to the client and moves straight to the next
        // step.
        if (skus == null || skus.isEmpty())
        {
            next.run();
            return;
        }
        mClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build(), (result, details) -> {
            // A failed details lookup ends the whole query at once with that result. The later
            // steps never run, and the inventory gathered so far still goes to the listener.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
            {
                finishQuery(listener, result, inventory);
                return;
            }
            for (SkuDetails detail : details)
                inventory.addSkuDetails(detail);
            next.run();
        });
    }

    private void finishQuery(QueryInventoryFinishedListener listener, BillingResult result, Inventory inventory)
    {
        // Lowered before the callback, so asyncInProgress already reads false inside the listener.
        mAsyncInProgress = false;
        if (listener != null)
            listener.onQueryInventoryFinished(result, inventory);
    }

    public void launchPurchaseFlow(Activity act, String productId, int requestCode, String orderIdSha256, String userIdSha256,
                                   OnIabPurchaseFinishedListener listener)
    {
        launchFlow(act, productId, BillingClient.SkuType.INAPP, orderIdSha256, userIdSha256, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String productId, int requestCode, String orderIdSha256, String userIdSha256,
                                               OnIabPurchaseFinishedListener listener)
    {
        // Same flow as launchPurchaseFlow, but the product is looked up as a subscription.
        launchFlow(act, productId, BillingClient.SkuType.SUBS, orderIdSha256, userIdSha256, listener);
    }

    /**
     * The user id goes into the flow as the obfuscated account id and the order id as the
     * obfuscated profile id.
     */
    private void launchFlow(final Activity act, String productId, String type, final String orderIdSha256, final String userIdSha256,
                            final OnIabPurchaseFinishedListener listener)
    {
        checkSetupDone("launchPurchaseFlow");
        // The lookup asks for this one product, so details.get(0) below is that product whenever
        // the list is not empty.
        List<String> skus = new ArrayList<String>();
        skus.add(productId);
        mAsyncInProgress = true;
        mClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build(), (result, details) -> {
            // An OK answer with no details means the id is unknown for this type, and it is
            // reported as ITEM_UNAVAILABLE with the id in the message. The purchases argument is
            // null on this path, unlike the empty list that onPurchasesUpdated passes.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details.isEmpty())
            {
                mAsyncInProgress = false;
                listener.onIabPurchaseFinished(result.getResponseCode() != BillingClient.BillingResponseCode.OK ? result
                        : new BillingResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product: " + productId), null);
                return;
            }
            // Saved before launching, because the outcome arrives later through
            // onPurchasesUpdated, which needs this listener.
            mPurchaseListener = listener;
            BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(details.get(0))
                    .setObfuscatedAccountId(userIdSha256).setObfuscatedProfileId(orderIdSha256).build();
            BillingResult launched = mClient.launchBillingFlow(act, params);
            // A failed launch is routed through onPurchasesUpdated, so the saved listener is
            // cleared and called once with an empty purchase list.
            if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK && mPurchaseListener != null)
                onPurchasesUpdated(launched, null);
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases)
    {
        logDebug("Purchase finished: " + result.getResponseCode());
        // Lowered for every update, including ones that no flow of this helper started.
        mAsyncInProgress = false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // purchases may be null on failure, so the listener gets an empty list in that case
        // instead.
        if (listener != null)
            listener.onIabPurchaseFinished(result, purchases == null ? new ArrayList<Purchase>() : purchases);
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
    {
        checkSetupDone("consume");
        // Consumption goes by purchase token. The token passed back is ignored, and the listener
        // gets the original Purchase.
        mClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                (result, token) -> listener.onConsumeFinished(purchase, result));
    }

    /**
     * Ends the connection and drops the client and any pending purchase listener. Afterwards every
     * operation throws until startSetup runs again.
     */
    public void dispose()
    {
        mSetupDone = false;
        if (mClient != null)
            mClient.endConnection();
        mClient = null;
        mPurchaseListener = null;
    }

    private void checkSetupDone(String operation)
    {
        if (!mSetupDone)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * Used where every step finished and there is no single client result to pass on.
     */
    private static BillingResult okResult()
    {
        return new BillingResult(BillingClient.BillingResponseCode.OK, "");
    }

    private void logDebug(String msg)
    {
        if (mDebugLog)
            Log.d(mDebugTag, msg);
    }
}
