package com.lenovo.pilot;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * HTTP client of the object store. The first base URL serves buckets and objects, the second
 * logins; both are set once for the process. Each instance holds one login session, whose id
 * goes with every request as the Authorization header. A refused request throws StatusException
 * carrying the HTTP status; a network failure throws a plain IOException.
 */
public class OssManager {
	private static final int BUFFER_SIZE = 8 * 1024;
	private static final int TIMEOUT = 30 * 1000;

	private static String objectBaseUrl;
	private static String sessionBaseUrl;
	private static boolean reuseConnections = true;

	private String sessionId;

	/** An answer of the store other than 2xx. */
	static class StatusException extends IOException {
		private static final long serialVersionUID = 1L;
		private final int status;

		StatusException(int status, String message) {
			super("HTTP " + status + ": " + message);
			this.status = status;
		}

		int getStatus() {
			return status;
		}
	}

	public static synchronized void setBaseUrl(String objectUrl, String sessionUrl) {
		objectBaseUrl = withSlash(objectUrl);
		sessionBaseUrl = withSlash(sessionUrl);
	}

	static synchronized void setReuseConnections(boolean reuse) {
		reuseConnections = reuse;
	}

	public static String buildUrl(String bucketID, String keyID) {
		return objectBaseUrl + "v2/object/" + bucketID + "/" + keyID;
	}

	/**
	 * Login by user name and password; the store offers logins by ticket only.
	 */
	public void loginByNormal(String userName, String userPassword, String devKeyID, String devKey,
			String appID, String domainName, String groupName) throws IOException {
		throw new IOException("login by user name is not offered by the object store");
	}

