/*
 * Builds BackupResult summaries from stored settings and filtered call-log queries made through
 * CalllogDaoImpl. Each summary records whether a backup was ever made and how many entries are
 * dated after the last manual or automatic backup time.
 */
package com.lenovo.leos.cloud.sync.calllog.dao;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.task.vo.BackupResult;

public class CallogMetadataManagerImpl implements CalllogMetadataManager {

    @Override
    public BackupResult checkBackup(Context context) {
        CalllogDaoImpl dao = new CalllogDaoImpl();
        BackupResult info = new BackupResult();

        info.backuped = SettingTools.readBoolean(context, "CHECK_CALLLOG_BACKED", false);
        
        // Defaults to 0 when no time is stored, so every filtered entry counts as new.
        long backTime = SettingTools.readLong(context, "CHECK_CALLLOG_LAST_BACKED_TIME", 0);

        String where = CallLog.Calls.DATE + ">?";
        String[] selectionArgs = new String[] {"" + backTime };
        Cursor cursor = dao.getCalllogCursor(context, where, selectionArgs, null);
        info.opAdd = cursor.getCount();
        // The manual check reports a changed time sum every time.
        info.newTimeSum = true;
        cursor.close();
        return info;
    }

    @Override
    public BackupResult checkAutoBackup(Context context) {
        CalllogDaoImpl dao = new CalllogDaoImpl();
        BackupResult info = new BackupResult();
        
        info.backuped = SettingTools.readBoolean(context, "CHECK_CALLLOG_BACKED", false);
        
        long backTime = SettingTools.readLong(context, "CHECK_CALLLOG_LAST_AUTO_BACKED_TIME", 0);
        
        String where = CallLog.Calls.DATE + ">?";
        String[] selectionArgs = new String[] { backTime + "" };
        Cursor cursor = dao.getCalllogCursor(context, where, selectionArgs, null);
        info.opAdd = cursor.getCount();
        cursor.close();
        
        String[] projection = new String[] {CallLog.Calls.DATE};
        cursor = dao.getCalllogCursor(context, projection, where, selectionArgs);
        if (cursor != null) {
            // The sum of the newer rows' dates acts as a change fingerprint. When it differs from
            // the stored sum, the new sum is saved and flagged; for example, stored 0 with rows
            // dated 100 and 200 saves 300.
            long timesum = 0;
            while(cursor.moveToNext()) {
                timesum += cursor.getLong(0);
            }
            if (timesum != SettingTools.readLong(context, "CHECK_CALLLOG_SUMTIME", 0)) {
                SettingTools.saveLong(context, "CHECK_CALLLOG_SUMTIME", timesum);
                info.newTimeSum = true;
            }
            cursor.close();
        }
        return info;
    }

}
