package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.localconfig.LocalConfigManager;
import com.lenovo.lps.reaper.sdk.message.MsgManager;
import com.lenovo.lps.reaper.sdk.util.PlusUtil;

/**
 * Keeps one upload message with MsgManager and, while online, queues sending it.
 */
public class MessageSaveTask implements Runnable {

    private LocalConfigManager localConfig;

    private String msgHead;

    private String msgBody;

    @Override
    public void run() {
        MsgManager.getInstance().saveMsg(localConfig.getApplicationContext(), msgHead, msgBody);
        if (PlusUtil.NetworkStatus.isOnline()) {
            MsgManager.getInstance().addMsgTask(localConfig);
        }
    }

    public void setLocalConfig(LocalConfigManager localConfig) {
        this.localConfig = localConfig;
    }

    public void setMsgHead(String msgHead) {
        this.msgHead = msgHead;
    }

    public void setMsgBody(String msgBody) {
        this.msgBody = msgBody;
    }
}
