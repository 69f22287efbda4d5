/*
 * Wraps an HttpResponse and remembers the request that produced it. Header, params, status and
 * locale calls pass through to the wrapped response, so changes made here change that response
 * too. getEntity is the only method that differs: it wraps the entity in an LCPHttpEntity tied to
 * this object. HttpRequestMachine wraps each executed response this way before it checks options
 * and status.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient;

import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.params.HttpParams;

public class LCPHttpResponse implements HttpResponse {

	/**
	 * All reads and writes go to this object; this class keeps no header or status state of its
	 * own.
	 */
	private HttpResponse delegateResponse = null;
	/**
	 * May be null, since the constructor checks only the delegate.
	 */
	private HttpRequestBase httpRequest = null;
	
	/**
	 * A null delegate is rejected at once, because every method calls it.
	 */
	public LCPHttpResponse(HttpResponse delegate,HttpRequestBase httpRequest) {
		if(delegate == null){
			throw new IllegalArgumentException("Parameter 'HttpResponse delegate' can not be null");
		}
		this.httpRequest = httpRequest;
		delegateResponse = delegate;
	}
	
	public void addHeader(Header header) {
		delegateResponse.addHeader(header);
	}

	public void addHeader(String name, String value) {
		delegateResponse.addHeader(name, value);
	}

	public boolean containsHeader(String name) {
		return delegateResponse.containsHeader(name);
	}

	public Header[] getAllHeaders() {
		return delegateResponse.getAllHeaders();
	}

	public Header getFirstHeader(String name) {
		return delegateResponse.getFirstHeader(name);
	}

	/**
	 * HttpRequestMachine reads the options and Content-Type headers through this.
	 */
	public Header[] getHeaders(String name) {
		return delegateResponse.getHeaders(name);
	}

	public Header getLastHeader(String name) {
		return delegateResponse.getLastHeader(name);
	}

	public HttpParams getParams() {
		return delegateResponse.getParams();
	}

	public ProtocolVersion getProtocolVersion() {
		return delegateResponse.getProtocolVersion();
	}

	public HeaderIterator headerIterator() {
		return delegateResponse.headerIterator();
	}

	public HeaderIterator headerIterator(String name) {
		return delegateResponse.headerIterator(name);
	}

	public void removeHeader(Header header) {
		delegateResponse.removeHeader(header);
	}

	public void removeHeaders(String name) {
		delegateResponse.removeHeaders(name);
	}

	public void setHeader(Header header) {
		delegateResponse.setHeader(header);
	}

	public void setHeader(String name, String value) {
		delegateResponse.setHeader(name, value);
	}

	public void setHeaders(Header[] headers) {
		delegateResponse.setHeaders(headers);
	}

	public void setParams(HttpParams params) {
		delegateResponse.setParams(params);
	}

	/**
	 * Returns a new LCPHttpEntity on each call. If the wrapped response has no entity, this returns
	 * null, since LCPHttpEntity refuses null.
	 */
	public HttpEntity getEntity() {
		 HttpEntity entity = delegateResponse.getEntity();
		 return entity == null ? null : new LCPHttpEntity(this,entity);
	}

	public Locale getLocale() {
		return delegateResponse.getLocale();
	}

	/**
	 * HttpRequestMachine.checkAndReturnResponse reads this to decide between success and failure.
	 */
	public StatusLine getStatusLine() {
		return delegateResponse.getStatusLine();
	}

	/**
	 * Replaces the wrapped response's entity, and the next getEntity call wraps the new one.
	 * Setting null makes later getEntity calls return null.
	 */
	public void setEntity(HttpEntity entity) {
		delegateResponse.setEntity(entity);
	}

	public void setLocale(Locale loc) {
		delegateResponse.setLocale(loc);
		
	}

	public void setReasonPhrase(String reason) {
		delegateResponse.setReasonPhrase(reason);
	}

	public void setStatusCode(int code) {
		delegateResponse.setStatusCode(code);
	}

	public void setStatusLine(StatusLine statusline) {
		delegateResponse.setStatusLine(statusline);
	}

	public void setStatusLine(ProtocolVersion ver, int code) {
		delegateResponse.setStatusLine(ver, code);
	}

	public void setStatusLine(ProtocolVersion ver, int code, String reason) {
		delegateResponse.setStatusLine(ver, code, reason);
	}
	
	/**
	 * Returns the request passed at construction. For responses from HttpRequestMachine, this is
	 * the request whose execute produced the response, holding the URI of that attempt.
	 */
	public HttpRequestBase getHttpRequest() {
		return httpRequest;
	}

}
