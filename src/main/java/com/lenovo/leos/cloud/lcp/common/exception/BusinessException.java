package com.lenovo.leos.cloud.lcp.common.exception;

/**
 * 业务处理出错时抛出的异常，是LCP所有业务异常的父类。<br>
 * Unchecked, so tasks can throw it from any step and catch it once at the task level.
 */
public class BusinessException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BusinessException() {
        super();
    }

    public BusinessException(String message) {
        super(message);
    }

    public BusinessException(Throwable cause) {
        super(cause);
    }

    public BusinessException(String message, Throwable cause) {
        super(message, cause);
    }
}
