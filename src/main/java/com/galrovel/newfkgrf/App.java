/*
 * The activity Android launches. onCreate starts the payment module: ShopManager with WeChat's
 * API handle, and a BillingManager that reports to this activity. Each billing update goes on to
 * the game through the engine's native notifyObjc, as a JSON object named after the callback.
 */
package com.galrovel.newfkgrf;

import android.app.Activity;
import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.galrovel.iap.BillingManager;
import com.galrovel.iap.ShopManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class App extends Activity implements BillingManager.BillingUpdatesListener {

    private static App instance;

    public BillingManager billingManager;

    public static App getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        ShopManager.getInstance().initByActivity(this);
        billingManager = new BillingManager(this, this);
    }

    @Override
    protected void onDestroy() {
        billingManager.destroy();
        super.onDestroy();
    }

    /***** Entry point into the game engine */
    public native void notifyObjc(String eventName, String data);

    @Override
    public void onBillingClientSetupFinished() {
        notifyObjc("BillingClientSetupFinished", "{}");
    }

    @Override
    public void onConsumeFinished(String token, int result) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", token);
            jsonObject.put("result", result);
            notifyObjc("BillingConsumeFinished", jsonObject.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        try {
            JSONArray list = new JSONArray();
            for (Purchase purchase : purchases) {
                JSONObject item = new JSONObject();
                item.put("orderId", purchase.getOrderId());
                item.put("skus", new JSONArray(purchase.getSkus()));
                item.put("purchaseToken", purchase.getPurchaseToken());
                item.put("purchaseState", purchase.getPurchaseState());
                list.put(item);
            }
            notifyObjc("BillingPurchasesUpdated", new JSONObject().put("purchases", list).toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
