/*
 * A byte source read at absolute offsets that reports repeatability, length and content type.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.pipe;

import java.io.IOException;

public interface InputPipe{
    public int read(byte[] buffer, long offsetInPipe, int size) throws IOException;
    public boolean isRepeatable();
    public long contentLength();
    public String contentType();
}
