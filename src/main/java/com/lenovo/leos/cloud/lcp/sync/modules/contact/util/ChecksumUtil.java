package com.lenovo.leos.cloud.lcp.sync.modules.contact.util;

import com.lenovo.leos.cloud.lcp.sync.modules.common.util.CrcAdlerUtil;

import java.io.UnsupportedEncodingException;

/**
 * The checksums of a contact's checksum text: adler32 and crc32 of its UTF-8 bytes, in decimal.
 */
public final class ChecksumUtil {

	private ChecksumUtil() {
	}

	/**
	 * @return the adler32 checksum first, then the crc32 checksum
	 */
	public static String[] computeChecksum(String checksumText) {
		byte[] bytes;
		try {
			bytes = checksumText.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return new String[]{adler32(bytes), crc32(bytes)};
	}

	public static String adler32(byte[] bytes) {
		return CrcAdlerUtil.adler32(bytes);
	}

	public static String crc32(byte[] bytes) {
		return CrcAdlerUtil.crc32(bytes);
	}
}
