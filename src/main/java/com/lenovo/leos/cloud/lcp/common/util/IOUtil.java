package com.lenovo.leos.cloud.lcp.common.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers. Only the methods with a close flag close the streams they are given.
 */
public final class IOUtil {

    private static final int BUFFER_SIZE = 8 * 1024;

    private IOUtil() {
    }

    /**
     * Closes each non-null argument; an IOException from one does not stop the others.
     */
    public static void close(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable c : closeables) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException e) {
                    LogUtil.w(e);
                }
            }
        }
    }

    /**
     * Skips count bytes of in, repeating skip where it skips less and reading a byte where it
     * skips none.
     *
     * @return the number of bytes skipped, less than count only where in ends first
     */
    public static long skip(InputStream in, long count) throws IOException {
        long skipped = 0;
        while (skipped < count) {
            long n = in.skip(count - skipped);
            if (n <= 0) {
                if (in.read() < 0) {
                    break;
                }
                n = 1;
            }
            skipped += n;
        }
        return skipped;
    }

    /**
     * Copies in to out until in ends.
     *
     * @return the number of bytes copied
     */
    public static long fromTo(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            count += n;
        }
        out.flush();
        return count;
    }

    /**
     * As fromTo(in, out); with close true both streams are closed afterwards, also on error.
     */
    public static long fromTo(InputStream in, OutputStream out, boolean close) throws IOException {
        try {
            return fromTo(in, out);
        } finally {
            if (close) {
                close(in, out);
            }
        }
    }

    /**
     * Reads in to its end.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        fromTo(in, out);
        return out.toByteArray();
    }

    /**
     * Reads exactly length bytes, so the stream can go on to the next item. A stream that ends
     * before that throws EOFException. With close true the stream is closed afterwards.
     */
    public static byte[] readBytes(InputStream in, int length, boolean close) throws IOException {
        try {
            byte[] data = new byte[length];
            int off = 0;
            while (off < length) {
                int n = in.read(data, off, length - off);
                if (n == -1) {
                    throw new EOFException("Stream ended after " + off + " of " + length + " bytes");
                }
                off += n;
            }
            return data;
        } finally {
            if (close) {
                close(in);
            }
        }
    }

    public static String readText(InputStream in) throws IOException {
        return readText(in, "UTF-8");
    }

    public static String readText(InputStream in, String charset) throws IOException {
        return new String(readBytes(in), charset);
    }
}
