/*
 * Watches contact data changes and, on a background polling thread, refreshes contact statistics
 * once the changes settle. onChange only records the time and raises two pending flags. The loop
 * in run checks them about once a second and calls StatisticsInfoDataSource to reload totals,
 * change counts and the bubble number. A change-count or bubble refresh is held back while a
 * contact sync task is in progress or the CONTACT_MODIFY_TASK_RUNNING setting is true, and its
 * flag stays raised until it runs.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl.ContactMetadataManagerImpl;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.auto.backup.AutoTaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactSyncTaskHolder;

public final class ContactObserver extends ContentObserver implements Runnable {
    /**
     * The pending flags and the last change time are written by onChange and read by the polling
     * thread, hence volatile.
     */
    private volatile boolean needLoadLocalNumber = false;
    private volatile boolean needLoadPrepareAndCombine = false;
    private volatile long timeOnChange = System.currentTimeMillis(); 
    private static ContactObserver instance = null;
    final Context mContext;
    private ContactObserver(Handler handler, Context context) {
        super(handler);
        mContext = context;
        // 设定默认值
        SettingTools.saveBoolean(mContext, "CONTACT_MODIFY_TASK_RUNNING", false);
        SettingTools.saveBoolean(mContext, "CONTACT_PROMPT_BUBBLE_ENABLE", true);
        // The polling thread starts from the constructor, which getInstance reaches only on its
        // first call.
        new Thread(this).start();
    }

    public void run() {

        while(true) {
            long curr = System.currentTimeMillis();
            try {
                StatisticsInfoDataSource oSSD = StatisticsInfoDataSource.getInstance(mContext);
                boolean bHasContactTask = hasContactSyncTaskRunning();
                // Waits 1500 ms after the last change unless a contact sync task is in progress.
                // Example: a change at t=0 is handled on the first pass after t=1.5 s, and further
                // changes push that back. While a task runs, the total is reloaded each pass but
                // the flag is kept, so the change count runs once the task ends.
                if (needLoadLocalNumber && (bHasContactTask || curr - timeOnChange > 1500)) {
                    
                    //更新联系人总数
                    if (AppInitWork.getInstance(mContext).isUiRuning()) {
                        oSSD.loadLocalContactNumber();
                    }                    
                    //更新联系人变化数，如果不是同步和自动同步任务中
                    if (!bHasContactTask && !SettingTools.readBoolean(mContext, "CONTACT_MODIFY_TASK_RUNNING", false)) {
                        needLoadLocalNumber = false;                      
                        oSSD.queryLocalChangeByVersion();
                    }
                }
                // The bubble refresh uses a longer 5000 ms settle time and runs only while the UI
                // flag is set; otherwise its flag stays raised for a later pass.
                if (needLoadPrepareAndCombine && (curr - timeOnChange > 5000) 
                        && AppInitWork.getInstance(mContext).isUiRuning()) {
                    //联系人观察者启动并且不在同步中
                    if (!bHasContactTask && !SettingTools.readBoolean(mContext, "CONTACT_MODIFY_TASK_RUNNING", false)) { 
                        //预览页氓泡
                        needLoadPrepareAndCombine = false;
                        oSSD.doLoadContactBubbleNumber(); 
                    }
                }
                Thread.sleep(1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * True when the current holder of either the foreground or the background task manager is a
     * ContactSyncTaskHolder in STATUS_PROGRESS.
     */
    private boolean hasContactSyncTaskRunning() {
        TaskHolder foregroudCurrentTask = TaskHoldersManager.getCurrent();
        TaskHolder backgroundCurrentTask = AutoTaskHoldersManager.getCurrent();
        boolean bForegroundContactTask = false;
        boolean bBackgroundContactTask = false;
        if (foregroudCurrentTask != null && foregroudCurrentTask instanceof ContactSyncTaskHolder ) {
            if (foregroudCurrentTask.getCurrentStatus().taskStatus == TaskStatus.STATUS_PROGRESS) {
                bForegroundContactTask = true;
            }
        }
        if (backgroundCurrentTask != null && backgroundCurrentTask instanceof ContactSyncTaskHolder) {
            if (backgroundCurrentTask.getCurrentStatus().taskStatus == TaskStatus.STATUS_PROGRESS) {
                bBackgroundContactTask = true;
            }
        }
        if (bForegroundContactTask || bBackgroundContactTask) {
            return true;
        }
        return false;
    }
    /**
     * The first call creates the observer and starts its thread; the handler and context of later
     * calls are ignored.
     */
    public static ContactObserver getInstance(Handler handler, Context context) { 
        if (instance != null) {
          return instance;
        } else {
          instance = new ContactObserver(handler,context);
          return instance;
        }  
    }
  /**
   * Besides raising both flags, this clears the latest-local-change value kept by
   * ContactMetadataManagerImpl.
   */
  @Override
  public void onChange(boolean selfChange) {
      timeOnChange = System.currentTimeMillis();
      needLoadLocalNumber = true;
      needLoadPrepareAndCombine = true;
      ContactMetadataManagerImpl.getInstance().resetLastestLocalChange();
       super.onChange(selfChange);
  }

}
