/*
 * Unchecked exception that only wraps a cause, so callers need not declare it.
 */
package com.lenovo.leos.cloud.sync.common.exception;

public class BadEncodingException extends RuntimeException {
    private static final long serialVersionUID = 1376674666574466441L;

    public BadEncodingException(Throwable t) {
        super(t);
    }

}
