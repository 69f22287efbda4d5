/*
 * Checked exception that can be built empty, with a message, or wrapping a cause.
 */
package com.lenovo.leos.cloud.sync.common.exception;

public class UserCancelException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserCancelException() {
        super();
    }

    public UserCancelException(String detailMessage) {
        super(detailMessage);
    }

    public UserCancelException(Throwable t) {
        super(t);
    }
}
