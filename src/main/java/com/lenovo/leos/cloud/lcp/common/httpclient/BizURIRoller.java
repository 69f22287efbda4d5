/*
 * URI roller that turns each base URI from the default roller into a full request URI by appending
 * bizUrl and, when a token is known, an lpsust query parameter. When it is built with a LenovoId,
 * a 401 failure passed to roll fetches a fresh token before the next URI is formed. roll and
 * setSsl are synchronized, so the token and the ssl flag are read consistently while a URI is
 * built.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient;

import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus401Exception;

import java.net.URI;

/**
 * 自带ST设置功能的URI滚动器
 * 
 * 
 */
public class BizURIRoller extends URIRoller.DefaultURIRoller {

	private static final long serialVersionUID = 1L;

	private boolean ssl;
	private String lpsust;
	private String bizUrl;

	private LenovoId lenovoId;
	private String realmId;

	public BizURIRoller(String[] uris, String bizUrl, String lpsust) {
		this(uris, bizUrl);
		this.lpsust = lpsust;
	}

	public BizURIRoller(String[] uris, String bizUrl) {
		super(uris);
		this.bizUrl = bizUrl;
	}

	public BizURIRoller(String[] uris, String bizUrl, LenovoId lenovoId,
			String realmId) {
		this(uris, bizUrl, lenovoId.getSt(realmId));
		this.lenovoId = lenovoId;
		this.realmId = realmId;
	}

	@Override
	public synchronized URI roll(Exception e) {
		if (lenovoId != null && e instanceof HttpStatus401Exception) {
			// The true flag is passed only for a 401, so the token fetched here is the one
			// appended to the URI built below.
			lpsust = lenovoId.getSt(realmId, true);
		}
		URI url = super.roll(e);
		URI ret = null;
		if (url == null) {
			ret = null;
		} else {
			String uriStr = url.toString();
			if (ssl) {
				uriStr = uriStr.replace("http:", "https:");
			}
			ret = URI.create(uriStr + bizUrl + getLpsustUrl());
		}
		return ret;
	}

	private String getLpsustUrl() {
		String ret = "";
		// Only bizUrl is searched for '?'. For example, "/a?x=1" gets "&lpsust=...", as does a '?' at
		// index 0.
		if (this.lpsust != null)
			if (bizUrl.indexOf('?') >= 0)
				ret = "&lpsust=" + this.lpsust;
			else
				ret = "?lpsust=" + this.lpsust;
		return ret;
	}

	public synchronized void setSsl(boolean ssl) {
		this.ssl = ssl;
	}
}
