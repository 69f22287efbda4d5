package com.lenovo.leos.cloud.sync.app.utils;

public final class ByteArrayUtil {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private ByteArrayUtil() {
    }

    /** Lower-case hex, two digits a byte. */
    public static String base16(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }

    /** The int's four bytes, most significant first. */
    public static byte[] int2ByteArray(int value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
}
