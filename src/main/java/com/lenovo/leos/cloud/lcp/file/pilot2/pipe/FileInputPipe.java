/*
 * Serves a file's bytes to callers that ask for any absolute offset, keeping one FileInputStream
 * open between calls so that in-order reads stream forward. A read behind the stream's position
 * reopens the file from the start, and a read ahead of it skips forward. The length is taken from
 * the file once, at construction. An optional ProgressListener is told of progress only for
 * offsets at or past the furthest point read so far, so re-reading earlier ranges stays silent.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.pipe;

import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileInputPipe implements InputPipe { 
    private static final String TAG = "FileInputPipe";
    
    private String contentType;

    private long length = -1;
    /**
     * streamPointer is the current position of lastInputStream in the file; maxPointer is the
     * furthest position ever reached and survives reopening.
     */
    private long streamPointer = 0;
    private long maxPointer = 0;
    
    private File file;
    private InputStream lastInputStream;
    private ProgressListener progressListener;
    
    public FileInputPipe(File file, String contentType){
        assert file != null;
        this.file = file;
        this.contentType = contentType;
        this.length = file.length();
    }
    
    /**
     * Leaves contentType null.
     */
    public FileInputPipe(File file){
        this.file = file;
        this.length = file.length();
    }
    
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    private void notifyProgress(long currentOffset, int size) {
        if(progressListener == null) return;
        // A read below maxPointer covers bytes already reported, so nothing is sent.
        if(maxPointer > currentOffset) return;
        try{
            Bundle bundle = new Bundle();
            // No stream is open here, as on the first call, so onStart precedes the progress
            // report.
            if(lastInputStream == null) {
                progressListener.onStart(bundle);
            }
            long pointerAfterRead = currentOffset + size;
            // With length 100, offset 96 and size 8, pointerAfterRead is 104; the warning is
            // logged but 104 is still reported.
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
    
    public synchronized int read(byte[] buffer, long offsetInPipe, int size) throws IOException {
        notifyProgress(offsetInPipe, size);
        
        try{
            // With streamPointer at 4096 and a request for offset 0, the stream cannot go back, so
            // the file is reopened at zero.
            if(lastInputStream == null || streamPointer > offsetInPipe){
                IOUtil.close(lastInputStream);
                lastInputStream = new FileInputStream(file);
                streamPointer = 0;
            }
            long toSkip = offsetInPipe - streamPointer;
            if(toSkip > 0) {
                // skip can move fewer bytes than asked, so streamPointer advances by the real
                // count.
                long realSkiped = lastInputStream.skip(toSkip);
                streamPointer += realSkiped;
            }
            int readSize = lastInputStream.read(buffer, 0, size);
            if(readSize > 0) {
                streamPointer += readSize;
                // After this close, the next read at any offset reopens the file.
                if(streamPointer >= length) {
                    // The whole file has been read; release the descriptor now.
                    IOUtil.close(lastInputStream);
                    lastInputStream = null;
                }
            }else {
                // A result of 0 or -1 means no data: the stream is dropped and the listener gets
                // onFinish.
                IOUtil.close(lastInputStream);
                lastInputStream = null;
                notifyFinish();
            }
            if(maxPointer < streamPointer) {
                maxPointer = streamPointer;
            }
            return readSize;
        }catch(IOException ioe){
            // Dropping the stream on failure makes the next read reopen the file from zero.
            IOUtil.close(lastInputStream);
            lastInputStream = null;
            throw ioe;
        }
    }

    @Override public boolean isRepeatable() {
        // The file can be reopened and read again from any offset.
        return true;
    }

    @Override public long contentLength() {
        return length;
    }

    @Override public String contentType() {
        return contentType;
    }
    
    @Override
    protected void finalize() throws Throwable {
        IOUtil.close(lastInputStream);
        super.finalize();
    }
}
