/*
 * Identifies a file's type from its first bytes. getType reads a fixed-size header, turns it into
 * uppercase hex, and returns the first FileType whose hex signature is a prefix of that text, or
 * null. FileType also turns its constant name into a MIME-style name through the leading letter.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.util;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Class: 文件头判断类 Description: 根据文件头部的16进制码来判断文件类型 <br>
 */
public final class FileTypeJudge {
	private static final String TAG = "FileTypeJudge";

	/**
	 * 28 bytes become 56 hex characters, longer than any signature in FileType.
	 */
	private static final int FILE_TYPE_HEADER_SIZE = 28;

	private FileTypeJudge() {

	}

	/**
	 * 文件类型
	 */
	public enum FileType {

		// PICTURE
		AOGG("4F676753"), IJPEG("FFD8FF"), IPNG("89504E47"), IGIF("47494638"), ITIFF("49492A00"), IBMP("424D"), IDWG(
				"41433130"), IPSD("38425053"),
		// TXT&BASE
		TRTF("7B5C727466"), AXML("3C3F786D6C"),
		// ARCHIVE
		THTML("68746D6C3E"), MEML("44656C69766572792D646174653A"), TDBX("CFAD12FEC5FD746F"), TPST("2142444E"),
		// MICROSOFT
		AXLS_DOC("D0CF11E0"), AMDB("5374616E64617264204A"), AWPD("FF575043"),
		// ADOBE
		AEPS("252150532D41646F6265"), APDF("255044462D312E"), AQDF("AC9EBD8F"), APWL("E3828596"),
		// PACKET
		AZIP("504B0304"), ARAR("52617221"),
		// AUDIO MUSIC

		UWAV("57415645"), UAVI("41564920"), URAM("2E7261FD"),
		// MEDIA STREAM
		V3GPP("000000186674797"), VRM("2E524D46"), UMPG("000001BA"), VMOV("6D6F6F76"), VASF("3026B2758E66CF11"),
		// MISC
		UAMR("2321414D520A"), XVCARD("424547494E3A"), UMID("4D546864");

		/**
		 * An uppercase hex prefix compared with startsWith in getType. Declaration order decides
		 * which type wins when several prefixes match. setValue changes the shared enum constant
		 * for every later caller.
		 */
		private String value = "";

		private FileType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * The first letter picks the MIME family and the rest is lowercased: IJPEG gives
		 * "image/jpeg" and AXLS_DOC gives "application/xls_doc". XVCARD gives "text/x-vcard" once
		 * lowercased. Names with any other first letter, such as TRTF, come back as the whole name
		 * lowercased ("trtf").
		 */
		public String getName() {
			String aName = this.name();
			String rValue = aName;
			if (aName.startsWith("A")) {
				rValue = "application/" + rValue.substring(1);
			} else if (aName.startsWith("I")) {
				rValue = "image/" + rValue.substring(1);
			} else if (aName.startsWith("V")) {
				rValue = "video/" + rValue.substring(1);
			} else if (aName.startsWith("U")) {
				rValue = "audio/" + rValue.substring(1);
			} else if (aName.startsWith("XVCARD")) {
				rValue = "text/x-vCard";
			}
			return rValue.toLowerCase(Locale.ENGLISH);
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

	/**
	 * 根据文件的前面字节流转化成的字symbol 转化成16进制的字符串
	 * 
	 * @param src
	 * @return 16进制的字符串
	 */
	private static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder();
		// Null or empty input gives null instead of an empty string.
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			// 负数字节需 &0xFF 转为无符号值
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			// Pads single-digit values, so the byte 0x0A becomes "0a" and every byte takes exactly
			// two characters.
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	/**
	 * 根据文件路径读取文件头文件字符 读取文件byte 数组头 作为本次判断样本 里面会格式转化
	 * 
	 * @param filePath
	 *            文件路径
	 * @return 文件头的16进制字符串
	 * @throws IOException
	 */
	private static String getFileHeaderText(String filePath) throws IOException {
		// The buffer starts zero-filled, so a file shorter than 28 bytes still yields 56 hex
		// characters with trailing zeros; the length check only logs.
		byte[] b = new byte[FILE_TYPE_HEADER_SIZE];
		InputStream inputStream = null;
		int length;
		try {
			/* 读取文件头部 */
			inputStream = new FileInputStream(filePath);
			// A single read call is made; it may fill fewer than 28 bytes even when the file is
			// longer.
			length = inputStream.read(b);
			if (length < FILE_TYPE_HEADER_SIZE) {
				Log.w(TAG, "WARNING: the header size is too small!");
			}
		} finally {
			// The stream is closed even if opening or reading throws.
			IOUtil.close(inputStream);
		}
		return bytesToHexString(b);
	}

	/**
	 * @param filePath
	 *            文件路径
	 * @return 文件类型
	 * @throws IOException
	 */
	public static FileType getType(String filePath) throws IOException {
		String fileHead = getFileHeaderText(filePath);
		if (fileHead == null || fileHead.length() == 0) {
			return null;
		}
		// Integer.toHexString produces lowercase, while the signatures are uppercase.
		fileHead = fileHead.toUpperCase(Locale.ENGLISH);
		FileType[] fileTypes = FileType.values();
		// Returns the first match in declaration order, or null when no signature matches.
		for (FileType type : fileTypes) {
			if (fileHead.startsWith(type.getValue())) {
				return type;
			}
		}
		return null;
	}
}
