/*
 * Runs the contact page of a cloud sync home screen: it shows local and cloud contact counts, a
 * tip chosen from those counts, a pop-out menu of extra contact tools, and it starts and follows a
 * contact sync task. A sync click goes from syncViewClicked to onContactSyncBtnClick, then to
 * checkLoginState (login, then a network check), then to contactSyncStart, which starts the task
 * through TaskHoldersManager with progressListener and a ProblemResolver. SyncProgressListener
 * forwards task events to its own Handler, which updates the sync view and the shared statistics,
 * and its onFinish also schedules onTaskFinish. mHandler runs delayed tip refreshes and resets to
 * idle. The resolver and the prompt's click listener share the two volatile flags that carry the
 * user's answer to the mass-deletion prompt, and the CONTACT_PROMPT_BUBBLE_ENABLE setting decides
 * whether the pending-change labels may be updated.
 */
package com.lenovo.leos.cloud.sync.common.activity.v3.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.combine.activitys.CombineSelectActivity2;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.WakeLockUtil;
import com.lenovo.leos.cloud.sync.common.view.MainSyncStateView;
import com.lenovo.leos.cloud.sync.common.view.PathAnimation;
import com.lenovo.leos.cloud.sync.contact.activity.ContactOperaterActivity;
import com.lenovo.leos.cloud.sync.contact.activity.ContactPreviewActivity;
import com.lenovo.leos.cloud.sync.contact.icc.activity.IccContactActivity;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.Map;
import com.lenovo.leos.cloud.sync.onekey.manager.TaskManager;

public class ContactFragment extends SimpleHomeFragment{
    /**
     * Tip states: onRefreshNumber picks mTipState from the counts, and setTipMessage() reads it.
     */
    private static final int STATE_BACKUP = 1;
    private static final int STATE_RESTORE = 2;
    private static final int STATE_SYNC = 3;
    /**
     * mHandler message codes: MSG_REFRESH_INIT returns the page to idle through onTaskStop, and
     * MSG_REFRESH_TIPS redraws the tip.
     */
    private static final int MSG_REFRESH_INIT = 1;
    private static final int MSG_REFRESH_TIPS = 2;
    /**
     * The 100 ms delay lets a burst of count refreshes end in one tip redraw; the 5000 ms delay
     * keeps a success message on screen before the page resets.
     */
    private static final int DELAY_REFRESH_TIPS = 100;
    private static final int DELAY_REFRESH_TIME = 5000;
    /**
     * Used as a 500 ms window both by syncViewClicked's own timestamp check and by
     * OperationEnableTimer for the preview labels.
     */
    private static final int FORBIDEN_CLICK_DURATION = 500;
    /**
     * Shared by the merge activity and the preview activity, so an OK result from either one
     * starts a sync in onActivityResult.
     */
    public static final int CONTACT_PREVIEW_REQUSET_CODE = 99;
    /**
     * Volatile because the resolver's polling loop reads these flags while the prompt's click
     * listener and onLocaleChange write them.
     */
    private volatile boolean mDelMoreTipsClicked, mDelMoreTipsGoSync;
    private long mLastClickTime;
    private RelativeLayout pathRapper;
    private ImageView pathSwitchIcon;
    private View tipLayout;
    /**
     * Starts as STATE_SYNC, so no tip is shown until counts arrive.
     */
    private int mTipState = STATE_SYNC;

    /**
     * True while the pop-out tool menu is expanded. animationClickListener toggles it; a backdrop
     * tap, a tool click and areButtonShowing clear it.
     */
    protected boolean areButtonsShowing = false;


