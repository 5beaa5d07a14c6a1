/* Stand-in for Play Billing's ConsumeResponseListener (see README): hears the end of a consume. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
