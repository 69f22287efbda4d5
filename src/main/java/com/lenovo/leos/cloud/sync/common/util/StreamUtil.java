package com.lenovo.leos.cloud.sync.common.util;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtil {

    private StreamUtil() {
    }

    public static void close(Closeable closeable) {
        IOUtil.close(closeable);
    }

    /**
     * Closes on another thread, for a network stream whose close can block until the rest of the
     * response has arrived.
     */
    public static void asynchronousClose(final InputStream in) {
        if (in != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    close(in);
                }
            }).start();
        }
    }

    /**
     * Copies in to out until in ends; neither is closed.
     */
    public static long fromTo(InputStream in, OutputStream out) throws IOException {
        return IOUtil.fromTo(in, out);
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        try {
            return IOUtil.readBytes(in);
        } finally {
            close(in);
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String read(InputStream in) throws IOException {
        return read(in, "UTF-8");
    }

    public static String read(InputStream in, String charset) throws IOException {
        return new String(readBytes(in), charset);
    }
}
