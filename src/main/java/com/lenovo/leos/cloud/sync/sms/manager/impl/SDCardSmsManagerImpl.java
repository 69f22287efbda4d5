/*
 * Supplies the shared manager for SD card backup and restore, building SmsSDcardBackupTask and
 * SmsSDcardRestoreTask objects. getInstance stores a time and a file name in static fields before
 * returning the singleton. The getters read those fields only when hasNewTask allows a new task,
 * so an unfinished task keeps the values from the call that created it. The start methods that
 * take flags and conversations are not supported here.
 */
package com.lenovo.leos.cloud.sync.sms.manager.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.sms.manager.SmsManager;
import com.lenovo.leos.cloud.sync.sms.task.SmsSDcardBackupTask;
import com.lenovo.leos.cloud.sync.sms.task.SmsSDcardRestoreTask;
import com.lenovo.leos.cloud.sync.sms.task.SmsTaskAdapter;

import java.util.List;

public final class SDCardSmsManagerImpl extends SmsManager{
	
	private static final SmsManager smsManager = new SDCardSmsManagerImpl();
	/**
	 * Shared by every caller of getInstance, so the last call wins; fileName stays null until the
	 * first call.
	 */
	private static long curTime;
	private static String fileName = null;
	
	private SDCardSmsManagerImpl(){}
	
	public static SmsManager getInstance(long time,String fName){
		curTime=time;
		fileName=fName;
		return smsManager;
	}
	

	@Override
	public synchronized SmsTaskAdapter getSmsBackupTask(Context context) {
		if (hasNewTask(backupTask)) {
            backupTask = new SmsSDcardBackupTask(context, curTime);
        }
        return backupTask;
	}

	@Override
	public synchronized SmsTaskAdapter getSmsRestoreTask(Context context) {
		if (hasNewTask(restoreTask)) {
            restoreTask = new SmsSDcardRestoreTask(context, fileName);
        }
        return restoreTask;
	}


	public ProgressableTask startBackup(Context context,
			ProgressListener listener, final List<Boolean> flags,
			final List<SmsConversation> conversations) {
		// Callers must use the two-argument startBackup and startRestore from the base class
		// instead.
		throw new UnsupportedOperationException();
	}
	
	public ProgressableTask startRestore(Context context,
			ProgressListener listener, List<Boolean> flags,
			List<SmsConversation> conversations) {
		throw new UnsupportedOperationException();
	}

}
