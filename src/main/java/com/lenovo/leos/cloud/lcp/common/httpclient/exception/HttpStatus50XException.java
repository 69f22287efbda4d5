/*
 * Status exception whose constructor accepts only codes 500 through 599; for example, 600 fails
 * the upper check.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient.exception;

public class HttpStatus50XException extends HttpStatusXXXException {
    private static final long serialVersionUID = 1L;

    public HttpStatus50XException(int statusCode) {
        super(statusCode);

        if (statusCode < HTTP_STATUS_500 || statusCode >= HTTP_STATUS_600) {
            throw new IllegalArgumentException("code should between 500 and 599 ");
        }
    }
}
