/*
 * Checked exception thrown when dispatching a task whose id value is already running.
 */
package com.lenovo.leos.cloud.lcp.sync.exception;

public class DuplicateTaskException extends Exception {

    private static final long serialVersionUID = 6851425072758502809L;

    public DuplicateTaskException() {
        super("unsupported task type");
    }

}
