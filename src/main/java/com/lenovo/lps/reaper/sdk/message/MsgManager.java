package com.lenovo.lps.reaper.sdk.message;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.localconfig.LocalConfigManager;
import com.lenovo.lps.reaper.sdk.request.ReportManager;
import com.lenovo.lps.reaper.sdk.serverconfig.ServerConfigManager;
import com.lenovo.lps.reaper.sdk.task.TaskHandler;
import com.lenovo.lps.reaper.sdk.util.AnalyticsTrackerUtils;
import com.lenovo.lps.reaper.sdk.util.TLog;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Messages the app uploads (user feedback). They wait in MSG_FILE in the app's files folder, a
 * JSON array of {"head","body","time"} in the order they were added, until the server has kept
 * them; then they are removed and the listener is told.
 */
public final class MsgManager {

    private static final String TAG = "MsgManager";

    private static final String MSG_FILE = "analytics_msgs.json";

    private static final MsgManager msgManager = new MsgManager();

    private volatile OnMsgListener listener;

    private MsgManager() {
    }

    public static MsgManager getInstance() {
        return msgManager;
    }

    public void setOnAppMsgListener(OnMsgListener listener) {
        this.listener = listener;
    }

    public synchronized void saveMsg(Context context, String msgHead, String msgBody) {
        try {
            JSONArray msgs = readMsgs(context);
            msgs.put(new JSONObject().put("head", msgHead).put("body", msgBody)
                    .put("time", System.currentTimeMillis()));
            writeMsgs(context, msgs);
        } catch (Exception e) {
            TLog.e(TAG, "cannot save the message.", e);
        }
    }

    /**
     * Queues sending the waiting messages on the report thread, if there are any.
     */
    public void addMsgTask(final LocalConfigManager localConfig) {
        if (!localConfig.getApplicationContext().getFileStreamPath(MSG_FILE).exists()) {
            return;
        }
        TaskHandler.getInstance().addTask(TaskHandler.TASK_TYPE_EVENT_REPORT, new Runnable() {
            @Override
            public void run() {
                try {
                    sendMsgs(localConfig);
                } catch (Exception e) {
                    TLog.e(TAG, "cannot send the messages.", e);
                }
            }
        });
    }

    private void sendMsgs(LocalConfigManager localConfig) throws Exception {
        Context context = localConfig.getApplicationContext();
        JSONArray msgs;
        synchronized (this) {
            msgs = readMsgs(context);
        }
        if (msgs.length() == 0) {
            return;
        }
        String address = ServerConfigManager.getInstance().getReportUrl();
        if (address == null || !new ReportManager(localConfig).reportMessages(address, msgs)) {
            return;
        }
        synchronized (this) {
            // Messages saved meanwhile were appended after the ones just sent.
            JSONArray all = readMsgs(context);
            JSONArray rest = new JSONArray();
            for (int i = msgs.length(); i < all.length(); i++) {
                rest.put(all.get(i));
            }
            if (rest.length() == 0) {
                context.deleteFile(MSG_FILE);
            } else {
                writeMsgs(context, rest);
            }
        }
        OnMsgListener l = listener;
        if (l != null) {
            for (int i = 0; i < msgs.length(); i++) {
                JSONObject msg = msgs.getJSONObject(i);
                l.onMsgSent(msg.has("head") ? msg.getString("head") : null,
                        msg.has("body") ? msg.getString("body") : null);
            }
        }
    }

    private static JSONArray readMsgs(Context context) throws Exception {
        File file = context.getFileStreamPath(MSG_FILE);
        if (!file.exists()) {
            return new JSONArray();
        }
        return new JSONArray(new String(AnalyticsTrackerUtils.getBytesFromFile(file), "UTF-8"));
    }

    private static void writeMsgs(Context context, JSONArray msgs) throws Exception {
        FileOutputStream out = context.openFileOutput(MSG_FILE, Context.MODE_PRIVATE);
        try {
            out.write(msgs.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
