/*
 * The start (README): the host's part puts a few of BillingManager's skus into the stand-in Play
 * Store, then launches the manifest's launcher activity; the stand-in game prints what it gets.
 * Not a test: surefire's default includes skip this name.
 */
package com.galrovel.newfkgrf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLaunch {

    @Test
    public void start() throws Exception {
        PlayStore.addProduct("com.noodlecake.ssg4.pack1", BillingClient.SkuType.INAPP, 990000, "USD");
        PlayStore.addProduct("com.noodlecake.ssg4.pack2", BillingClient.SkuType.INAPP, 4990000, "USD");
        PlayStore.addProduct("com.noodlecake.ssg4.starterpack", BillingClient.SkuType.INAPP, 19990000, "USD");

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("launching " + launch.getComponent().getClassName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(launcher, launch).setup();
    }
}
