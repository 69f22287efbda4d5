package com.lenovo.leos.cloud.sync.common.compnent.httpclient;

import com.lenovo.leos.cloud.lcp.common.httpclient.LCPHttpClient;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * The app's HttpClient, shared by the requests of the old task stack.
 */
public class AndroidHttpClient extends LCPHttpClient {

    private AndroidHttpClient(String userAgent) {
        super(userAgent);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    /**
     * The entity's content, unzipped when the server sent it gzip-encoded; null for no content.
     */
    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        InputStream content = entity.getContent();
        if (content == null) {
            return null;
        }
        Header encoding = entity.getContentEncoding();
        if (encoding != null && encoding.getValue().toLowerCase().contains("gzip")) {
            return new GZIPInputStream(content);
        }
        return content;
    }
}
