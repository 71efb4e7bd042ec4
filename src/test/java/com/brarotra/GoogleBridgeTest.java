/*
 * Exercises GoogleBridge's Play Billing path under Robolectric. start registers an in-app product,
 * gem, and a subscription, com.brarotra.aoz.packx1, with the billing client. Tests then add owned
 * purchases or a checkout answer and read the JSON payload that GoogleBridge sends to the game.
 * The message list is cleared after the activity is built, so only bridge messages count, and stop
 * quits the bridge and empties products, owned purchases and checkout so no test sees another's
 * state.
 */
package com.brarotra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleBridgeTest
{
    private UnityPlayerActivity activity;

    @Before
    public void start() throws Exception
    {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer.messages.clear();
        BillingClient.products.put("gem", new SkuDetails("{\"productId\":\"gem\",\"type\":\"inapp\",\"price\":\"$1.99\"}"));
        BillingClient.products.put("com.brarotra.aoz.packx1", new SkuDetails("{\"productId\":\"com.brarotra.aoz.packx1\",\"type\":\"subs\",\"price\":\"$4.99\"}"));
    }

    @After
    public void stop()
    {
        GoogleBridge.quit();
        BillingClient.products.clear();
        BillingClient.owned.clear();
        BillingClient.checkout = null;
    }

    private String last()
    {
        // Payload of the newest message; throws when none has been sent.
        String[] m = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        return m[2];
    }

    private static Purchase purchase(String sku, String token) throws Exception
    {
        // Builds a purchase whose orderId is GPA. followed by the token, so a test can find it in
        // a game message by that token.
        return new Purchase(new JSONObject().put("orderId", "GPA." + token).put("productId", sku)
                .put("purchaseToken", token).put("obfuscatedAccountId", "user#").put("obfuscatedProfileId", "order#").toString(), "sig");
    }

    @Test
    public void initPricesOwnedPurchasesConsumeAndPromo() throws Exception
    {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // Installing the store package lets initSDK report supportGP true.
        shadowOf(activity.getPackageManager()).installPackage(store);
        GoogleBridge.initSDK("gp", "OnGp");
        assertEquals("{\"act\":1,\"err\":1,\"supportGP\":true}", last());

        BillingClient.owned.add(purchase("gem", "t1"));
        // The unknown id has no details, so the product list, message 1 after the init message,
        // names only gem and the subscription with their prices. The owned purchase t1 follows as
        // an act 4 message.
        GoogleBridge.initProductList("gem,com.brarotra.aoz.packx1,unknown");
        assertEquals("{\"act\":100,\"err\":1,\"products\":[{\"sku\":\"gem\",\"pri\":\"$1.99\"},{\"sku\":\"com.brarotra.aoz.packx1\",\"pri\":\"$4.99\"}]}",
                UnityPlayer.messages.get(1)[2]);
        JSONObject owned = new JSONObject(last());
        assertEquals(4, owned.getInt("act"));
        assertEquals("t1", new JSONObject(owned.getString("ext")).getString("purchaseToken"));

        // Consuming gem removes its purchase from the client's owned list.
        GoogleBridge.consumeProduct("gem");
        assertTrue(BillingClient.owned.isEmpty());

        UnityPlayer.messages.clear();
        BillingClient.owned.add(purchase("gem", "t2"));
        // The PURCHASES_UPDATED broadcast reaches GooglePromoCodeReceiver, which queries owned
        // purchases again, and t2 reaches the game once the main looper is idled.
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(last().contains("GPA.t2"));
    }

    @Test
    public void payCancelledPaidAndRefused() throws Exception
    {
        GoogleBridge.initSDK("gp", "OnGp");
        GoogleBridge.pay("order#", "gem", 0, "user#");
        // Paying before initProductList is answered at once with err -100.
        assertEquals("{\"act\":4,\"err\":-100}", last());

        GoogleBridge.initProductList(null);
        GoogleBridge.pay("order#", "gem", 0, "user#");
        // With no checkout answer set, the flow ends cancelled, err -200 with that text.
        assertEquals("{\"act\":4,\"err\":-200,\"ext\":\"cancelled by the user\"}", last());

        // This checkout pays again while the first flow is still open. The nested call's err -301
        // is the second-to-last message because the outer flow's own answer comes after it.
        BillingClient.checkout = params -> {
            GoogleBridge.pay("order#", "gem", 0, "user#");
            return null;
        };
        GoogleBridge.pay("order#", "gem", 0, "user#");
        assertEquals("{\"act\":4,\"err\":-301}", UnityPlayer.messages.get(UnityPlayer.messages.size() - 2)[2]);

        BillingClient.checkout = params -> {
            try
            {
                return new Purchase(new JSONObject().put("orderId", "GPA.9").put("productId", params.getSkuDetails().getSku())
                        .put("purchaseToken", "t9").put("obfuscatedAccountId", params.getObfuscatedAccountId())
                        .put("obfuscatedProfileId", params.getObfuscatedProfileId()).toString(), "sig");
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        };
        GoogleBridge.pay("order#", "com.brarotra.aoz.packx1", 1, "user#");
        JSONObject paid = new JSONObject(last());
        assertEquals(1, paid.getInt("err"));
        JSONObject ext = new JSONObject(paid.getString("ext"));
        assertEquals("user#", ext.getString("userIdSha256"));
        assertEquals("order#", ext.getString("orderIdSha256"));
        assertEquals("com.brarotra.aoz.packx1", ext.getString("sku"));
    }

    @Test
    public void referSourceReachesTheNewListenerAndQuitEndsBilling() throws Exception
    {
        // Set before the listener changes, yet the act 101 message goes to the new object gp2. It
        // is reset to null afterwards.
        GoogleBridge.setReferSource("ads");
        GoogleBridge.changeUnityListener("gp2", "OnGp2");
        String[] refer = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertEquals("gp2", refer[0]);
        assertTrue(refer[2].startsWith("{\"act\":101,\"err\":1,\"ext\":\"ads\""));
        GoogleBridge.setReferSource(null);

        GoogleBridge.initProductList(null);
        // After quit, the broadcast produces no message and pay is answered err -100, as before
        // initProductList.
        GoogleBridge.quit();
        UnityPlayer.messages.clear();
        BillingClient.owned.add(purchase("gem", "t3"));
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityPlayer.messages.isEmpty());
        GoogleBridge.pay("order#", "gem", 0, "user#");
        assertEquals("{\"act\":4,\"err\":-100}", last());
    }
}
