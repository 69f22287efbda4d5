/*
 * Reports one statistics event per one-key run through ReaperUtil. It first sets two parameters:
 * the user name and a comma list of category codes. It then tracks the event under "PCMOnekey"
 * with a backup or restore action, a result code and the elapsed time. The private helpers only
 * map their inputs to the strings this event needs.
 */
package com.lenovo.leos.cloud.sync.onekey.manager.log;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.onekey.manager.TaskManager;
import com.lenovo.leos.cloud.sync.onekey.manager.vo.TaskInfo;

import java.util.Map;
import java.util.Set;

/**
 * 一键备份reaper统计收集
 */
public class OnekeyReaperLogger {
    
    public static void trackEvent(Context context, int operate, Map<String, TaskInfo> taskInfoMap,  boolean result, int timeCost) {
        
        //设置参数
        ReaperUtil.setParam(1, "userName", Utility.getUserName(context));
        ReaperUtil.setParam(2, "checkItems", parseCheckItems(taskInfoMap));
        
        String Action = parseUserAction(operate);
        ReaperUtil.trackEvent("PCMOnekey", Action, parseResult(result), timeCost);
    }
    
    private static String parseResult(boolean result) {
        // Success maps to "0". Every failure, a cancelled run included, maps to "2".
        return result ? String.valueOf(0) : String.valueOf(2);
    }
    
    /** 解析备份或恢复哪个大类 */
    private static String parseCheckItems(Map<String, TaskInfo> taskInfoMap) {
        StringBuilder builder = new StringBuilder();
        Set<String> categorys = taskInfoMap.keySet(); //获取备份的大类
        // Known keys map to codes 1 to 5 in the map's iteration order; any other key, such as
        // "mms", adds nothing. For example, the keys contact and photo give "1,4", or "4,1" if the
        // map yields photo first.
        for (String category : categorys) {
            if("contact".equals(category)) {
                builder.append(1).append(",");
            }
            if("sms".equals(category)) {
                builder.append(2).append(",");
            }
            if("calllog".equals(category)) {
                builder.append(3).append(",");
            }
            if("photo".equals(category)) {
                builder.append(4).append(",");
            }
            if("app".equals(category)) {
                builder.append(5).append(",");
            }
        }
        
        // Removes the trailing comma. When no known category is present, the result is the empty
        // string.
        if (builder.length() > 1) {
            return builder.substring(0, builder.length() - 1);
        }
        return "";
    }
    
    /** 解析是备份还是恢复 */
    private static String parseUserAction(int operate) {
        // Any type other than TASK_TYPE_BACKUP is reported as a restore.
        return TaskManager.TASK_TYPE_BACKUP == operate ? "OKB" : "OKR";
    }

}
