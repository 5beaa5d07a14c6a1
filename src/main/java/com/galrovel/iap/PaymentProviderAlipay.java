/*
 * A PaymentProvider that keeps a shared OkHttp client and defines an immutable result type for
 * order creation. The success form carries order info, trade number and amount, with the currency
 * fixed to CNY. The failure form carries only an error message and leaves every other field empty.
 */
package com.galrovel.iap;

import okhttp3.OkHttpClient;

public class PaymentProviderAlipay implements PaymentProvider {

    private static final String TAG = "PaymentProviderAlipay";
    private static final OkHttpClient httpClient = new OkHttpClient();
    @Override
    public void purchaseItemBy(String jsonEncodedOrder) {

    }

    /**
     * createSuccess tells which constructor built the object; read the other fields only in the
     * matching form.
     */
    private static class CreateOrderResult {
        public final boolean createSuccess;
        public final String orderInfo;
        public final String outTradeNo;
        public final String currency;
        public final String amount;
        public final String error;

        public CreateOrderResult(String orderInfo, String outTradeNo, String amount) {
            this.createSuccess = true;
            this.orderInfo = orderInfo;
            this.outTradeNo = outTradeNo;
            this.currency = "CNY";
            this.amount = amount;
            this.error = "";
        }

        public CreateOrderResult(String error) {
            this.createSuccess = false;
            this.orderInfo = "";
            this.outTradeNo = "";
            this.currency = "";
            this.amount = "";
            this.error = error;
        }
    }
}
