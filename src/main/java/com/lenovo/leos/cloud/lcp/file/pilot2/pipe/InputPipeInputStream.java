/*
 * Presents the window from offset to offset plus length of an InputPipe as an InputStream.
 * currentOffset holds the absolute position, is passed to each pipe read, and advances by the
 * bytes returned.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.pipe;

import java.io.IOException;
import java.io.InputStream;

public class InputPipeInputStream extends InputStream {
    
    private final long offset;
    private final long length;
    private InputPipe pipeline;
    private long currentOffset;
    
    public InputPipeInputStream(InputPipe pipeline, long offset, long length){
        this.pipeline = pipeline;
        this.offset = offset;
        this.length = length;
        currentOffset = offset;
    }

    @Override public int read() throws IOException {
        int sizeToRead = sizeToRead(1);
        int b = -1;
        if (sizeToRead > 0) {
            byte[] buffer = new byte[1];
            long size = pipeline.read(buffer, currentOffset, sizeToRead);
            // The window says data remains, so a short single-byte read is treated as an error.
            if(size != 1){
                throw new IOException("Pipline should have data, but can't read more!");
            }
            currentOffset += size;
            b = buffer[0] & 0xFF;
        } 
        return b;
    }

    @Override public int read(byte[] buffer) throws IOException {
        int sizeToRead = sizeToRead(buffer.length);
        int read = -1;
        if (sizeToRead > 0) {
            read = pipeline.read(buffer, currentOffset, sizeToRead);
            if(read > 0){
                currentOffset += read;
            }
        }
        return read;
    }
    
    private int sizeToRead(final int bufferSize){
        // Remaining bytes are length minus (currentOffset minus offset): with offset 100, length
        // 50 and currentOffset 140, 10 remain, capped to the buffer size; at the end this is 0 and
        // the reads return -1.
        int sizeToRead = (int)(length - currentOffset + offset);
        if (sizeToRead > bufferSize) {
            sizeToRead = bufferSize;
        }
        return sizeToRead;
    }

}
