package com.lenovo.leos.cloud.lcp.common.exception;

/**
 * 用户认证失败（未登录、ST无效或被服务器拒绝）时抛出的异常。
 */
public class AuthenticationException extends BusinessException {
    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }
}
