/*
 * Stand-in for the messaging app's share SDK: makes the IWXAPI. The messaging app is not
 * present here, so the API it returns registers nothing, sends nothing (false) and reports
 * support level 0.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public final class WXAPIFactory {

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                return false;
            }

            @Override
            public int getWXAppSupportAPI() {
                return 0;
            }
        };
    }
}
