/*
 * URI roller that delegates to another roller and appends a fixed suffix to each URI it returns.
 * It passes null through when the wrapped roller has no more URIs.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient;

import java.net.URI;

public class CombineURIRoller implements URIRoller {

	private URIRoller wrappedd;
	private String addedUri;

	public CombineURIRoller(URIRoller rootRoller, String subUri) {
		assert rootRoller != null;
		assert subUri != null;
		this.wrappedd = rootRoller;
		this.addedUri = subUri;
	}

	@Override
	public URI roll(Exception e) {
		URI rootUri = wrappedd.roll(e);
		if (rootUri == null) {
			return null;
		} else {
			return URI.create(rootUri.toString() + addedUri);
		}
	}

}
