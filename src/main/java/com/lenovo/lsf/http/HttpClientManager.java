package com.lenovo.lsf.http;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.util.HashMap;
import java.util.Map;

/**
 * One HttpClient per purpose, named by a key, kept until it is shut down.
 */
public final class HttpClientManager {

    private static final int TIMEOUT = 20 * 1000;

    private static final Map<String, HttpClient> CLIENTS = new HashMap<String, HttpClient>();

    private HttpClientManager() {
    }

    public static synchronized HttpClient getHttpClient(String key) {
        HttpClient client = CLIENTS.get(key);
        if (client == null) {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, TIMEOUT);
            client = new DefaultHttpClient(params);
            CLIENTS.put(key, client);
        }
        return client;
    }

    /**
     * Closes the key's client and its connections; the next getHttpClient makes a new one.
     */
    public static synchronized void shutdown(String key) {
        HttpClient client = CLIENTS.remove(key);
        if (client != null) {
            client.getConnectionManager().shutdown();
        }
    }
}
