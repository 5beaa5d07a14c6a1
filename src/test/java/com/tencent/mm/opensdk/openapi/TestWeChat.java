/* Test-only control of the stand-in WeChat app: its answer to the next payments. */
package com.tencent.mm.opensdk.openapi;

public final class TestWeChat {

    private TestWeChat() {
    }

    public static void reset() {
        WeChatApp.reset();
    }

    public static void answer(int errCode) {
        WeChatApp.answer = errCode;
    }
}
