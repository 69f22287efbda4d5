/*
 * Keeps a process-wide list of banned URL strings with no duplicates, and persists it to the app's
 * private storage as one URL per line. Adding, removing, saving and loading all synchronize on the
 * class. Loading adds to the current entries instead of replacing them, and skips blank lines.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Http资源ban选项类
 */
public class LcpHttpOptions {

    /**
     * Name of the file in the app's private files directory.
     */
    private static final String BAN_LIST_FILE = "banListFile";

    private static final List<String> URL_BAN_LIST =
            Collections.synchronizedList(new ArrayList<String>());

    /**
     * Removes every entry equal to url, not just the first one.
     */
    public static synchronized void removeBanUri(String url) {
        for (Iterator<String> it = URL_BAN_LIST.iterator(); it.hasNext();) {
            String item = it.next();
            if (item.equals(url)) {
                it.remove();
            }
        }
    }

    /**
     * The contains check and the add happen under the class lock, so concurrent callers cannot
     * insert the same URL twice.
     */
    public static synchronized void addBanUri(String url) {
        if (!URL_BAN_LIST.contains(url)) {
            URL_BAN_LIST.add(url);
        }
    }

    /**
     * Returns the live synchronized list, not a copy; callers that iterate it must hold the list's
     * own lock, as Collections.synchronizedList requires.
     */
    public static List<String> getBanList() {
        return URL_BAN_LIST;
    }

    public static synchronized void saveBanListToFile(Context context) {

        OutputStreamWriter osw = null;
        BufferedWriter bw = null;

        try {
            // MODE_PRIVATE overwrites the file on every save. An empty list leaves an empty file.
            FileOutputStream fos = context.openFileOutput(BAN_LIST_FILE, Context.MODE_PRIVATE);
            osw = new OutputStreamWriter(fos);
            bw = new BufferedWriter(osw);

            if (URL_BAN_LIST.size() > 0) {
                for (String url : URL_BAN_LIST) {
                    bw.write(url);
                    bw.newLine();
                }
            } else {
                bw.write("");
            }
            bw.flush();

        } catch (Exception e) {
            LogUtil.w(e);
        } finally {

            // Closing the BufferedWriter also closes the writer and file stream it wraps.
            IOUtil.close(bw);

        }
    }

    /**
     * A missing file, for example before the first save, raises FileNotFoundException, which is
     * logged, and the list is left unchanged.
     */
    public static synchronized void getBanListFormFile(Context context) {

        InputStreamReader isReader = null;
        BufferedReader br = null;

        try {
            FileInputStream fis = context.openFileInput(BAN_LIST_FILE);

            isReader = new InputStreamReader(fis);

            br = new BufferedReader(isReader);

            String url = null;
            while ((url = br.readLine()) != null) {
                if (!TextUtils.isEmpty(url)) {
                    // Going through addBanUri drops duplicates; calling it is fine here because
                    // the class lock is re-entrant.
                    addBanUri(url);
                }
            }
        } catch (Exception e) {
            LogUtil.w(e);
        } finally {

            IOUtil.close(br);

        }
    }
}
