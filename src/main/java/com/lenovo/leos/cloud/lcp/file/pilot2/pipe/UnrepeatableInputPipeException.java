package com.lenovo.leos.cloud.lcp.file.pilot2.pipe;

import java.io.IOException;

/**
 * This exception occur when user repeat reading in an unrepeatable pipe. 
 */
public class UnrepeatableInputPipeException extends IOException {

    private static final long serialVersionUID = 1L;
    /**
     * StreamInputPipe signals a backward read with a plain IOException, not this type.
     */
    public UnrepeatableInputPipeException(){
        super();
    }

    public UnrepeatableInputPipeException(String message){
        super(message);
    }
}
