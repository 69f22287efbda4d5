/*
 * Drives the SMS page of the home screen. Path buttons and the sync view first pass a login check,
 * then open the SMS backup or restore chooser activities. Their results come back through
 * onStartChooseBackup or onStartChooseRestore and are turned into tasks started with
 * TaskHoldersManager. The finish, error and cancel buttons are then built around the inherited
 * `state` field. Each entry point sets `state` before its chooser opens, and it is read later to
 * pick progress labels and button text and to decide whether conversations are refreshed after a
 * task. Checked conversations are expanded through ContactNameCache, so other conversations
 * sharing the same address are sent along with them.
 */
package com.lenovo.leos.cloud.sync.common.activity.v3.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.v3.ListEditBaseActivity;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.view.MainSyncStateView;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUpdateConversations;
import com.lenovo.leos.cloud.sync.smsv2.activity.SmsBackupActivity;
import com.lenovo.leos.cloud.sync.smsv2.activity.SmsRestoreActivity;
import com.lenovo.leos.cloud.sync.smsv2.util.ContactNameCache;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.lenovo.leos.cloud.sync.onekey.manager.TaskManager;

public class SmsFragment extends SimpleHomeFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass builds the view first, so syncView and the path buttons exist before the
        // SMS-specific listeners and titles below are applied.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        initListeners();

        // 短信特殊的地方
        syncView.setSyncTipVisible(true);
        syncView.setSyncTitle(R.drawable.sms_backup_title_content, true);
        changeRightButton(R.string.restore_and_manage);
        return rootView;
    }

    private void initListeners() {
        // Restore path button: opens the restore list in restore mode with startActivityForResult,
        // so the user's choice comes back through onStartChooseRestore.
        View.OnClickListener smsRestoreOnClickListener  = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkLoginState(new CheckLoginStateListener(){
                    @Override
                    public void onSuccess() {
                        hidePathView();
                        Intent intent = new Intent(mContext, SmsRestoreActivity.class);
                        intent.putExtra(ListEditBaseActivity.LIST_ACTIVITY_SHOW_MODEL, ListEditBaseActivity.LIST_ACTIVITY_SHOW_RESTORE);
                        mContext.startActivityForResult(intent, REQ_CODE_RESTORE);
                        // `state` must read STATE_RESTORE by the time the chooser result and the
                        // task finish arrive, so labels, buttons and the conversation refresh
                        // treat the task as a restore.
                        state = STATE_RESTORE;
                        ReaperUtil.trackUserAction("smsBackupBtn", "smsMain");
                    }
                }, true);
            }
        };
        // Cloud path button: opens the same activity in cloud-view mode with plain startActivity,
        // so no result returns here; `state` is still set to restore.
        View.OnClickListener smsCloudOnClickListener  = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkLoginState(new CheckLoginStateListener() {
                    @Override
                    public void onSuccess() {
                        hidePathView();
                        state = STATE_RESTORE;
                        ReaperUtil.trackUserAction("smsBackupBtn", "smsMain");
                        Intent intent = new Intent(mContext, SmsRestoreActivity.class);
                        intent.putExtra(ListEditBaseActivity.LIST_ACTIVITY_SHOW_MODEL, ListEditBaseActivity.LIST_ACTIVITY_SHOW_CLOUD);
                        mContext.startActivity(intent);
                    }
                }, true);
            }
        };
        // The restore listener is paired with the regain label and icon, and the cloud listener
        // with the manage label and icon.
        setPathBtn(R.string.regain_sms, R.drawable.sms_restore_icon_selector, smsRestoreOnClickListener,
                R.string.manage_sms, R.drawable.sms_cloud_icon_selector, smsCloudOnClickListener);
    }

    @Override
    protected int getTitleRes() {
        return R.string.navigation_sms;
    }

    // 更新数量
    @Override
    protected void onRefreshNumber(Map<String, String> statisticsData) {
        // A key missing from the statistics map yields null, which is passed on to the setters
        // unchanged.
        String smsLocalNumber = statisticsData.get("SMS_LOCAL");
        String smsRemoteNumber = statisticsData.get("SMS_REMOTE");
        setLocalNumber(smsLocalNumber);
        setCloudNumber(smsRemoteNumber);
    }

    @Override
    public void onTaskFinish(Bundle finishBundle) {
        // Stops on a null bundle or a detached fragment, since the steps below need mContext and
        // getActivity().
        if (finishBundle == null || !isAdded()) {
            return;
        }
        super.onTaskFinish(finishBundle);

        int countOfAdd = finishBundle.getInt("countOfAdd");
        // Only a restore that added at least one message starts SmsUpdateConversations; a missing
        // countOfAdd reads as 0. Example: countOfAdd 5 with state restore starts the service,
        // while the same count after a backup does not.
        if (countOfAdd != 0 && state == STATE_RESTORE) {
            mContext.startService(new Intent(mContext, SmsUpdateConversations.class));
        }

        // Runs after every finished task, backup or restore, so the local and cloud counts shown
        // on the page are reloaded.
        StatisticsInfoDataSource.getInstance(getActivity()).reloadSmsData();
    }

    /**
     * The finish bundle is not read; the buttons depend only on `state`.
     */
    protected void initTaskOkButton(Bundle finishBundle) {
        initFinishButton();
    }

    private void initFinishButton() {
        String rightContent;
        if (state == STATE_BACKUP) {
            rightContent = getString(R.string.continue_backup_other);
        } else {
            rightContent = getString(R.string.continue_restore_other);
        }
        // The left "show cloud" button stops the task with onTaskStop(true), while the right
        // "continue" button calls onTaskStop() with no argument.
        syncStateView.initRightHiLightButton(getString(R.string.dialog_button_show_cloud), rightContent, new MainSyncStateView.SyncStateViewListener() {

            @Override
            public void leftClick() {
                onTaskStop(true);
            }

            @Override
            public void rightClick() {
                onTaskStop();
            }
        });

        // Called after initRightHiLightButton so that, for a restore, the positive label set there
        // is replaced with the show-SMS text.
        if (state == STATE_RESTORE) {
            syncStateView.setPositiveButtonText(R.string.dialog_button_show_sms);
        }
        syncStateView.showStateView();
    }

    @Override
    protected void onStartChooseRestore(int requestCode, int resultCode, Intent data) {
        List<Boolean> booleanCheckList = null;
        // The chooser returns the check marks as strings; Boolean.valueOf turns "true" in any case
        // into true and anything else into false, index by index with smsList.
        ArrayList<String> booleanList = data.getStringArrayListExtra("booleanCheck");
        if (booleanList != null) {
            booleanCheckList = new ArrayList<Boolean>(booleanList.size());
            for (int i = 0; i < booleanList.size(); i++) {
                booleanCheckList.add(Boolean.valueOf(booleanList.get(i)));
            }
        }

        ArrayList<SmsConversation> smsList = data.getParcelableArrayListExtra("smsList");
        SmsChooseResult result = data.getParcelableExtra("chooserResult");
        // Without an explicit conversation list, the task is started with 3 and the chooser's
        // SmsChooseResult. Otherwise it gets 1 and the list expanded by buildBackupSmsList.
        if (smsList == null) {
            TaskHoldersManager.init(TaskManager.TASK_TYPE_RESTORE, TaskManager.TASK_MOD_INT_SMS);
            TaskHoldersManager.start(getActivity(), progressListener, 3, result);
        } else {
            TaskHoldersManager.init(TaskManager.TASK_TYPE_RESTORE, TaskManager.TASK_MOD_INT_SMS);
            TaskHoldersManager.start(getActivity(), progressListener, 1, buildBackupSmsList(booleanCheckList, smsList));
        }
    }

    @Override
    protected void onStartChooseBackup(int requestCode, int resultCode, Intent data) {
        List<Boolean> booleanCheckList = null;
        ArrayList<String> booleanList = data.getStringArrayListExtra("booleanCheck");
        if (booleanList != null) {
            booleanCheckList = new ArrayList<Boolean>(booleanList.size());
            for (int i = 0; i < booleanList.size(); i++) {
                booleanCheckList.add(Boolean.valueOf(booleanList.get(i)));
            }
        }

        ArrayList<SmsConversation> smsList = data.getParcelableArrayListExtra("smsList");
        SmsChooseResult result = data.getParcelableExtra("chooserResult");
        if (smsList == null) {
            TaskHoldersManager.init(TaskManager.TASK_TYPE_BACKUP, TaskManager.TASK_MOD_INT_SMS);
            TaskHoldersManager.start(getActivity(), progressListener, 3, result);
        } else {
            TaskHoldersManager.init(TaskManager.TASK_TYPE_BACKUP, TaskManager.TASK_MOD_INT_SMS);
            TaskHoldersManager.start(getActivity(), progressListener, 1, buildBackupSmsList(booleanCheckList, smsList));
        }
    }

    /**
     * Maps a progress status code to a label, and unknown codes give an empty string. Codes 1 and
     * 100–102 choose the backup or restore check text by `state`, and the other codes always map
     * to the same text.
     */
    protected String getStatusDiscription(int progressStatus) {
        Resources res = mContext.getResources();
        String discription = "";
        switch(progressStatus){
            default:
                break;
            case 1:
            case 100:
            case 101:
            case 102:
                discription = (state == STATE_BACKUP) ? res.getString(R.string.progress_sms_backup_check)
                        : res.getString(R.string.progress_sms_restore_check);
                break;
            case 103:
                discription = res.getString(R.string.progress_sms_backup_encrpty);
                break;
            case 104:
                discription = res.getString(R.string.progress_sms_backup_gzip);
                break;
            case 105:
            case 106:
                discription = res.getString(R.string.progress_sms_backup_doing);
                break;
            case 107:
            case 108:
                discription = res.getString(R.string.progress_sms_restore_doing);
                break;
        }
        return discription;
    }


    /**
     * Walks both lists by index, so booleanCheckList must hold at least as many entries as
     * smsList. For each checked conversation, the cache is asked for conversations sharing its
     * address. A null set, or one with at most one entry, adds the conversation itself; a larger
     * set adds every member of the set instead. Example: checks [true, false] and a first address
     * whose set holds 3 conversations give a result of 3 conversations.
     */
    public List<SmsConversation> buildBackupSmsList(List<Boolean> booleanCheckList, List<SmsConversation> smsList) {
        ContactNameCache contactCache = ContactNameCache.getInstance(getActivity());
        List<SmsConversation> selectedSmsList = new ArrayList<SmsConversation>();
        for (int i = 0; i < smsList.size(); i++) {
            if (booleanCheckList.get(i)) {
                SmsConversation selectConver = smsList.get(i);
                String address = selectConver.getAddress();
                Set<SmsConversation> samePhoneSet = contactCache.getSameConversation(address);
                if (samePhoneSet == null || samePhoneSet.size() <= 1) {
                    selectedSmsList.add(selectConver);
                } else {
                    for (SmsConversation sms : samePhoneSet) {
                        selectedSmsList.add(sms);
                    }
                }
            }
        }
        return selectedSmsList;
    }

    protected void initTaskErrorButton(final Bundle finishBundle) {
        // 展示错误信息
        super.initTaskErrorButton(finishBundle);

        int continueRes = (state == STATE_BACKUP) ? R.string.continue_backup_other
                : R.string.continue_restore_other;
        syncStateView.initRightHiLightButton(getString(R.string.top_bar_left_button), getString(continueRes), new MainSyncStateView.SyncStateViewListener() {
            @Override
            public void leftClick() {
                onTaskStop(true);
            }

            @Override
            public void rightClick() {
                onTaskStop();
            }
        });
    }

    protected void initTaskCancelButton(final Bundle finishBundle) {
        // Mirrors initTaskErrorButton: the superclass shows the cancel state, then the same back
        // and continue buttons are installed.
        super.initTaskCancelButton(finishBundle);

        int continueRes = (state == STATE_BACKUP) ? R.string.continue_backup_other
                : R.string.continue_restore_other;
        syncStateView.initRightHiLightButton(getString(R.string.top_bar_left_button), getString(continueRes), new MainSyncStateView.SyncStateViewListener() {
            @Override
            public void leftClick() {
                onTaskStop(true);
            }

            @Override
            public void rightClick() {
                onTaskStop();
            }
        });
    }

    @Override
    protected int getPagePosition() {
        return MenuFragment.POSITION_SMS;
    }

    @Override
    protected void syncViewClicked() {
        // The timer is disabled before the login check, so further taps are ignored until
        // OperationEnableTimer reports enabled again.
        if (OperationEnableTimer.isEnable()) {
            OperationEnableTimer.disableOperation();
            checkLoginState(new CheckLoginStateListener() {
                @Override
                public void onSuccess() {
                    // `state` is set to backup before the chooser opens, so its result, progress
                    // labels and finish buttons are handled as a backup.
                    state = STATE_BACKUP;
                    ReaperUtil.trackUserAction("smsBackupBtn", "smsMain");
                    Intent intentSms = new Intent(mContext, SmsBackupActivity.class);
                    mContext.startActivityForResult(intentSms, REQ_CODE_BACKUP);
                }
            }, true);
        }
    }
}
