/*
 * Multipart body that reads its whole input stream into memory so that its length is known before
 * sending. getContentLength does the reading and caching, so it must be called before writeTo or
 * getInputStream; until then the cache is null and writeTo throws. A read failure is remembered
 * and reported by writeTo as an IOException with that cause.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.InputStreamBody;

public class ByteInputStreamBody extends InputStreamBody {
    private static final String TAG = "ByteInputStreamBody";

    private InputStream byteInput = null;
    private byte[] bytesCache = null;
    private long contentLength = -1;
    private Exception readError = null;

    public ByteInputStreamBody(InputStream in, String filename) {
        super(in, filename);
        byteInput = in;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("output stream can't be null");
        }

        // Checked before the null-cache test so that a failed read surfaces as an IOException
        // rather than as an argument error.
        if (bytesCache == null && readError != null) {
            throw new IOException("reading input stream failed", readError);
        }

        if (bytesCache == null) {
            throw new IllegalArgumentException("input stream can't be null");
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(bytesCache);
        try {
            IOUtil.fromTo(bis, out);
        } finally {
            bis.close();
        }
    }

    @Override
    public String getCharset() {
        return "UTF-8";
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(bytesCache);
    }

    @Override
    public long getContentLength() {

        // Only a positive length counts as cached. An empty stream gives 0, so a later call reads
        // the stream again.
        if (contentLength > 0) {
            return contentLength;
        } else {
            try {
                bytesCache = IOUtil.readBytes(byteInput);
            } catch (Exception e) {
                readError = e;
                Log.w(TAG, e);
            }

            // When the read failed, the length falls back to the superclass value.
            contentLength = ((bytesCache == null) ? super.getContentLength()
                    : bytesCache.length);
            return contentLength;
        }
    }

}
