/* Stand-in for Play Billing's SkuDetailsResponseListener (see README): hears the details of the skus asked for. */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
