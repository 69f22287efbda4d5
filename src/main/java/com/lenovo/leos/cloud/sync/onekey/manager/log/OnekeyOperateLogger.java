/*
 * Turns the per-category results of a finished one-key backup or restore into a UserLog and passes
 * it to OperateLogTools for saving. saveOperateLog is the entry point. buildUserLog walks the task
 * map once and collects four things: an overall success flag, a cancel flag, the summed realFlow
 * values and a localized message string per category. It then composes the status text from those
 * values. Building the log also fires the statistics event through OnekeyReaperLogger, so each
 * saved log is paired with one tracked event.
 */
package com.lenovo.leos.cloud.sync.onekey.manager.log;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools;
import com.lenovo.leos.cloud.sync.onekey.manager.TaskManager;
import com.lenovo.leos.cloud.sync.onekey.manager.vo.TaskInfo;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.Map;

public class OnekeyOperateLogger {
    
    /**
     * 保存一键备份日志
     * @param context
     * @param type
     * @param taskInfoMap
     * @param spendTime 耗时
     */
    public static void saveOperateLog(Context context, int type, Map<String, TaskInfo> taskInfoMap, int spendTime) {
        
        // spendTime reaches only the statistics event as its elapsed time; the saved log itself
        // does not record it.
        UserLog log = buildUserLog(context, type, taskInfoMap, spendTime);
        
        OperateLogTools.save(context, log);
    }
    
    private static UserLog buildUserLog(Context context, int type, Map<String, TaskInfo> taskInfoMap, int timeCost) {
        UserLog userLog = new UserLog();
        
        StringBuilder builder = new StringBuilder();
        // success starts true and is cleared by any task whose result is not 0, 110 or 100. An
        // empty map therefore counts as success, with zero flow and an empty operate text.
        boolean success = true;
        boolean cancel = false;
        long totalFlow = 0;
        for(Map.Entry<String, TaskInfo> entry : taskInfoMap.entrySet()) {
            
            String category = entry.getKey();
            TaskInfo taskInfo = entry.getValue();
            
            Bundle bundle = taskInfo.finishBundle;
            // Bundle.getInt returns 0 when the key is absent, so a task whose bundle lacks
            // "result" counts as a success.
            int result = bundle.getInt("result");
            if(0 != result 
                    && 110 != result
                    && 100 != result) {
                success = false;
            }
            
            // Result 1 is the only code that marks the run as cancelled. Because 1 is outside the
            // success set, it also clears success.
            if(1 == result) {
                cancel = true;
            }
            
            totalFlow += taskInfo.finishBundle.getLong("realFlow");
            // A category with no matching branch gets no localized prefix; only its message and
            // separator are appended.
            if("contact".equals(category)) {
                builder.append(context.getString(R.string.onekey_module_contact));
            } else if("sms".equals(category)) {
                builder.append(context.getString(R.string.onekey_module_sms));
            } else if("calllog".equals(category)) {
                builder.append(context.getString(R.string.onekey_module_calllog));
            } else if("photo".equals(category)) {
                builder.append(context.getString(R.string.onekey_module_photo));
            }else if("app".equals(category)) {
                builder.append(context.getString(R.string.onekey_module_app));
            }else if("mms".equals(category)){
                builder.append(context.getString(R.string.onekey_module_mms));
            }
            builder.append(taskInfo.message).append(";");
        }
        
        // Drops the trailing ';' of the last entry. For example, "Contacts ok;SMS ok;" becomes
        // "Contacts ok;SMS ok".
        if(builder.length() > 1) {
            builder.deleteCharAt(builder.length() -1);
        }
        
        StringBuilder status = new StringBuilder();
        if(TaskManager.TASK_TYPE_BACKUP == type) {
            status.append(context.getString(R.string.onekey_operate_name_backup));
        } else {
            status.append(context.getString(R.string.onekey_operate_name_restore));
        }
            
        if(success) {
            status.append(context.getString(R.string.result_success));
        } else {
            // On cancellation, the flow is zeroed and the operate text is replaced by the
            // no-change string, discarding the per-category messages. A failure without a cancel
            // keeps both and appends no result word to the status.
            if(cancel){
                status.append(context.getString(R.string.result_cancel));
                totalFlow = 0;
                builder = new StringBuilder(context.getString(R.string.result_nochange));
            }
        }
        userLog.setSuccess(success);
        userLog.setFlux(Devices.toLargeUnit(totalFlow, 2));
        userLog.setOperate(builder.toString());
        userLog.setStatusDescription(status.toString());
        
        /** 一键备份统计 */
        OnekeyReaperLogger.trackEvent(context, type, taskInfoMap, success, timeCost);
                
        return userLog;
    }

}
