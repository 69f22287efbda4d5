package com.lenovo.lsf.http;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.util.HashMap;
import java.util.Map;

/**
 * One HttpClient per purpose, named by a key, and per calling thread, kept until that thread shuts
 * it down: callers take a client, use it and shut it down, so a thread that closes its client must
 * not cut off another thread's request made with the same key.
 */
public final class HttpClientManager {

    private static final int TIMEOUT = 20 * 1000;

    private static final ThreadLocal<Map<String, HttpClient>> CLIENTS = new ThreadLocal<Map<String, HttpClient>>() {
        @Override
        protected Map<String, HttpClient> initialValue() {
            return new HashMap<String, HttpClient>();
        }
    };

    private HttpClientManager() {
    }

    public static HttpClient getHttpClient(String key) {
        HttpClient client = CLIENTS.get().get(key);
        if (client == null) {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, TIMEOUT);
            client = new DefaultHttpClient(params);
            CLIENTS.get().put(key, client);
        }
        return client;
    }

    /**
     * Closes this thread's client of the key and its connections; the next getHttpClient makes a
     * new one.
     */
    public static void shutdown(String key) {
        HttpClient client = CLIENTS.get().remove(key);
        if (client != null) {
            client.getConnectionManager().shutdown();
        }
    }
}
