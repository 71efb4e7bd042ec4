/*
 * Holds the product details and owned purchases that one query gathers, each in a map keyed by
 * product id. A second entry for the same id replaces the first. For example, if an in-app and a
 * subscription purchase share an id, only the subscription remains, because it is added last.
 */
package com.brarotra.payments.checkout3v;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Products and owned purchases that IabHelper found in one query.
 */
public class Inventory
{
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku)
    {
        return mSkuMap.get(sku);
    }

    public List<Purchase> getAllPurchases()
    {
        // A fresh copy on each call, in no set order, since HashMap values have none.
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    void addSkuDetails(SkuDetails details)
    {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase)
    {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
