/*
 * Turns finished-task result bundles into saved timestamps and usage events.
 * buildContactTaskMessage reads two bundles, a cloud side and a phone side, each holding a result
 * code and counts of added, updated, deleted and merged contacts. From them it assembles a summary
 * string, but it saves only the last contact auto-backup time and only when that summary has text;
 * the string is neither returned nor shown. buildNormalTaskMessage is called from
 * AutoBackupExecutor's normal listener and saves the SMS or call log timestamps when the result
 * code is 0.
 */
package com.lenovo.leos.cloud.sync.common.auto.backup;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.onekey.manager.builder.IMessageBuilder;
import com.lenovo.leos.cloud.sync.onekey.manager.builder.MessageBuilderFactory;
import com.lenovo.lps.cloud.sync.row.R;

public class AutoBackupMessageBuilder {
    public static void buildContactTaskMessage(Context context, Bundle backBundle, Bundle resBundle){
        ReaperUtil.trackUserAction("autoSyncContactFinish", "autobackup");
        // A result of 0 lets that bundle's counts be read. Bundle.getInt returns 0 for a missing
        // key, so a bundle without "result" is handled like a success.
        int backErrCode = backBundle.getInt("result");
        int resErrCode = resBundle.getInt("result");
        StringBuilder sb = new StringBuilder();
        if(backErrCode == 0){
        	int addcount = backBundle.getInt("countOfAdd");
        	int delcount = backBundle.getInt("countOfDel");
        	int upcount = backBundle.getInt("countOfUpdate");
        	int megphonecount = backBundle.getInt("countOfLocalMerge");
        	int megservercount = backBundle.getInt("countOfCloudMerge");
        	// The group counts are fixed at 0, so the sum below adds only the five contact counts.
        	int addgroupcount = 0;
        	int delgroupcount = 0;
        	int upgroupcount = 0;
            IMessageBuilder messageBuilder = MessageBuilderFactory.getMessageBuilder(context, 0, 1);
            // Example: add 2, delete 0, update 1 and no merges gives a sum of 3, so the cloud head
            // text followed by the builder's message for 2 added, 1 updated and 0 deleted is
            // appended.
            if((addcount + delcount + upcount + megphonecount + megservercount + addgroupcount + delgroupcount + upgroupcount)>0){
                // isSyncGroup is always false here, so the ", " separator below is never appended.
                boolean isSyncGroup = false;
                if((addcount + delcount + upcount)>0){
                    if(isSyncGroup){
                        sb.append(", ");
                    }
                    String head = context.getString(R.string.tip_contact_cloud);
                    // The arguments are passed in the order add, update, delete, which differs
                    // from the order the counts were read.
                    sb.append(messageBuilder.newOperationMessage(head, addcount, upcount, delcount));
                }
                if(megphonecount > 0){
                    // Each merge count is appended as a comma, the localized label and then the
                    // number.
                    sb.append("," + context.getString(R.string.tip_merg_contact_phone_2)).append(megphonecount);
                }
                if(megservercount > 0){
                    sb.append("," + context.getString(R.string.tip_merg_contact_cloud_2)).append(megservercount);
                }
            }
        }
        if(resErrCode == 0){
        	int addcount = resBundle.getInt("countOfAdd");
        	int delcount = resBundle.getInt("countOfDel");
        	int oupcount = resBundle.getInt("countOfUpdate");
        	int megphonecount = resBundle.getInt("countOfLocalMerge");
        	int megservercount = resBundle.getInt("countOfCloudMerge");
        	int addgroupcount = 0;
        	int delgroupcount = 0;
        	int upgroupcount = 0;
            if((addcount + delcount + oupcount + megphonecount + megservercount + addgroupcount + delgroupcount + upgroupcount)>0){
                // The ";" separator is added only if the cloud side already wrote more than one
                // character.
                if(sb.length() > 1){
                    sb.append(";");
                }
                boolean isSyncGroup = false;
                // The builder is chosen with third argument 2 for the phone side, against 1 for
                // the cloud side.
                IMessageBuilder messageBuilder = MessageBuilderFactory.getMessageBuilder(context, 0, 2);
                if((addcount + delcount + oupcount)>0){
                    if(isSyncGroup){
                        sb.append(", ");
                    }
                    String head = context.getString(R.string.tip_contact_phone);
                    sb.append(messageBuilder.newOperationMessage(head, addcount, oupcount, delcount));
                }
                if(megphonecount > 0){
                    sb.append("," + context.getString(R.string.tip_merg_contact_phone_2)).append(megphonecount);
                }
                if(megservercount > 0){
                    sb.append("," + context.getString(R.string.tip_merg_contact_cloud_2)).append(megservercount);
                }
            }
        }
        // If both results failed or every count was zero, sb stays empty and the last contact time
        // is left unchanged.
        if(sb.length() > 1){
            SettingTools.saveLong(context, "LAST_CONTACT_AUTO_BACKUP_TIME", System.currentTimeMillis());
        }
    }
    
    public static void buildNormalTaskMessage(Context context, Bundle data){
        // Only 1 (SMS) and 2 (call log) are handled. Any other id, or a non-zero result, saves
        // nothing.
        int taskModeId = data.getInt("taskModIntKey");
        int errCode = data.getInt("result");
        if(errCode == 0){
            if(taskModeId == 1){
                ReaperUtil.trackUserAction("autoBackupSmsFinish", "autobackup");
                SettingTools.saveLong(context, "LAST_SMS_AUTO_BACKUP_TIME", System.currentTimeMillis());
                SettingTools.saveLong(context, "CHECK_SMS_LAST_AUTO_BACKED_TIME",  System.currentTimeMillis());
            } else if(taskModeId == 2){
            	SettingTools.saveLong(context, "CHECK_CALLLOG_LAST_AUTO_BACKED_TIME",  System.currentTimeMillis());
                SettingTools.saveLong(context, "LAST_CALLLOG_AUTO_BACKUP_TIME", System.currentTimeMillis());
                ReaperUtil.trackUserAction("autoBackupCalllogFinish", "autobackup");
            }
        }
    }
}
