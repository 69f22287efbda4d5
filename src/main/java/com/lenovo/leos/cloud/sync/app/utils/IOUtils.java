package com.lenovo.leos.cloud.sync.app.utils;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** The stream helpers of the app layer, done by the LCP layer's IOUtil. */
public final class IOUtils {

    private IOUtils() {
    }

    /** Closes each; nulls are skipped. */
    public static void cleanup(Closeable... closeables) {
        IOUtil.close(closeables);
    }

    /**
     * Reads the stream to its end (length is only a size hint) and closes it when asked.
     */
    public static byte[] readFully(InputStream in, int length, boolean close) throws IOException {
        try {
            return IOUtil.readBytes(in);
        } finally {
            if (close) {
                cleanup(in);
            }
        }
    }

    /**
     * Writes the stream to the file, replacing it, and closes the stream when asked; the parent
     * folder is made when missing.
     */
    public static void write(InputStream in, File file, boolean close) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            IOUtil.fromTo(in, out);
        } finally {
            cleanup(out);
            if (close) {
                cleanup(in);
            }
        }
    }
}
