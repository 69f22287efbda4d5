/*
 * Static helpers for temporary MMS files under the app's files directory, in "/mms/". A message's
 * parts are written into a subdirectory named after its pdu id. zip packs such a directory into
 * the "tmp" folder, and unZip unpacks an archive back into its pdu directory. The delete helpers
 * remove one pdu directory or the whole cache tree. setApplicationContext must run first, since
 * every path starts from getDir.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.util;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

/**
 * 彩信临时文件操作工具类，所有文件都存放在应用内部目录下的彩信缓存目录中。
 */

public class MmsFileUtil {
	public static final String TAG = "MmsFileUtil";
	public static final String MMS_CACHE_DIR = "/mms/";
	public static final String MMS_TMP_DIR = "tmp";

	/**
	 * Set only once; getDir dereferences it, so any path method called before
	 * setApplicationContext fails.
	 */
	private static Context applicationContext = null;

	public static void setApplicationContext(Context context) {
		if (applicationContext == null) {
			applicationContext = context;
		}
	}

	/**
	 * 向本地缓存目录下面放入文件，以目录+子文件的形式存放。
	 * 
	 * @param pduId
	 * @param filename
	 *            文件名 例如m1.dat
	 * @param file
	 *            文件内容对象
	 * @throws IOException
	 */
	public static void putTempFile(int pduId, String filename, File file)
			throws IOException {
		// The pdu id is used as a decimal directory name; the input stream is closed after the
		// copy even if it fails.
		InputStream inputStream = new FileInputStream(file);
		try {
			putTempFile("" + pduId, filename, inputStream);
		} finally {
			IOUtil.close(inputStream);
		}
	}

	/**
	 * 向本地缓存目录下放入文件，以目录+子文件的形式存放。
	 * 
	 * @param pduId
	 * @param filename
	 *            文件名 例如m1.dat
	 * @param inputStream
	 *            文件内容对象
	 * @throws IOException
	 */
	public static void putTempFile(String pduId, String filename,
			InputStream inputStream) throws IOException {
		// For id "12" and "m1.dat" this writes ".../files/mms/12/m1.dat", creating the directory
		// and file when missing.
		String temppath = getDir();
		File root = new File(temppath + pduId);
		createDirectory(root);
		File file = new File(root, filename);
		createFile(file);
		FileOutputStream outputStream = new FileOutputStream(file);
		try {
			IOUtil.fromTo(inputStream, outputStream, false);
		} finally {
			IOUtil.close(outputStream);
		}
	}

	public static void putTempFile(String pduId, String filename, String data,
			String contentType) throws IOException {
		String temppath = getDir();
		File root = new File(temppath + pduId);
		createDirectory(root);
		File file = new File(root, filename);
		createFile(file);
		BufferedWriter bw = null;
		Writer writer = null;
		try {
			writer = MmsUtil.outputStreamToWriter(new FileOutputStream(file));
			bw = new BufferedWriter(writer);
			// For a file name containing "smil", the content type is written as its own first line
			// and the data follows. Other files get only the data. Any failure is rethrown as
			// IOException.
			if (filename.contains("smil")) {
				bw.write(contentType);
				bw.newLine();
				bw.write(data);
			} else {
				bw.write(data);
			}
			bw.flush();
		} catch (Exception e) {
			Log.e(TAG, " putTempFile Exception", e);
			throw new IOException(" putTempFile Exception", e);
		} finally {
			IOUtil.close(bw, writer);
		}
	}

	public static String getDir() {
		// The result ends with "/mms/", so callers append a pdu id or "tmp" directly.
		String root = applicationContext.getFilesDir().getAbsolutePath();
		return root + MMS_CACHE_DIR;
	}

	/**
	 * 将所有的zipfile目录下面的文件压缩打包到本地zip目录下。
	 * 
	 * @param pduId
	 * @param zipPathName
	 *            压缩产生的子文件名。 例如m3.zip
	 * @throws IOException
	 */
	public static String zip(int pduId, String zipPathName) throws IOException {
		return zip("" + pduId, zipPathName);
	}

	/**
	 * 将所有的zipfile目录下面的文件压缩打包到本地zip目录下。
	 * 
	 * @param pduId
	 * @param zipPathName
	 *            压缩产生的子文件名。 例如m3.zip
	 * @throws IOException
	 */
	public static String zip(String pduId, String zipPathName)
			throws IOException {
		String temp = getDir();
		File root = new File(temp + pduId);
		// The pdu directory must already hold the parts; if it is missing, no archive is made and
		// FileNotFoundException is thrown.
		if (root.exists() == false) {
			throw new FileNotFoundException();
		}
		String srcfile = root.getAbsolutePath();

		// Because getDir already ends with a separator, the returned string looks like
		// ".../mms//tmp/m3.zip"; the File built from it has the doubled separator normalized.
		String zip = temp + File.separator + MMS_TMP_DIR + File.separator
				+ zipPathName;
		final File zipFile = new File(zip);
		File parentDir = zipFile.getParentFile();
		createDirectory(parentDir);
		ZipManager zm = new ZipManager();
		zm.createZip(srcfile, zip);
		return zip;
	}

