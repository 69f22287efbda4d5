/*
 * Holds one process-wide LCPHttpClient, created lazily on the first getHttpClient call and given a
 * custom retry policy. Only the user agent of the first call takes effect. Later calls get the
 * existing client whatever they pass, until destroyHttpClient clears it and the next call builds a
 * new one.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpAbortException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

public final class HttpClientFactory {
    private static final String DFT_USER_AGENT = "LCP-SDK HttpClient Model";

    private static final String TAG = "HttpClientFactory";

    private static volatile LCPHttpClient client = null;

    private HttpClientFactory() {
    }

    public static HttpClient getHttpClient(String userAgent) {
        // Double-checked locking: the field is volatile, so the unsynchronized first read never
        // sees a half-built client, and the second check stops two threads from both creating one.
        if (client == null) {
            synchronized (HttpClientFactory.class) {
                if (client == null) {
                    initHttpClient(userAgent);
                }
            }
        }
        return client;
    }

    public static HttpClient getHttpClient() {
        return getHttpClient(null);
    }

    public static void destroyHttpClient() {
        try {
            if (client != null) {
                client.close();
            }
            client = null;
        } catch (Exception e) {
            Log.w(TAG, "Unexcepted Exception in method destroyHttpClient", e);
        }
    }

    private static void initHttpClient(String userAgent) {
        String curUserAgent;
        if(userAgent==null){
        	curUserAgent = DFT_USER_AGENT;
        }
        else{
        	curUserAgent = userAgent;
        }

        Log.d("UserAgent", curUserAgent);
        LCPHttpClient newClient = LCPHttpClient.newInstance(curUserAgent);
        newClient.setHttpRequestRetryHandler(new MyHttpRequestRetryHandler());
        // Published only after the retry handler is set, so other threads never get a client
        // without it.
        client = newClient;
    }

    private static class MyHttpRequestRetryHandler extends
            DefaultHttpRequestRetryHandler {
        @Override
        public boolean retryRequest(IOException exception, int executionCount,
                HttpContext httpContext) {
            Log.d(TAG, "HttpClient retryRequest, as exception: ", exception);
            if (exception == null) {
                throw new IllegalArgumentException(
                        "Exception parameter may not be null");
            }

            if (httpContext == null) {
                throw new IllegalArgumentException(
                        "HTTP context may not be null");
            }

            // With the default handler's retry count of 3, execution 4 returns false, so a request
            // runs at most four times.
            if (executionCount > getRetryCount()) {
                return false;
            }

            // ConnectException is a subclass of SocketException, so it must be tested before the
            // SocketException branch or it would be retried.
            if (exception instanceof ConnectException) {
                return false;
            } else if (exception instanceof HttpAbortException) {
                return false;
            } else if (exception instanceof NoHttpResponseException) {
                return true;
            } else if (exception instanceof UnknownHostException) {
                return true;
            } else if (exception instanceof SocketException) {
                return true;
            }

            // Any other IO error gets the library's default decision.
            return super.retryRequest(exception, executionCount, httpContext);
        }
    }

}
