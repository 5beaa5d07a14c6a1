/* Test-only control of the stand-in Play Store: the buyer pays, purchases already owned. */
package com.android.billingclient.api;

public final class TestStore {

    private TestStore() {
    }

    public static void reset() {
        PlayStore.reset();
    }

    public static void pay() {
        PlayStore.paying = true;
    }

    public static Purchase own(String sku, String type, int purchaseState) {
        Purchase purchase = new Purchase(sku, type, purchaseState, null);
        PlayStore.owned.add(purchase);
        return purchase;
    }

    public static int connections() {
        return PlayStore.connected.size();
    }
}
