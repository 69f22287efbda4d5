/*
 * Thrown when a body read fails because its HTTP request was aborted.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient.exception;

public class HttpAbortException extends HttpException {
    private static final long serialVersionUID = 1L;

    public HttpAbortException(String msg) {
        super(msg);
    }

    public HttpAbortException() {
        super();
    }
}
