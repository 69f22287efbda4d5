package com.lenovo.leos.cloud.sync.common.compnent.httpclient;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.httpclient.HttpClientUtil;

/**
 * Holds the one AndroidHttpClient of the app until it is destroyed.
 */
public final class AndroidHttpClientFactory {

    private static final String USER_AGENT_MODEL = "CloudSync/";

    private static AndroidHttpClient client;

    private AndroidHttpClientFactory() {
    }

    public static synchronized AndroidHttpClient getAndroidHttpClient(Context context) {
        if (client == null) {
            client = AndroidHttpClient.newInstance(HttpClientUtil.getUserAgent(context, USER_AGENT_MODEL));
        }
        return client;
    }

    public static synchronized void destroyAndroidHttpClient() {
        if (client != null) {
            client.close();
            client = null;
        }
    }
}
