/*
 * Builds the address-lookup GET for one sid and parses its XML reply into a ServerAddress. The URL
 * is ldsDefault plus a fixed query path, followed by the sid, the device id type, the device id
 * and an optional locale. setLdsDefault must run before execute to target another host. After a
 * successful execute, getServerAddress returns the parsed result, which may still be null if the
 * XML was malformed or cut off.
 */
package com.lenovo.lsf.lds;

import android.content.Context;

import com.lenovo.lsf.common.Device;
import com.lenovo.lsf.http.AbstractHttpRequest;
import com.lenovo.lsf.http.RequestFailedException;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

public class QueryAddressRequest extends AbstractHttpRequest {
	private static final String URL_LDS_PATH = "addr/1.0/query?";
	/**
	 * Must end in '/', since URL_LDS_PATH is appended directly; a replacement set through
	 * setLdsDefault needs the same trailing slash.
	 */
	private String ldsDefault = "http://lds.service.example/";

	private Context context = null;
	private ServerAddress serverAddr = null;
	private long serverDate = 0;

	private String sid = null;
	private Locale locale = null;
	
	public QueryAddressRequest(final HttpClient httpClient, Context con, String sid, Locale locale) {
		super(httpClient);
		this.context = con;
		this.sid = sid;
		this.locale = locale;
	}

	public ServerAddress getServerAddress(){
		return this.serverAddr;
	}
	
	public void setServerAddress(ServerAddress server){
		this.serverAddr = server;
	}
	
	@Override
	protected HttpUriRequest getRequest() {
		StringBuilder sbUrl = new StringBuilder();
		sbUrl.append(ldsDefault);
		sbUrl.append(URL_LDS_PATH);

		// Values are appended without URL-encoding: sid "rpay001" with locale zh_CN gives
		// ...query?sid=rpay001&didt=T&did=D&locale=zh_CN, where T and D are the device values.
		sbUrl.append("sid=" + this.sid);
		sbUrl.append("&didt=" + Device.getDeviceidType(this.context));
		sbUrl.append("&did=" + Device.getDeviceId(this.context));
		
		// Locales whose string form is empty, such as Locale.ROOT, are left out of the query.
		if(locale!=null && locale.toString().length()>0)
			sbUrl.append("&locale=" + locale.toString());
		
		return generateGetRequest(sbUrl.toString());
	}

	public String getLdsDefault() {
		return ldsDefault;
	}

	public void setLdsDefault(String ldsDefault) {
		this.ldsDefault = ldsDefault;
	}

	@Override
	protected void handleSuccess(HttpResponse response) throws RequestFailedException {
		try {
			String resString = EntityUtils.toString(response.getEntity());
			// ServerAddress.parse reports XML errors by returning null rather than throwing, so a
			// malformed body still counts as success here, with a null address.
			this.serverAddr = ServerAddress.parse(resString);
		} catch (ParseException e) {
			throw new RequestFailedException("Parsing response for request ST failed", e);
		} catch (IOException e) {
			throw new RequestFailedException("Reading response for request ST failed", e);
		}

	}

	public long getServerDate() {
		return serverDate;
	}

	@Override
	protected void handleError(HttpResponse response) throws RequestFailedException {
		int statusCode = response.getStatusLine().getStatusCode();
		// 4xx statuses are labelled as bad requests, and every other non-200 status gets the
		// generic label; both branches throw.
		if (statusCode >= HttpStatus.SC_BAD_REQUEST && statusCode < HttpStatus.SC_INTERNAL_SERVER_ERROR) {
			throw new RequestFailedException("Bad Request Exception:" + response.getStatusLine().toString());
		} else {
			throw new RequestFailedException("Unknow Exception:" + response.getStatusLine().toString());
		}
	}
}
