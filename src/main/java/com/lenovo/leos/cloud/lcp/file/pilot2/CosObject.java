package com.lenovo.leos.cloud.lcp.file.pilot2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One object of the store: where it is (bucket, key, location) and whether its content has been
 * written. The app server callback data goes with the writes as a URL-encoded query string.
 */
public class CosObject {

    private String bucketName;
    private String key;
    private String location;
    private boolean written;
    private String appServerCallbackData;

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isWritten() {
        return written;
    }

    public void setWritten(boolean written) {
        this.written = written;
    }

    /**
     * "k=v&k2=v2", each name and value URL-encoded; null when no data was set.
     */
    public String getAppServerCallbackData() {
        return appServerCallbackData;
    }

    public void setAppServerCallbackData(Map<String, String> data) {
        if (data == null || data.isEmpty()) {
            appServerCallbackData = null;
            return;
        }
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : data.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        appServerCallbackData = query.toString();
    }
}
