/*
 * Adapts an Entity to the InputPipe read-at-offset model used for uploads, so a caller can read
 * any range, including re-reading earlier bytes. read keeps one open stream and a position; it
 * moves forward by skipping and goes back by reopening the entity from the start. Progress goes to
 * an optional ProgressListener before each read. It is reported only for offsets not read before,
 * and finish is reported when a read returns no bytes.
 */
package com.lenovo.leos.cloud.lcp.file.entity;

import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipe;

import java.io.IOException;
import java.io.InputStream;

public class EntityInputPipe implements InputPipe {
    
	private static final String TAG = "FileInputPipe";

	/**
	 * The entity must return a new stream from inputStream() on every call, because going back
	 * reopens it.
	 */
	private Entity<? extends MetaInfo> entity;
    private InputStream lastInputStream;
    /**
     * Replaced by entity.length() in the constructor; a value of zero or less turns off the early
     * close in read.
     */
    private long length = -1;
    private ProgressListener progressListener;
    /*
     * 表示最后读取的数据在整个流中的位置
     */
    private long streamPointer = 0;
    
    /*
     * 已经读取的最大流的位置
     */
    private long maxPointer = 0;
    
    public EntityInputPipe(Entity<? extends MetaInfo> entity){
        assert (entity != null);
        this.entity = entity;
        length = entity.length();
    }
    
    public void setProgressListener(ProgressListener progressListener){
        this.progressListener = progressListener;
    }
    
    /**
     * Re-reads of ranges already passed are not reported. For example, after bytes 0 to 1000 are
     * read, maxPointer is 1000, and a retry from offset 0 reports nothing until the offset gets
     * back to 1000. The reported position is offset plus requested size, reported before the read,
     * so it can pass the real bytes read at the end.
     */
    private void notifyProgress(long currentOffset, int size){
        if(progressListener != null && this.maxPointer <= currentOffset){
            try {
                Bundle extraData = new Bundle();
                if(lastInputStream == null){
                	progressListener.onStart(extraData);
                }
				
                long pointerAfterRead = currentOffset + size;
                if(pointerAfterRead>length){
					Log.w(TAG, "pointerAfterRead should less than leght, there must be some problem");
				}
				progressListener.onProgress(pointerAfterRead, length, extraData);
			} catch (Exception e) {
				Log.w(TAG, "Unexcepted Exception in the progressListener", e);
			}
        }
    }
    
    private void notifyFinish(){
        try {
			if(progressListener != null){
				Bundle extraData = new Bundle();
				progressListener.onFinish(extraData);
			}
		} catch (Exception e) {
			Log.w(TAG, "Unexcepted Exception in the progressListener", e);
		}
    }
    
    @Override
    public synchronized int read(byte[] buffer, long offsetInPipe, int size) throws IOException {
        notifyProgress(offsetInPipe, size);
        try {
        	// Streams only go forward, so a request behind the current position reopens from byte
        	// 0. For example, streamPointer 4096 with offset 1024 reopens, then skips 1024.
        	if(lastInputStream == null || streamPointer > offsetInPipe){
        		IOUtil.close(lastInputStream);
        		lastInputStream = entity.inputStream();
        		streamPointer = 0;
        	}
        	long toSkip = offsetInPipe - streamPointer;
        	if(toSkip > 0){
                // skip may skip fewer bytes than asked, so IOUtil.skip repeats it; streamPointer
                // advances only by the amount actually skipped.
                streamPointer += IOUtil.skip(lastInputStream, toSkip);
        	}
        	int readSize = lastInputStream.read(buffer, 0, size);
        	if(readSize > 0){
        	    streamPointer += readSize;
        	    if(length > 0 && streamPointer >= length){
        	        // The whole entity has been read; release the stream now.
        	        IOUtil.close(lastInputStream);
        	        lastInputStream = null;
        	    }
        	}else{
        		IOUtil.close(lastInputStream);
        		lastInputStream = null;
        		notifyFinish();
        	}
        	if(maxPointer < streamPointer){
        	    maxPointer = streamPointer;
        	}
            return readSize;
        } catch (IOException ioe) {
            IOUtil.close(lastInputStream);
            lastInputStream = null;
            throw ioe;
        }
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public long contentLength() {
        return length;
    }

    @Override
    public String contentType() {
        return entity.getContentType();
    }

    @Override
    protected void finalize() throws Throwable {
        IOUtil.close(lastInputStream);
        super.finalize();
    }
}
