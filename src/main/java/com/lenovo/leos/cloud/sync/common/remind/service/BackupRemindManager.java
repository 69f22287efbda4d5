/*
 * Turns the results of the check singletons into yes/no answers about whether a backup reminder is
 * due, and builds the Intent that opens NotifyAcitvity. The constructor fills the check fields
 * from CheckFactory. Each public checkFor method runs one check and applies one of three rules.
 * The first rule needs any nonzero add, update or delete count. The second also needs newTimeSum.
 * The third needs changes with fewer than DELETE_CHECK deletions. A null result counts as no
 * change under all three rules.
 */
package com.lenovo.leos.cloud.sync.common.remind.service;

import android.content.Context;
import android.content.Intent;

import com.lenovo.leos.cloud.sync.common.activity.NotifyAcitvity;
import com.lenovo.leos.cloud.sync.common.remind.CheckFactory;
import com.lenovo.leos.cloud.sync.common.remind.ICheck;
import com.lenovo.leos.cloud.sync.common.task.vo.BackupResult;
import com.lenovo.lps.cloud.sync.row.R;

public class BackupRemindManager {
    /**
     * Type codes accepted by buildIntent; each one selects a different reminder text.
     */
    public static final int NEVER_CHECK = 0;
    public static final int NEW_VERSION_CHECK = 1;
    public static final int CONTACT_CHECK = 2;
    public static final int SMS_CHECK = 3;
    public static final int PHOTO_CHECK = 4;
    
    /**
     * Threshold for the contact auto-backup rule: 10 or more deletions make the answer false.
     */
    private static final int DELETE_CHECK = 10;
    private Context context;

    private ICheck<BackupResult> neverCheck;

    private ICheck<Boolean> newVersionCheck;

    private ICheck<BackupResult> contactCheck;
    
    private ICheck<BackupResult> smsCheck;
    
    private ICheck<BackupResult> calllogCheck;
    
    private ICheck<BackupResult> smsAutoCheck;
    
    private ICheck<BackupResult> calllogAutoCheck;
    
    private ICheck<BackupResult> photoCheck;
    
    private ICheck<BackupResult> mmsCheck;
    
    
    /**
     * True when at least one of the add, update or delete counts is nonzero; false for a null
     * result.
     */
    private boolean check(BackupResult result){
        return result != null && (result.opAdd != 0 || result.opUpdate != 0 || result.opDelete != 0);
    }
    
    /**
     * Same change test as check(BackupResult), with the additional requirement that newTimeSum is
     * set.
     */
    private boolean checkTimeSum(BackupResult result) {
        return result != null && (result.opAdd != 0 || result.opUpdate != 0 || result.opDelete != 0) && result.newTimeSum;
    }

    /**
     * 构造函数
     * 
     * @param context 上下文对象
     */
    public BackupRemindManager(Context context) {
        this.context = context;
        neverCheck = CheckFactory.getNeverCheckInstance();
        newVersionCheck = CheckFactory.getNewVersionCheckInstance();
        contactCheck = CheckFactory.getContactCheckInstance();
        smsCheck = CheckFactory.getSmsCheckInstance();
        calllogCheck = CheckFactory.getCalllogCheckInstance();
        smsAutoCheck = CheckFactory.getSmsCheckAutoInstance();
        calllogAutoCheck = CheckFactory.getCalllogAutoCheckInstance();
    }

    /**
     * 检查是不是存在新版本
     * 
     * @return 是否存在新版本
     */
    public boolean checkForNewVersion() {
        return newVersionCheck.check(context);
    }

    /**
     * 检查是不是从未进行过备份操作
     * 
     * @return 是否从未进行备份操作
     */
    public boolean checkForNeverBackup() {
        // Reads the backuped flag directly, so the contact check must return a non-null result
        // here; a result whose backuped flag is false means a reminder is due.
        BackupResult res = neverCheck.check(context);
        return !res.backuped;
    }

    /**
     * 检查联系人是否有更新。
     * 
     * @return 联系人是否更新。
     */
    public boolean checkForContactBackup() {
        BackupResult res = contactCheck.check(context);
        return check(res);
    }
    
    /**
     * 检查联系人自动备份是否有更新
     * 
     * return 在没有删除的情况下，有更新为true
     */            
    public boolean checkForContactAutoBackup(){
        BackupResult res = contactCheck.check(context);
        return contactAutoBackupcheck(res);
    }

    /**
     * Example: opAdd=3 and opDelete=12 gives hasChanges true and fewDeletes false, so the result
     * is false; with opDelete=9 it is true. A null result gives hasChanges false, so the result is
     * false.
     */
    private boolean contactAutoBackupcheck(BackupResult result) {
        boolean hasChanges = result != null && (result.opAdd != 0 || result.opUpdate != 0 || result.opDelete != 0);
        boolean fewDeletes = result == null || result.opDelete < DELETE_CHECK;
        return hasChanges ? fewDeletes : false;
    }
    
    /**
     * 检查短信是否有更新。
     * 
     * @return 短信是否更新。
     */
    public boolean checkForSmsBackup(){
        BackupResult res = smsCheck.check(context);
        // SMS reminders use the newTimeSum rule, so changed counts alone are not enough.
        return checkTimeSum(res);
    }
    
    public boolean checkForSmsAutoBackup(){
        BackupResult res = smsAutoCheck.check(context);
        return checkTimeSum(res);
    }
    
    public boolean checkForPhotoBackup(){
        BackupResult res = photoCheck.check(context);
        return check(res);
    }
    
    public boolean checkForCalllogBackup() {
        BackupResult res = calllogCheck.check(context);
        return checkTimeSum(res);
    }
    
    public boolean checkForCalllogAutoBackup() {
        BackupResult res = calllogAutoCheck.check(context);
        return checkTimeSum(res);
    }
    
    public boolean checkForMmsBackup() {
        BackupResult res = mmsCheck.check(context);
        return check(res);
    }

    /**
     * 检查一个检查项
     * 
     * @param check Icheck对象
     * @return 返回正确状态
     */
    public boolean check(ICheck<BackupResult> check) {
        // Works for any check passed in; a null check or a null result gives false without calling
        // anything further.
        boolean flag = false;
        if (check != null) {
            BackupResult checkResult = check.check(context);
            flag = checkResult != null && (checkResult.opAdd != 0 || checkResult.opUpdate != 0 || checkResult.opDelete != 0);
        }
        return flag;
    }

    
    /**
     * 根据类型构造具体的Intent.
     * @param type 检查具体类型.
     * @return 返回Intent对象
     */
    public Intent buildIntent(int type) {
        // FLAG_ACTIVITY_NEW_TASK allows the intent to be started from a non-activity Context, as
        // BackupRemindTask does from its thread.
        Intent intent = new Intent(context, NotifyAcitvity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        switch (type) {
        case NEVER_CHECK:
            intent.putExtra("notify_Text", context.getString(R.string.remind_message_never_backup));
            break;
        case NEW_VERSION_CHECK:
            intent.putExtra("notify_Text", context.getString(R.string.remind_message_new_version));
            break;
        case CONTACT_CHECK:
            intent.putExtra("notify_Text", context.getString(R.string.remind_message_contact_backup));
            break;
        case SMS_CHECK:
            intent.putExtra("notify_Text", context.getString(R.string.remind_message_sms_backup));
            break;
        case PHOTO_CHECK:
            intent.putExtra("notify_Text", context.getString(R.string.remind_message_photo_backup));
            break;
        // Unlisted codes such as DELETE_CHECK produce an intent with no "notify_Text" extra.
        default:
            break;
        }
        return intent;
    }
}
