/*
 * Status exception whose constructor accepts only codes 400 through 499.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient.exception;

/**
 * HTTP 40X错误
 */
public class HttpStatus40XException extends HttpStatusXXXException {

    private static final long serialVersionUID = 1L;

    /**
     * Shared instances; as with any Throwable, their stack traces are captured when the class
     * initializes.
     */
    public static final HttpStatus40XException HTTP_AUTH_EXCEPTION = new HttpStatus40XException(
            HTTP_STATUS_401);

    public static final HttpStatus40XException HTTP_FORBIDDEN_EXCEPTION = new HttpStatus40XException(
            HTTP_STATUS_403);

    public HttpStatus40XException(int statusCode) {
        super(statusCode);

        // The code has already been stored, but a value such as 500 still fails here because 500
        // >= HTTP_STATUS_500.
        if (statusCode < HTTP_STATUS_400 || statusCode >= HTTP_STATUS_500) {
            throw new IllegalArgumentException("code should between 400 and 499 ");
        }
    }
}
