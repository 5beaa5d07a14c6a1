/* Stand-in for the WeChat SDK's BaseResp (see README): WeChat's answer, 0 on success. */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    public int errCode;
}
