package com.lenovo.leos.cloud.lcp.common.httpclient;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * An HttpClient that several task threads can use at once, sending the given user agent.
 */
public class LCPHttpClient extends DefaultHttpClient {

    private static final int TIMEOUT = 60 * 1000;

    protected LCPHttpClient(String userAgent) {
        this(newParams(userAgent));
    }

    private LCPHttpClient(HttpParams params) {
        super(newConnectionManager(params), params);
    }

    public static LCPHttpClient newInstance(String userAgent) {
        return new LCPHttpClient(userAgent);
    }

    private static HttpParams newParams(String userAgent) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpProtocolParams.setUserAgent(params, userAgent);
        return params;
    }

    private static ClientConnectionManager newConnectionManager(HttpParams params) {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return new ThreadSafeClientConnManager(params, registry);
    }

    /**
     * Releases the connections; the client can't be used afterwards.
     */
    public void close() {
        getConnectionManager().shutdown();
    }
}
