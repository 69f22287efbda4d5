/*
 * Carries the HTTP status code of a failed response, and stores it without checking it; subclasses
 * use the protected constants to limit the range.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient.exception;

/**
 * HTTP ERROR 400 , 500 错误
 */
public class HttpStatusXXXException extends HttpException {

    protected static final int HTTP_STATUS_400 = 400;
    protected static final int HTTP_STATUS_401 = 401;
    protected static final int HTTP_STATUS_403 = 403;
    protected static final int HTTP_STATUS_404 = 404;
    protected static final int HTTP_STATUS_405 = 405;
    /**
     * Lower bound for 5xx codes; it is also the exclusive upper bound of the 4xx range.
     */
    protected static final int HTTP_STATUS_500 = 500;
    /**
     * Exclusive upper bound of the 5xx range.
     */
    protected static final int HTTP_STATUS_600 = 600;

    private static final long serialVersionUID = 1L;

    private int statusCode;

    public HttpStatusXXXException(int code) {
        super();
        statusCode = code;
    }

    public HttpStatusXXXException(String message, int code) {
        super(message);
        statusCode = code;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Stores the value with no range check, so a subclass instance can hold any code after it is
     * built.
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
