/*
 * A multipart file body that sends only a slice of a file, from a byte offset up to a length, and
 * reports upload progress as it writes. The constructors clamp the length to the bytes left after
 * the offset, and getContentLength returns that clamped value, so the declared length matches what
 * writeTo sends. setListener must be called before writing for progress callbacks and cancellation
 * checks to take effect.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.FileUploadProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.FileBody;

public class FileBodyOffset extends FileBody {
	public final static int BUFFER_SIZE = 8 * 1024; // 8 kilobytes

	private long size;
	private long offset;
	private Task mCancel;

	private FileUploadProgressListener mProgressListener;
	private AppInfo appInfo;
	private int progress = 0;

	public FileBodyOffset(AppInfo appInfo, File file, String charset,
			long offset, long size) {
		super(file, file.getName(), "application/octet-stream", charset);
		this.appInfo = appInfo;
		this.size = size;
		this.offset = offset;
		long fileSize = file.length();
		// Clamps the slice to the file: a 10000-byte file with offset 8000 and size 5000 gives
		// 2000.
		this.size = (int) Math.min(size, fileSize - offset);
	}

	public FileBodyOffset(AppInfo appInfo, File file, String mimeType,
			String charset, long offset, long size) {
		super(file, file.getName(), mimeType, charset);
		this.appInfo = appInfo;
		this.size = size;
		this.offset = offset;
		long fileSize = file.length();
		this.size = (int) Math.min(size, fileSize - offset);
	}

	public void setListener(FileUploadProgressListener listener, Task cancel) {
		mProgressListener = listener;
		mCancel = cancel;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(getFile());
	}

	/**
	 * Writes the data from the file to the output stream
	 */
	@Override
	public void writeTo(OutputStream out) throws IOException {
		if (out == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}
		InputStream in = new FileInputStream(getFile());
		try {
			// Positions the stream at the start of the slice before copying.
			in.skip(offset);

			byte[] tmp = new byte[BUFFER_SIZE];
			int l;
			long r = size;
			// Copies in 8 KiB reads; with size 20000, two full buffers leave 3616, and the third
			// read writes only those 3616 bytes and stops.
			while ((l = in.read(tmp)) != -1) {
				// Cancellation is checked after each read and surfaces as an IOException wrapping
				// UserCancelException, which aborts the upload.
				if (mCancel != null && mCancel.isCancelled()) {
					throw new IOException(new UserCancelException());
				}
				if (r > l) {
					r -= l;
					out.write(tmp, 0, l);
					// Reports the running byte count within the slice, not within the whole file.
					updateProgress(size - r);
				} else {
					Log.d("File", l + "/" + (r + 1));
					out.write(tmp, 0, (int) r);
					r = 0;
					updateProgress((size - r));
					break;
				}
			}
			out.flush();
		} finally {
			in.close();
		}
	}

	/**
	 * The flag passed to the listener is always false here.
	 */
	protected void updateProgress(long totalBytes) {
		if (mProgressListener != null)
			mProgressListener.onUpload(appInfo, totalBytes, false);
	}

	@Override
	public long getContentLength() {
		return size;
	}

}
