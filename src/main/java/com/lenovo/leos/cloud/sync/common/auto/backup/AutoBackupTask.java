/*
 * Decides periodically whether an automatic backup should run, and hands at most one category per
 * check to AutoBackupExecutor. A process-wide singleton uses bRunningCheck so that execute does
 * nothing while a check is in progress. The check runs on a new thread and tests contacts, then
 * SMS, then call log. Each category needs its network strategy, local and server switches, elapsed
 * interval and reminder check to pass. The first category whose conditions all pass goes on to a
 * server reachability test, and if that also passes its backup is started.
 */
package com.lenovo.leos.cloud.sync.common.auto.backup;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.auto.configure.entity.NetworkStrategyEnum;
import com.lenovo.leos.cloud.sync.common.remind.service.BackupRemindManager;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.Networks;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;
import com.lenovo.lsf.account.PsAuthenServiceL;

public class AutoBackupTask {
    /**
     * 1440 minutes is 24 hours, the default SMS and call log interval when no server value is
     * stored.
     */
    private static final int INTERNAL_MIMUTES = 1440;
    private static final String TAG = "AutoBackupTask";
    private static AutoBackupTask instance = null;
    private Context context;
    private BackupRemindManager backupRemind;
    /**
     * Set when a check begins, and cleared on each early return and when the worker thread ends.
     */
    private boolean bRunningCheck = false;
  
	/**
	 * The context from the first call is kept for the whole life of the singleton; contexts passed
	 * later are ignored.
	 */
	public static AutoBackupTask getIntance(Context context){
        synchronized (AutoBackupTask.class) {
            if(instance==null)
                instance = new AutoBackupTask(context);
        }
        
		return instance;
	}
	
    private AutoBackupTask (Context context) {
        this.context = context;
        backupRemind = new BackupRemindManager(context);
    }

    public void execute() {
        if (bRunningCheck == false) {
            startCheckAndBackup();
        }
    }
    