	/**
	 * Opens a session with the user's ticket; idType names the realm the ticket was issued for.
	 * domainName and groupName are not sent.
	 */
	public void logintByLenovoId(String idType, String serverToken, String devKeyID, String devKey,
			String appID, String domainName, String groupName) throws IOException {
		if (sessionBaseUrl == null) {
			throw new IOException("object store address not set");
		}
		String url = sessionBaseUrl + "v2/session?lpsust=" + encode(serverToken) + "&app_id=" + encode(appID)
				+ "&key_id=" + encode(devKeyID) + "&key=" + encode(devKey) + "&realm=" + encode(idType);
		HttpURLConnection conn = open(url, "POST", false);
		conn.setDoOutput(true);
		conn.setFixedLengthStreamingMode(0);
		try {
			sessionId = json(readText(conn)).getString("session_id");
		} catch (JSONException e) {
			throw new IOException("bad login answer", e);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Creates an object in the bucket under keyID (a new key when null) and answers its
	 * description: bucket_name, key, location, ... . param is not sent.
	 */
	public Map<String, String> createObject(String bucketID, String keyID, Object param) throws IOException {
		String url = objectBaseUrl + "v2/bucket/" + bucketID + (keyID == null ? "" : "?key=" + encode(keyID));
		HttpURLConnection conn = open(url, "POST", true);
		conn.setDoOutput(true);
		conn.setFixedLengthStreamingMode(0);
		try {
			return toMap(readText(conn));
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Writes the whole object in one request and commits it.
	 */
	public void writeObject(String url, String contentType, InputStream in, long size,
			OssManagerListener listener, Object userData, Object otherInfo) throws IOException {
		boolean callback = otherInfo instanceof CallbackData;
		put(url, contentType, in, size, 0, true, partNumber(otherInfo), callback, listener, userData);
	}

	/**
	 * Writes len bytes at offset of the object, uncommitted. The part number of the chunk comes
	 * from the callback data's "partnumber" entry.
	 */
	public void writeObjectByChunk(String url, String contentType, InputStream in, long len, long offset,
			OssManagerListener listener, Object userData, Object otherInfo) throws IOException {
		put(url, contentType, in, len, offset, false, partNumber(otherInfo), false, listener, userData);
	}

	/**
	 * Commits the chunks written so far; the object's size is the end of the highest chunk.
	 */
	public void commitObjectByChunk(String url, String contentType, CallbackData cbData) throws IOException {
		put(url, contentType, null, 0, 0, true, null, cbData != null, null, null);
	}

	public void readObject(String url, OutputStream out, long size, Object param,
			OssManagerListener listener, Object userData) throws IOException {
		get(url, out, -1, size, listener, userData);
	}

	public void readObjectByChunk(String url, OutputStream out, long offset, long len, Object param,
			OssManagerListener listener, Object userData) throws IOException {
		get(url, out, offset, len, listener, userData);
	}

	/**
	 * The object's description; every value is a string (size in bytes, committed "true"/"false").
	 */
	public Map<String, String> getObjectInfo(String url) throws IOException {
		HttpURLConnection conn = open(url + (url.indexOf('?') < 0 ? "?" : "&") + "op=info", "GET", true);
		try {
			return toMap(readText(conn));
		} finally {
			conn.disconnect();
		}
	}

	public void deleteObject(String url, CallbackData cbData) throws IOException {
		HttpURLConnection conn = open(url, "DELETE", true);
		try {
			readText(conn);
		} finally {
			conn.disconnect();
		}
	}

	public byte[] getObjectThumbnail(String url, Map<String, String> param) throws IOException {
		throw new IOException("thumbnails are not offered by the object store");
	}

	public String createObjectPublicLink(String url, Object param, Object userParam) throws IOException {
		throw new IOException("public links are not offered by the object store");
	}

	public void deleteObjectPublicLink(String url, Object param) throws IOException {
		throw new IOException("public links are not offered by the object store");
	}

	private static String partNumber(Object otherInfo) {
		if (otherInfo instanceof CallbackData) {
			Map<String, String> headers = ((CallbackData) otherInfo).getHeaderData();
			return headers == null ? null : headers.get("partnumber");
		}
		return null;
	}

	private void put(String url, String contentType, InputStream in, long len, long offset, boolean commit,
			String partNumber, boolean callback, OssManagerListener listener, Object userData) throws IOException {
		HttpURLConnection conn = open(url, "PUT", true);
		if (contentType != null && contentType.length() > 0) {
			conn.setRequestProperty("Content-Type", contentType);
		}
		if (in != null && len > 0) {
			conn.setRequestProperty("X-Lenovows-Range", offset + "-" + (offset + len - 1));
		}
		conn.setRequestProperty("X-Lenovows-Commit", String.valueOf(commit));
		if (partNumber != null) {
			conn.setRequestProperty("X-Lenovows-Part-Number", partNumber);
		}
		if (callback && commit) {
			conn.setRequestProperty("X-Lenovows-OSS-Callback-Enabled", "true");
		}
		conn.setDoOutput(true);
		long body = in == null ? 0 : len;
		conn.setFixedLengthStreamingMode((int) body);
		try {
			OutputStream out = conn.getOutputStream();
			try {
				copy(in, out, body, listener, userData);
			} finally {
				out.close();
			}
			readText(conn);
		} finally {
			conn.disconnect();
		}
	}

	private void get(String url, OutputStream out, long offset, long len, OssManagerListener listener,
			Object userData) throws IOException {
		HttpURLConnection conn = open(url, "GET", true);
		if (offset >= 0) {
			conn.setRequestProperty("X-Lenovows-Range", offset + "-" + (offset + len - 1));
		}
		try {
			check(conn);
			InputStream in = conn.getInputStream();
			try {
				long copied = copy(in, out, len, listener, userData);
				if (copied < len) {
					throw new IOException("object ended after " + copied + " of " + len + " bytes");
				}
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Copies up to len bytes, reporting progress to the listener no more often than its interval
	 * (milliseconds) and once at the end; a listener answering false stops the transfer.
	 */
	private static long copy(InputStream in, OutputStream out, long len, OssManagerListener listener,
			Object userData) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long done = 0;
		long lastReport = 0;
		while (in != null && done < len) {
			int n = in.read(buffer, 0, (int) Math.min(buffer.length, len - done));
			if (n == -1) {
				break;
			}
			out.write(buffer, 0, n);
			done += n;
			if (listener != null) {
				long now = System.currentTimeMillis();
				if (done == len || now - lastReport >= listener.getProgressInterval()) {
					lastReport = now;
					if (!listener.onProgress(done, len, userData)) {
						throw new IOException("transfer stopped by the listener");
					}
				}
			}
		}
		return done;
	}

	private HttpURLConnection open(String url, String method, boolean withSession) throws IOException {
		if (withSession && sessionId == null) {
			throw new StatusException(401, "not logged in");
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setUseCaches(false);
		if (!reuseConnections) {
			conn.setRequestProperty("Connection", "close");
		}
		if (withSession) {
			conn.setRequestProperty("Authorization", sessionId);
		}
		return conn;
	}

	private static void check(HttpURLConnection conn) throws IOException {
		int status = conn.getResponseCode();
		if (status < 200 || status > 299) {
			InputStream err = conn.getErrorStream();
			String message = err == null ? "" : new String(readAll(err), "UTF-8");
			throw new StatusException(status, message);
		}
	}

	private static String readText(HttpURLConnection conn) throws IOException {
		check(conn);
		InputStream in = conn.getInputStream();
		try {
			return new String(readAll(in), "UTF-8");
		} finally {
			in.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static JSONObject json(String text) throws IOException {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			throw new IOException("the object store answered no JSON object", e);
		}
	}

	private static Map<String, String> toMap(String text) throws IOException {
		JSONObject json = json(text);
		Map<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, json.optString(key));
		}
		return map;
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}

	private static String withSlash(String url) {
		return url == null || url.endsWith("/") ? url : url + "/";
	}
}
