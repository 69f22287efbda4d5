/*
 * Holds the single automatic task as static state. init picks a TaskHolder by id and records a
 * type, start dispatches it as a backup or restore, and clearCurrentTask empties the slot.
 * AutoBackupExecutor refuses to start a second auto task while getCurrent is non-null, so each
 * finish listener must call clearCurrentTask.
 */
package com.lenovo.leos.cloud.sync.common.auto.backup;

import android.content.Context;

import com.lenovo.leos.cloud.sync.calllog.task.taskholder.CalllogTaskHolder;
import com.lenovo.leos.cloud.sync.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactSyncTaskHolder;
import com.lenovo.leos.cloud.sync.onekey.holder.OnekeyHolder;
import com.lenovo.leos.cloud.sync.smsv2.task.taskholder.SmsV2TaskHolder;

public class AutoTaskHoldersManager {
    private static TaskHolder currentTaskHolder;
    private static int currentTaskType;
    
    public static void init(int type, int id) {

        // Ids 0, 1, 2 and 5 map to the contact sync, SMS, call log and one-key holders. Any other
        // id leaves the slot null.
        switch(id){
            case 0:
                currentTaskHolder = getContactTaskHolder();
                
                break;
            case 1:
                currentTaskHolder = getSMSTaskHolder();
                
                break;
          

            case 2:
                currentTaskHolder = getCalllogTaskHolder();
                
                break;           
            
            case 5:
                currentTaskHolder = getOneKeyTaskHolder();
                
                break;
            default:
                currentTaskHolder = null;
        }
        
        // The type is recorded even when no holder was created.
        currentTaskType = type;
    }
    
    /**
     * params are forwarded unchanged to the holder. With no holder the call does nothing.
     */
    public static void start(Context context, Object...params) {
        if(currentTaskHolder != null) {
            // types 1 (backup) and 3 (contact sync) run as backup tasks
            if(currentTaskType == 1 || currentTaskType == 3) {
                currentTaskHolder.startBackupTask(context, params);
            } else {
                // Any other type, for example 2, starts the restore task of the same holder.
                currentTaskHolder.startRestoreTask(context, params);
            }
        }
    }
    
    public static TaskHolder getCurrent() {
        return currentTaskHolder;
    }
    
    /**
     * Drops the reference without cancelling the task.
     */
    public static void clearCurrentTask() {
        if(currentTaskHolder != null) {
            currentTaskHolder = null;
        }
    }

    /**
     * Cancels the task but keeps the holder in the slot until clearCurrentTask is called.
     */
    public static void cancelCurrentTask() {
        if(currentTaskHolder != null) {
            currentTaskHolder.cancelTask();
        }
    }



    private static TaskHolder getContactTaskHolder() {
        return new ContactSyncTaskHolder();
    }



    private static TaskHolder getOneKeyTaskHolder() {
        return new OnekeyHolder();
    }

    private static TaskHolder getSMSTaskHolder() {
        return new SmsV2TaskHolder();
    }
    


    private static TaskHolder getCalllogTaskHolder() {
        return new CalllogTaskHolder();
    }

}
