/*
 * Exposes a byte range of an InputPipe, given by offset and length, as an HTTP entity. Every
 * method is delegated to a single InputPipeWriteToSupport, which reads the range and lets it be
 * sent again even when the pipe is non-repeatable.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.pipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

public class InputPipeEntity extends AbstractHttpEntity {
    
    private InputPipeWriteToSupport writeToSupport;

    public InputPipeEntity(InputPipe inputPipe, long offset, long length) {
        assert inputPipe != null;
        assert offset >= 0;
        // These checks run only when assertions are enabled; the length must be positive.
        assert length > 0;
        writeToSupport = new InputPipeWriteToSupport(inputPipe, offset, length);
    }

    public InputStream getContent() throws IOException {
        return writeToSupport.getContent();
    }

    public long getContentLength() {
        return writeToSupport.getContentLength();
    }

    public boolean isRepeatable() {
        return writeToSupport.isRepeatable();
    }

    public boolean isStreaming() {
        return writeToSupport.isStreaming();
    }

    public void writeTo(OutputStream outstream) throws IOException {
        writeToSupport.writeTo(outstream);
    }
}
