/*
 * Compresses byte arrays to GZIP and decompresses them back with the java.util.zip streams. The
 * byte-array ungzip wraps its input in an in-memory stream and delegates to the stream version,
 * which reads the input fully through IOUtil.readBytes and then closes both streams. The
 * byte-array methods turn IOException into IllegalStateException, so their callers do not have to
 * declare it.
 */
package com.lenovo.leos.cloud.lcp.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZip工具类
 */
public final class GzipUtil {

	private GzipUtil() {
	}

	private static final int BUFFER_SIZE = 1024;

	/**
	 * Ungzip an input stream to a byte array.close the inputstream after
	 * decompress finished
	 */
	public static byte[] ungzip(InputStream in) throws IOException {
		GZIPInputStream tin = null;
		try {
			// The GZIPInputStream constructor reads the header at once, so input that is not GZIP
			// fails here, before any data is read.
			tin = new GZIPInputStream(in);
			return IOUtil.readBytes(tin);
		} finally {
			IOUtil.close(tin, in);
		}
	}


	public static byte[] gzip(byte[] data) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(BUFFER_SIZE);
		GZIPOutputStream gzip = null;
		try {
			gzip = new GZIPOutputStream(bos);
			gzip.write(data);
			// finish writes the GZIP trailer into bos; without it toByteArray would return output
			// that cannot be decompressed.
			gzip.finish();
			gzip.flush();
			return bos.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(
					"This exception should not happen. If happend, there must be some unreasonable thing.");
		} finally {
			IOUtil.close(bos, gzip);
		}
	}


	public static byte[] ungzip(byte[] data) {
		InputStream in = null;
		try {
			in = new ByteArrayInputStream(data);
			// Corrupt or non-GZIP data throws an IOException from the stream version, and here it
			// surfaces as IllegalStateException.
			return ungzip(in);
		} catch (IOException e) {
			throw new IllegalStateException(
					"This exception should not happen. If happend, there must be some unreasonable thing.");
		} finally {
			IOUtil.close(in);
		}
	}
}