	/**
	 * 解压存放到zipfile目录下。
	 * 
	 * @param pduId
	 * @param zipPathName
	 *            压缩产生的子文件名。 例如m3.zip
	 * @throws IOException
	 */
	public void unZip(String pduId, String zipPathName) throws IOException {
		String temp = getDir();
		File root = new File(temp + pduId);
		createDirectory(root);
		File zippath = new File(root, zipPathName);
		if (zippath.exists() == false) {
			throw new FileNotFoundException();
		}
		String srcfile = zippath.getAbsolutePath();
		ZipManager zm = new ZipManager();
		zm.releaseZipToFile(srcfile, root.getAbsolutePath());
	}

	/**
	 * 删除pduId目录下的所有文件。
	 * 
	 * @param pduIdString
	 * @return
	 */
	public boolean deleteDirByPduId(String pduIdString) {
		// Returns true only if the directory exists and every entry is a plain file that was
		// deleted. A subdirectory makes it false and stays in place, and the pdu directory itself
		// is kept.
		boolean flag = false;
		String temp = getDir();
		File root = new File(temp + pduIdString);
		if (root.exists()) {
			flag = true;
			File[] flist = root.listFiles();
			for (File file : flist) {
				if (!(file.isFile() && file.delete())) {
					flag = false;
				}
			}
		}
		return flag;
	}

	/**
	 * 删除缓存临时文件
	 * 
	 * @return
	 */
	public static boolean deleteMmsCacheDir() {
		// Deletes the whole "/mms/" tree, including "tmp", and returns false when the tree is
		// absent. The restore task calls this after every entry.
		boolean flag = false;
		try {
			String temp = getDir();
			File file = new File(temp);
			if (file.exists()) {
				flag = deleteCacheDir(file);
			}
		} catch (FileNotFoundException fe) {
			Log.e(TAG, " deleteMmsCacheDir FileNotFoundException",
					fe);
		}
		return flag;
	}

	/**
	 * 递归删除 dir 下面的目录
	 * 
	 * @param dir
	 *            将要删除的文件目录
	 * @return boolean Returns "true" if the directory itself was deleted.
	 * @throws FileNotFoundException
	 */
	public static boolean deleteCacheDir(File dir)
			throws FileNotFoundException {
		// Recurses into subdirectories before deleting dir. Failures on children are not reported
		// themselves; they only show up as dir.delete returning false when dir is not empty.
		boolean isok;
		File[] child = dir.listFiles();
		int num = child.length;
		if (num == 0) {
			isok = dir.delete();
		} else {
			for (File childfile : child) {
				if (childfile.isFile()) {
					childfile.delete();
				} else if (childfile.isDirectory()) {
					deleteCacheDir(childfile);
				}
			}
			isok = dir.delete();
		}
		return isok;
	}

	/**
	 * @Description： 临时缓存地址
	 * @return
	 * @throws FileNotFoundException
	 */
	public static String getTmpFilePath() throws FileNotFoundException {
		String path = getDir();
		// No separator is added, so this returns ".../files/mms/tmp", and anything appended joins
		// the last name directly.
		return path + MMS_TMP_DIR;
	}

	public static File getZipFile(RequestMmsEntity result) throws IOException {
		// For address "123" and date 1500 this is ".../mms/tmp123/1500"; an empty file is created
		// there if none exists.
		File file = new File(getTmpFilePath() + result.getAddress()
				+ File.separator + result.getDate());
		if (!file.exists()) {
			createFile(file);
		}
		return file;
	}

	/**
	 * 文件夹创建
	 * 
	 * @param root
	 * @throws IOException
	 */
	public static void createDirectory(final File root) throws IOException {
		// An existing path is accepted as it is; if mkdirs fails, an IOException is thrown.
		if (root.exists() == false) {
			boolean f = root.mkdirs();
			if (f == false) {
				throw new IOException("Create directory failed");
			}
		}
	}

	/**
	 * 文件创建
	 * 
	 * @param file
	 * @throws IOException
	 */
	public static void createFile(final File file) throws IOException {
		// Creates missing parent directories, then the file; an existing file is left untouched,
		// and either creation failing throws IOException.
		if (!file.getParentFile().exists()) {
			if (!file.getParentFile().mkdirs()) {
				throw new IOException("Create file failed");
			}
		}
		if (!file.exists()) {
			if (!file.createNewFile()) {
				throw new IOException("Create file failed");
			}
		}
	}
}
