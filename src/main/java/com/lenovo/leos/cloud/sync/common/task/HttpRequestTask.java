/*
 * Runs one GET or POST request with retries and reports a Task result code; after success, the
 * caller reads the still-open connection through getHttpConnection. start() makes up to two
 * attempts, and on failure with a connected network it stores a setting that turns https URLs into
 * http, then, after a one-second pause, tries twice more; a remaining response-code error gets one
 * more such round. Each attempt rebuilds the URL from the HttpURIMaker, opens the connection and,
 * for POST, writes the body. cancel() may run on another thread, and the volatile cancelled and
 * result fields carry state between it and the request loop.
 */
package com.lenovo.leos.cloud.sync.common.task;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.lcp.common.util.GzipUtil;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public final class HttpRequestTask implements Task {
	/** 网络请求超时时间 */
	private int timeOut = 30000;
	HttpURLConnection httpConnection = null;
	Context context = null;
	DataOutputStream outStream = null;
	String url = null;
	String method = "GET";
	byte[] requestBody = null;
	String errorMsg = null;
	volatile boolean cancelled = false;
	/**
	 * Stays RESULT_NA until the first attempt finishes; cancel() checks this to decide whether to
	 * disconnect.
	 */
	volatile int result = RESULT_NA;
	HttpURIMaker uriMaker;
	Map<String, String> headers;

	private static final String TAG = "HttpConnection";

	private static final String SURPPORT_HTTPS_TRANSFER = "SURPPORT_HTTPS_TRANSFER";

	private HttpRequestTask(Context context, String method, HttpURIMaker uriMaker, byte[] requestBody,
			Map<String, String> headers) {
		super();
		this.context = context;
		this.method = method;
		this.uriMaker = uriMaker;
		this.requestBody = requestBody;
		this.headers = headers;
	}

	/**
	 * Call after start() returns RESULT_OK, when the connection is still open, since failed
	 * attempts disconnect it. When Devices.debug is set, it also logs the status line.
	 */
	public HttpURLConnection getHttpConnection() {
		if (Devices.debug) {
			try {
				Log.v(TAG, String.format("HTTP/1.1 %d %s", httpConnection.getResponseCode(),
						httpConnection.getResponseMessage()));
			} catch (IOException e) {
			}
		}
		return httpConnection;
	}

	@Override
	public int getResult() {
		return result;
	}

	public static HttpRequestTask newPostInstance(Context context, HttpURIMaker uriMaker,
			Map<String, String> headers, byte[] requestBody) {
		return new HttpRequestTask(context, "POST", uriMaker, requestBody, headers);
	}

	public static HttpRequestTask newGetInstance(Context context, HttpURIMaker uriMaker, Map<String, String> headers) {
		return new HttpRequestTask(context, "GET", uriMaker, null, headers);
	}

	@Override
	public int start() {
		// A server that always answers 500 gets two attempts here, two after https is turned off
		// and two more below: six in all, with two one-second pauses.
		tryTwoTimes();
		// 结果既非成功(0)也非取消(1)且网络可用时，关闭https传输后重试
		if (result != RESULT_CANCEL && result != RESULT_OK && Utility.isNetworkConnected(context)) {
			// The setting is saved through SettingTools, so later requests that read it also stay
			// on http, not just this task's retries.
			if (SettingTools.readBoolean(context, SURPPORT_HTTPS_TRANSFER, true)) {
				SettingTools.saveBoolean(context, SURPPORT_HTTPS_TRANSFER, false);
			}
			this.reTryTwoTimes();
		}

		// Runs whether or not the network check above passed.
		if (result == RESULT_RESPONSECODE_ERROR) {
			this.reTryTwoTimes();
		}
		// A cancel during the last attempt still reports RESULT_CANCEL, even if that attempt
		// succeeded.
		if (cancelled) {
			result = RESULT_CANCEL;
		}
		return result;
	}

	private void reTryTwoTimes() {
		try{
			Thread.sleep(1000);  //重试前等待一秒
		}catch(InterruptedException e){
			
		}
		this.tryTwoTimes();
	}

	private void tryTwoTimes() {
		int tryTimes = 2;
		// The cancel flag is checked before each attempt, so a cancel between attempts opens no
		// further connection.
		for (int i = 0; i < tryTimes; i++) {
			result = cancelled ? RESULT_CANCEL : this.sendRequest();

			if (result == RESULT_OK || result == RESULT_CANCEL) {
				break;
			}
		}
	}

	// Send request
	private int sendRequest() {
		int tempResult = RESULT_RESPONSECODE_ERROR;
		// Stays 0 if anything throws before getResponseCode returns, which sends the finally block
		// down its non-200 path.
		int responseCode = 0;
		try {
			// Must be set before makeConnection, which reads this field rather than the maker.
			url = uriMaker.make().toString();
			httpConnection = makeConnection(uriMaker);

			if ("POST".equalsIgnoreCase(method)) {
				// getOutputStream opens the connection; a null requestBody makes the write below
				// throw, ending the attempt.
				outStream = new DataOutputStream(httpConnection.getOutputStream());

				if (Devices.debug) {
					// 调试状态下将对请求进行一下追踪
					this.traceRequest();
				}

				outStream.write(requestBody);
				outStream.flush();
				outStream.close();
			}
			// Any status other than 200 leaves the connection to the finally block below to be
			// drained and closed.
			responseCode = httpConnection.getResponseCode();

			tempResult = RESULT_OK;

		} catch (UnknownHostException e) {
			try {
				url = uriMaker.make(true, false).toString();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			tempResult = RESULT_EXCEPTION_UNKNOWN_HOST;

		} catch (IOException e) {
			tempResult = RESULT_EXCEPTION_NETWORK;
		} catch (Exception e) {
			e.printStackTrace();
			tempResult = RESULT_EXCEPTION;
		} finally { // NOSONAR
			// 响应码不是200时，读取错误信息并关闭连接
			if (responseCode != HttpURLConnection.HTTP_OK) {
				if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					try {
						url = uriMaker.make(false, true).toString();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (httpConnection != null) {
					this.readErrorStream(httpConnection.getErrorStream());
				}
				closeConnection();
				// Returning from finally discards the catch block's result, so start() sees
				// RESULT_RESPONSECODE_ERROR for exceptions and non-200 replies alike, which is
				// what triggers its extra retry round.
				return RESULT_RESPONSECODE_ERROR; // NOSONAR
			}
		}
		return tempResult;
	}

	private void traceRequest() throws URISyntaxException {
		// Logs the method, the query after Devices.replaceUST and both timeouts in whole seconds,
		// so 30000 ms shows as 30.
		String uri = httpConnection.getURL().getQuery();
		int timeout = httpConnection.getConnectTimeout();
		int soTimeout = httpConnection.getReadTimeout();
		Log.v(TAG, String.format("%s %s => %d,%d", // NOSONAR
				httpConnection.getRequestMethod(), Devices.replaceUST(uri), timeout / 1000, soTimeout / 1000));
		byte[] body = requestBody;
		// A gzip=true query means the body is compressed, so it is unzipped for the log only; the
		// bytes sent stay unchanged.
		if (uri.contains("gzip=true")) {
			body = GzipUtil.ungzip(requestBody);
		}
		try {
			Log.v(TAG, "BODY: " + new String(body, "UTF-8"));
		} catch (UnsupportedEncodingException e) { // NOSONAR
		}
	}

	/**
	 * Keeps the text in errorMsg as well as returning it; a null stream returns an empty string
	 * and leaves errorMsg as it was.
	 */
	private String readErrorStream(InputStream inStream) {
		if (inStream == null) {
			return "";
		}

		try {
			errorMsg = new String(IOUtils.readFully(inStream, 0, true));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return errorMsg;

	}

	private void clearInputStream(InputStream in) {
		try {
			IOUtils.readFully(in, 0, true);
		} catch (IOException e) { // NOSONAR
		}
	}

	private void closeConnection() {
		try {
			if (httpConnection != null) {
				// The error stream is drained first because getInputStream throws on an error
				// status, which jumps to the catch and skips the rest of the try.
				clearInputStream(httpConnection.getErrorStream());
				clearInputStream(httpConnection.getInputStream());
			}
		} catch (Exception e) { // NOSONAR
		} finally {
			if (httpConnection != null) {
				// Runs even when draining threw, so each failed attempt releases its connection.
				httpConnection.disconnect();
			}
		}
	}

	private HttpURLConnection makeConnection(HttpURIMaker maker) throws MalformedURLException, IOException {
		HttpURLConnection conn = null;

		// Defaults to true, so https is used until start() has stored false after a failed round.
		boolean isSupportHttps = SettingTools.readBoolean(context, SURPPORT_HTTPS_TRANSFER, true);

		if (!isSupportHttps && url.toLowerCase().startsWith("https:")) {
			url = url.replace("https:", "http:");
		}

		if (url.toLowerCase().startsWith("https:")) {
			conn = (HttpsURLConnection) new URL(url).openConnection();
		} else {
			conn = (HttpURLConnection) new URL(url).openConnection();
		}

		conn.setConnectTimeout(timeOut);

		if ("POST".equalsIgnoreCase(method)) {
			conn.setDoOutput(true);
		}
		conn.setDoInput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod(method);

		if (headers != null) {
			Set<Map.Entry<String, String>> h = headers.entrySet();
			for (Map.Entry<String, String> entry : h) {
				conn.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}

		// setRequestProperty replaces an earlier value for the same key, so maker headers override
		// caller headers, and Content-Length and User-Agent, set last, override both.
		maker.addRequestHeaders(conn);
		if (requestBody != null) {
			conn.setRequestProperty("Content-Length", String.valueOf(requestBody.length));// 添加Sync请求的Length
		}
		conn.setRequestProperty("User-Agent", Utility.getUserAgent(context));
		return conn;
	}

	@Override
	public void cancel() {
		// Set first so tryTwoTimes stops before its next attempt even when the loop below does
		// nothing.
		cancelled = true;
		int maxTry = 2;
		while (maxTry-- > 0) {
			// Acts only while no attempt has finished: it disconnects the current connection to
			// break a blocked request, then waits 200 ms, at most twice (about 400 ms). Once
			// result is set, it returns at once.
			if (result == RESULT_NA) {
				if (httpConnection != null) {
					httpConnection.disconnect();
				}
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				break;
			}
		}

	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	public String getErrorMsg() {
		return null;
	}
	
}
