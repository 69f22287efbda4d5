/*
 * Business exception, with no message or cause, signalling that the user interrupted a client HTTP
 * request.
 */
package com.lenovo.leos.cloud.lcp.common.exception;

/**
 * 表示客户端Http请求过程，被用户中断<br>
 * 
 */
public class UserCancelException extends BusinessException {
    private static final long serialVersionUID = 1L;

    public UserCancelException() {
        super();
    }
}
