package com.lenovo.leos.cloud.lcp.common.util;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.lsf.lds.ServerAddressManager;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log. Every line goes to logcat; once init has run it is also kept in a file in the
 * app's files folder, which upload sends along with a user's feedback.
 */
public final class LogUtil {

    private static final String TAG = "LogUtil";
    private static final String LOG_FILE = "app.log";
    /** The file starts over once it grows past this size. */
    private static final long MAX_LOG_SIZE = 256 * 1024;

    /** Logs go to the feedback service, without a ticket, as feedback does. */
    private static final String FEEDBACK_SID = "rpms001";
    private static final String FEEDBACK_PATH = "feedback/api/submit";

    private static Context appContext;
    private static File logFile;

    private LogUtil() {
    }

    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
        logFile = new File(appContext.getFilesDir(), LOG_FILE);
    }

    public static void d(String msg) {
        log(Log.DEBUG, TAG, msg, null);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void i(String msg) {
        log(Log.INFO, TAG, msg, null);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void w(String msg) {
        log(Log.WARN, TAG, msg, null);
    }

    public static void w(Throwable t) {
        log(Log.WARN, TAG, null, t);
    }

    public static void e(String msg) {
        log(Log.ERROR, TAG, msg, null);
    }

    public static void e(Throwable t) {
        log(Log.ERROR, TAG, null, t);
    }

    private static void log(int priority, String tag, String msg, Throwable t) {
        StringBuilder text = new StringBuilder();
        if (msg != null) {
            text.append(msg);
        }
        if (t != null) {
            if (msg != null) {
                text.append('\n');
            }
            text.append(Log.getStackTraceString(t));
        }
        Log.println(priority, tag, text.toString());
        append(priority, tag, text.toString());
    }

    private static synchronized void append(int priority, String tag, String text) {
        if (logFile == null) {
            return;
        }
        Writer writer = null;
        try {
            boolean keep = logFile.length() < MAX_LOG_SIZE;
            writer = new FileWriter(logFile, keep);
            String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.write(time + " " + "VDIWE".charAt(priority - Log.VERBOSE) + "/" + tag + ": "
                    + text + "\n");
        } catch (IOException e) {
            Log.w(TAG, "Can't write the log file", e);
        } finally {
            IOUtil.close(writer);
        }
    }

    private static synchronized String readLog() throws IOException {
        if (logFile == null || !logFile.exists()) {
            return "";
        }
        FileInputStream in = new FileInputStream(logFile);
        try {
            return IOUtil.readText(in);
        } finally {
            in.close();
        }
    }

    /**
     * Sends the kept log with the user's text to the feedback service. Does nothing before init.
     *
     * @return true when the service took it
     */
    public static boolean upload(String version, String device, String userName, String text) {
        if (appContext == null) {
            return false;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("model", device);
            json.put("title", version);
            json.put("submitMail", userName);
            json.put("content", text + "\n\n" + readLog());
            String[] servers = ServerAddressManager.getServerAddresses(appContext, FEEDBACK_SID);
            if (servers == null) {
                return false;
            }
            String reply = new HttpRequestMachine().postForText(new BizURIRoller(servers, FEEDBACK_PATH),
                    json.toString());
            return new JSONObject(reply).optInt("result") == 1;
        } catch (Exception e) {
            Log.w(TAG, "Log upload failed", e);
            return false;
        }
    }
}
