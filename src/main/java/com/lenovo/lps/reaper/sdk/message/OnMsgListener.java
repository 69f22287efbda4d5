package com.lenovo.lps.reaper.sdk.message;

/**
 * Told about each message added with AnalyticsTracker.addUploadMsg once the server has kept it.
 * Called on the SDK's report thread.
 */
public interface OnMsgListener {

    void onMsgSent(String msgHead, String msgBody);
}
