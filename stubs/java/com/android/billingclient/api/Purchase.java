/* Stand-in for Play Billing's Purchase (see README): a purchase the Play Store has made; its order id and token are new
 * for each. The store keeps the flow's obfuscated account id as the developer payload. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

public class Purchase {

    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private static int count;

    private final String sku;
    final String type;
    private final int purchaseState;
    private final String developerPayload;
    private final String orderId;
    private final String purchaseToken;

    Purchase(String sku, String type, int purchaseState, String developerPayload) {
        this.sku = sku;
        this.type = type;
        this.purchaseState = purchaseState;
        this.developerPayload = developerPayload == null ? "" : developerPayload;
        count++;
        this.orderId = "GPA.0000-" + count;
        this.purchaseToken = "token-" + count + "-" + sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(sku));
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
