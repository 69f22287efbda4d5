/*
 * Writes a byte range of an InputPipe to an OutputStream in 2 KB chunks and makes that range
 * replayable. For a repeatable pipe each pass reads the pipe again. For a non-repeatable pipe,
 * bytes read in order are copied into a cache array sized to the range, and passes over offsets
 * already cached are served from it. The cache only grows at its end, so reads must run in order
 * from offsetInPipe.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.pipe;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class InputPipeWriteToSupport {
    private static final String TAG = "InputPipeWriteToSupport";
    private static final int BUFFER_SIZE = 1024 * 2;

    private InputPipe inputPipe = null;
    private final long offsetInPipe;
    private final long length;
    /**
     * Cleared once a writeTo completes, after which getContent may hand out the cache.
     */
    private boolean fisrtWriteTo = true;
    private boolean pipeRepeatable;
    /**
     * Allocated on first use with length bytes; cacheSize counts the bytes filled, starting at
     * offsetInPipe.
     */
    private byte[] cache = null;
    private int cacheSize = 0;

    public InputPipeWriteToSupport(InputPipe inputPipeline, long offset,
            long length) {
        assert inputPipeline != null;
        assert offset >= 0;
        assert length > 0;

        inputPipe = inputPipeline;
        this.offsetInPipe = offset;
        this.length = length;
        this.pipeRepeatable = inputPipeline.isRepeatable();
    }

    public void writeTo(OutputStream outstream) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long currentOffset = offsetInPipe;
        // The loop ends when the range is used up or a read returns no data.
        for (int sizeToRead = sizeToRead(currentOffset); sizeToRead > 0; sizeToRead = sizeToRead(currentOffset)) {
            int size = read(buffer, currentOffset, sizeToRead);
            // A short read is only logged; the bytes that did arrive are still written.
            if (size != sizeToRead) {
                Log.w(TAG,"WARNING: Not excepted data to read from pipeline, there must be some problem.");
            }
            if (size > 0) {
                Log.d(TAG,"write offset:" + currentOffset);
                outstream.write(buffer, 0, size);
                currentOffset += size;
            } else {
                break;
            }
        }
        // Set only when the loop ends without an exception.
        fisrtWriteTo = false;
    }
    
    private int read(byte[] buffer, long currentOffset, int sizeToRead) throws IOException {
        // Relative position in the range: with offsetInPipe 500 and currentOffset 2548, this is
        // 2048.
        int pointerInCache = (int) (currentOffset - offsetInPipe);
        int size = -1;
        // Read the pipe for a repeatable pipe, or when the cache ends exactly here, so the new
        // chunk extends it.
        if (pipeRepeatable || cacheSize == pointerInCache) {
            size = readFromPipe(buffer, currentOffset, sizeToRead);
        } else {
            // Offsets already inside the cache are served from it; offsets past its end would
            // leave a gap the cache cannot hold, so they fail.
            if (cacheSize > pointerInCache) {
                size = readFromCache(buffer, currentOffset, sizeToRead);
            }else{
                throw new IOException("Read data failed! parameter currentOffset should be wrong!");
            }
        }
        return size;
    }
    
    private int readFromPipe(byte[] buffer, long currentOffset, int sizeToRead)
            throws IOException {
        int size = inputPipe.read(buffer, currentOffset, sizeToRead);
        if (!pipeRepeatable) {
            int pointerInCache = (int) (currentOffset - offsetInPipe);
            // A chunk is appended only when it starts exactly at the cache's end, which keeps the
            // cache contiguous.
            if (pointerInCache == cacheSize && size > 0) {
                if (cache == null) {
                    cache = new byte[(int) length];
                }
                System.arraycopy(buffer, 0, cache, pointerInCache, size);
                cacheSize += size;
            }
        }
        return size;
    }
    
    private int readFromCache(byte[] buffer, long currentOffset, int sizeToRead) {
        int pointerInCache = (int) (currentOffset - offsetInPipe);
        // With cacheSize 3000, pointerInCache 2048 and sizeToRead 2048, 952 bytes are copied.
        int size = cacheSize - pointerInCache;
        if (size > sizeToRead) {
            size = sizeToRead;
        }
        if (size > 0) {
            System.arraycopy(cache, pointerInCache, buffer, 0, size);
        }
        return size;
    }
    
    private int sizeToRead(long currentOffset){
        // With length 5000 and 4096 bytes already written, 904 remain; anything above BUFFER_SIZE
        // is cut to 2048.
        int sizeToRead = (int) (length - currentOffset + offsetInPipe);
        if (sizeToRead > BUFFER_SIZE) {
            sizeToRead = BUFFER_SIZE;
        }
        return sizeToRead;
    }

    public long getContentLength() {
        return length;
    }

    public InputStream getContent() throws IOException {
        // After a full first pass over a non-repeatable pipe, the cache holds the range, so it is
        // replayed without touching the pipe.
        if (!pipeRepeatable && !fisrtWriteTo && cache != null) {
            return new ByteArrayInputStream(cache, 0, cacheSize);
        }
        return new InputPipeInputStream(inputPipe, offsetInPipe, length);
    }

    public boolean isRepeatable() {
        // A repeatable pipe can be read again and a non-repeatable one is cached, so true is
        // returned either way.
        return true;
    }

    public boolean isStreaming() {
        return false;
    }

}
