/*
 * Reads a zip backup package from a stored path. Entries whose names end in ".mt" hold the
 * metadata, and every other entry is passed to a caller's callback as UTF-8 text. The public read
 * and readMetaInfo first reject an empty path, then delegate to protected methods that subclasses
 * override to read other layouts. readInputStream is the shared helper that drains a stream into a
 * string.
 */
package com.lenovo.leos.cloud.sync.common.sdcard.io;

import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

/**
 * 读取本地导出的逻辑类
 * 
 */
public class PackageFileReader {
	protected String filePath;

	public PackageFileReader(String filepath) {
		this.filePath = filepath;
	}

	public interface ReaderCallback {
		/**
		 * Called once per data entry, in the order the entries appear in the zip; anything it
		 * throws propagates out of read.
		 */
		void onReadEntry(String entryContent) throws FileNotFoundException, JSONException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, IOException, UserCancelException;
	}
	
	/**
	 * 读取 元数据
	 */
	public String readMetaInfo() throws IOException{

		String packageFile = prepareReadFile();

		return readMetaInfo(packageFile);
	}

	protected String readMetaInfo(String packageFile) throws IOException{

		File importFile = new File(packageFile);
		ZipInputStream zis = new ZipInputStream(new FileInputStream(importFile));
		String metaInfoString = "";
		ZipEntry zipEntry;
		try {
		while ((zipEntry = zis.getNextEntry()) != null) {
			// Only the first ".mt" entry is read; if there is none, the result stays "".
			if (zipEntry.getName().endsWith(".mt")) {
				metaInfoString = readInputStream(zis);
				zis.closeEntry();
				break;
			}
			zis.closeEntry();
		}
		} finally {
			zis.close();
		}
		return metaInfoString;
	}

	/**
	 * A null or empty path is rejected before any file access; whether the file exists is not
	 * checked here.
	 */
	private String prepareReadFile() throws FileNotFoundException {
		String packageFile = filePath;
		if (TextUtils.isEmpty(packageFile)) {
			throw new FileNotFoundException("import file is null");
		}
		return packageFile;
	}

	/**
	 * 读取 数据文件
	 */
	public void read(ReaderCallback callback) throws IOException, JSONException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, UserCancelException {

		String packageFile = prepareReadFile();

		readFile(callback, packageFile);
	}

	protected void readFile(ReaderCallback callback, String packageFile) throws FileNotFoundException, IOException, JSONException, IllegalArgumentException, ClassNotFoundException,
			NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, UserCancelException {
		File importFile = new File(packageFile);
		ZipInputStream zis = new ZipInputStream(new FileInputStream(importFile));
		ZipEntry zipEntry;
		try {
		while ((zipEntry = zis.getNextEntry()) != null) {
			// Every entry whose name does not end in ".mt" goes to the callback.
			if (!zipEntry.getName().endsWith(".mt")) {
				String jsonContent = readInputStream(zis);
				// If the callback throws, the remaining entries are not read, but the finally
				// block still closes the zip stream.
				callback.onReadEntry(jsonContent);
			}
			zis.closeEntry();
		}
		} finally {
			zis.close();
		}
	}

	protected String readInputStream(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int len = 0;
		byte[] bf = new byte[1024];
		len = is.read(bf);
		// Reads until read returns -1.
		while (len > 0) {
			baos.write(bf, 0, len);
			len = is.read(bf);
		}
		baos.flush();
		// Decodes only after all bytes are collected, so a multi-byte UTF-8 character split across
		// two 1024-byte chunks still decodes correctly.
		return new String(baos.toByteArray(), "UTF-8");
	}

	/**
	 * 判断文件是否存在
	 */
	public boolean existsFile() {
		File file = new File(filePath);
		return file.exists();
	}

}
