/*
 * Business exception for failures in client-side processing that carries an integer error code
 * along with the usual message and cause.
 */
package com.lenovo.leos.cloud.lcp.common.exception;

/**
 * 表示客户端做业务处理的时候，如果出错的话，抛出此异常
 * 
 */
public class ServerRuntimeException extends BusinessException {
    private static final long serialVersionUID = 1L;
    /**
     * Stays 1 unless a constructor taking an int is used; the message-based constructors cannot
     * set it.
     */
    private int errorCode = 1;

    public ServerRuntimeException() {
        super();
    }
    public ServerRuntimeException(int errorCode) {
        super();
        this.errorCode = errorCode;
    }

    public ServerRuntimeException(Exception ex) {
        super(ex);
    }

    public ServerRuntimeException(Exception ex, int errorCode) {
        super(ex);
        this.errorCode = errorCode;
    }

    public ServerRuntimeException(String message) {
        super(message);
    }

    public ServerRuntimeException(String message, Exception ex) {
        super(message, ex);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
