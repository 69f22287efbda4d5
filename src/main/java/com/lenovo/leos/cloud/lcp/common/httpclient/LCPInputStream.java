/*
 * Wraps an HTTP response body stream and passes every call through to the delegate, adding
 * behaviour only to the three read methods. When a read throws IOException, the response's request
 * is checked. If that request was aborted, the connection adapter stored in the request's
 * "releaseTrigger" field is read by reflection and released, and an HttpAbortException is thrown
 * instead. Any other failure is rethrown unchanged.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient;

import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpAbortException;
import com.lenovo.leos.cloud.lcp.common.util.ReflectUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.conn.AbstractClientConnAdapter;

public class LCPInputStream extends InputStream {
    private InputStream delegateInputStream = null;
    private LCPHttpResponse httpResponse = null;
    private String releaseTriggerFieldName = "releaseTrigger";

    public LCPInputStream(LCPHttpResponse httpResponse, InputStream delegateInputStream) {
        super();

        // Both arguments are required, because every later call dereferences one of them.
        if (delegateInputStream == null || httpResponse == null) {
            throw new IllegalArgumentException("Parameter LCPHttpResponse and  InputStream  can not be null");
        }

        this.delegateInputStream = delegateInputStream;
        this.httpResponse = httpResponse;
    }

    public void mark(int readlimit) {
        delegateInputStream.mark(readlimit);
    }

    public boolean markSupported() {
        return delegateInputStream.markSupported();
    }

    public int available() throws IOException {
        return delegateInputStream.available();
    }

    public void close() throws IOException {
        delegateInputStream.close();
    }

    public void reset() throws IOException {
        delegateInputStream.reset();
    }

    public long skip(long byteCount) throws IOException {
        return delegateInputStream.skip(byteCount);
    }

    public int read() throws IOException {
        try {
            return delegateInputStream.read();
        } catch (IOException ex) {
            // The helper returns the exception rather than throwing it, so that this throw ends
            // the method for the compiler.
            throw checkAbortAndReleaseConnection(httpResponse, ex);
        }
    }

    public int read(byte[] buffer) throws IOException {
        try {
            return delegateInputStream.read(buffer);
        } catch (IOException ex) {
            throw checkAbortAndReleaseConnection(httpResponse, ex);
        }
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        try {
            return delegateInputStream.read(buffer, offset, length);
        } catch (IOException ex) {
            throw checkAbortAndReleaseConnection(httpResponse, ex);
        }
    }

    private IOException checkAbortAndReleaseConnection(LCPHttpResponse response, IOException ex) {
        HttpRequestBase request = response.getHttpRequest();
        IOException toReturn = ex;
        // Only aborted requests are converted, and a null request leaves the original exception as
        // it is.
        if (request != null && request.isAborted()) {
            AbstractClientConnAdapter releaseTrigger = findReleaseTrigger(request);
            if (releaseTrigger != null) {
                releaseTrigger.releaseConnection();
            }
            // The new exception carries no message and no cause from the read failure.
            toReturn = new HttpAbortException();
        }
        return toReturn;
    }

    /**
     * If the request class has no field with this name, the NoSuchFieldException is swallowed and
     * null is returned, so the release step is skipped.
     */
    private AbstractClientConnAdapter findReleaseTrigger(HttpRequestBase request) {
        AbstractClientConnAdapter _releaseTrigger = null;
        try {
            _releaseTrigger = (AbstractClientConnAdapter) ReflectUtil.getFieldValue(request, releaseTriggerFieldName);
        } catch (NoSuchFieldException nsfe) {
        }

        return _releaseTrigger;
    }
}
