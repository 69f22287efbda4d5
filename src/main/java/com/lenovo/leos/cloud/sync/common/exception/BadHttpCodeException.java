/*
 * Checked exception with an optional message; callers must catch or declare it.
 */
package com.lenovo.leos.cloud.sync.common.exception;

public class BadHttpCodeException extends Exception {
    private static final long serialVersionUID = 1L;

    public BadHttpCodeException() {
        super();
    }

    public BadHttpCodeException(String msg) {
        super(msg);
    }
}
