package com.lenovo.leos.cloud.sync.app.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IOUtils {
    private static final int BUFFER_SIZE = 8 * 1024;

    private IOUtils() {
    }

    /** Closes each quietly; nulls are skipped. */
    public static void cleanup(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable c : closeables) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads the stream to its end (length, when above 0, only sizes the first buffer) and closes
     * it when asked.
     */
    public static byte[] readFully(InputStream in, int length, boolean close) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : BUFFER_SIZE);
            byte[] buffer = new byte[BUFFER_SIZE];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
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
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
        } finally {
            cleanup(out);
            if (close) {
                cleanup(in);
            }
        }
    }
}
