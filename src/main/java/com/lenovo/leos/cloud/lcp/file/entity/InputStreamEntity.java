/*
 * Reads the whole stream into memory when built, so inputStream() can hand out a new
 * ByteArrayInputStream from offset 0 on each call. That is what lets EntityInputPipe reopen and
 * seek.
 */
package com.lenovo.leos.cloud.lcp.file.entity;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 以输入流为内容的Entity，构造时会把流的内容读入内存
 * 
 */
public class InputStreamEntity<T extends MetaInfo> implements Entity<T> {
	private T metaInfo;
	private InputStream is;
	private long contentLength;
	private String contentType;
	private String name;
	private byte[] bytes;

	/**
	 * Reading the stream to its end happens here, so a stream that never ends blocks the
	 * constructor, and large content is held fully in memory.
	 */
	public InputStreamEntity(InputStream is, String name) {
		if (is == null) {
			throw new IllegalArgumentException("is parameter can not be null");
		}
		this.name = name;
		this.is = is;
        readBytes(is);
	}

	public InputStreamEntity(InputStream is, String name, String contentType) {
		this(is, name);
		this.contentType = contentType;
	}

	/**
	 * Read failures are rethrown as an unchecked exception, so no entity is built from a
	 * partly consumed stream.
	 */
	private void readBytes(InputStream is) {
		try {
			this.bytes = IOUtil.readBytes(is);
		} catch (IOException e) {
			throw new IllegalStateException("failed to read input stream", e);
		}
	}

	@Override
	public InputStream inputStream() {
		if (bytes != null) {
			return new ByteArrayInputStream(bytes);
		} else {
			return is;
		}
	}

	@Override
	public long length() {
		if (contentLength > 0) {
			return contentLength;
		} else {
		    if(this.bytes != null){
		        contentLength = bytes.length;
		    }
			return contentLength;
		}
	}

	@Override
	public String name() {
		return this.name;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public T getMetaInfo() {
		return metaInfo;
	}

	@Override
	public void setMetaInfo(T metaInfo) {
		this.metaInfo = metaInfo;
	}

	@Override
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
}
