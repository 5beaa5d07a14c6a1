/* Stand-in for the WeChat SDK's BaseReq (see README): a request sent to WeChat. */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
