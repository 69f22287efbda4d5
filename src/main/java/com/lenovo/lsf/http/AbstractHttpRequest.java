/*
 * Template for a single HTTP exchange over a shared Apache HttpClient. A subclass builds the
 * request in getRequest, and execute sends it, passing a 200 reply to handleSuccess and any other
 * status to handleError. execute returns true only after handleSuccess completes without throwing,
 * and a null request yields false without any network call. Transport failures and non-200 replies
 * surface as RequestFailedException. Static helpers build GET and form-encoded POST requests and
 * split query strings into maps.
 */
package com.lenovo.lsf.http;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public abstract class AbstractHttpRequest {
	private static final String TAG = "AbstractHttpRequest";

	private static final String CONTENT_TYPE_URLENCODED = "application/x-www-form-urlencoded";

	private HttpClient httpClient = null;

	protected AbstractHttpRequest(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	/**
	 * 
	 * @param reponse
	 *            -the http response to handle
	 * @throws RequestFailedException
	 */
	protected void handleError(final HttpResponse reponse) throws RequestFailedException {
		// By default every non-200 status fails with the status line in the message; if an
		// override returns normally instead of throwing, execute returns false.
		throw new RequestFailedException("Response status:" + reponse.getStatusLine().toString());
	}

	protected abstract void handleSuccess(final HttpResponse response) throws RequestFailedException;

	public final boolean execute(boolean keepalive) throws RequestFailedException {
		// getRequest is called anew on each execute, so the same object can be run again with a
		// freshly built request.
		return executeRequest(keepalive, this.getRequest());
	}

	protected abstract HttpUriRequest getRequest();
	
	protected static HttpPost generatePostRequest(String url, String postData){
		HttpPost httppost = new HttpPost(url);
		httppost.addHeader("Content-Type", CONTENT_TYPE_URLENCODED);
		try {
			// If the encoding step fails the exception is only printed and the request is returned
			// without a body.
			httppost.setEntity(new StringEntity(postData));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return httppost;
	}
	
	protected static HttpGet generateGetRequest(String url){
		return new HttpGet(url);
	}
	
	protected static Map<String, String> parseParams(String params) {
		// Example: "a=1&b=x=y&c" gives a→1, b→x=y (the limit of 2 keeps later '=' in the value)
		// and c→empty string; a repeated name keeps its last value, and nothing is URL-decoded.
		String[] paramArray = params.split("&");
		Map<String, String> map = new HashMap<String, String>();
		for (String param : paramArray) {
			String[] pair = param.split("=", 2);
			String name = pair[0];
			String value = pair.length > 1 ? pair[1] : "";
			map.put(name, value);
		}
		return map;
	}
	
	private final HttpUriRequest toHttpRequest(HttpUriRequest uriReq) {
		HttpUriRequest httpReq = null;
		String httpUri;
		String method = uriReq.getMethod();
		URI uri = null;
		try {
			httpUri = uriReq.getURI().toString().replace("https", "http");
			uri = new URI(httpUri);
		} catch (URISyntaxException e1) {
			Log.e("AbstractHttpRequest", "Failed to transform https request to http:"+e1.getMessage());
			
			return null;
		}
		if ("POST".equalsIgnoreCase(method)) {
			if (uriReq instanceof HttpPost) {
				HttpPost httpPost = (HttpPost) uriReq;
				httpPost.setURI(uri);
				httpReq = httpPost;
			}

		} else if ("GET".equalsIgnoreCase(method)) {
			if (uriReq instanceof HttpGet) {
				HttpGet httpGet = (HttpGet) uriReq;
				httpGet.setURI(uri);
				httpReq = httpGet;
			}
		} else {
			Log.e("AbstractHttpRequest", "Not support request method:"+method+"when transforming https request to http!");
			return null;
		}
		return httpReq;
	}

	private final boolean executeRequest(boolean keepalive, HttpUriRequest request) throws RequestFailedException {
		boolean success = false;
		assert httpClient != null;
		if (request != null) {
			try {
				if (keepalive)
					request.addHeader("Keep-Alive", "timeout=20, max=20");
				Log.d("AbstractHttpRequest", "Execute request:"+request.getURI().toString());
				HttpResponse response = httpClient.execute(request);
				// Only exactly 200 counts as success; other 2xx codes such as 204 go to
				// handleError.
				if (response.getStatusLine().getStatusCode() == 200) {
					handleSuccess(response);
					success = true;
				} else {
					try {
						handleError(response);
					} finally {
						// The body is drained even when handleError throws, so the connection is
						// released back to the shared client.
						if (response.getEntity() != null)
							response.getEntity().consumeContent();
					}
				}
			} catch (ClientProtocolException e) {
				// ClientProtocolException is a subclass of IOException, so it has to be caught
				// first to keep its own message.
				throw new RequestFailedException("ClientProtocolException while excuting request:" + request.getURI().toASCIIString(), e);
			} catch (IOException e) {
				throw new RequestFailedException("Excuting request:" + request.getURI().toASCIIString(), e);
			}
		}
		return success;
	}
	
}
