/*
 * Reads a zip backup package. The public read and readMetaInfo methods check the configured path
 * and then delegate to the protected readFile and readMetaInfo(String), which subclasses replace
 * for other layouts. Metadata is taken from the first entry whose name ends in ".mt". Every other
 * entry is decoded as UTF-8 and passed to a ReaderCallback in archive order.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PackageFileReader {
	protected String filePath;

	public PackageFileReader(String filePath){
		this.filePath = filePath;
	}
	/**
	 * Called once per data entry with that entry's full decoded content; an exception thrown here
	 * stops the read, and the archive is still closed.
	 */
	public interface ReaderCallback {
		
		void onReadEntry(String entryContent) throws IOException, UserCancelException;

	}
	
	public String readMetaInfo() throws IOException {
		String packageFile = prepareReadFile();
		return readMetaInfo(packageFile);
	}
	
	protected String readMetaInfo(String packageFile) throws IOException {
		File importFile = new File(packageFile);
		ZipInputStream zis = new ZipInputStream(new FileInputStream(
				importFile));
		String metaInfoString = "";
		try {
		while (true) {
			ZipEntry entry = zis.getNextEntry();
			if (entry == null)
				break;
			// Only the first ".mt" entry is read; if there is none, an empty string is returned.
			if (entry.getName().endsWith(".mt")) {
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
	
	private String prepareReadFile() throws FileNotFoundException {
		String packageFile = this.filePath;
		if (TextUtils.isEmpty(packageFile)) {
			// A null or empty path is reported as FileNotFoundException before any file is opened.
			throw new FileNotFoundException("import file is null");
		}
		return packageFile;
	}

	public void read(ReaderCallback callback) throws IOException,
			UserCancelException {
		String packageFile = prepareReadFile();
		readFile(callback, packageFile);
	}

	protected void readFile(ReaderCallback callback,
			String packageFile) throws IOException, UserCancelException {
		File importFile = new File(packageFile);
		ZipInputStream zis = new ZipInputStream(new FileInputStream(
				importFile));
		try {
		while (true) {
			ZipEntry entry = zis.getNextEntry();
			if (entry == null)
				break;
			if (!entry.getName().endsWith(".mt")) {
				String jsonContent = readInputStream(zis);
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
		byte[] bf = new byte[1024];
		// The loop ends at the end of the current entry, where ZipInputStream returns -1. Bytes
		// are buffered in full before decoding, so multibyte characters split across reads stay
		// intact.
		for (int len = is.read(bf); len > 0; len = is.read(bf)) {
			baos.write(bf, 0, len);
		}
		baos.flush();

		return new String(baos.toByteArray(), "UTF-8");
	}

	public boolean existsFile(){
	       File file = new File(this.filePath);
	       return file.exists();
	    }
}
