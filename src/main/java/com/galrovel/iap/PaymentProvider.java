/*
 * Common entry point each payment backend implements to start a purchase from a JSON-encoded
 * order.
 */
package com.galrovel.iap;

public interface PaymentProvider {

    void purchaseItemBy(String jsonEncodedOrder);
}
