package com.brarotra.googleplatform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarotra.GoogleBridge;

import java.util.LinkedList;

/**
 * A purchase made outside the app, such as a redeemed promo code, arrives as
 * PURCHASES_UPDATED: the owned purchases are queried again, without products.
 */
public class GooglePromoCodeReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        GoogleBridge.queryInventory(false, new LinkedList<String>(), new LinkedList<String>());
    }
}
