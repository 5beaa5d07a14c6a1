/*
 * Stand-in for Play Billing's BillingClient (see README): answers from the stand-in PlayStore,
 * with Play Billing's response codes. Callbacks come at once. Requests made while not connected
 * answer SERVICE_DISCONNECTED, and BILLING_UNAVAILABLE while the store is unavailable.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private BillingClientStateListener stateListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing here. In Play Billing, build() throws unless enablePendingPurchases() was
         * called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        if (!PlayStore.available) {
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE));
            return;
        }
        stateListener = listener;
        if (!PlayStore.connected.contains(this)) {
            PlayStore.connected.add(this);
        }
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    void disconnect() {
        BillingClientStateListener listener = stateListener;
        endConnection();
        listener.onBillingServiceDisconnected();
    }

    public void endConnection() {
        stateListener = null;
        PlayStore.connected.remove(this);
    }

    public boolean isReady() {
        return stateListener != null;
    }

    /** The answer to a request: the code given, unless not connected or the store is unavailable. */
    private BillingResult result(int code) {
        if (!isReady()) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        return new BillingResult(PlayStore.available ? code : BillingResponseCode.BILLING_UNAVAILABLE);
    }

    /**
     * Any feature counts as supported here while connected. Play Billing answers by what the
     * installed store supports.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        BillingResult result = result(BillingResponseCode.OK);
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : PlayStore.catalogue) {
            if (details.type.equals(params.type) && params.skus.contains(details.getSku())) {
                found.add(details);
            }
        }
        listener.onSkuDetailsResponse(result, result.getResponseCode() == BillingResponseCode.OK ? found : null);
    }

    /** The flow's outcome goes to the PurchasesUpdatedListener before this returns. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is ignored and no purchase screen opens. Play Billing shows its flow over
        // that activity.
        BillingResult launched = result(BillingResponseCode.OK);
        if (launched.getResponseCode() != BillingResponseCode.OK) {
            return launched;
        }
        SkuDetails details = params.skuDetails;
        int code = BillingResponseCode.USER_CANCELED;
        List<Purchase> purchases = null;
        if (SkuType.INAPP.equals(details.type) && ownedSku(details.getSku())) {
            code = BillingResponseCode.ITEM_ALREADY_OWNED;
        } else if (PlayStore.paying) {
            Purchase purchase = new Purchase(details.getSku(), details.type, Purchase.PurchaseState.PURCHASED,
                    params.obfuscatedAccountId);
            PlayStore.owned.add(purchase);
            purchases = Collections.singletonList(purchase);
            code = BillingResponseCode.OK;
        }
        purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(code), purchases);
        return launched;
    }

    private static boolean ownedSku(String sku) {
        for (Purchase purchase : PlayStore.owned) {
            if (purchase.getSkus().contains(sku)) {
                return true;
            }
        }
        return false;
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        BillingResult result = result(BillingResponseCode.OK);
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : PlayStore.owned) {
            if (result.getResponseCode() == BillingResponseCode.OK && purchase.type.equals(skuType)) {
                found.add(purchase);
            }
        }
        listener.onQueryPurchasesResponse(result, found);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult result = result(BillingResponseCode.ITEM_NOT_OWNED);
        for (Purchase purchase : PlayStore.owned) {
            if (result.getResponseCode() == BillingResponseCode.ITEM_NOT_OWNED
                    && purchase.getPurchaseToken().equals(params.purchaseToken)) {
                PlayStore.owned.remove(purchase);
                result = new BillingResult(BillingResponseCode.OK);
                break;
            }
        }
        listener.onConsumeResponse(result, params.purchaseToken);
    }
}
