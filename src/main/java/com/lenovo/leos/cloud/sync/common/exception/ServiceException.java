/*
 * Checked exception that can be built empty, from a message, or around a cause; callers must catch
 * or declare it.
 */
package com.lenovo.leos.cloud.sync.common.exception;

public class ServiceException extends Exception {
    private static final long serialVersionUID = 6711140409718099400L;
    
    public ServiceException() {
        super();
    }
    
    public ServiceException(String detailMessage) {
        super(detailMessage);
    }
    
    public ServiceException(Throwable throwable) {
        super(throwable);
    }
}
