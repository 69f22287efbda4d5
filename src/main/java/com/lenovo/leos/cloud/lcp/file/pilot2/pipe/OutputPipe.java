/*
 * Declares a sink that is told a length and type, then given byte chunks.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.pipe;

public interface OutputPipe {
    public void prepareWrite(long length, String contentType);
    
    public void write(byte[] content, long offset, long length);
}
