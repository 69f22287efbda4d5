/*
 * Checked exception thrown when a task id has no matching task, count or operation.
 */
package com.lenovo.leos.cloud.lcp.sync.exception;

public class UnSupportedTaskTypeException extends Exception {

    private static final long serialVersionUID = 6851425072758502809L;

    public UnSupportedTaskTypeException() {
        super("unsupported task type");
    }

}
