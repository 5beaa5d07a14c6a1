package com.galrovel.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestStore;
import com.galrovel.newfkgrf.App;
import com.tencent.mm.opensdk.openapi.TestWeChat;

import game.Game;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    private static final String PACK1 = "com.noodlecake.ssg4.pack1";
    private static final String PACK2 = "com.noodlecake.ssg4.pack2";

    @Before
    public void reset() {
        // Game.calls is a static list, so it must be cleared here, or calls from earlier tests
        // would leak into count() and last().
        Game.calls.clear();
        TestStore.reset();
        TestWeChat.reset();
        // 1990000 micros is 1.99 USD. 1999999 micros in EUR is the case where the price text
        // rounds but the hundredths do not (see pricesInHundredthsWithTheLastCurrency).
        PlayStore.addProduct(PACK1, BillingClient.SkuType.INAPP, 1990000, "USD");
        PlayStore.addProduct(PACK2, BillingClient.SkuType.INAPP, 1999999, "EUR");
    }

    private BillingManager launch() {
        // setup() runs the activity through create, start and resume, so billing setup and the
        // first price load have already reported by the time this returns.
        Robolectric.buildActivity(App.class).setup();
        return App.getInstance().billingManager;
    }

    private static JSONObject lastPurchase() throws Exception {
        // Reads the first entry of the latest purchases update, which in these tests is the
        // purchase just made.
        return new JSONObject(Game.last("BillingPurchasesUpdated")).getJSONArray("purchases").getJSONObject(0);
    }

    @Test
    public void paidPurchaseIsVerifiedAndListed() throws Exception {
        BillingManager billing = launch();
        TestStore.pay();

        billing.initiatePurchaseFlow(PACK1, "payload-1");

        JSONObject purchase = lastPurchase();
        // The shadow space-joins the verify call's arguments: sku, order id, the payload given to
        // initiatePurchaseFlow, and the token. So the payload travels with the purchase through
        // the flow.
        assertEquals(PACK1 + " " + purchase.getString("orderId") + " payload-1 " + purchase.getString("purchaseToken"),
                Game.last("verifyValidSignatureNative"));
        assertEquals(PACK1, purchase.getJSONArray("skus").getString(0));
        assertEquals(Purchase.PurchaseState.PURCHASED, purchase.getInt("purchaseState"));
    }

    @Test
    public void unpaidUnknownAndOwnedPurchases() {
        BillingManager billing = launch();
        int updates = Game.count("BillingPurchasesUpdated");

        billing.initiatePurchaseFlow(PACK1, "payload");
        assertEquals(updates, Game.count("BillingPurchasesUpdated"));
        assertNull(Game.last("onPurchaseError"));

        TestStore.pay();
        // deal1 is not in the catalogue, so no purchases update comes even with paying on.
        billing.initiatePurchaseFlow("com.noodlecake.ssg4.deal1", "payload");
        assertEquals(updates, Game.count("BillingPurchasesUpdated"));

        TestStore.own(PACK1, BillingClient.SkuType.INAPP, Purchase.PurchaseState.PURCHASED);
        billing.initiatePurchaseFlow(PACK1, "payload");
        assertEquals("7", Game.last("onPurchaseError"));
        assertNull(Game.last("verifyValidSignatureNative"));
    }

    @Test
    public void consumeOnceAndBuyAgain() throws Exception {
        BillingManager billing = launch();
        TestStore.pay();
        billing.initiatePurchaseFlow(PACK1, "payload");
        String token = lastPurchase().getString("purchaseToken");

        // Consuming removes the purchase from the store's owned list and answers 0. The next
        // purchase of PACK1 is therefore not already owned and gets verified again, giving two
        // verify calls.
        billing.consumeAsync(token);
        assertEquals("{\"token\":\"" + token + "\",\"result\":0}", Game.last("BillingConsumeFinished"));
        billing.initiatePurchaseFlow(PACK1, "payload");
        assertEquals(2, Game.count("verifyValidSignatureNative"));

        // A second consume of the same token gives no second BillingConsumeFinished. A token that
        // was never owned is still reported, with ITEM_NOT_OWNED, 8.
        billing.consumeAsync(token);
        assertEquals(1, Game.count("BillingConsumeFinished"));
        billing.consumeAsync("not-owned");
        assertEquals("{\"token\":\"not-owned\",\"result\":8}", Game.last("BillingConsumeFinished"));
    }

    @Test
    public void ownedPurchasesAtStart() throws Exception {
        // All three purchases are owned before launch, so the first query finds them. The
        // purchased in-app product and the purchased subscription are verified, the pending one is
        // not, and all three appear in the update.
        TestStore.own(PACK1, BillingClient.SkuType.INAPP, Purchase.PurchaseState.PURCHASED);
        TestStore.own(PACK2, BillingClient.SkuType.INAPP, Purchase.PurchaseState.PENDING);
        TestStore.own("com.noodlecake.ssg4.starpass1", BillingClient.SkuType.SUBS, Purchase.PurchaseState.PURCHASED);

        launch();

        assertEquals(2, Game.count("verifyValidSignatureNative"));
        assertTrue(Game.calls.toString().contains("verifyValidSignatureNative " + PACK1));
        assertFalse(Game.calls.toString().contains("verifyValidSignatureNative " + PACK2));
        // The subscription is verified last and the last update holds three entries, so
        // subscriptions are handled after in-app products and that update lists both kinds
        // together.
        assertTrue(Game.last("verifyValidSignatureNative").startsWith("com.noodlecake.ssg4.starpass1"));
        assertEquals(3, new JSONObject(Game.last("BillingPurchasesUpdated")).getJSONArray("purchases").length());
    }

    @Test
    public void pricesInHundredthsWithTheLastCurrency() {
        BillingManager billing = launch();
        // 1990000 micros gives $1.99 and 199 hundredths. 1999999 micros gives €2.00 in the text
        // but 199 in hundredths, so the whole number is cut down, not rounded. The one currency
        // reported is EUR, that of the last product listed.
        assertEquals("[" + PACK1 + ", " + PACK2 + "] [$1.99, €2.00] [199, 199] EUR", Game.last("onPricesLoaded"));

        TestStore.reset();
        // With the catalogue emptied, all three lists are empty and the currency reported is USD.
        billing.querySkus();
        assertEquals("[] [] [] USD", Game.last("onPricesLoaded"));

        PlayStore.addProduct(PACK1, BillingClient.SkuType.INAPP, 1990000, "EUR");
        PlayStore.setAvailable(false);
        // A EUR product exists again, but the store is unavailable, so the report is the same
        // empty one with USD, not EUR.
        billing.querySkus();
        assertEquals("[] [] [] USD", Game.last("onPricesLoaded"));
    }

    @Test
    public void reconnectsOnceAfterDisconnect() {
        BillingManager billing = launch();

        // After the store drops the client, querySkus ends with one connection open again. It also
        // produces a second onPricesLoaded after the one from launch.
        PlayStore.dropConnections();
        billing.querySkus();
        assertEquals(1, TestStore.connections());
        assertEquals(2, Game.count("onPricesLoaded"));

        PlayStore.dropConnections();
        PlayStore.setAvailable(false);
        // With the store unavailable, startConnection answers BILLING_UNAVAILABLE without adding
        // the client. No connection remains and no new prices are loaded.
        billing.querySkus();
        assertEquals(0, TestStore.connections());
        assertEquals(2, Game.count("onPricesLoaded"));
    }
}
