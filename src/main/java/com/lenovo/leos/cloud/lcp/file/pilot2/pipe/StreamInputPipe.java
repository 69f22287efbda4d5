/*
 * Wraps a one-shot InputStream as an InputPipe that only moves forward. maxPointer counts the
 * bytes consumed; a read at a higher offset skips ahead, and a read below it fails. The pipe
 * reports itself non-repeatable, so InputPipeWriteToSupport caches what it reads. contentLength is
 * the available() count taken at construction. Progress callbacks work as in FileInputPipe, except
 * that onStart fires while nothing has been consumed yet.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.pipe;

import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;

public class StreamInputPipe implements InputPipe {
    private static final String TAG = "FileInputPipe";
    
    private String contentType;

    private long length = -1;
    private long maxPointer = 0;
    
    private InputStream inputStream;
    private ProgressListener progressListener;
    
    public StreamInputPipe(InputStream inputStream, String contentType) throws IOException{
        assert inputStream != null;
        this.inputStream = inputStream;
        this.contentType = contentType;
        // available() can throw, which is why the constructor declares IOException.
        this.length = inputStream.available();
    }
    
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    private void notifyProgress(long currentOffset, int size) {
        if(progressListener == null) return;
        // Requests behind maxPointer cannot be served and are not reported.
        if(maxPointer > currentOffset) return;
        try{
            Bundle bundle = new Bundle();
            // Nothing consumed yet means this is the first read, so onStart is sent.
            if(maxPointer == 0) {
                progressListener.onStart(bundle);
            }
            long pointerAfterRead = currentOffset + size;
            if(pointerAfterRead > length) {
                Log.w(TAG, "pointerAfterRead should less than leght, there must be some problem");
            }
            progressListener.onProgress(pointerAfterRead, length, bundle);
        }catch(Exception e){
            Log.w(TAG, "Unexcepted Exception in the progressListener", e);
        }
    }
    
    private void notifyFinish() {
        try{
            if(progressListener != null){
                Bundle bundle = new Bundle();
                progressListener.onFinish(bundle);
            }
        }catch(Exception e){
            Log.w(TAG, "Unexcepted Exception in the progressListener", e);
        }
    }
    
    @Override
    public synchronized int read(byte[] buffer, long offsetInPipe, int size) throws IOException {
        notifyProgress(offsetInPipe, size);
        try{
            // After the end of the stream or a failure the stream is gone, so every later read
            // fails.
            if(inputStream == null) throw new IOException();
            long toSkip = offsetInPipe - maxPointer;
            // With maxPointer 4096 and a request for offset 2048, toSkip is -2048 and the read is
            // refused.
            if (toSkip < 0) {
                throw new IOException("current inputStream is unrepeatable!");
            }
            
            if (toSkip > 0) {
                // skip may skip less than asked, so IOUtil.skip repeats it.
                maxPointer += IOUtil.skip(inputStream, toSkip);
            }
            
            int readSize = inputStream.read(buffer, 0, size);
            if(readSize > 0) {
                maxPointer += readSize;
            }else {
                // No data means the stream has ended: it is closed and the listener gets onFinish.
                IOUtil.close(inputStream);
                inputStream = null;
                notifyFinish();
            }
            
            return readSize;
        }catch(IOException ioe){
            // Any I/O failure closes the stream for good, because it cannot be reopened.
            IOUtil.close(inputStream);
            inputStream = null;
            throw ioe;
        }
    }

    @Override public boolean isRepeatable() {
        return false;
    }

    @Override public long contentLength() {
        return length;
    }

    @Override public String contentType() {
        return contentType;
    }
    
    @Override
    protected void finalize() throws Throwable {
        IOUtil.close(inputStream);
        super.finalize();
    }
}
