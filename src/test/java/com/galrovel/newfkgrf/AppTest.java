package com.galrovel.newfkgrf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.TestStore;
import com.tencent.mm.opensdk.openapi.TestWeChat;
import com.tencent.mm.opensdk.openapi.WeChatApp;

import game.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Before
    public void reset() {
        Game.calls.clear();
        TestStore.reset();
        TestWeChat.reset();
    }

    @Test
    public void startLoadsPricesOfTheSkusAskedFor() {
        // Three products are listed, but only skus BillingManager asks for come back, so
        // com.other.pack is left out. 990000 and 4990000 micros give $0.99 and $4.99, and 99 and
        // 499 hundredths.
        PlayStore.addProduct("com.noodlecake.ssg4.pack1", BillingClient.SkuType.INAPP, 990000, "USD");
        PlayStore.addProduct("com.other.pack", BillingClient.SkuType.INAPP, 990000, "USD");
        PlayStore.addProduct("com.noodlecake.ssg4.deal2", BillingClient.SkuType.INAPP, 4990000, "USD");
        Context context = RuntimeEnvironment.getApplication();

        // The launch intent is resolved through the manifest, which pins App as the launcher.
        assertEquals(App.class.getName(), context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName());
        Robolectric.buildActivity(App.class).setup();

        assertEquals("{}", Game.last("BillingClientSetupFinished"));
        assertEquals("[com.noodlecake.ssg4.pack1, com.noodlecake.ssg4.deal2] [$0.99, $4.99] [99, 499] USD",
                Game.last("onPricesLoaded"));
        assertEquals(1, WeChatApp.registrations.size());
    }

    @Test
    public void destroyEndsTheBillingConnection() {
        ActivityController<App> controller = Robolectric.buildActivity(App.class).setup();
        // One connection is open after setup. onDestroy's billingManager.destroy() closes it,
        // leaving none.
        assertEquals(1, TestStore.connections());

        controller.destroy();

        assertEquals(0, TestStore.connections());
        assertTrue(controller.get().isDestroyed());
    }
}
