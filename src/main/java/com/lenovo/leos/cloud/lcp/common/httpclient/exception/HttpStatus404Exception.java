/*
 * Exception with status fixed at 404; the parent constructor checks the 400–499 range.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient.exception;

public class HttpStatus404Exception extends HttpStatus40XException {

    private static final long serialVersionUID = 1L;

    public HttpStatus404Exception() {
        super(HTTP_STATUS_404);
    }
}
