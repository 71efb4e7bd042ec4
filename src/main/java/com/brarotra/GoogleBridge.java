/*
 * Connects Unity to store billing through IabHelper and reports each outcome to Unity as a JSON
 * string with an act code and an err code. initProductList creates and sets up the shared helper,
 * then syncProductPrice splits the product list and queryInventory reports prices as act 100 and
 * caches owned purchases. Cached purchases live in a map keyed by SKU and are reported as act 4 by
 * consumeAll after a query, after a purchase and at the start of pay; they leave the map only when
 * consumeProduct succeeds. quit disposes the helper and clears state so setup can run again.
 */
package com.brarotra;

import android.content.IntentFilter;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.brarotra.googleplatform.GoogleConnector;
import com.brarotra.googleplatform.GooglePromoCodeReceiver;
import com.brarotra.payments.checkout3v.IabHelper;
import com.brarotra.payments.checkout3v.Inventory;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBridge
{
    /**
     * Not assigned in this class; sendReferSource copies it into each act 101 message, and when it
     * is null org.json leaves the key out.
     */
    public static String appsflyerId;

    /**
     * Unity target for every report; set by changeUnityListener and null before it runs.
     */
    private static String U3DNotifyClass;
    private static String U3DNotifyMethod;

    /**
     * Latest referral source, held until a Unity target exists to receive it.
     */
    private static String referSource;

    private static GooglePromoCodeReceiver promoReceiver;

    /**
     * Sets the Unity target first, which may flush a pending act 101 referral, then reports act 1
     * with err 1 and supportGP taken from GoogleConnector.
     */
    public static void initSDK(String U3DNotifyClass, String U3DNotifyMethod)
    {
        changeUnityListener(U3DNotifyClass, U3DNotifyMethod);

        JSONObject obj = new JSONObject();
        try
        {
            obj.put("act", 1);
            obj.put("err", 1);

            boolean connected = GoogleConnector.instance.isGooglePlayAvailable();
            obj.put("supportGP", connected);

            if (connected)
            {
                getGoogleAdID();
            }

            unity3dSendMessage(obj.toString());
        }
        catch (JSONException e)
        {
        }
    }

    public static void changeUnityListener(String U3DNotifyClass, String U3DNotifyMethod)
    {
        GoogleBridge.U3DNotifyClass = U3DNotifyClass;
        GoogleBridge.U3DNotifyMethod = U3DNotifyMethod;
        sendReferSource();
    }

    public static void setReferSource(String source)
    {
        referSource = source;
        sendReferSource();
    }

    /**
     * Sends only when both a source and a target exist, so whichever of setReferSource and
     * changeUnityListener comes second triggers the first act 101 message; each later call to
     * either resends the current source.
     */
    private static void sendReferSource()
    {
        if (referSource == null || U3DNotifyClass == null)
            return;

        JSONObject obj = new JSONObject();
        try
        {
            obj.put("act", 101);
            obj.put("err", 1);
            obj.put("ext", referSource);
            obj.put("appsflyerId", appsflyerId);

            unity3dSendMessage(obj.toString());
        }
        catch (JSONException e)
        {
        }
    }

    /**
     * Does nothing until initProductList has created the helper; a non-OK response or a null
     * inventory is dropped without telling Unity.
     */
    public static void queryInventory(boolean queryProducts, List<String> moreSkus, List<String> moreSubsSkus)
    {
        if (mHelper == null)
            return;

        mHelper.queryInventoryAsync(queryProducts, moreSkus, moreSubsSkus, new IabHelper.QueryInventoryFinishedListener()
        {
            @Override
            public void onQueryInventoryFinished(BillingResult billingResult, Inventory inventory)
            {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                {
                    return;
                }

                if (inventory != null)
                {
                    JSONArray arr = new JSONArray();
                    try
                    {
                        // Each id with known details adds its sku and formatted price; ids the
                        // store did not return are skipped. Both lists feed one array, so this
                        // message does not mark which entries are subscriptions. An exception part
                        // way keeps the entries already added.
                        for (String id : moreSkus)
                        {
                            SkuDetails detail = inventory.getSkuDetails(id);
                            if (detail != null)
                            {
                                JSONObject product = new JSONObject();
                                product.put("sku", detail.getSku());
                                product.put("pri", detail.getPrice());
                                arr.put(product);
                            }
                        }

                        for (String id : moreSubsSkus)
                        {
                            SkuDetails detail = inventory.getSkuDetails(id);
                            if (detail != null)
                            {
                                JSONObject product = new JSONObject();
                                product.put("sku", detail.getSku());
                                product.put("pri", detail.getPrice());
                                arr.put(product);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }

                    // act 100 goes out only when at least one price was found.
                    if (arr.length() > 0)
                    {
                        JSONObject obj = new JSONObject();
                        try
                        {
                            obj.put("act", 100);
                            obj.put("err", 1);
                            obj.put("products", arr);

                            unity3dSendMessage(obj.toString());
                        }
                        catch (JSONException e)
                        {
                        }
                    }

                    // Every owned purchase is cached, replacing any earlier entry for the same
                    // SKU, and then all cached purchases are reported, including unconsumed ones
                    // from earlier calls.
                    List<Purchase> purchases = inventory.getAllPurchases();
                    for (Purchase purchase : purchases)
                    {
                        addPurchase(purchase);
                    }

                    consumeAll();
                }
            }
        });
    }

    /**
     * Set only by the setup callback in initProductList and reset by quit; pay and
     * syncProductPrice refuse to work while it is false.
     */
    static boolean billingSupported = false;
    /**
     * Shared by every billing call; created in initProductList, disposed and nulled in quit.
     */
    static IabHelper mHelper = null;

    /**
     * Runs on the UI thread and returns silently when setup has not succeeded, no helper exists or
     * another async operation is running, so a call during a running query has no effect.
     */
    static void syncProductPrice(final String productlist)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!billingSupported || mHelper == null || mHelper.asyncInProgress())
                    return;

                // The receiver for the PURCHASES_UPDATED broadcast is registered only once; quit
                // unregisters it and clears the field.
                if (promoReceiver == null)
                {
                    IntentFilter promoFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    promoReceiver = new GooglePromoCodeReceiver();
                    UnityPlayer.currentActivity.registerReceiver(promoReceiver, promoFilter);
                }

                List<String> skus = new LinkedList();
                List<String> moreSkus = new LinkedList();
                if (productlist != null)
                {
                    // Ids containing the packx key go into the list that queryInventory treats as
                    // subscriptions. For example, "a,com.brarotra.aoz.packx1" gives skus [a] and
                    // moreSkus [com.brarotra.aoz.packx1]. A null list still queries owned
                    // purchases, just with no prices.
                    String[] arr = productlist.split(",");
                    if (arr != null)
                    {
                        String packxSkuKey = "com.brarotra.aoz.packx";
                        for (String id : arr)
                        {
                            if (id.indexOf(packxSkuKey) != -1)
                            {
                                moreSkus.add(id);
                            }
                            else
                            {
                                skus.add(id);
                            }
                        }
                    }
                }

                queryInventory(true, skus, moreSkus);
            }
        });
    }

    /**
     * Posts to the UI thread, creates the helper once with debug logging under BILLING_3, then
     * syncs at once if setup is done or starts setup and syncs from its callback. That callback
     * sets billingSupported before calling syncProductPrice, which checks it; a failed setup still
     * calls sync, which then returns early. An exception from setup logs step 9 and is otherwise
     * ignored.
     */
    public static void initProductList(final String productlist)
    {
        logDebug("initProductList 1");

        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                logDebug("initProductList 2");
                if (mHelper == null)
                {
                    logDebug("initProductList 3");

                    mHelper = new IabHelper(UnityPlayer.currentActivity);

                    mHelper.enableDebugLogging(true, "BILLING_3");
                }

                logDebug("initProductList 4");

                try
                {
                    logDebug("initProductList 5");
                    if (mHelper.isSetupDone())
                    {
                        logDebug("initProductList 6");
                        syncProductPrice(productlist);
                    }
                    else
                    {
                        logDebug("initProductList 7");
                        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
                        {
                            @Override
                            public void onIabSetupFinished(BillingResult result)
                            {
                                logDebug("initProductList 8");
                                billingSupported = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                                syncProductPrice(productlist);
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    logDebug("initProductList 9");
                }

                logDebug("initProductList 10");
            }
        });

        logDebug("initProductList 11");
    }

    /**
     * Uses the same tag string that initProductList passes to enableDebugLogging.
     */
    static void logDebug(String msg)
    {
        Log.d("BILLING_3", msg);
    }

    /**
     * On OK, each returned purchase is cached and every cached purchase is reported as act 4 err
     * 1. Any other response code, a user cancel included, reports act 4 err -200 with the store's
     * debug message as ext.
     */
    private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        @Override
        public void onIabPurchaseFinished(BillingResult billingResult, List<Purchase> purchases)
        {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                for (Purchase purchase : purchases)
                {
                    addPurchase(purchase);
                }

                consumeAll();
            }
            else
            {
                try
                {
                    JSONObject obj = new JSONObject();
                    obj.put("act", 4);
                    obj.put("err", -200);
                    obj.put("ext", billingResult.getDebugMessage());

                    unity3dSendMessage(obj.toString());
                }
                catch (JSONException e)
                {
                }
            }
        }
    };

    /**
     * Posts to the UI thread and first re-reports all cached purchases, so Unity hears again about
     * any still unconsumed. Failures go to Unity as act 4 with err -100 when billing is
     * unsupported, -300 when no helper exists, -301 when setup is not done or another async call
     * is running, and -200 when launching the flow throws.
     */
    public static void pay(final String orderIdSha256, final String productId, final int subs, final String userIdSha256)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                consumeAll();

                if (!billingSupported)
                {
                    JSONObject obj = new JSONObject();
                    try
                    {
                        obj.put("act", 4);
                        obj.put("err", -100);

                        unity3dSendMessage(obj.toString());
                    }
                    catch (JSONException e)
                    {
                    }
                }
                else
                {
                    if (mHelper == null)
                    {
                        JSONObject obj = new JSONObject();
                        try
                        {
                            obj.put("act", 4);
                            obj.put("err", -300);

                            unity3dSendMessage(obj.toString());
                        }
                        catch (JSONException e)
                        {
                        }

                        return;
                    }

                    if (!mHelper.isSetupDone() || mHelper.asyncInProgress())
                    {
                        JSONObject obj = new JSONObject();
                        try
                        {
                            obj.put("act", 4);
                            obj.put("err", -301);

                            unity3dSendMessage(obj.toString());
                        }
                        catch (JSONException e)
                        {
                        }

                        return;
                    }

                    try
                    {
                        // A subs value of 1 starts the subscription flow; any other value starts
                        // the one-time flow. Both pass the two hashed ids and request code 2222 to
                        // the helper.
                        if (subs == 1)
                        {
                            mHelper.launchSubscriptionPurchaseFlow(UnityPlayer.currentActivity, productId, 2222, orderIdSha256, userIdSha256, mPurchaseFinishedListener);
                        }
                        else
                        {
                            mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, productId, 2222, orderIdSha256, userIdSha256, mPurchaseFinishedListener);
                        }
                    }
                    catch (Exception e)
                    {
                        JSONObject obj = new JSONObject();
                        try
                        {
                            obj.put("act", 4);
                            obj.put("err", -200);

                            unity3dSendMessage(obj.toString());
                        }
                        catch (JSONException err)
                        {
                        }
                    }
                }
            }
        });
    }

    /**
     * Only an OK consume removes the purchase from the cache; after a failure it stays and is
     * reported again by the next consumeAll.
     */
    private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        @Override
        public void onConsumeFinished(Purchase purchase, BillingResult billingResult)
        {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                removePurchase(purchase);
            }
        }
    };

    /**
     * Keyed by SKU, so a second purchase of the same SKU overwrites the first entry.
     */
    private static HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

    private static void addPurchase(Purchase purchase)
    {
        if (purchase != null)
        {
            purchases.put(purchase.getSku(), purchase);
        }
    }

    private static void removePurchase(Purchase purchase)
    {
        if (purchase != null)
        {
            purchases.remove(purchase.getSku());
        }
    }

    /**
     * Copies the values into an array of the current size and reports each through
     * checkWithServer; nothing is removed here. With three cached SKUs, three act 4 messages go to
     * Unity.
     */
    private static void consumeAll()
    {
        if (purchases.isEmpty())
            return;

        int size = purchases.size();
        Purchase[] purchaseList = new Purchase[size];
        purchases.values().toArray(purchaseList);
        for (int i = 0; i < size; ++i)
            checkWithServer(purchaseList[i]);
    }

    /**
     * Builds one act 4 err 1 message with pt google. ext holds the purchase data serialised to a
     * string rather than a nested object, so Unity parses it a second time; d_rep and d_sig carry
     * the original JSON and its signature. A JSONException drops the whole message.
     */
    private static void checkWithServer(Purchase purchase)
    {
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("act", 4);
            obj.put("err", 1);
            obj.put("pt", "google");
            obj.put("orderid", purchase.getOrderId());

            JSONObject purchaseData = new JSONObject();
            purchaseData.put("d_rep", purchase.getOriginalJson());
            purchaseData.put("d_sig", purchase.getSignature());

            purchaseData.put("orderid", purchase.getOrderId());
            purchaseData.put("purchaseState", purchase.getPurchaseState());
            purchaseData.put("purchaseTime", purchase.getPurchaseTime());
            purchaseData.put("developerPayload", purchase.getDeveloperPayload());

            purchaseData.put("packageName", purchase.getPackageName());
            purchaseData.put("purchaseToken", purchase.getPurchaseToken());
            purchaseData.put("sku", purchase.getSku());
            purchaseData.put("autoRenewing", purchase.isAutoRenewing());

            // purchases made outside the app flow carry no account identifiers
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            if (accountIdentifiers != null)
            {
                purchaseData.put("userIdSha256", accountIdentifiers.getObfuscatedAccountId());
                purchaseData.put("orderIdSha256", accountIdentifiers.getObfuscatedProfileId());
            }

            obj.put("ext", purchaseData.toString());

            unity3dSendMessage(obj.toString());
        }
        catch (JSONException e)
        {
        }
    }

    /**
     * Looks up the purchase by productId, which must equal the SKU used as the map key; an unknown
     * id, an empty cache or a missing helper does nothing, and an IllegalStateException from
     * consumeAsync is swallowed, leaving the purchase cached.
     */
    public static void consumeProduct(final String productId)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (purchases.isEmpty())
                    return;

                Purchase purchase = purchases.get(productId);
                if (purchase != null)
                {
                    try
                    {
                        if (mHelper != null)
                            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    }
                    catch (IllegalStateException e)
                    {
                    }
                }
            }
        });
    }

    /**
     * Unregistering and disposing share one try, so a failure while unregistering skips disposal;
     * billingSupported and the cache are reset either way. When both steps succeed, the next
     * initProductList builds a new helper and runs setup again.
     */
    public static void quit()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (promoReceiver != null)
                    {
                        UnityPlayer.currentActivity.unregisterReceiver(promoReceiver);
                        promoReceiver = null;
                    }

                    if (mHelper != null)
                    {
                        mHelper.dispose();
                        mHelper = null;
                    }
                }
                catch (Exception e)
                {
                }

                billingSupported = false;

                purchases.clear();
            }
        });
    }

    /**
     * Package-private, so other classes in this package can report to the same Unity target; it
     * sends to whatever target changeUnityListener last stored.
     */
    static void unity3dSendMessage(String msg)
    {
        UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, msg);
    }

    private static void getGoogleAdID()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            }
        });
    }
}
