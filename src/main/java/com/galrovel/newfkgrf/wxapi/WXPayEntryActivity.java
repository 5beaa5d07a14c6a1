/*
 * WeChat answers a payment by starting this activity (the WeChat SDK requires this name). The
 * answer goes to PaymentProviderWeChat: errCode 0 is success, -2 cancel, anything else failure.
 */
package com.galrovel.newfkgrf.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.galrovel.iap.PaymentProviderWeChat;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PaymentProviderWeChat.getInstance().api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.errCode == 0) {
            PaymentProviderWeChat.getInstance().onPaySuccess();
        } else if (resp.errCode == -2) {
            PaymentProviderWeChat.getInstance().onPayCancel();
        } else {
            PaymentProviderWeChat.getInstance().onPayFailed();
        }
    }
}
