/* Stand-in for the WeChat SDK's WXAPIFactory (see README): hands out the WeChat app's handle. */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WeChatApp(context);
    }
}
