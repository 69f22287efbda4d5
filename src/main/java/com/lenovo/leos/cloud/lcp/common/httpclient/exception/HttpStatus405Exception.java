/*
 * Exception with status fixed at 405; its direct parent applies no range check.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient.exception;

public class HttpStatus405Exception extends HttpStatusXXXException {
    private static final long serialVersionUID = 1L;

    public HttpStatus405Exception() {
        super(HTTP_STATUS_405);
    }
}
