/*
 * A subtype of IOException, so handlers that catch IOException also catch it; it can be built
 * empty, with a message, or around a cause.
 */
package com.lenovo.leos.cloud.sync.common.exception;

import java.io.IOException;

public class STAuthorizationException extends IOException {
    private static final long serialVersionUID = 1L;
    
    public STAuthorizationException() {
        super();
    }
    
    public STAuthorizationException(String msg) {
        super(msg);
    }
    
    public STAuthorizationException(Throwable e) {
        super(e);
    }

}