    /**
     * Opening shows the wrapper, animates it in, dims it with translucent black, hides the right
     * button, shows the switch icon and locks the sliding menu. Closing animates out and leaves
     * hiding to animationListener. It unlocks the sliding menu only when no current task has
     * status 1.
     */
    View.OnClickListener animationClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.i("Test","in animationClickListener");
            if(!areButtonsShowing){
                pathRapper.setVisibility(View.VISIBLE);
                PathAnimation.startAnimationsIn(pathRapper, 300);
                pathRapper.setBackgroundColor(Color.parseColor("#99000000"));
                setRightBtnVisibility(View.GONE);
                pathSwitchIcon.setVisibility(View.VISIBLE);
                setSlidingMenuEnable(false);
            }else{
                PathAnimation.startAnimationsOut(pathRapper, 300, animationListener);
                setRightBtnVisibility(View.VISIBLE);
                if(TaskHoldersManager.getCurrent()==null || 
                        TaskHoldersManager.getCurrent().getCurrentStatus().taskStatus!=1){
                    setSlidingMenuEnable(true);
                }
            }
            // The flag flips after either branch, so onAnimationEnd sees the closed state once a
            // closing animation finishes.
            areButtonsShowing = !areButtonsShowing;
        }
        
    };
    
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        
        @Override
        public void onAnimationStart(Animation animation) {
        }
        
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        
        @Override
        public void onAnimationEnd(Animation animation) {
            // The flag is checked again because the menu may have been reopened before the closing
            // animation ended. In that case the views must stay visible.
            if (!areButtonsShowing) {
                pathRapper.setVisibility(View.GONE);
                pathSwitchIcon.setVisibility(View.GONE);
                setRightBtnVisibility(View.VISIBLE);
            }
        }
    };

/**
 * checkLoginState calls this only after login and the network check both succeed.
 */
