/*
 * Stand-in for the WeChat app as the WeChat SDK reaches it (see README). WeChat is installed when
 * the device has package com.tencent.mm; its API level is that package's meta-data
 * com.tencent.mm.BuildInfo.OPEN_SDK_VERSION. It notes each registered app id and keeps each
 * request it gets, and answers a request by starting the app's .wxapi.WXPayEntryActivity with a
 * PayResp: -2 (the user cancelled, nothing paid) unless test code has set another answer.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.ArrayList;
import java.util.List;

public class WeChatApp implements IWXAPI {

    public static final String PACKAGE = "com.tencent.mm";
    private static final String ERR_CODE = "com.tencent.mm.errCode";

    /** App ids registered with WeChat, one entry each time. */
    public static final List<String> registrations = new ArrayList<>();
    /** Requests WeChat has received, oldest first. */
    public static final List<BaseReq> requests = new ArrayList<>();
    /** WeChat's answer to the next requests; only test code changes it. */
    static int answer = -2;

    private final Context context;

    WeChatApp(Context context) {
        this.context = context;
    }

    static void reset() {
        registrations.clear();
        requests.clear();
        answer = -2;
    }

    @Override
    public boolean registerApp(String appId) {
        registrations.add(appId);
        return isWXAppInstalled();
    }

    @Override
    public boolean isWXAppInstalled() {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public int getWXAppSupportAPI() {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(PACKAGE, PackageManager.GET_META_DATA);
            return info.metaData == null ? 0 : info.metaData.getInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (!isWXAppInstalled()) {
            return false;
        }
        requests.add(req);
        String app = context.getPackageName();
        context.startActivity(new Intent().setClassName(app, app + ".wxapi.WXPayEntryActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(ERR_CODE, answer));
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || !intent.hasExtra(ERR_CODE)) {
            return false;
        }
        PayResp resp = new PayResp();
        resp.errCode = intent.getIntExtra(ERR_CODE, -1);
        handler.onResp(resp);
        return true;
    }
}
