/*
 * Stand-in for the messaging app's share SDK: the API object the app talks to the messaging
 * app through. The messaging app is a separate host program that is not present here, so the
 * implementation from WXAPIFactory reports it absent: registerApp and sendReq return false and
 * getWXAppSupportAPI returns 0.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean sendReq(SendMessageToWX.Req req);

    int getWXAppSupportAPI();
}
