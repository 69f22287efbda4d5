/*
 * HTTP request machine that counts traffic and can gzip request and response bodies. realFlow adds
 * up bytes as sent and received. gzipFlow adds up the same bodies before compression or after
 * decompression. Both grow across calls until resetFlow.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient;

import com.lenovo.leos.cloud.lcp.common.util.GzipUtil;

import java.io.IOException;

/**
 * 带流量计数和GZIP支持的HTTP请求机
 * 
 */
public class HttpMachineEx extends HttpRequestMachine {

    private long realFlow = 0;
    private long gzipFlow = 0;

    public void resetFlow() {
        realFlow = 0;
        gzipFlow = 0;
    }

    public long getRealFlow() {
        return realFlow;
    }

    public long getGzipFlow() {
        return gzipFlow;
    }

    public String post4TextWithFlowRecord(URIRoller uriRoller,
            String postData, boolean isGzip) throws IOException {
		// The string is encoded with the platform default charset, while responses are decoded as
		// UTF-8.
		byte[] byteData = postData.getBytes();
		return post4TextWithFlowRecord(uriRoller, byteData, isGzip);
    }

	public String post4TextWithFlowRecord(URIRoller uriRoller, byte[] postData,
			boolean isGzip) throws IOException {
		byte[] gzipData = postData;
		if (isGzip) {
		    gzipData = GzipUtil.gzip(postData);
		}
		// Example: a 1000-byte body gzipped to 300 bytes adds 300 to realFlow and 1000 to
		// gzipFlow; without gzip, both get 1000.
		realFlow += gzipData.length;
		gzipFlow += postData.length;

		byte[] returnByte = postForBytes(uriRoller, gzipData);

		realFlow += returnByte.length;
		byte[] returnDataByte =returnByte;
		
		if (isGzip) {
		    // The isGzip flag governs both directions, so the response is decompressed whenever
		    // the request was compressed.
		    returnDataByte = GzipUtil.ungzip(returnByte);
		}
		gzipFlow += returnDataByte.length;
		return new String(returnDataByte, "UTF-8");
	}

    public String getTextWithFlowRecord(URIRoller uriRoller, boolean isGzip)
            throws IOException {
        byte[] returnData = getBytesWithFlowRecord(uriRoller, isGzip);

        return new String(returnData, "UTF-8");
    }

    public byte[] getBytesWithFlowRecord(URIRoller uriRoller, boolean isGzip)
            throws IOException {
        byte[] returnByte = getForBytes(uriRoller);
        realFlow += returnByte.length;
        byte[] returnData = returnByte;
        if (isGzip) {
            returnData = GzipUtil.ungzip(returnByte);
        }
        gzipFlow += returnData.length;
        return returnData;
    }

}
