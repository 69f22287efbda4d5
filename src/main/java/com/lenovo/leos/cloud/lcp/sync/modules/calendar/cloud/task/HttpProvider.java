/*
 * Network contract a step uses: text GET and POST and byte GET through a URIRoller, each taking a
 * gzip flag, plus an integer progress-status setter on top of StepProgressListener.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;

import java.io.IOException;

public interface HttpProvider extends StepProgressListener {
	public String GET(URIRoller uriroller, boolean gzip) throws IOException;
	public byte[] GETB(URIRoller uriroller, boolean gzip) throws IOException;
	public String POST(URIRoller uriroller, byte[] data, boolean gzip) throws IOException;
	public void setProgressStatus(int cur);
	
}
