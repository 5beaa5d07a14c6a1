package com.galrovel.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.TestStore;
import com.galrovel.newfkgrf.App;
import com.galrovel.newfkgrf.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.TestWeChat;
import com.tencent.mm.opensdk.openapi.WeChatApp;

import game.Game;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {

    /**
     * The order as the game sends it, with snake_case keys that reach the PayReq and the result
     * event under other names.
     */
    private static final String ORDER = "{\"prepay_id\":\"wx-prepay\",\"nonce_str\":\"nonce\",\"timestamp\":\"1700000000\","
            + "\"sign\":\"signed\",\"partner_id\":\"partner\"}";

    private App app;

    @Before
    public void launch() {
        Game.calls.clear();
        TestStore.reset();
        TestWeChat.reset();
        // get() keeps the activity so tests can find the intents it starts and send broadcasts
        // through it.
        app = Robolectric.buildActivity(App.class).setup().get();
    }

    private static void installWeChat(int apiLevel) {
        PackageInfo info = new PackageInfo();
        info.packageName = WeChatApp.PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = WeChatApp.PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        // This meta-data entry carries the open SDK level WeChat declares.
        // sendsPayReqOnlyToNewEnoughWeChat tries 570425345 and the value one below it.
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", apiLevel);
        Context context = RuntimeEnvironment.getApplication();
        // The shadow package manager makes the package visible to PackageManager lookups for the
        // rest of the test.
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private static JSONObject lastResult() throws Exception {
        return new JSONObject(Game.last("WXAndroidPaymentResult"));
    }

    @Test
    public void routesOrdersByPayType() throws Exception {
        // An "alipay" order produces no WXAndroidPaymentResult at all.
        ShopManager.purchaseItemExternal("alipay", ORDER);
        assertNull(Game.last("WXAndroidPaymentResult"));

        // WeChat is not installed in this test, so the WeChat provider reports -10 at once. It
        // echoes prepay_id, nonce_str, timestamp and sign as prepayId, nonceStr, timeStamp and
        // sign.
        ShopManager.purchaseItemExternal("wxpay", ORDER);
        JSONObject result = lastResult();
        assertEquals(-10, result.getInt("result"));
        assertEquals("wx-prepay", result.getString("prepayId"));
        assertEquals("nonce", result.getString("nonceStr"));
        assertEquals("1700000000", result.getString("timeStamp"));
        assertEquals("signed", result.getString("sign"));

        List<String> orders = new ArrayList<>();
        try {
            // A provider added for "wxpay" receives the order string unchanged. The finally block
            // puts the WeChat provider back, even if purchaseItem throws, so the shared
            // ShopManager routes "wxpay" to WeChat again afterwards.
            ShopManager.getInstance().addProvider("wxpay", orders::add);
            ShopManager.getInstance().purchaseItem("wxpay", ORDER);
        } finally {
            ShopManager.getInstance().addProvider("wxpay", PaymentProviderWeChat.getInstance());
        }
        assertEquals(List.of(ORDER), orders);
    }

    @Test
    public void sendsPayReqOnlyToNewEnoughWeChat() throws Exception {
        installWeChat(570425345);
        // At level 570425345, one PayReq goes out, built from the configured app id, the order's
        // fields and the fixed package value Sign=WXPay. No result reaches the game until WeChat
        // answers.
        PaymentProviderWeChat.getInstance().purchaseItemBy(ORDER);
        PayReq req = (PayReq) WeChatApp.requests.get(0);
        assertEquals("YOUR_WECHAT_APP_ID partner wx-prepay Sign=WXPay nonce 1700000000 signed",
                String.join(" ", req.appId, req.partnerId, req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign));
        assertNull(Game.last("WXAndroidPaymentResult"));

        // An order without prepay_id and partner_id sends no request and reports nothing to the
        // game.
        PaymentProviderWeChat.getInstance().purchaseItemBy("{\"nonce_str\":\"n\",\"timestamp\":\"t\",\"sign\":\"s\"}");
        assertEquals(1, WeChatApp.requests.size());
        assertNull(Game.last("WXAndroidPaymentResult"));

        installWeChat(570425344);
        // One level lower, no request is sent and -10 is reported at once, just as when WeChat is
        // missing.
        PaymentProviderWeChat.getInstance().purchaseItemBy(ORDER);
        assertEquals(1, WeChatApp.requests.size());
        assertEquals(-10, lastResult().getInt("result"));
    }

    @Test
    public void weChatAnswerReachesTheGame() throws Exception {
        installWeChat(570425345);
        // Each pair is WeChat's errCode and the result the game should see: cancel -2 stays -2,
        // success 0 stays 0, and any other code, here -3, becomes -1.
        int[][] answers = {{-2, -2}, {0, 0}, {-3, -1}};
        for (int[] answer : answers) {
            if (answer[0] != -2) {
                TestWeChat.answer(answer[0]);
            }
            // The prepay id differs in each round, so the prepayId assertion shows which order the
            // answer belongs to.
            ShopManager.purchaseItemExternal("wxpay", ORDER.replace("wx-prepay", "order" + answer[0]));
            // WeChat's answer arrives as an intent that the App started for WXPayEntryActivity.
            // The test takes it from the shadow and checks its target before delivering it.
            Intent reply = shadowOf(app).getNextStartedActivity();
            assertEquals(WXPayEntryActivity.class.getName(), reply.getComponent().getClassName());

            // create() alone runs onCreate, which hands the intent to the API and finishes. So the
            // result is already recorded and isFinishing() is true.
            WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, reply).create().get();

            assertEquals(answer[1], lastResult().getInt("result"));
            assertEquals("order" + answer[0], lastResult().getString("prepayId"));
            assertTrue(entry.isFinishing());
        }
    }

    @Test
    public void refreshBroadcastRegistersAgain() {
        assertEquals(1, WeChatApp.registrations.size());

        // The receiver runs on the main looper, so the looper is idled before the registrations
        // are checked. The second registration uses the same app id.
        app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_ID"), WeChatApp.registrations);
    }
}
