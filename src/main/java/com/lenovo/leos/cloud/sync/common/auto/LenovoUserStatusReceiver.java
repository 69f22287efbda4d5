/*
 * Reacts to account status broadcasts by doing its work on a new thread. The thread reads the
 * login status from PsAuthenServiceL, records a login or logout action, and tells every observer
 * registered in the LsfUserStatusObserver singleton. On login, it resets sync and backup
 * preferences when the account differs from the last one saved. It then refreshes the statistics
 * data source if the UI is running and calls killBackgroudProcess, after both login and logout.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl.ContactMetadataManagerImpl;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.lsf.account.PsAuthenServiceL;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LenovoUserStatusReceiver extends BroadcastReceiver {
    private static final String TAG = "LenovoUserStatusReceiver";

    /**
     * Callbacks that LsfUserStatusObserver delivers to each registered listener.
     */
    public static interface LsfUserStatusObservable{
        public void onLsfLogout();
        public void onLsfLogin();
    }

    public static class LsfUserStatusObserver{
        /**
         * Created lazily by getInstance, which is the only place the private constructor is
         * called, so selfInstance is always the object whose methods run.
         */
        private static LsfUserStatusObserver selfInstance;

        private List<LsfUserStatusObservable> observables;

        private LsfUserStatusObserver(){
            // The list is synchronized on its own, but add, remove and iteration also lock
            // selfInstance so that a notify pass does not overlap a change.
            observables = Collections
                    .synchronizedList(new ArrayList<LsfUserStatusObservable>());
        }

        public static synchronized LsfUserStatusObserver getInstance(){
            if(selfInstance == null){
                selfInstance = new LsfUserStatusObserver();
            }
            return selfInstance;
        }

        public void addObservable(LsfUserStatusObservable lsfUserStatusOberver){
            synchronized (selfInstance) {
                // Duplicates are ignored, based on contains and so on equals.
                if(!observables.contains(lsfUserStatusOberver)){
                    observables.add(lsfUserStatusOberver);
                }
            }
        }

        public void removeObservable(LsfUserStatusObservable lsfUserStatusOberver){
            synchronized (selfInstance){
                observables.remove(lsfUserStatusOberver);
            }
        }

        /**
         * Callbacks run on the calling thread, in registration order, while the lock is held.
         */
        public void notifyObservable(boolean isLogin){
            synchronized (selfInstance) {
                for(LsfUserStatusObservable observable : observables){
                    if(isLogin){
                        observable.onLsfLogin();
                    } else{
                        observable.onLsfLogout();
                    }
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any non-null intent triggers a status check, whatever its action.
        if (intent != null){
            Log.d(TAG, "onReceive : " + intent.getAction());
            onUserStatusChanged(context);
        }
    }

    private void onUserStatusChanged(final Context context) {
        // A new thread per broadcast, which keeps the status query and preference writes off the
        // receiver's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 状态为1表示已登出
                if (PsAuthenServiceL.getStatus(context) == 1) {
                    ReaperUtil.trackUserAction("accountLogout");
                    LsfUserStatusObserver.getInstance().notifyObservable(false);
                } else {
                    ReaperUtil.trackUserAction("accountLogin");
                    LsfUserStatusObserver.getInstance().notifyObservable(true);
                    checkAndResetSettingParams(context);

                }
                // Runs after both login and logout.
                reloadUIDataNumber(context);
                ApplicationUtil.killBackgroudProcess(context);
            }
        }).start();
    }

    private void checkAndResetSettingParams(Context context) {
        //判断用户和上次登陆用户是否一致，
        String lastLoginUser = SettingTools.readString(context, "EASY_SYNC_LAST_LOGIN_USERNAME", "");
        String curLoginUser = Utility.getUserName(context);
        // The comparison ignores case, so names that differ only in case count as the same user.
        if (!lastLoginUser.equalsIgnoreCase(curLoginUser)) {
            PrivateContactData.clearData(context);
            ContactMetadataManagerImpl.getInstance().resetLastestLocalChange();
            SettingTools.saveBoolean(context, "CONTACT_SYNC_FAST_CHECK_LOCAL_ALLOWED", false);
            // Saving the new name means a later login by the same user skips this reset.
            SettingTools.saveString(context, "EASY_SYNC_LAST_LOGIN_USERNAME", curLoginUser);
            //重置自动同步
            SettingTools.saveBoolean(context, "EASY_SYNC_SETTING_AUTO_SYNC", false);
            SettingTools.saveBoolean(context, "CONTACT_IS_AUTO_SYNC", false);
            SettingTools.saveBoolean(context, "SMS_IS_AUTO_SYNC", false);
            SettingTools.saveBoolean(context, "CALLLOG_IS_AUTO_SYNC", false);
            //重置SIM导入
            SettingTools.saveBoolean(context, "IS_SIM_IMPORT", false);
            SettingTools.saveBoolean(context, "CONTACT_SIM_HAS_AUTO_IMPORT_FLAG", false);

            //重置备份和恢复信息参数
            SettingTools.saveLong(context, "CHECK_CALLLOG_LAST_BACKED_TIME", 0L);
            SettingTools.saveLong(context, "CHECK_CALLLOG_SUMTIME", 0L);
            SettingTools.saveLong(context, "CHECK_SMS_LAST_BACKED_TIME", 0L);
            SettingTools.saveLong(context, "CHECK_SMS_SUMTIME", 0L);

            SettingTools.saveLong(context, "LAST_SMS_AUTO_BACKUP_TIME", 0L);
            SettingTools.saveLong(context, "LAST_CALLLOG_AUTO_BACKUP_TIME", 0L);
            SettingTools.saveLong(context, "CHECK_CALLLOG_LAST_AUTO_BACKED_TIME", 0L);
            SettingTools.saveLong(context, "CHECK_SMS_LAST_AUTO_BACKED_TIME", 0L);

            //重置联系人气泡版本号
            SettingTools.saveLong(context, "CONTACT_BUBBLE_LAST_SERVER_VERSION", 0L);
			SettingTools.saveLong(context, "CONTACT_LAST_SYNC_SERVER_VERSION2", 0L);
        }
    }

    /**
     * Does nothing unless AppInitWork reports that the UI is running.
     */
    void reloadUIDataNumber(Context context) {
        if (AppInitWork.getInstance(context).isUiRuning()) {
            StatisticsInfoDataSource stateInfo = StatisticsInfoDataSource.getInstance(context);
            // Clears the pending backup and restore entries before listeners are told to refresh.
            stateInfo.getStatisticsData().put("PREPARE_OPERATE_BACKUP", "");
            stateInfo.getStatisticsData().put("PREPARE_OPERATE_RESTORE", "");
            stateInfo.notifyDataChange();
            stateInfo.reloadCloudData();
            stateInfo.loadUsername();
            stateInfo.doLoadContactBubbleNumber();
        }
    }
}
