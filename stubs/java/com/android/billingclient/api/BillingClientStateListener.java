/* Stand-in for Play Billing's BillingClientStateListener (see README): hears of the connection to the Play Store. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