    private boolean startCheckAndBackup () {
    	boolean started = false;
    	
    	bRunningCheck = true;
        boolean isSetting = SettingTools.readBoolean(context, "EASY_SYNC_SETTING_AUTO_SYNC",false);
        // With the auto-sync setting off, the check stops when Config enables SMS or call log. If
        // Config enables neither, it continues even though the setting is off.
        if (!isSetting && (Config.isSmsEnabled() || Config.isCalllogEnabled())) {
        	bRunningCheck = false;
            return false;
        }
        // Only status 2 from PsAuthenServiceL lets the check continue; any other value ends it.
        if(2!=PsAuthenServiceL.getStatus(context)){
        	bRunningCheck = false;
        	return false;
        }
        
		// This increase is matched by the decrease at the end of the thread, which also runs after
		// a caught Exception.
		ApplicationUtil.increaseBackgroundTask();
		new Thread() {
			public void run() {
				try {
					// Each strategy defaults to 0 when no value has been stored.
					Integer contactAutoSyncNetworkStrategyInt = SettingTools.readInt(context, "CONTACT_AUTO_SYNC_NETWORK_STRATEGY_CONFIG",
							0);
					NetworkStrategyEnum contactAutoSyncNetworkStrategy = NetworkStrategyEnum.getEnum(contactAutoSyncNetworkStrategyInt);

					Integer smsAutoSyncNetworkStrategyInt = SettingTools.readInt(context, "SMS_AUTO_SYNC_NETWORK_STRATEGY_CONFIG",
							0);
					NetworkStrategyEnum smsAutoSyncNetworkStrategy = NetworkStrategyEnum.getEnum(smsAutoSyncNetworkStrategyInt);

					Integer calllogAutoSyncNetworkStrategyInt = SettingTools.readInt(context, "CALLLOG_AUTO_SYNC_NETWORK_STRATEGY_CONFIG",
							0);
					NetworkStrategyEnum calllogAutoSyncNetworkStrategy = NetworkStrategyEnum.getEnum(calllogAutoSyncNetworkStrategyInt);

					// The && chain short-circuits, so the contact count query and the reminder
					// check run only when the earlier conditions pass. The local switch defaults
					// to off and the server switch to on, and at least 10 local contacts are
					// required.
					if(Networks.isConnectionByNetworkStrategy(context, contactAutoSyncNetworkStrategy) && 
							SettingTools.readBoolean(context, "CONTACT_IS_AUTO_SYNC", false) //本地开关
							&& SettingTools.readBoolean(context, "CONTACT_IS_AUTO_SYNC_SERVER_CONFIG", true) //服务器开关
							&& checkContactInternal()
							&& queryContactCount(context) >= 10
							&& backupRemind.checkForContactAutoBackup()) {
							// Because the branches are else-if, when the contact conditions pass
							// but the server is unreachable, SMS and call log are not tried in
							// this round.
							if(Utility.isServerReachable(context)){
								ReaperUtil.trackUserAction("autoSyncContact", "autobackup");
								AutoBackupExecutor.backupContact(context);
								Log.d(TAG, "backupContact");
							}
					} else if(Networks.isConnectionByNetworkStrategy(context, smsAutoSyncNetworkStrategy) && 
									SettingTools.readBoolean(context, "SMS_IS_AUTO_SYNC", false) //本地开关
									&& SettingTools.readBoolean(context, "SMS_IS_AUTO_SYNC_SERVER_CONFIG", true) //服务器开关
									&& checkSMSInternal()
									&& backupRemind.checkForSmsAutoBackup()) {
							if(Utility.isServerReachable(context)){
								ReaperUtil.trackUserAction("autoBackupSms", "autobackup");
								AutoBackupExecutor.backupSMS(context);
								Log.d(TAG, "backupSMS");
							}
					} else if(Networks.isConnectionByNetworkStrategy(context, calllogAutoSyncNetworkStrategy) && 
									SettingTools.readBoolean(context, "CALLLOG_IS_AUTO_SYNC", false) //本地开关
									&& SettingTools.readBoolean(context, "CALLLOG_IS_AUTO_SYNC_SERVER_CONFIG", true) //服务器开关
									&& checkCalllogInternal()
									&& backupRemind.checkForCalllogAutoBackup()) {
								if(Utility.isServerReachable(context)){
									ReaperUtil.trackUserAction("autoBackupCalllog", "autobackup");
									AutoBackupExecutor.backupCalllog(context);
									Log.d(TAG, "backupCalllog");
								}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached both after normal completion and after any caught Exception, so the next
				// execute can run a new check.
				bRunningCheck = false;
				ApplicationUtil.decreaseBackgroundTask(context);
			}
		}.start();
		// Returns true once the thread is launched, whether or not a backup was started; execute
		// ignores the value.
		started = true;
    	
    	return started;
    }
    
    private int queryContactCount(Context context) {
    	String contactNum = ContactUtil.doQueryLocalContactNumber(context);

		// An empty or non-numeric count is treated as 0, which fails the check of at least 10
		// contacts.
		if(TextUtils.isEmpty(contactNum) || !TextUtils.isDigitsOnly(contactNum)){
			contactNum = "0";
		}
		
		return Integer.parseInt(contactNum);
	}
    
    private boolean checkContactInternal(){
        long current = System.currentTimeMillis();
        long time = SettingTools.readLong(context, "LAST_CONTACT_AUTO_BACKUP_TIME", 0);

		// Elapsed whole minutes come from integer division. With the default of 0, a last backup
		// 90 s ago gives 1 minute, which is more than 0, so the check passes. A stored time of 0
		// means no earlier backup, which gives a huge elapsed value and also passes.
		if((current -time)/1000/60 <= SettingTools.readInt(context, "CONTACT_AUTO_SYNC_INTERNAL_SERVER_CONFIG", 0)) {
			return false;
		}
			
        
        return true;
    }
    
    private boolean checkSMSInternal(){
        long current = System.currentTimeMillis();
        long time = SettingTools.readLong(context, "LAST_SMS_AUTO_BACKUP_TIME", 0);
		// Example: 1440 elapsed minutes gives 1440 <= 1440, which fails, while 1441 passes. The
		// interval must therefore be strictly exceeded.
		if((current -time)/1000/60 <= SettingTools.readInt(context, "SMS_AUTO_SYNC_INTERNAL_SERVER_CONFIG", INTERNAL_MIMUTES)){
			return false;
		} 		
        return true;
    }
    
    private boolean checkCalllogInternal() {
    	long current = System.currentTimeMillis();
        long time = SettingTools.readLong(context, "LAST_CALLLOG_AUTO_BACKUP_TIME", 0);
        // The same strict rule applies to call log, with the same 24-hour default.
        if((current -time)/1000/60 <= SettingTools.readInt(context, "CALLLOG_AUTO_SYNC_INTERNAL_SERVER_CONFIG", INTERNAL_MIMUTES)){
			return false;
		} 	
        return true;
    }
}
