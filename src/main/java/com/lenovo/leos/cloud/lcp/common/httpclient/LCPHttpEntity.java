/*
 * Wraps an HttpEntity so that reading its content yields an LCPInputStream built from the
 * delegate's stream and the owning LCPHttpResponse; every other method passes straight to the
 * delegate.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class LCPHttpEntity implements HttpEntity {
	
	private HttpEntity delegateHttpEntity = null;
	private LCPHttpResponse httpResponse = null;

	/**
	 * Both arguments are required; LCPHttpResponse.getEntity checks the delegate for null before
	 * calling this.
	 */
	public LCPHttpEntity(LCPHttpResponse httpResponse,HttpEntity delegate) {
		if(delegate == null || httpResponse == null) {
			throw new IllegalArgumentException("Parameter LCPHttpResponse and  HttpEntity  can not be null");
		}
		this.delegateHttpEntity = delegate;
		this.httpResponse = httpResponse;
	}
	
	public void consumeContent() throws IOException{
		delegateHttpEntity.consumeContent();
	}

	/**
	 * Each call asks the delegate for its stream again and wraps it; writeTo and consumeContent
	 * bypass the wrapper.
	 */
	public InputStream getContent() throws IOException {
		return new LCPInputStream(httpResponse,delegateHttpEntity.getContent()); 
	}

	public Header getContentEncoding() {
		return delegateHttpEntity.getContentEncoding();
	}

	public long getContentLength() {
		return delegateHttpEntity.getContentLength();
	}

	public Header getContentType() {
		return delegateHttpEntity.getContentType();
	}

	public boolean isChunked() {
		return delegateHttpEntity.isChunked();
	}

	public boolean isRepeatable() {
		return delegateHttpEntity.isRepeatable();
	}

	public boolean isStreaming() {
		return delegateHttpEntity.isStreaming();
	}

	public void writeTo(OutputStream outstream) throws IOException {
		delegateHttpEntity.writeTo(outstream);
		
	}



}
