/*
 * Adapts an InputPipe to a multipart body part: content type and length come from the pipe, and
 * writeTo streams the whole pipe from offset 0 through an InputPipeWriteToSupport, which caches a
 * non-repeatable pipe.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.pipe;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.AbstractContentBody;

public class InputPipeContentBody extends AbstractContentBody {
    
    private InputPipeWriteToSupport writeToSupport;
    private long contentLength;
    private String charset;
    private String filename;
    
    public InputPipeContentBody(InputPipe inputPipe){
        super(inputPipe.contentType());
        // The length is read from the pipe once here and reused for both getContentLength and the
        // write range.
        contentLength = inputPipe.contentLength();
        writeToSupport = new InputPipeWriteToSupport(inputPipe, 0, contentLength);
    }
    
    public InputPipeContentBody(InputPipe inputPipe, String filename){
        this(inputPipe);
        this.filename = filename;
    }
    
    public InputPipeContentBody(InputPipe inputPipe, String filename, String charset){
        this(inputPipe, filename);
        this.charset = charset;
    }

    @Override public String getFilename() {
        return filename;
    }

    @Override public void writeTo(OutputStream outstream) throws IOException {
        writeToSupport.writeTo(outstream);
    }

    @Override public String getCharset() {
        return charset;
    }

    @Override public long getContentLength() {
        return contentLength;
    }

    @Override public String getTransferEncoding() {
        // The pipe's raw bytes are written as they are, with no encoding applied.
        return "binary";
    }
}
