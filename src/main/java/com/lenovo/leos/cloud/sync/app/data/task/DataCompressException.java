package com.lenovo.leos.cloud.sync.app.data.task;

import java.io.IOException;

/**
 * Packing or unpacking an app's data failed.
 */
public class DataCompressException extends IOException {
    private static final long serialVersionUID = 1L;

    public DataCompressException(String message) {
        super(message);
    }
}
