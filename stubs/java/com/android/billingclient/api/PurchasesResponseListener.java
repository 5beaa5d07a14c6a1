/* Stand-in for Play Billing's PurchasesResponseListener (see README): hears the owned purchases of a type. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
