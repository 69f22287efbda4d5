/*
 * Static helpers used by the tracker's tasks. They run shell commands and filter their output,
 * probe an HTTP status code and resolve host names to dotted addresses. They also URL-encode and
 * sanitize strings, deflate byte arrays, and read or write files under the external storage root.
 * Most helpers log and swallow failures and return a fallback value (an exception message, -1, an
 * empty string, null), so callers see no exception. getBytesFromFile is the exception: it throws
 * IOException.
 */
package com.lenovo.lps.reaper.sdk.util;

import android.os.Environment;

import com.lenovo.lps.reaper.sdk.serverconfig.ServerConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.zip.Deflater;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public final class AnalyticsTrackerUtils {
    private static final String TAG = AnalyticsTrackerUtils.class.getName();

    /**
     * Returns the command's stdout lines whose lowercased text contains filterStr, joined by
     * newlines; filterStr must be lowercase to match. E.g. filter "dns" keeps "[net.dns1]: [x]".
     * On failure, the exception message (possibly null) is returned instead.
     */
    public static String execCommand(String command, String filterStr) {
        Process process = null;
        InputStream in = null;
        LineNumberReader lnReader = null;
        String txt = null;
        try {
            StringBuilder result = new StringBuilder();
            process = Runtime.getRuntime().exec(command);
            in = process.getInputStream();
            lnReader = new LineNumberReader(new InputStreamReader(in));
            String line = null;
            int i = 0;
            while ((line = lnReader.readLine()) != null) {
                if (line.toLowerCase().indexOf(filterStr) != -1) {
                    // i counts kept lines, so newlines go only between matches and never lead.
                    if (i > 0)
                        result.append("\n");
                    result.append(line);
                    i++;
                }
            }
            txt = result.toString();
        } catch (Exception e) {
            TLog.e(TAG, "", e);
            txt = e.getMessage();
        } finally {
            // Closing the reader and destroying the process releases the child process even when
            // reading failed.
            try {
                if (lnReader != null)
                    lnReader.close();
                if (in != null)
                    in.close();
                if (process != null)
                    process.destroy();
            } catch (Exception e) {
            }
        }
        return txt;
    }

    public static String execCommand(String command) {
        // An empty filter keeps every line, because indexOf("") is always 0.
        return execCommand(command, "");
    }

    /**
     * Returns the GET status code, or -1 for null input or any exception (bad URI, timeout,
     * unreachable host).
     */
    public static int getHttpResponseCode(String httpUri) {
        int ret = -1;

        if (httpUri == null || httpUri.length() == -1) {
            return ret;
        }

        if (!httpUri.startsWith("http")) {
            httpUri = "http://" + httpUri;
        }

        DefaultHttpClient httpclient = new DefaultHttpClient();

        try {
            HttpGet httpGet = new HttpGet(httpUri);
            HttpParams httpParams = new BasicHttpParams();
            // Only the socket (read) timeout comes from server config; the connect timeout keeps
            // the client default.
            httpParams.setParameter("http.socket.timeout", ServerConfigManager
                    .getInstance().getHttpTimeoutMillis());
            httpGet.setParams(httpParams);
            HttpResponse response = httpclient.execute(httpGet);
            ret = response.getStatusLine().getStatusCode();
        } catch (Exception e) {
            TLog.e(TAG, "", e);
        } finally {
            // Shutting down the connection manager frees the client's connections whether or not
            // the request succeeded.
            httpclient.getConnectionManager().shutdown();
        }
        return ret;
    }

    /**
     * Joins all resolved addresses with commas, each byte printed in decimal and separated by
     * dots. Resolution failure yields whatever was built so far, normally "".
     */
    public static String domainResolve(String domain) {
        StringBuilder ret = new StringBuilder();
        try {
            InetAddress[] ias = InetAddress.getAllByName(domain);
            for (int i = 0, index = 0; i < ias.length; i++, index++) {
                if (index > 0) {
                    ret.append(",");
                }
                byte[] addresses = ias[i].getAddress();
                for (int j = 0, dex = 0; j < addresses.length; j++, dex++) {
                    if (dex > 0) {
                        ret.append(".");
                    }
                    // Masking turns the signed byte -64 into 192; IPv6 results print as sixteen
                    // dotted numbers.
                    ret.append(addresses[j] & 0xFF);
                }
            }
        } catch (Exception e) {
            TLog.e(TAG, "", e);
        }
        return ret.toString();
    }

    /**
     * Encode by URLEncoder.encode
     *
     * @param str string to be encoded
     * @return encoded string
     */
    public static String encode(String str) {
        try {
            if (str != null) {
                str = URLEncoder.encode(str, "UTF-8");
                // URLEncoder writes a space as '+', so this gives "%20"; a literal '+' was already
                // encoded as "%2B" and is unaffected.
                return str.replace("+", "%20");
            } else {
                return "";
            }
        } catch (UnsupportedEncodingException e) {
            TLog.e(TAG, "exception when encode, str is: " + str);
            return str;
        }
    }

    public static String replaceInvalidCharacter(String str) {
        try {
            return str.replaceAll("[^0-9a-zA-Z /():,;*+=_.-]", "?");
        } catch (Exception e) {
            TLog.e(TAG, "exception when replace, str is: " + str);
        }
        return str;
    }

    /**
     * Compress Data
     *
     * @param data original data
     * @return compressed data
     */
    public static final byte[] compress(byte[] data) {
        byte[] output = new byte[0];

        // Null in gives null out; empty in gives a new empty array, without creating a Deflater.
        if (data == null)
            return null;

        if (data.length == 0)
            return new byte[0];

        // The default Deflater writes zlib-wrapped output (header and checksum), not raw deflate.
        Deflater compresser = new Deflater();
        compresser.setLevel(Deflater.BEST_COMPRESSION);

        compresser.setInput(data);
        compresser.finish();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
        byte[] buf = new byte[1024];
        // Drains output in 1 KB chunks until the finished input is fully compressed.
        while (!compresser.finished()) {
            int i = compresser.deflate(buf);
            bos.write(buf, 0, i);
        }

        try {
            bos.close();
        } catch (IOException e) {
            TLog.e(TAG, "exception when close output stream. " + e.getMessage());
        }

        // end releases the Deflater's native memory; it must come after the last deflate call.
        compresser.end();

        output = bos.toByteArray();

        return output;
    }

    /**
     * Nothing is written for null or empty content or when storage is not mounted. filePath is
     * appended to the storage root, so it needs a leading '/'.
     */
    public static void writeSDCard(String filePath, String content) {
        if (content != null && content.length() != 0) {
            String sDStateString = Environment.getExternalStorageState();
            TLog.i(TAG, "sDStateString: " + sDStateString);
            if (sDStateString.equals(Environment.MEDIA_MOUNTED)) {
                File file = null;
                FileOutputStream fOut = null;
                try {
                    file = new File(Environment.getExternalStorageDirectory()
                            .getAbsolutePath() + filePath);
                    TLog.i(TAG, "sdcard file path: " + file.getAbsolutePath());
                    if (!file.getParentFile().exists()) {
                        // mkdir creates only the last missing directory level; deeper missing
                        // parents make file creation fail.
                        file.getParentFile().mkdir();
                    }
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    if (!file.exists()) {
                        TLog.e(TAG, "fail to create file on sd card.");
                        return;
                    }
                    // Opened without append, so any existing content is replaced; bytes use the
                    // platform default charset.
                    fOut = new FileOutputStream(file);
                    fOut.write(content.getBytes());
                    fOut.flush();
                } catch (Exception e) {
                    TLog.e(TAG, "", e);
                } finally {
                    if (fOut != null) {
                        try {
                            fOut.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when storage is unmounted, the file is missing, or reading fails.
     */
    public static byte[] readSDCardFileContent(String filePath) {
        String sDStateString = Environment.getExternalStorageState();
        TLog.i(TAG, "sDStateString: " + sDStateString);
        byte[] file_bytes = null;
        if (sDStateString.equals(Environment.MEDIA_MOUNTED)) {
            try {
                File file = new File(Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + filePath);
                if (file.exists()) {
                    file_bytes = getBytesFromFile(file);
                }
            } catch (Exception e) {
                TLog.e(TAG, "", e);
            }
        }
        return file_bytes;
    }

    public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);

        long length = file.length();
        // The buffer is sized from the reported file length, cast to int.
        byte[] bytes = new byte[(int) length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        // read may return fewer bytes than asked, so the loop advances offset until the buffer is
        // full or the stream ends (-1).
        while (offset < bytes.length
                && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file "
                    + file.getName());
        }

        // Close the input stream
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
            }
        }
        return bytes;
    }

}
