/*
 * Stand-in for the Play Store app that Play Billing talks to (see README); device-wide state.
 * The host's part fills the catalogue, may make the store unavailable and may drop the
 * connections. The buyer does not pay: only test code may turn paying on or add owned purchases.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class PlayStore {

    static final List<SkuDetails> catalogue = new ArrayList<>();
    static final List<Purchase> owned = new ArrayList<>();
    static final List<BillingClient> connected = new ArrayList<>();
    static boolean paying;
    static boolean available = true;

    private PlayStore() {
    }

    public static void addProduct(String sku, String type, long priceAmountMicros, String currency) {
        catalogue.add(new SkuDetails(sku, type, priceAmountMicros, currency));
    }

    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    /** The store drops every connection; each client's listener hears of it. */
    public static void dropConnections() {
        for (BillingClient client : new ArrayList<>(connected)) {
            client.disconnect();
        }
    }

    static void reset() {
        catalogue.clear();
        owned.clear();
        connected.clear();
        paying = false;
        available = true;
    }
}
