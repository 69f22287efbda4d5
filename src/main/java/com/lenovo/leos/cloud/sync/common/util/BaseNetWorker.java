/*
 * Sends HTTP POST and GET requests through one lazily created, shared AndroidHttpClient and turns
 * responses into strings or typed exceptions. Every public POST overload builds an HttpPost and
 * funnels into one retry loop, and the GET overloads share two similar loops; each loop makes up
 * to three attempts with a short pause after an IOException. The HttpURIMaker loops go through
 * executeRequest, which applies the maker's headers and timeouts and re-sends once more per 401 or
 * unknown host. checkAndReturnResponse then maps the status code to an exception, and readResponse
 * decodes the body. The static client is shared, so releaseHttpResource makes later requests fail
 * until the next call that recreates the client.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.GzipUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClientFactory;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public final class BaseNetWorker {

	private static final String TAG = "HttpUtil";

	/**
	 * Query text that, when already present in the URI, stops the Accept-Encoding: gzip header
	 * from being added.
	 */
	private static final String HTTP_PARAM_GZIP_TRUE = "gzip=true";
	/**
	 * Bounds both the attempts in each retry loop and the nested re-sends inside executeRequest
	 * (times runs from 0 while below 3).
	 */
	private static final int RETRY_TIMES = 3;
	/**
	 * Pause in milliseconds between failed attempts, so a request failing three times sleeps
	 * twice, 200 ms in total.
	 */
	private static final int HTTP_REQUEST_INTERVAL_SLEEP_TIME = 100;

	/**
	 * Guarded by the class lock in checkInitHttpClient, releaseHttpResource and the snapshot in
	 * executeRequest; null until first use or after a release.
	 */
	private static AndroidHttpClient client = null;

	private BaseNetWorker() {
	}

	/**
	 * Runs once at the start of each request loop, so a released client is recreated by the next
	 * request rather than by a retry within the same loop.
	 */
	private static void checkInitHttpClient(Context context) {
		synchronized (BaseNetWorker.class) {
			if (client == null) {
				client = AndroidHttpClientFactory.getAndroidHttpClient(context);
			}
		}
	}

	/**
	 * A request loop already running after this call gets "Http client released." from
	 * executeRequest on each attempt, and the last one is rethrown.
	 */
	public static void releaseHttpResource() {
		synchronized (BaseNetWorker.class) {
			AndroidHttpClientFactory.destroyAndroidHttpClient();
			client = null;
		}
	}

	/**
	 * isCanceled is polled before each attempt and before a 401 re-send; setHttpRequest is handed
	 * the request object that is about to be executed.
	 */
	public static interface OnCancelListenner {
		public void setHttpRequest(HttpRequestBase req);

		public boolean isCanceled();

		public void cancel();
	}

	public static String doPost(Context context, HttpURIMaker maker,
			String requestData) throws IOException,
			STAuthorizationException, ServiceException,
			ResourceNotFoundException, BadHttpCodeException,
			UserCancelException {
		return doPost(context, maker, requestData, false);
	}

	/**
	 * @param isGzip 是否以gzip压缩请求体并解压返回内容
	 */
	public static String doPost(Context context, HttpURIMaker maker,
			String requestData, boolean isGzip) throws IOException,
			STAuthorizationException, ServiceException,
			ResourceNotFoundException, BadHttpCodeException,
			UserCancelException {
		// With isGzip true the body is compressed and the reply is always run through
		// GzipUtil.ungzip, whatever Content-Encoding the server sends.
		HttpResponse response = doPostResponse(context, maker, requestData,
				isGzip);
		return readResponse(response, isGzip);
	}

	public static String doPost(Context context, HttpURIMaker maker,
			List<BasicNameValuePair> requestData) throws IOException,
			STAuthorizationException, ServiceException,
			ResourceNotFoundException, BadHttpCodeException,
			UserCancelException {
		// Form pairs go out URL-encoded and the reply is decoded according to its Content-Encoding
		// header.
		HttpResponse response = doPostResponse(context, maker, requestData);
		return readResponse(response);
	}

	public static String doPost(Context context, HttpURIMaker maker,
			MultipartEntity multipartEntity) throws IOException,
			STAuthorizationException, ServiceException,
			ResourceNotFoundException, BadHttpCodeException,
			UserCancelException {
		// No cancel listener is attached on this path.
		HttpResponse response = doPostResponse(context,
				buildHttpPost(maker, multipartEntity), maker, null);
		return readResponse(response);
	}

	public static HttpResponse doPostResponse(Context context,
			HttpURIMaker maker, String requestData, OnCancelListenner listenner)
			throws IOException, STAuthorizationException, ServiceException,
			ResourceNotFoundException, BadHttpCodeException,
			UserCancelException {
		return doPostResponse(context, buildHttpPost(maker, requestData), maker,
				listenner);
	}

	public static HttpResponse doPostResponse(Context context,
			HttpURIMaker maker, String requestData) throws IOException,
			STAuthorizationException, ServiceException,
			ResourceNotFoundException, BadHttpCodeException,
			UserCancelException {
		return doPostResponse(context, buildHttpPost(maker, requestData), maker,
				null);
	}

	public static HttpResponse doPostResponse(Context context,
			HttpURIMaker maker, String requestData, boolean isGzip)
			throws IOException, STAuthorizationException, ServiceException,
			ResourceNotFoundException, BadHttpCodeException,
			UserCancelException {
		// Picks the compressed or the plain string builder; both go through the same retry loop
		// with no listener.
		return isGzip == true ? doPostResponse(context,
				buildGzipHttpPost(maker, requestData), maker, null)
				: doPostResponse(context, buildHttpPost(maker, requestData),
						maker, null);
	}

	private static HttpResponse doPostResponse(Context context,
			HttpURIMaker maker, List<BasicNameValuePair> requestData)
			throws IOException, STAuthorizationException, ServiceException,
			ResourceNotFoundException, BadHttpCodeException,
			UserCancelException {
		return doPostResponse(context, buildHttpPost(maker, requestData), maker,
				null);
	}

	public static HttpResponse doPostResponse(Context context,
			HttpURIMaker maker, MultipartEntity multipartEntity,
			OnCancelListenner listenner) throws IOException,
			STAuthorizationException, ServiceException,
			ResourceNotFoundException, BadHttpCodeException,
			UserCancelException {
		return doPostResponse(context,
				buildHttpPost(maker, multipartEntity), maker, listenner);
	}

	public static HttpResponse doPostResponse(Context context,
			HttpURIMaker maker, MultipartEntity multipartEntity) throws IOException,
			STAuthorizationException, ServiceException,
			ResourceNotFoundException, BadHttpCodeException,
			UserCancelException {
		return doPostResponse(context, buildHttpPost(maker, multipartEntity), maker,
				null);
	}

	private static HttpPost buildHttpPost(HttpURIMaker maker,
			MultipartEntity multipart) throws IOException {
		// The multipart entity is sent as it stands, with no extra content type or encoding set
		// here.
		HttpPost request = new HttpPost(maker.make());
		request.setEntity(multipart);
		return request;
	}

	private static HttpPost buildHttpPost(HttpURIMaker maker, String requestData) throws IOException {
		// The string is sent byte for byte as UTF-8 under a form content type; no URL encoding is
		// applied to it here.
		HttpPost request = new HttpPost(maker.make());
		StringEntity entity = new StringEntity(requestData, HTTP.UTF_8);
		entity.setContentEncoding(HTTP.UTF_8);
		entity.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
		request.setEntity(entity);
		return request;
	}

	private static HttpPost buildGzipHttpPost(HttpURIMaker maker,
			String requestData) throws IOException {
		// The URI is built once here, and each retry resends this same request unless
		// executeRequest replaces its URI.
		URI uri = maker.make();
		HttpPost request = new HttpPost(uri);
		// A null URI skips the header check rather than failing here.
		if (uri != null && uri.toString().indexOf(HTTP_PARAM_GZIP_TRUE) == -1) {
			request.setHeader("Accept-Encoding", "gzip");
		}
		byte[] bytes = requestData.getBytes(HTTP.UTF_8);
		// Only the request body is compressed; the reply is unzipped later by readFromGzipStream
		// when isGzip is set.
		bytes = GzipUtil.gzip(bytes);
		ByteArrayEntity entity = new ByteArrayEntity(bytes);
		entity.setContentEncoding(HTTP.UTF_8);
		entity.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
		request.setEntity(entity);
		return request;
	}

	/**
	 * The pairs are URL-encoded as UTF-8 by UrlEncodedFormEntity, matching the content type.
	 */
	private static HttpPost buildHttpPost(HttpURIMaker maker,
			List<BasicNameValuePair> requestData) throws IOException {
		HttpPost request = new HttpPost(maker.make());
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(requestData, HTTP.UTF_8);
		entity.setContentEncoding(HTTP.UTF_8);
		entity.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
		request.setEntity(entity);
		return request;
	}

	private static HttpResponse doPostResponse(Context context,
			HttpPost request, HttpURIMaker maker, OnCancelListenner listenner)
			throws IOException, STAuthorizationException, ServiceException,
			ResourceNotFoundException, BadHttpCodeException,
			UserCancelException {
		// The same HttpPost is reused on every attempt, so a URI reset made by executeRequest in
		// an earlier attempt carries into later ones.
		checkInitHttpClient(context);
		IOException exceptionInfo = null;
		for (int i = 0; i < RETRY_TIMES; ++i) {
			try {
				if (listenner != null) {
					// Unlike the GET loops, the listener receives the request before the cancel
					// check, on every attempt.
					listenner.setHttpRequest(request);
				}
				if (listenner != null && listenner.isCanceled()) {
					throw new UserCancelException();
				}
				// A null listener is passed, so the 401 re-send inside executeRequest never checks
				// for cancellation on POST requests.
				HttpResponse response = executeRequest(request, maker, 0,
						null);
				return checkAndReturnResponse(response);
			} catch (IOException ex) {
				LogUtil.w(ex);
				exceptionInfo = ex;
				// The exception from the third attempt is the one rethrown; earlier ones are only
				// logged.
				if (i == RETRY_TIMES - 1) {
					throw ex;
				}
				Utility.sleepForMilliseconds(HTTP_REQUEST_INTERVAL_SLEEP_TIME);
			}
		}

		// Only reachable if RETRY_TIMES were zero or less, since the loop otherwise returns or
		// throws on its last pass.
		if (exceptionInfo != null) {
			throw exceptionInfo;
		} else {
			throw new IOException("Http post failed after retry.");
		}
	}

	public static String doGet(Context context, HttpURIMaker maker)
			throws UserCancelException, STAuthorizationException,
			ServiceException, ResourceNotFoundException,
			BadHttpCodeException, IOException {
		// Asks for gzip via the header but reads with isGzip false, so getUngzippedContent decodes
		// based on the response's Content-Encoding.
		return readResponse(doGetResponse(context, maker, true, null), false);
	}

	/**
	 * @param forceGzip 是否返回压缩的内容
	 */
	public static String doGet(Context context, HttpURIMaker maker,
			boolean forceGzip) throws UserCancelException,
			STAuthorizationException, ServiceException,
			ResourceNotFoundException, BadHttpCodeException,
			IOException {
		// forceGzip both adds the Accept-Encoding header and makes readResponse treat the raw body
		// as gzip data, so a plain body would fail to unzip.
		HttpResponse response = doGetResponse(context, maker, forceGzip, null);
		return readResponse(response, forceGzip);
	}

	/**
	 * Requests gzip content via the Accept-Encoding header.
	 */
	public static HttpResponse doGetResponse(Context context, String url)
			throws IOException, UserCancelException,
			STAuthorizationException, ServiceException,
			ResourceNotFoundException, BadHttpCodeException {
		// The cast picks the listener overload rather than the boolean one.
		return doGetResponse(context, url, (OnCancelListenner) null);
	}

	/**
	 * Requests gzip content via the Accept-Encoding header.
	 */
	public static HttpResponse doGetResponse(Context context, String url,
			OnCancelListenner listenner) throws IOException,
			UserCancelException, STAuthorizationException,
			ServiceException, ResourceNotFoundException,
			BadHttpCodeException {
		return doGetResponse(context, url, true, listenner);
	}

	public static HttpResponse doGetResponse(Context context,
			HttpURIMaker maker) throws UserCancelException,
			STAuthorizationException, ServiceException,
			ResourceNotFoundException, BadHttpCodeException,
			IOException {
		// Gzip header on, no listener.
		return doGetResponse(context, maker, true, null);
	}

	public static HttpResponse doGetResponse(Context context,
			HttpURIMaker maker, OnCancelListenner listenner)
			throws UserCancelException, STAuthorizationException,
			ServiceException, ResourceNotFoundException,
			BadHttpCodeException, IOException {
		return doGetResponse(context, maker, true, listenner);
	}

	public static HttpResponse doGetResponse(Context context, String url,
			boolean bAddGzipHeader) throws IOException,
			UserCancelException, STAuthorizationException,
			ServiceException, ResourceNotFoundException,
			BadHttpCodeException {
		return doGetResponse(context, url, bAddGzipHeader, null);
	}

	public static HttpResponse doGetResponse(Context context, String url,
			boolean bAddGzipHeader, OnCancelListenner listenner)
			throws IOException, UserCancelException,
			STAuthorizationException, ServiceException,
			ResourceNotFoundException, BadHttpCodeException {
		// This String-URL loop calls client.execute directly, so no maker headers, timeouts, 401
		// re-send or address reset apply; a 401 becomes STAuthorizationException at once.
		checkInitHttpClient(context);
		IOException exceptionInfo = null;
		for (int i = 0; i < RETRY_TIMES; ++i) {
			try {
				if (listenner != null && listenner.isCanceled()) {
					throw new UserCancelException();
				}

				// A fresh HttpGet is built on each attempt, so a previous aborted request is never
				// reused.
				HttpGet get = createHttpGet(url, bAddGzipHeader);
				if (listenner != null) {
					listenner.setHttpRequest(get);
				}
				Log.d(TAG, "execute get request, retry times:" + i + ",url:"
						+ Devices.replaceUST(get.getURI()));
				HttpResponse response = client.execute(get);
				return checkAndReturnResponse(response);
			} catch (IOException ex) {
				LogUtil.w(ex);
				Log.d(TAG, "doGetResponse," + i + ",exception");
				exceptionInfo = ex;
				if (i == RETRY_TIMES - 1) {
					throw ex;
				}
				Utility.sleepForMilliseconds(HTTP_REQUEST_INTERVAL_SLEEP_TIME);
			}
		}

		if (exceptionInfo != null) {
			throw exceptionInfo;
		} else {
			throw new IOException("Http get failed after retry.");
		}
	}

	public static HttpResponse doGetResponse(Context context,
			HttpURIMaker maker, boolean bAddGzipHeader,
			OnCancelListenner listenner) throws UserCancelException,
			STAuthorizationException, ServiceException,
			ResourceNotFoundException, BadHttpCodeException,
			IOException {
		checkInitHttpClient(context);
		IOException exceptionInfo = null;
		// Cancellation is checked before the request is built, so a canceled listener never sees
		// the new request.
		for (int i = 0; i < RETRY_TIMES; ++i) {
			try {
				if (listenner != null && listenner.isCanceled()) {
					throw new UserCancelException();
				}

				// maker.make() is called per attempt, so a token or address reset made during an
				// earlier attempt shapes the new URI.
				HttpGet get = createHttpGet(maker.make(), bAddGzipHeader);
				if (listenner != null) {
					listenner.setHttpRequest(get);
				}
				HttpResponse response = executeRequest(get, maker, 0,
						listenner);
				return checkAndReturnResponse(response);
			} catch (IOException ex) {
				LogUtil.w(ex);
				Log.d(TAG, "doGetResponse," + i + ",exception");
				exceptionInfo = ex;
				if (i == RETRY_TIMES - 1) {
					throw ex;
				}
				Utility.sleepForMilliseconds(HTTP_REQUEST_INTERVAL_SLEEP_TIME);
			}
		}

		if (exceptionInfo != null) {
			throw exceptionInfo;
		} else {
			throw new IOException("Http get failed after retry.");
		}
	}

	/**
	 * times counts nested re-sends, starting at 0. Each 401 or UnknownHostException recurses with
	 * times + 1 while times < 3, so one call can execute up to four times. Example: 401 at times
	 * 0, 1, 2 recurses to 1, 2, 3; at 3 the 401 response is returned unchanged and the caller maps
	 * it to STAuthorizationException.
	 */
	private static HttpResponse executeRequest(HttpRequestBase request,
			HttpURIMaker maker, int times, OnCancelListenner listenner)
			throws IOException, UserCancelException {
		try {
			// Headers and timeouts are reapplied on every call, including each recursive re-send
			// on the same request.
			maker.addRequestHeaders(request);

			HttpParams httpParams = request.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,
					maker.getConnectionTimeout());
			HttpConnectionParams.setSoTimeout(httpParams,
					maker.getSoTimeout());

			// for DEBUG
			Log.d(TAG,
					"execute request, url:" + Devices.replaceUST(request.getURI()));
			AndroidHttpClient httpClient;
			// The reference is copied under the lock so a concurrent release cannot null it
			// between the check and the execute.
			synchronized (BaseNetWorker.class) {
				httpClient = client;
			}
			if (httpClient == null) {
				throw new IOException("Http client released.");
			}
			HttpResponse response = httpClient.execute(request);
			// check 401: refresh the lpsust and retry
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
				Log.e(TAG, status + ", try to get a new lpsust");
				// A null listener counts as not canceled, so the re-send goes ahead.
				if (listenner == null || !listenner.isCanceled()) {
					if (times < RETRY_TIMES) {
						// The 401 body is read and its stream closed before the re-send, so the
						// previous response is fully consumed first.
						readAndPrintResponse(response);
						maker.resetLpsust();
						// The URI is rebuilt after resetLpsust so the re-sent request uses what
						// the maker now produces.
						request.setURI(maker.make());
						response = executeRequest(request, maker, times + 1,
								listenner);
					}
				} else {
					throw new UserCancelException();
				}
			}
			return response;
		} catch (UnknownHostException e) {
			if (times < RETRY_TIMES) {
				// After the third re-send the UnknownHostException propagates as an IOException,
				// which the calling loop treats as one failed attempt and may retry again.
				maker.resetAddress();
				request.setURI(maker.make());
				return executeRequest(request, maker, times + 1, listenner);
			} else {
				throw e;
			}
		}
	}

	private static HttpGet createHttpGet(String url, boolean bAddGzipHeader) {
		HttpGet get = new HttpGet(url);
		// The header is added only when asked for and the URL does not already carry the gzip
		// marker; a null URL simply gets no header.
		if (bAddGzipHeader == true && url != null
				&& url.indexOf(HTTP_PARAM_GZIP_TRUE) == -1) {
			get.setHeader("Accept-Encoding", "gzip");
		}
		return get;
	}

	private static HttpGet createHttpGet(URI uri, boolean bAddGzipHeader) {
		HttpGet get = new HttpGet(uri);
		// Same rule as the String version, comparing against the URI's text form.
		if (bAddGzipHeader == true && uri != null
				&& uri.toString().indexOf(HTTP_PARAM_GZIP_TRUE) == -1) {
			get.setHeader("Accept-Encoding", "gzip");
		}
		return get;
	}

	/**
	 * Only 200 passes; any other 2xx or a 3xx, such as 204 or 302, ends in BadHttpCodeException.
	 * Each error branch reads and closes the body before throwing. The order matters: 401/403 are
	 * checked first, then any code of 500 or more, then 404, and every remaining code falls
	 * through to the last branch.
	 */
	private static HttpResponse checkAndReturnResponse(HttpResponse response)
			throws IOException, STAuthorizationException,
			ServiceException, ResourceNotFoundException,
			BadHttpCodeException {
		StatusLine statusLine = response.getStatusLine();
		if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
			return response;
		} else if (statusLine.getStatusCode() == HttpStatus.SC_UNAUTHORIZED
				|| statusLine.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
			Log.e(TAG, "Http failed, unauthorized:401");

			readAndPrintResponse(response);
			throw new STAuthorizationException();
		} else if (statusLine.getStatusCode() >= HttpStatus.SC_INTERNAL_SERVER_ERROR) {
			Log.e(TAG,
					"Http failed, server error code:"
							+ statusLine.getStatusCode());

			// The server's error body becomes the ServiceException message, or "" if the entity
			// gives no stream.
			String output = readAndPrintResponse(response);

			throw new ServiceException(output);
		} else if (statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
			Log.e(TAG, "Http failed, server error code:404");

			readAndPrintResponse(response);

			throw new ResourceNotFoundException();
		} else {
			readAndPrintResponse(response);
			throw new BadHttpCodeException("Http failed, unknown error code:"
					+ statusLine.getStatusCode());
		}
	}

	private static String readAndPrintResponse(HttpResponse response)
			throws IOException {
		InputStream is = null;
		// Stays "" when the decoded stream is null, so callers always get a non-null string.
		String output = "";
		try {
			// read the body fully, then close the stream
			is = AndroidHttpClient.getUngzippedContent(response.getEntity());
			if (is != null) {
				output = StreamUtil.read(is);
				// for DEBUG, log the error
				Log.d(TAG, output);
			}
		} finally {
			StreamUtil.close(is);
		}
		return output;
	}

	private static String readResponse(HttpResponse response) throws IOException, BadHttpCodeException {
		// Plain reading: the body is decoded only if its Content-Encoding says so.
		return readResponse(response, false);
	}

	private static String readResponse(HttpResponse response, boolean isGzip)
			throws IOException, BadHttpCodeException {
		StatusLine statusLine = response.getStatusLine();
		InputStream inputStream = null;

		try {
			// The doPost paths already passed checkAndReturnResponse, so for them this is a second
			// guard that throws BadHttpCodeException on any non-200 code.
			if (statusLine.getStatusCode() != HttpStatus.SC_OK) // We don't
																// expect any
																// service code
																// except this
																// one
			{
				readAndPrintResponse(response);
				throw new BadHttpCodeException(
						"service errror, response code:"
								+ statusLine.getStatusCode());
			}

			if (isGzip) {
				// Raw content is taken here so the body is unzipped by GzipUtil instead of by
				// header-based decoding.
				inputStream = response.getEntity().getContent();
				return readFromGzipStream(inputStream);
			} else {
				inputStream = AndroidHttpClient.getUngzippedContent(response
						.getEntity());
				return StreamUtil.read(inputStream);
			}
		} finally {
			// Closes whichever stream was opened, and is skipped harmlessly when the status check
			// threw before any stream was taken.
			StreamUtil.close(inputStream);
		}
	}

	private static String readFromGzipStream(InputStream is) throws IOException {
		GZIPInputStream inputStream = null;

		try {
			// The whole body is read into memory, unzipped and then decoded as UTF-8 in one pass.
			byte[] realBytes = StreamUtil.readBytes(is);
			byte[] unzipBytes = GzipUtil.ungzip(realBytes);
			return new String(unzipBytes, HTTP.UTF_8);
		} finally {
			StreamUtil.close(inputStream);
			StreamUtil.close(is);
		}
	}
}
