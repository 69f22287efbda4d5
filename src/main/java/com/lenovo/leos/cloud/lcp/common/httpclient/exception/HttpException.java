/*
 * Base HTTP failure type; extending IOException lets it pass through throws IOException clauses.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient.exception;

import java.io.IOException;

/**
 * HTTP请求异常类
 */
public class HttpException extends IOException {
    private static final long serialVersionUID = 1L;

    public HttpException(String msg) {
        super(msg);
    }

    public HttpException() {
        super();
    }
}
