/*
 * Counts messages newer than the last recorded backup time, reading saved settings through
 * SettingTools and querying through SmsDaoImpl. checkBackup always sets newTimeSum.
 * checkAutoBackup sets it only when the sum of message dates after the last automatic backup
 * differs from the stored sum, and then saves the new sum.
 */
package com.lenovo.leos.cloud.sync.sms.manager.impl;

import android.content.Context;
import android.database.Cursor;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.task.vo.BackupResult;
import com.lenovo.leos.cloud.sync.sms.dao.SmsDaoImpl;
import com.lenovo.leos.cloud.sync.sms.manager.SmsMetadataManager;

public class SmsMetadataManagerImpl implements SmsMetadataManager {

	@Override
	public BackupResult checkBackup(Context context) {
		SmsDaoImpl smsDaoImpl = new SmsDaoImpl();
		BackupResult info = new BackupResult();
		// 搜索备份
        info.backuped = SettingTools.readBoolean(context, "CHECK_SMS_BACKED", false);
        // With no saved time, the default of 0 makes the date>0 filter count every message that
        // has a positive date.
        long backTime = SettingTools.readLong(context, "CHECK_SMS_LAST_BACKED_TIME", 0);
		String where = "date>?";
		String[] whereParams = new String[] { backTime + "" };
		Cursor cursor = smsDaoImpl.getSmsCursor(context, where, whereParams, null);
		// 将数据库查出来的数据整合  
        info.opAdd = cursor.getCount();
        info.newTimeSum = true;
		cursor.close();
		return info;
	}

	@Override
	public BackupResult checkAutoBackup(Context context) {
		SmsDaoImpl smsDaoImpl = new SmsDaoImpl();
		BackupResult info = new BackupResult();
		// 搜索备份
        info.backuped = SettingTools.readBoolean(context, "CHECK_SMS_BACKED", false);
		long backTime = SettingTools.readLong(context, "CHECK_SMS_LAST_AUTO_BACKED_TIME", 0);
		String where = "date>?";
		String[] whereParams = new String[] { backTime + "" };
		Cursor cursor = smsDaoImpl.getSmsCursor(context, where, whereParams, null);
		info.opAdd = cursor.getCount();
		cursor.close();
		
		//判断短信时间戳的变化
		String[] str = new String[] { "sum(date) From sms where date>" +backTime+"--" };
        cursor = smsDaoImpl.getAutobackupCheckCursor(context, str);
        if (cursor != null) {
            long sum = 0;
            // Keeps the first column of the last row; with no rows, sum stays 0.
            while (cursor.moveToNext()) {
                sum = cursor.getLong(0);
            }
            long oldsum = SettingTools.readLong(context, "CHECK_SMS_SUMTIME", 0);
            // Saving the new sum means the next check flags a change only if the dates move again.
            // For example, a stored 0 and a new sum of 5000 set newTimeSum and store 5000.
            if (sum != oldsum) {
                SettingTools.saveLong(context, "CHECK_SMS_SUMTIME", sum);
                info.newTimeSum = true;
            }
            cursor.close();
        }
		return info;
	}
	
}
