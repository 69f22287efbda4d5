package com.lenovo.leos.cloud.lcp.sync.modules.mms.util;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs the files of one MMS cache directory into a zip and unpacks such a zip again. Entries are
 * the plain file names, without directories.
 */
public class ZipManager {
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Writes every file directly inside srcDir into the zip file zipPath.
	 */
	public void createZip(String srcDir, String zipPath) throws IOException {
		File[] files = new File(srcDir).listFiles();
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath));
		try {
			if (files != null) {
				for (File file : files) {
					if (!file.isFile()) {
						continue;
					}
					zos.putNextEntry(new ZipEntry(file.getName()));
					InputStream in = new FileInputStream(file);
					try {
						copy(in, zos);
					} finally {
						IOUtil.close(in);
					}
					zos.closeEntry();
				}
			}
		} finally {
			zos.close();
		}
	}

	/**
	 * Unpacks the zip file zipPath into destDir, creating the directory. An entry whose name
	 * would lead out of destDir is refused.
	 */
	public void releaseZipToFile(String zipPath, String destDir) throws IOException {
		File dest = new File(destDir);
		if (!dest.exists() && !dest.mkdirs()) {
			throw new IOException("Create directory failed: " + destDir);
		}
		String destPath = dest.getCanonicalPath() + File.separator;
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File out = new File(dest, entry.getName());
				if (!out.getCanonicalPath().startsWith(destPath)) {
					throw new IOException("Bad zip entry: " + entry.getName());
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				File parent = out.getParentFile();
				if (!parent.exists() && !parent.mkdirs()) {
					throw new IOException("Create directory failed: " + parent);
				}
				OutputStream os = new FileOutputStream(out);
				try {
					copy(zis, os);
				} finally {
					IOUtil.close(os);
				}
			}
		} finally {
			zis.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
	}
}
