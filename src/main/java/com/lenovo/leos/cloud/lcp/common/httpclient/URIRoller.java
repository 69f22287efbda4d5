/*
 * Chooses which of a fixed set of URIs a request should use, and moves to the next one after each
 * failure, wrapping around at the end.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient;

import android.util.Log;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * 多个URI轮转算法管理接口 <br>
 * 多个URI进行轮转，有以下情况<br>
 * <ol>
 * <li>HTTP请求异常(网络异常)</li>
 * <li>HTTP请求返回错误(Http 500错误,403错误等)</li>
 * </ol>
 */
public interface URIRoller {

    /**
     * Returns the URI to use now; a non-null exception means the last attempt failed and advances
     * to the next URI.
     */
    public URI roll(Exception e);

    public class DefaultURIRoller implements URIRoller, Serializable {

        private static final long serialVersionUID = 1L;

        private static final String TAG = "DefaultURIRoller";

        /**
         * Index of the URI in use; roll reduces it modulo the array length before each lookup.
         */
        protected int current = 0;
        protected URI[] uriArray = null;

        public DefaultURIRoller(String... uris) {
            if (uris == null || uris.length == 0) {
                return;
            }

            int j = 0;
            URI[] tmpUriArray = new URI[uris.length];
            for (String uri : uris) {
                try {
                    tmpUriArray[j] = new URI(uri);
                    j++;
                } catch (URISyntaxException e) {
                    Log.d(TAG, "URI Format error. " + uri, e);
                }
            }
            if (j > 0) {
                this.uriArray = new URI[j];
                System.arraycopy(tmpUriArray, 0, this.uriArray, 0, j);
            }
        }

        public DefaultURIRoller(URI... uriArray) {
            super();
            // The given array is stored as passed, with no check for null elements.
            this.uriArray = uriArray;
        }

        @Override
        public synchronized URI roll(Exception e) {
            if (uriArray == null || uriArray.length == 0) {
                return null;
            }

            // e not null means error occur, roll
            if (e != null) {
                ++current;
            }

            // Wraps the index, so with 3 URIs and current at 2 an error gives 3 % 3 = 0, back to
            // the first URI.
            current = current % uriArray.length;

            return this.uriArray[current];
        }

    }
}
