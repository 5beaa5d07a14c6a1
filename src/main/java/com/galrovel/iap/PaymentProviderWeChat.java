/*
 * Starts WeChat Pay from an order prepared elsewhere and reports the outcome back as JSON.
 * initByActivity must run first: it creates and registers the IWXAPI handle that purchaseItemBy
 * uses. purchaseItemBy stores the prepay id, nonce, timestamp and sign in shared fields, then
 * either sends a PayReq or reports -10 at once. The onPay methods send those stored fields with a
 * result code through App.notifyObjc, so they always describe the latest order.
 */
package com.galrovel.iap;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.galrovel.newfkgrf.App;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentProviderWeChat implements PaymentProvider {

    private static PaymentProviderWeChat instance;

    private static final String TAG = "PaymentProviderWeChat";
    private static final OkHttpClient httpClient = new OkHttpClient();

    /**
     * Static, so the last activity passed to initByActivity is the one used.
     */
    private static Activity _activity;
    public IWXAPI api;

    /**
     * Written by purchaseItemBy and echoed by every sendNotify until the next purchase overwrites
     * them; empty before the first purchase.
     */
    public String lastPrepayId = "";
    public String lastNonceStr = "";
    public String lastTimeStamp = "";
    public String lastSign = "";

    /**
     * Creates the instance on first call; all callers then share the same stored order fields.
     */
    public static PaymentProviderWeChat getInstance() {
        if (instance == null) {
            instance = new PaymentProviderWeChat();
        }
        return instance;
    }

    public void initByActivity(Activity activity)
    {
        _activity = activity;
        regToWx();
    }

    private void regToWx() {

        Log.i(TAG, "PaymentProviderWeChat=>regToWx");

        // 通过WXAPIFactory工厂，获取IWXAPI的实例

        api = WXAPIFactory.createWXAPI(_activity, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");

        // Register the app again whenever WeChat broadcasts a refresh
        _activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                api.registerApp("YOUR_WECHAT_APP_ID");
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    /**
     * Result codes used here are 0 for success, -1 for failure, -2 for cancel and -10 when WeChat
     * is missing or too old. A JSON build error is rethrown unchecked instead of being sent.
     */
    public void sendNotify(int result)
    {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("result", result);
            jsonObject.put("prepayId", lastPrepayId);
            jsonObject.put("nonceStr", lastNonceStr);
            jsonObject.put("timeStamp", lastTimeStamp);
            jsonObject.put("sign", lastSign);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        String data = jsonObject.toString();

        Log.i(TAG, "WXAndroidPaymentResult data=" + data);
        App.getInstance().notifyObjc("WXAndroidPaymentResult", data);

    }

    public void onPaySuccess()
    {
        sendNotify(0);
    }

    public void onPayFailed()
    {
        sendNotify(-1);
    }

    public void onPayCancel()
    {
        sendNotify(-2);
    }

    @Override
    public void purchaseItemBy(String jsonEncodedOrder)
    {
        Log.e(TAG, "PaymentProviderWeChat=>purchaseItemBy");

        // A missing key throws JSONException. Fields read before that point keep their new values,
        // no request is sent and no result is notified, so the caller gets no callback.
        try {
            JSONObject jsonObject = new JSONObject(jsonEncodedOrder);

            // Stored before the install check so that the -10 notification still carries this
            // order's fields.
            lastPrepayId = jsonObject.getString("prepay_id");
            lastNonceStr = jsonObject.getString("nonce_str");
            lastTimeStamp = jsonObject.getString("timestamp");
            lastSign = jsonObject.getString("sign");

            if (!api.isWXAppInstalled()) {
                Log.e(TAG, "PaymentProviderWeChat purchaseItemBy error no WXAppInstalled");
            }
            // 570425345: minimum WeChat API level that supports payment
            if (!api.isWXAppInstalled() || api.getWXAppSupportAPI() < 570425345) {
                // Reported at once, before any request to WeChat.
                sendNotify(-10);
            } else {
                PayReq req = new PayReq();
                req.appId = "YOUR_WECHAT_APP_ID";
                // partner_id is read only here, so an order without it fails only when WeChat is
                // available.
                req.partnerId = jsonObject.getString("partner_id");
                req.prepayId = lastPrepayId;
                req.packageValue = "Sign=WXPay";
                req.nonceStr = lastNonceStr;
                req.timeStamp = lastTimeStamp;
                req.sign = lastSign;
                api.sendReq(req);
            }
        } catch (JSONException e) {
            Log.e(TAG, "PaymentProviderWeChat purchaseItemBy error json Error");
            e.printStackTrace();
        }
    }

    /**
     * Two-form result: the success form carries prepay id, nonce, timestamp and sign, and the
     * failure form carries only the error, with every other field empty.
     */
    private static class CreateOrderResult {
        public final boolean createSuccess;
        public final String prepayId;
        public final String nonceStr;
        public final String timeStamp;
        public final String sign;
        public final String error;

        public CreateOrderResult(String prepayId, String nonceStr, String timeStamp, String sign) {
            this.createSuccess = true;
            this.prepayId = prepayId;
            this.nonceStr = nonceStr;
            this.timeStamp = timeStamp;
            this.sign = sign;
            this.error = "";
        }

        public CreateOrderResult(String error) {
            this.createSuccess = false;
            this.prepayId = "";
            this.nonceStr = "";
            this.timeStamp = "";
            this.sign = "";
            this.error = error;
        }
    }
}