BaseHomeFragment.CheckLoginStateListener checkLoginStateListener = new BaseHomeFragment.CheckLoginStateListener() {

        @Override
        public void onSuccess() {
            contactSyncStart();
        }
};
    
    /**
     * Missing counts become -1, so they never match the 0 or >0 tests. Example: local "0" and
     * remote "25" give STATE_RESTORE; "40" and "0" give STATE_BACKUP; both "0", or either one
     * missing, give STATE_SYNC. Text that is not a number makes Integer.parseInt throw
     * NumberFormatException.
     */
    @Override
    protected void onRefreshNumber(Map<String, String> statisticsData) {
        String contactPrepareOperateBackupNumber = statisticsData.get("PREPARE_OPERATE_BACKUP");
        String contactPrepareOperateRestoreNumber = statisticsData.get("PREPARE_OPERATE_RESTORE");
        String localTotal = statisticsData.get("CONTACTS_LOCAL");
        String remoteTotal = statisticsData.get("CONTACTS_REMOTE");
        int localTotalNum = -1;
        int remoteTotalNum = -1;
        if (!TextUtils.isEmpty(localTotal)) {
            localTotalNum = Integer.parseInt(localTotal);
        }
        if (!TextUtils.isEmpty(remoteTotal)) {
            remoteTotalNum = Integer.parseInt(remoteTotal);
        }
        if (localTotalNum == 0 && remoteTotalNum > 0) {
            mTipState = STATE_RESTORE;
        } else if (localTotalNum > 0 && remoteTotalNum == 0) {
            mTipState = STATE_BACKUP;
        } else {
            mTipState = STATE_SYNC;
        }
        // Any pending refresh is dropped before a new one is queued, so only the last call in a
        // burst redraws the tip, 100 ms later.
        mHandler.removeMessages(MSG_REFRESH_TIPS);
        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_TIPS, DELAY_REFRESH_TIPS);
        setLocalNumber(localTotal);
        setCloudNumber(remoteTotal);
        changeBackupContactLabel(contactPrepareOperateBackupNumber);
        changeRestoreContactLabel(contactPrepareOperateRestoreNumber);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // findViews must run before setListener, because the listeners attach to pathRapper and
        // pathSwitchIcon. setTipMessage then applies the default STATE_SYNC, which clears the tip.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        findViews(rootView);
        init();
        setListener();
        setTipMessage();
        // Each new view re-enables the pending-change labels that onTaskStart turns off.
        SettingTools.saveBoolean(getContext(), "CONTACT_PROMPT_BUBBLE_ENABLE", true);
        return rootView;
    }

    /**
     * leftBtn and rightBtn answer the prompt and hide it again through mDelMoreClickListener.
     */
    private void switchDelMoreTipsView(boolean show) {
        delMoreTipsView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    
    private void init() {
        syncView.setSyncTitle(R.drawable.main_sync_view_title_contact, false);
        hideTopButtons();
    }
    @Override
    protected int getTitleRes() {
        return R.string.navigation_contact;
    }
    
    /**
     * The tip container is hidden when both lines are null and shown otherwise. tipLayout stays
     * null until findViews runs, so earlier calls update only the base view.
     */
    @Override
    protected void setTipMessage(String top, String bottom) {
        super.setTipMessage(top, bottom);
        if (tipLayout != null) {
            if(top == null && bottom == null){
                tipLayout.setVisibility(View.GONE);
            } else {
                tipLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setListener(){
        // The back button finishes the activity only while no task has status 1.
        changeLeftButton(R.drawable.top_back_selector,new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (!isTaskRunning()) {
                    getActivity().finish();
                }
            }
        });
        setOnRightButtonClickListener(animationClickListener);
        // Both prompt buttons share one listener, which tells them apart by view id.
        leftBtn.setOnClickListener(mDelMoreClickListener);
        rightBtn.setOnClickListener(mDelMoreClickListener);
        localNumberChange.setOnClickListener(contactPreviewClickListener);
        cloudNumberChange.setOnClickListener(contactPreviewClickListener);
        pathSwitchIcon.setOnClickListener(animationClickListener);
        // A backdrop tap closes the menu and clears the dim colour. Unlike animationClickListener,
        // it unlocks the sliding menu without checking the task.
        pathRapper.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Log.i("Test","in path rapper listener");
                if (areButtonsShowing) {
                    PathAnimation.startAnimationsOut(pathRapper, 300, animationListener);
                    pathRapper.setBackgroundColor(Color.parseColor("#00000000"));
                    areButtonsShowing = !areButtonsShowing;
                    setSlidingMenuEnable(true);
                }
            }
        });
        // Each child of the wrapper is cast to a LinearLayout, and its second child to an
        // ImageButton; any other layout throws ClassCastException. The row and its button both get
        // the listener, which is why each tool has two id cases.
        for(int i=0; i<pathRapper.getChildCount(); i++){
            LinearLayout smallIcon = (LinearLayout)pathRapper.getChildAt(i);
            ImageButton imageButton = (ImageButton)smallIcon.getChildAt(1);
            imageButton.setOnClickListener(pathButtonCklickListener);
            smallIcon.setOnClickListener(pathButtonCklickListener);
        }
    }

    public void onContactSyncBtnClick() {
        // Goes through the overridden checkLoginState with the progress dialog shown.
        super.checkLoginState(checkLoginStateListener,true);
        ReaperUtil.trackUserAction("contactSyncBtn", "contactMain");
    }
    
    private void contactSyncStart() {
        ReaperUtil.trackUserAction("contactSyncStart", "contactMain");
        // onTaskStart runs first, so the progress view and hidden labels are in place before the
        // task begins.
        onTaskStart();
        SettingTools.saveInt(getContext(), "CONTACT_SYNC_TASK_TYPE", 1);
        TaskHoldersManager.init(TaskManager.TASK_TYPE_SYNC, TaskManager.TASK_MOD_INT_CONTACT_SYNC);
        // The running task asks its questions here by name. Names this resolver does not
        // recognise, and the begin and end markers, return null.
        ProblemResolver contactProblem = new ProblemResolver() {

            @Override
            public Object resolve(String problemName,
                    Map<String, Object> problmenContext) {
                if (problemName.equals("problemSyncContactPhoto")) {
                    // Photo sync defaults to true when the setting has never been saved.
                    return SettingTools.readBoolean(getContext(), "AUTO_CONTACT_PHOTO", true);
                } else if(problemName.equals("problemSyncContactSaveStatusBegin")) {
                    // The begin and end markers raise and lower the background-task counter around
                    // the save step.
                    ApplicationUtil.increaseBackgroundTask();
                } else if(problemName.equals("problemSyncContactSaveStatusEnd")) {
                    ApplicationUtil.decreaseBackgroundTask(getContext());
                } else if (problemName.equals("problemSyncRuleContinue")) {
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 弹出删除大量联系人提示框
                            switchDelMoreTipsView(true);
                        }
                    });
                    mDelMoreTipsClicked = false; // 默认未点击
                    mDelMoreTipsGoSync = false; // 默认不进行同步
                    // 等待用户在提示框中做出选择
                    while(!mDelMoreTipsClicked) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    return mDelMoreTipsGoSync;
                }
                return null;
            }
        };
        TaskHoldersManager.start(getContext(), progressListener, contactProblem);
    }
    
    private View.OnClickListener mDelMoreClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Only home_btn_negative means continue the sync; any other id means stop.
                case R.id.home_btn_negative:
                    mDelMoreTipsGoSync = true;
                    break;
                default:
                    mDelMoreTipsGoSync = false;
                    break;
            }
            // 收起删除大量联系人提示框
            switchDelMoreTipsView(false);
            // Written after mDelMoreTipsGoSync, so once the volatile read of this flag sees true,
            // the polling loop also sees the final choice.
            mDelMoreTipsClicked = true;
        }
    };
    
    @Override
    protected void onLocaleChange() {
        // Releases a waiting resolver with the answer false.
        mDelMoreTipsClicked = true;
        mDelMoreTipsGoSync = false;
    }
    
    @Override
    protected void checkLoginState(final BaseHomeFragment.CheckLoginStateListener checkLoginStateListener, final boolean needShowDialog) {
        // With the dialog, the progress dialog stands in for the busy state. Without it,
        // onTaskStart runs at once, and the failure paths undo it with onTaskStop.
        if (needShowDialog) {
            DialogUtil.showProgressDialog(getContext(), null, getString(R.string.loading_dialog_text_login),null,null,true);
        } else {
            onTaskStart();
        }
        //在这个地方进行登录和注册的工作，对本过程申请WakeLock
        WakeLockUtil.acquireWakeLock(getContext());
        loginAuthenticator.autoRegisterAndLogin("contact.cloud.example", new LoginAuthenticator.Callback() {

            @Override
            public void onSuccess(String lpsust, String realmId) {
                checkNetWorkConnected(new BaseHomeFragment.NetWorkConnectedCallBack() {
                    @Override
                    public void callBack() {
                        if (needShowDialog) {
                            DialogUtil.dismissDialog();
                        }
                        //登录成功且网络已连接，可以开始同步了
                        checkLoginStateListener.onSuccess();
                    }
                }, needShowDialog);
                //解除WakeLock锁
                WakeLockUtil.releaseWakeLock();
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                processAuthFail(errCode, errMsg);
                if (needShowDialog) {
                    DialogUtil.dismissDialog();
                } else {
                    onTaskStop();
                }
                WakeLockUtil.releaseWakeLock();
            }

            @Override
            public void onServerUnReachable() {
                ToastUtil.showMessage(getContext(), R.string.photo_network_failure, Toast.LENGTH_LONG);
                if (needShowDialog) {
                    DialogUtil.dismissDialog();
                } else {
                    onTaskStop();
                }
                WakeLockUtil.releaseWakeLock();
            }

        });
        
    }

    /**
     * Only the views owned by this page are looked up here; the other views it uses are fields of
     * the base fragment.
     */
    private void findViews(View rootView) {
        pathRapper = (RelativeLayout) rootView.findViewById(R.id.path_buttons_wrapper);
        pathSwitchIcon = (ImageView) rootView.findViewById(R.id.path_show_hide_btn);
        tipLayout = rootView.findViewById(R.id.contact_tip_layout);
    }
    
    /**
     * While a task has status 1, the click only shows a toast. Otherwise the menu collapses at
     * once, without waiting for the animation, and the chosen tool opens. Merge uses the preview
     * request code so an OK result starts a sync; the other tools use plain startActivity; an
     * unknown id opens nothing.
     */
    private View.OnClickListener pathButtonCklickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View view) {
            if(TaskHoldersManager.getCurrent()!=null &&
                    TaskHoldersManager.getCurrent().getCurrentStatus().taskStatus == 1){
                ToastUtil.showMessage(getContext(), R.string.onekey_running_msg, Toast.LENGTH_LONG);
            }else{
                PathAnimation.startAnimationsOut(pathRapper, 300, animationListener);
                // Hidden straight away and not only in onAnimationEnd. Because areButtonsShowing
                // is set false here, onAnimationEnd hides the same views again.
                pathRapper.setVisibility(View.GONE);
                pathSwitchIcon.setVisibility(View.GONE);
                areButtonsShowing = false;
                setRightBtnVisibility(View.VISIBLE); 
                setSlidingMenuEnable(true);
                Intent intent = null;
                switch (view.getId()) {
                case R.id.merge_contact_btn:
                case R.id.merge_contact:
                    intent = new Intent();
                    intent.setClass(getActivity(), CombineSelectActivity2.class);
                    startActivityForResult(intent,CONTACT_PREVIEW_REQUSET_CODE);
                    return;
                case R.id.operater_contact_btn:
                case R.id.operater_contact:
                    intent = new Intent();
                    intent.setClass(getActivity(), ContactOperaterActivity.class);
                    break;
                case R.id.import_sim_contact_btn:
                case R.id.import_sim_contact:
                    Log.i("Test","in import_sim");
                    intent = new Intent();
                    intent.setClass(getActivity(), IccContactActivity.class);
                    break;
                
                }
                if(intent!=null){
                    startActivity(intent);
                }
            }
        }
    };
    
    /**
     * Blocked with a toast while a task runs. OperationEnableTimer drops repeat taps for 500 ms.
     * The extra is "local" for localNumberChange and "cloud" for any other view.
     */
    private View.OnClickListener contactPreviewClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (isTaskRunning()) {
                ToastUtil.showMessage(getContext(), R.string.contact_sync_doing);
            } else {
                if (OperationEnableTimer.isEnable()) {
                    OperationEnableTimer.disableOperation(FORBIDEN_CLICK_DURATION);
                    Intent intent = new Intent(getContext(), ContactPreviewActivity.class);
                    if (v == localNumberChange) {
                        intent.putExtra("flag", "local");
                        ReaperUtil.trackUserAction("contactLocalChangeBtn", "contactMain");
                    } else {
                        intent.putExtra("flag", "cloud");
                        ReaperUtil.trackUserAction("contactCloudChangeBtn", "contactMain");
                    }
                    startActivityForResult(intent, CONTACT_PREVIEW_REQUSET_CODE);
                }
            }
            
        }
    };
    
    /**
     * Maps a progress code to text: 1–7 checking, 8 encrypting, 9 compressing, 10–12 syncing. Any
     * other code gives an empty string. SyncProgressListener shows the text as the top tip line.
     */
    @Override
    protected String getStatusDiscription(int progressStatus) {
        Resources res = getContext().getResources();
        String des = "";
        switch (progressStatus) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                des = res.getString(R.string.sync_checking);
                break;
            case 8:
                des = res.getString(R.string.sync_encrpyt);
                break;
            case 9:
                des = res.getString(R.string.sync_gzip);
                break;
            case 10:
            case 11:
            case 12:
                des = res.getString(R.string.sync_syncing);
                break;
            default:
                break;
        }
        return des;
    }

    /**
     * Task callbacks become Messages on a Handler built in the constructor. Handler() binds to the
     * Looper of the constructing thread, which is the thread that creates this fragment, because
     * the instance is a field initializer.
     */
    public class SyncProgressListener implements ProgressListener {
        private static final String TAG = "SyncProgressListener";
        private Handler handler;
        /**
         * Shared by onProgress and onFinish, but each call obtains a fresh Message before sending.
         */
        private Message msg;
        private static final int MESSAGE_PROGRESSING = 0;
        private static final int MESSAGE_FINISH = 1;

        public SyncProgressListener() {
            super();
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // For progress messages, arg1 holds the current value truncated to int, and
                    // the bundle's "progressstate" picks the status text.
                    switch (msg.what) {
                        case MESSAGE_PROGRESSING:
                                Bundle b = msg.getData();
                                int progressStatus = b.getInt("progressstate");
                                String des = getStatusDiscription(progressStatus);
                                syncView.setProgress(msg.arg1);
                                setTipMessage(des, null);
                            break;
                        // For finish messages, arg1 holds the bundle's "result". 0 is success. 4
                        // also shows an authorization failure tip. Every other code only closes
                        // the sync view.
                        case MESSAGE_FINISH:
                            Log.d(TAG, "--------server result code-------" + msg.arg1);
                            switch (msg.arg1) {
                                case 0:
                                    //联系人同步完成，更新联系人数目
                                    ReaperUtil.trackUserAction("contactSyncFinish", "contactMain");
                                    Bundle finishBundle = msg.getData();
                                    String cloudNumber = finishBundle.getString("cloud_number");
                                    String localNumber = finishBundle.getString("local_number");
                                    // Writes the new local and cloud counts into the shared
                                    // statistics and sets both pending counts to "0".
                                    // notifyDataChange runs after all four writes, so a refresh
                                    // never sees half the update.
                                    StatisticsInfoDataSource instance = StatisticsInfoDataSource.getInstance(getContext());
                                    instance.getStatisticsData().put("CONTACTS_LOCAL", localNumber);
                                    instance.getStatisticsData().put("CONTACTS_REMOTE", cloudNumber);
                                    SettingTools.saveBoolean(getContext(), "CONTACT_PROMPT_BUBBLE_ENABLE", true);
                                    instance.getStatisticsData().put("PREPARE_OPERATE_BACKUP", "0");
                                    instance.getStatisticsData().put("PREPARE_OPERATE_RESTORE", "0");
                                    instance.notifyDataChange();
                                    StatisticsInfoDataSource.getInstance(getContext()).notifyDataChange();
                                    finishContactSyncView(cloudNumber);
                                break;
                                case 4:
                                    closeContactSyncView();
                                    setTipMessage(getString(R.string.photo_authorization_failure), null);
                                break;
                                case -3:
                                case -2:
                                case 6:
                                    closeContactSyncView();
                                break;
                                case 1:
                                    closeContactSyncView();
                                break;
                                default:
                                    closeContactSyncView();
                                break;
                            }
                            break;

                        default:
                            break;
                    }
                }

		// Drops the current holder so only one contact task holder is kept, shows the new cloud
		// count and clears the tip.
		private void finishContactSyncView(String cloudNumber) {
		    // 清除旧的TaskHolder,永远只保留一个当前联系人的TaskHolder
		    if (TaskHoldersManager.getCurrent() != null) {
			TaskHoldersManager.getCurrent().clearTask();
		    }
		    setCloudNumber(cloudNumber);
		    setTipMessage(null, null);
		}
                
                // Drops the holder and re-enables the pending-change labels without touching the
                // counts.
                private void closeContactSyncView() {
                    // 清除旧的TaskHolder,永远只保留一个当前联系人的TaskHolder
                    if (TaskHoldersManager.getCurrent() != null) {
                        TaskHoldersManager.getCurrent().clearTask();
                    }
                    SettingTools.saveBoolean(getContext(), "CONTACT_PROMPT_BUBBLE_ENABLE", true);
                }

            };
        }

        @Override
        public void onStart(Bundle bundle) {

        }

        @Override
        public void onProgress(long current, long total, Bundle bundle) {

            // total is ignored; the task's bundle goes along as message data so the handler can
            // read the status code.
            msg = handler.obtainMessage();
            msg.what = MESSAGE_PROGRESSING;
            msg.arg1 = (int) current;

            msg.setData(bundle);
            handler.sendMessage(msg);
        }

        @Override
        public void onSubProgress(long current, long total, Bundle bundle) {

        }

        @Override
        public void onFinish(final Bundle bundle) {
            // Acts only when a bundle exists and the fragment is attached. It queues the finish
            // message, lowers the background-task counter, and runs onTaskFinish on the UI thread
            // 100 ms later.
            if (bundle != null) {
                if (isAdded()) {
                    msg = handler.obtainMessage();
                    msg.what = MESSAGE_FINISH;
                    msg.arg1 = bundle.getInt("result");
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                    ApplicationUtil.decreaseBackgroundTask(getContext());
                    ThreadUtil.runOnUiThread(100, new Runnable() {
                        @Override
                        public void run() {
                            onTaskFinish(bundle);
                        }
                    });
                }
            }
        }
    }

    /**
     * One listener serves both a newly started task and a running task picked up again in
     * checkAndRegisterTaskListener.
     */
    private ProgressListener progressListener = new SyncProgressListener();

    @Override
    protected int getPagePosition() {
        return MenuFragment.POSITION_CONTACT;
    }

    @Override
    protected void onStartChooseRestore(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onStartChooseBackup(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected String getBackupOrRestoreTitle() {
        return getContext().getString(R.string.sync);
    }

    /**
     * Ignored while an auto task exists. Example of the 500 ms window: clicks at 1000 and 1300 ms
     * leave only the first; a click at 1600 passes, since 600 > 500. Removing a pending
     * MSG_REFRESH_INIT keeps a reset left over from an earlier success from stopping the new
     * task's view.
     */
    @Override
    protected void syncViewClicked() {
        if (!checkExistsAutoTask(0)) {
            if (System.currentTimeMillis() - mLastClickTime > FORBIDEN_CLICK_DURATION) {
                mLastClickTime = System.currentTimeMillis();
                mHandler.removeMessages(MSG_REFRESH_INIT);
                onContactSyncBtnClick();
            }
        }
    }
    
    /**
     * Acts only while the bubble setting is true; otherwise the label keeps its current state.
     * Null, empty or "0" hide the label as INVISIBLE, so it keeps its space; any other text is
     * shown as the count. changeBackupContactLabel follows the same rule.
     */
    private void changeRestoreContactLabel(String contactPrepareOperateRestoreNumber) {
        if (SettingTools.readBoolean(getContext(), "CONTACT_PROMPT_BUBBLE_ENABLE", true)) {
            boolean isRestoreUnVisible = contactPrepareOperateRestoreNumber == null || "".equals(contactPrepareOperateRestoreNumber) || "0".equals(contactPrepareOperateRestoreNumber);
            if (isRestoreUnVisible) {
                cloudNumberChange.setVisibility(View.INVISIBLE);
            } else {
                cloudNumberChange.setText(contactPrepareOperateRestoreNumber);
                cloudNumberChange.setVisibility(View.VISIBLE);
            }
        }
    }

    private void changeBackupContactLabel(String contactPrepareOperateBackupNumber) {
        if (SettingTools.readBoolean(getContext(), "CONTACT_PROMPT_BUBBLE_ENABLE", true)) {
            boolean isBackupUnVisible = contactPrepareOperateBackupNumber == null || "".equals(contactPrepareOperateBackupNumber) || "0".equals(contactPrepareOperateBackupNumber);
            if (isBackupUnVisible) {
                localNumberChange.setVisibility(View.INVISIBLE);
            } else {
                localNumberChange.setText(contactPrepareOperateBackupNumber);
                localNumberChange.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only status 1 counts as running; a null holder or null status gives false.
     */
    private boolean isTaskRunning() {
        TaskHolder current = TaskHoldersManager.getCurrent();
        if (current != null) {
            TaskStatus currentStatus = current.getCurrentStatus();
            if (currentStatus != null && 1 == currentStatus.taskStatus) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the merge or preview screen starts a sync, by clicking the sync
        // button, and only when no auto task exists.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CONTACT_PREVIEW_REQUSET_CODE:
                    if(!checkExistsAutoTask(0)) {//返回成功后，如果没有自动任务，自动启动一次同步
                        syncView.performSyncButtonClick();
                    }
                    break;
                default:
                    break;
            }

        }
    }
    
    private void setTipMessage() {
        // Does nothing unless the fragment is attached and syncView is in state 1.
        if (isAdded() && syncView.getState() == 1) {
            if (mTipState == STATE_BACKUP) {
                setTipMessage(getContext().getResources().getString(R.string.contact_sync_msg_tip_title),
                        getContext().getResources().getString(R.string.contact_sync_msg_tip_backup));
            } else if (mTipState == STATE_RESTORE) {
                setTipMessage(getContext().getResources().getString(R.string.contact_sync_msg_tip_title),
                        getContext().getResources().getString(R.string.contact_sync_msg_tip_restore));
            } else {
                setTipMessage(null, null);
            }
        }
    }
    
    private Handler mHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // MSG_REFRESH_TIPS comes from onRefreshNumber; MSG_REFRESH_INIT comes from
                // onTaskFinish and is cancelled by syncViewClicked.
                case MSG_REFRESH_TIPS:
                    setTipMessage();
                    break;
                case MSG_REFRESH_INIT:
                    onTaskStop();
                    break;
            }
        }
    };

    /**
     * Returns whether the menu was open when called. If it was open, it starts closing, clears the
     * flag and unlocks the sliding menu; isShowing then becomes !false, which is true.
     */
    public boolean areButtonShowing() {
        boolean isShowing = areButtonsShowing;
        if (isShowing) {
            PathAnimation.startAnimationsOut(pathRapper, 300, animationListener);
            areButtonsShowing = false;
            setSlidingMenuEnable(true);
            isShowing = !areButtonsShowing;
        }
        return isShowing;
    }

    @Override
    protected void onTaskStart() {
        syncView.showProgress();
        disableSlidingMenu(true);
        // The labels are hidden with "0" before the setting is switched off, because the change
        // methods act only while the setting is still true.
        changeBackupContactLabel("0");
        changeRestoreContactLabel("0");
        SettingTools.saveBoolean(getContext(), "CONTACT_PROMPT_BUBBLE_ENABLE", false);
    }

    @Override
    public void onTaskFinish(Bundle finishBundle) {
        // Returns early for a null bundle or a detached fragment.
        if (finishBundle == null || !isAdded()) {
            return;
        }
        syncView.finishProgress();
        syncView.getSyncButton().setClickable(true);
        enableSlidingMenu();
        int result = finishBundle.getInt("result");
        // On success, the end tip shows the local count and the page resets after 5 s. Result 1
        // resets at once, and result 10 changes nothing more. Any other result shows the network
        // error view, the error result and an error button, and hides the counts. Contact
        // statistics are reloaded in every case past the guard.
        if (isTaskOk(result)) {
            setTipMessage(getContext().getResources().getString(R.string.contact_sync_msg_tip_end, finishBundle.getString("local_number")), null);
            mHandler.sendEmptyMessageDelayed(MSG_REFRESH_INIT, DELAY_REFRESH_TIME);
        } else {
            if (result == 1) {
                //清除现场，恢复初始状态
                mHandler.sendEmptyMessage(MSG_REFRESH_INIT);
            } else if (result != 10) {
                showNetworkError();
                showErrorResult(result);
                initTaskErrorButton(finishBundle);
                localCloudNumberLayout.setVisibility(View.GONE);
            }
        }
        StatisticsInfoDataSource.getInstance(getActivity()).reloadContactData();
        hideTopButtons();
    }
    @Override
    protected void initTaskErrorButton(Bundle finishBundle) {
        super.initTaskErrorButton(finishBundle);
        // The left action resets the page with onTaskStop(true) and hides the top buttons; the
        // right action does nothing.
        syncStateView.initRightHiLightButton(getContext().getString(R.string.lesync_common_top_bar_left_button), null, new MainSyncStateView.SyncStateViewListener() {
            
            @Override
            public void rightClick() {
            }
            
            @Override
            public void leftClick() {
                onTaskStop(true);
                hideTopButtons();
            }
        });
        syncStateView.showStateView();
    }

    @Override
    protected void onTaskStop() {
        // Stops through the base with false, then restores the tip from mTipState.
        super.onTaskStop(false);
        setTipMessage();
        hideTopButtons();
    }

    @Override
    protected void showNetworkError() {
        // Replaces the sync view with the network error view.
        syncView.setVisibility(View.GONE);
        errorNetworkView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void checkAndRegisterTaskListener() {
        TaskHolder currentTaskHolder = TaskHoldersManager.getCurrent();
        if (currentTaskHolder != null) {
            TaskStatus currentStatus = currentTaskHolder.getCurrentStatus();
            // A task with status 1 or 2 gets its progress UI rebuilt, and progressListener is
            // registered so it receives the remaining callbacks.
            if (currentStatus != null && (currentStatus.taskStatus == 1 || currentStatus.taskStatus == 2)) {
                tryListenerInitTaskStart(currentStatus);
                TaskHoldersManager.registerListener(progressListener);
            }
        }
    }

}
