/*
 * Routes a purchase request to the payment backend registered under a pay-type key. When first
 * created, the singleton registers the WeChat backend as wxpay. initByActivity must be called
 * before buying so that this backend has its API handle. purchaseItemExternal is a static entry
 * point that forwards to the singleton.
 */
package com.galrovel.iap;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;

public class ShopManager {

    private static ShopManager instance;
    private static final String TAG = "ShopManager";

    private final HashMap<String, PaymentProvider> providers;

    private ShopManager() {
        providers = new HashMap<>();
        addProvider("wxpay", PaymentProviderWeChat.getInstance());
        instance = this;
    }

    public static ShopManager getInstance() {
        if (instance == null) {
            instance = new ShopManager();
        }
        return instance;
    }

    public void initByActivity(Activity activity)
    {
        PaymentProviderWeChat.getInstance().initByActivity(activity);
    }

    public void addProvider(String payType, PaymentProvider paymentProvider) {
        // HashMap.put replaces any provider already stored under the same key.
        providers.put(payType, paymentProvider);
    }

    public void purchaseItem(String payType, String jsonEncodedOrderItem) {
        // An empty map or an unknown key ends with only a log entry; the caller is told nothing.
        if (providers.isEmpty()) {
            Log.e(TAG, "ShopManager=>purchaseItem no providers");
            return;
        }
        PaymentProvider provider = providers.get(payType);
        if (provider == null) {
            Log.e(TAG, "ShopManager=>purchaseItem error payType");
            return;
        }
        provider.purchaseItemBy(jsonEncodedOrderItem);
    }

    public static void purchaseItemExternal(String payType, String jsonEncodedOrderItem) {
        getInstance().purchaseItem(payType, jsonEncodedOrderItem);
    }
}
