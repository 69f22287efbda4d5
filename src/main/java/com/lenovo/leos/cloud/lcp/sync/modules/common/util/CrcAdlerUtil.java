package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Adler-32 and CRC-32 checksums of data that the client and the server compare.
 */
public final class CrcAdlerUtil {

    private CrcAdlerUtil() {
    }

    public static long computeAdler32(byte[] data) {
        Adler32 adler = new Adler32();
        adler.update(data, 0, data.length);
        return adler.getValue();
    }

    /**
     * Reads the stream to its end; the caller closes it.
     */
    public static long computeAdler32(InputStream in) throws IOException {
        Adler32 adler = new Adler32();
        byte[] buffer = new byte[8 * 1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            adler.update(buffer, 0, n);
        }
        return adler.getValue();
    }

    /** The Adler-32 checksum in decimal. */
    public static String adler32(byte[] data) {
        return String.valueOf(computeAdler32(data));
    }

    /** The CRC-32 checksum in decimal. */
    public static String crc32(byte[] data) {
        Checksum crc = new CRC32();
        crc.update(data, 0, data.length);
        return String.valueOf(crc.getValue());
    }
}
