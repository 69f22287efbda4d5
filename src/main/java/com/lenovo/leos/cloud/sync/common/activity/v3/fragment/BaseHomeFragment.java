/*
 * Base of the home pages that start a backup or restore, show its progress and show its outcome;
 * subclasses supply the title, the progress listener, the tap action and the follow-up work after
 * an activity started for REQ_CODE_BACKUP or REQ_CODE_RESTORE returns OK. A task runs through
 * onTaskStart, which locks the sliding menu and back key and swaps the count panel for a progress
 * panel. It then passes to onTaskFinish, which picks a success, cancel or error layout from the
 * result code, and to onTaskStop or onTaskStopInitView, which restore the idle page and clear the
 * current task. The flags state, canPressBack, taskFinishedBackPress and isShowPath carry this
 * progress between the listeners. checkLoginState gates a start on an account check followed by a
 * server reachability check, and the host activity must implement Sliding because onAttach casts
 * it.
 */
package com.lenovo.leos.cloud.sync.common.activity.v3.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.calllog.task.taskholder.CalllogTaskHolder;
import com.lenovo.leos.cloud.sync.common.activity.OnekeyTaskActivity;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource.DataChangeListener;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivityForSlidingMenu;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.v3.Sliding;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator.Callback;
import com.lenovo.leos.cloud.sync.common.auto.backup.AutoTaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.view.MainSyncStateView;
import com.lenovo.leos.cloud.sync.common.view.MainSyncStateView.SyncStateViewListener;
import com.lenovo.leos.cloud.sync.common.view.MainSyncView;
import com.lenovo.leos.cloud.sync.common.view.PathAnimation;
import com.lenovo.leos.cloud.sync.common.view.v3.MainSuccessTipView;
import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactSyncTaskHolder;
import com.lenovo.leos.cloud.sync.smsv2.task.taskholder.SmsV2TaskHolder;
import com.lenovo.lps.cloud.sync.row.R;
import com.lenovo.lsf.account.PsAuthenServiceL;
import com.slidingmenu.lib.SlidingMenu;

import java.util.Map;

public abstract class BaseHomeFragment extends Fragment {

    /**
     * Preference key under which onActivityResult stores getPagePosition() whenever a started
     * activity returns RESULT_OK.
     */
    public static final String MAIN_LAST_FRAGMENT_POSITION = "MAIN_LAST_FRAGMENT_POSITION";
    public static final String SUB_PAGE_SELECTED_ITEMS = "subPageSelectedItems";

    /**
     * Values of state; onTaskStart and the result titles read it to choose the backup or the
     * restore wording.
     */
    public static final int STATE_BACKUP = 0;
    public static final int STATE_RESTORE = 1;
    /**
     * Request codes matched by onActivityResult; a RESULT_OK with any other code still saves the
     * page position but starts nothing.
     */
    protected static final int REQ_CODE_BACKUP = 0;
    protected static final int REQ_CODE_RESTORE = 1;
    /**
     * What codes for mHandler; MSG_DELAY_CANCLE_DIALOG is posted ten seconds after a cancel
     * request so the wait dialog becomes cancelable.
     */
    private static final int MSG_REFRESH_STATE_VIEW = 1;
    private static final int MSG_DELAY_CANCLE_DIALOG = 2;

    /**
     * Direction of the current or last task, set before onTaskStart so its title and the finish
     * titles use the matching action word.
     */
    protected int state = STATE_BACKUP;

    /**
     * The host activity cast to Sliding in onAttach; each call on it is guarded by mContext being
     * non-null, since both are set together there.
     */
    private Sliding slidingHandler;
    private TextView message;
    private TextView cloudNumber;
    private TextView localNumber;
    protected Button leftBtn;
    protected Button rightBtn;
    protected MainSyncStateView syncStateView;
    protected MainSyncView syncView;
    private TextView errorTipView;
    private View homeLoginView;
    protected LoginAuthenticator loginAuthenticator;

    private ImageView leftButton;
    private TextView rightButton;
    private TextView homeTitle;
    private View homeLoginTip;
    private TextView backupdataTip;
    protected TextView errorNetworkContentTextView;

    private LocaleChangeReceiver mChangeReceiver;

    /**
     * False while a task is shown, so isBackPressed reports that back must not leave; set true
     * again when a task finishes, when the running view is reset, or when a started activity
     * returns without RESULT_OK.
     */
    private boolean canPressBack = true;
    /**
     * Set by onTaskFinish so that the next allowed back press resets the page instead of leaving
     * it.
     */
    private boolean taskFinishedBackPress = false;
    /**
     * Set to the attached activity in onAttach; getContext prefers it over mActivityContext.
     */
    protected Activity mContext;
    protected Activity mActivityContext;
    private TextView bigMessage;

    protected View pathFirstView;
    protected ImageView pathFirstBtn;
    protected TextView pathFirstTxt;
    protected View pathSecondView;
    protected ImageView pathSecondBtn;
    protected TextView pathSecondTxt;
    protected View delMoreTipsView;

    protected ImageView pathShowBtn;
    protected RelativeLayout pathView;
    protected LinearLayout errorNetworkView;

    /**
     * True while the path menu overlay is open; every open and close path flips or clears it, and
     * animationPathListener reads it when the close animation ends.
     */
    protected boolean isShowPath = false;

    protected LinearLayout localCloudNumberLayout;
    protected LinearLayout progressOngoingLayout;
    protected TextView progressTipTextView;
    protected TextView cloudNumberChange;
    protected TextView localNumberChange;
    private LinearLayout errorCancelView;

    protected MainSuccessTipView successTipView;

    /**
     * getTitleRes names the module string used as the idle title and inside every result title;
     * getProgressListener is registered with TaskHoldersManager when a task is found underway
     * after the view is built.
     */
    protected abstract int getTitleRes();
    protected abstract ProgressListener getProgressListener();
    protected abstract void syncViewClicked();
    protected abstract int getPagePosition();

    /**
     * Called by checkLoginState only after both the account check and the server reachability
     * check pass.
     */
    public static interface CheckLoginStateListener {
        void onSuccess();
    }

    /**
     * Called from onActivityResult after onTaskStart has already switched the page to its running
     * view, with the returned intent.
     */
    protected abstract void onStartChooseBackup(int requestCode, int resultCode, Intent data);

    protected abstract void onStartChooseRestore(int requestCode, int resultCode, Intent data);

    /**
     * Receives the statistics map on the UI thread each time the data source reports a change
     * while the page is resumed.
     */
    protected abstract void onRefreshNumber(Map<String, String> statisticsInfoData);

    /**
     * When true, the title animates and stays visible and enableSlidingMenu shows the left button
     * again; the default false hides the title, the left button and the login area.
     */
    protected boolean hasLeftAndTitle() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // One scale animation is shared by the title, both messages and the backup tip, so its
        // start listener, which sets the title text, runs for each view it starts on, not only the
        // title.
        View view = inflater.inflate(R.layout.home_page, container, false);
        homeTitle = (TextView) view.findViewById(R.id.home_title);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.scale_animation_center);
        AnimationListener animationListener = new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                homeTitle.setText(getTitleRes());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        };
        animation.setAnimationListener(animationListener);
        if (hasLeftAndTitle()) {
            homeTitle.startAnimation(animation);
        }

        message = (TextView) view.findViewById(R.id.home_message);
        bigMessage = (TextView) view.findViewById(R.id.home_message_big);
        message.startAnimation(animation);
        bigMessage.startAnimation(animation);
        localNumber = (TextView) view.findViewById(R.id.home_local_number);
        cloudNumber = (TextView) view.findViewById(R.id.home_cloud_number);
        cloudNumberChange = ((TextView) view.findViewById(R.id.home_cloud_number_change));
        localNumberChange = ((TextView) view.findViewById(R.id.home_local_number_change));
        delMoreTipsView = view.findViewById(R.id.del_more_tips_view);
        delMoreTipsView.setVisibility(View.GONE);

        leftBtn = (Button) view.findViewById(R.id.home_btn_positive);
        rightBtn = (Button) view.findViewById(R.id.home_btn_negative);

        leftButton = (ImageView) view.findViewById(R.id.home_left_btn);
        rightButton = (TextView) view.findViewById(R.id.home_right_btn);
        homeLoginView = view.findViewById(R.id.home_login_layout);
        // Tapping the login area opens the account page for the same account realm that
        // checkLoginState later queries.
        homeLoginView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                PsAuthenServiceL.showAccountPage(getActivity(), "contact.cloud.lps.lenovo.com");

            }
        });
        homeLoginTip = view.findViewById(R.id.home_login_icon);

        backupdataTip = (TextView) view.findViewById(R.id.backupdata);
        backupdataTip.startAnimation(animation);

        syncView = (MainSyncView) view.findViewById(R.id.sync_view);
        syncView.setSyncTipVisible(false);
        // Sync-button taps go through mSyncViewClickListener, which drops them while the sliding
        // menu is scrolling.
        syncView.getSyncButton().setOnClickListener(mSyncViewClickListener);
        // Without left-and-title, the title, left button and login area become INVISIBLE, so they
        // keep their space in the layout.
        if (!hasLeftAndTitle()) {
            homeTitle.setVisibility(View.INVISIBLE);
            leftButton.setVisibility(View.INVISIBLE);
            homeLoginView.setVisibility(View.INVISIBLE);
            View titleView = view.findViewById(R.id.home_title);
            titleView.setVisibility(View.INVISIBLE);
        }
        progressOngoingLayout = (LinearLayout) view.findViewById(R.id.progress_ongoing_view);
        localCloudNumberLayout = (LinearLayout) view.findViewById(R.id.local_cloud_number_view);
        syncStateView = (MainSyncStateView) view.findViewById(R.id.cancel_layout);
        errorCancelView = (LinearLayout) view.findViewById(R.id.sync_error_cancel_view);

        errorTipView = (TextView) view.findViewById(R.id.service_error_tip);
        errorNetworkView = (LinearLayout) view.findViewById(R.id.sync_error_network_view);
        errorNetworkContentTextView = (TextView) errorNetworkView.findViewById(R.id.error_network_content);

        pathView = (RelativeLayout) view.findViewById(R.id.path_buttons_wrapper);
        pathShowBtn = (ImageView) view.findViewById(R.id.path_show_hide_btn);
        pathFirstView = view.findViewById(R.id.firstPath);
        pathFirstBtn = (ImageView) view.findViewById(R.id.firstPathBtn);
        pathFirstTxt = (TextView) view.findViewById(R.id.firstPathText);
        pathSecondView = view.findViewById(R.id.secondPath);
        pathSecondBtn = (ImageView) view.findViewById(R.id.secondPathBtn);
        pathSecondTxt = (TextView) view.findViewById(R.id.secondPathTxt);

        // The default left button toggles the sliding menu, but not while a sync is running;
        // changeLeftButton can replace this action.
        setOnLeftButtonClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!syncView.isSyncRunning()) {
                    toggleSlidingMenu();
                }
            }
        });

        // Runs 500 ms later on the UI thread, after the view has been returned, to switch the page
        // into its running view if TaskHoldersManager already holds a task underway.
        ThreadUtil.runOnUiThread(500, new Runnable() {

            @Override
            public void run() {
                checkAndRegisterTaskListener();
            }
        });
        // Registration uses getContext, which onAttach has already filled; onDestroy unregisters
        // it.
        registerReceiver();
        return view;
    }

    /**
     * slidingHandler is only assigned in onAttach together with mContext, so checking mContext
     * tells whether a host is attached.
     */
    private void toggleSlidingMenu() {
        if (mContext != null) {
            slidingHandler.toggle();
        }
    }

    /**
     * Wires the two entries of the path menu, each with its text and icon sharing one listener,
     * and makes both the right top-bar button and pathShowBtn toggle the menu through
     * animationPathClickListener. It uses views found in onCreateView, so it can only be called
     * after that.
     */
    protected void setPathBtn(int firstTxtResId, int firstBtnBgResId, OnClickListener firstListener, int secondTxtResId,
            int secondBtnBgResId, OnClickListener secondListener) {
        pathFirstTxt.setText(firstTxtResId);
        pathFirstBtn.setBackgroundResource(firstBtnBgResId);
        pathFirstTxt.setOnClickListener(firstListener);
        pathFirstBtn.setOnClickListener(firstListener);

        pathSecondTxt.setText(secondTxtResId);
        pathSecondBtn.setBackgroundResource(secondBtnBgResId);
        pathSecondTxt.setOnClickListener(secondListener);
        pathSecondBtn.setOnClickListener(secondListener);

        setOnRightButtonClickListener(animationPathClickListener);
        pathShowBtn.setOnClickListener(animationPathClickListener);
        // Tapping the dimmed backdrop only closes the menu; when the menu is already closed the
        // tap does nothing.
        pathView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isShowPath) {
                    PathAnimation.startAnimationsOut(pathView, 300, animationPathListener);
                    // Fully transparent ARGB backdrop; the open path sets a translucent black one
                    // instead.
                    pathView.setBackgroundColor(Color.parseColor("#00000000"));
                    isShowPath = !isShowPath;
                    setSlidingMenuEnable(true);

                }

            }
        });
    }

    /**
     * Opens the path menu when closed and closes it when open, flipping isShowPath last so that
     * animationPathListener, which runs only when the close animation ends, sees the closed state.
     */
    OnClickListener animationPathClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!isShowPath) {
                pathView.setVisibility(View.VISIBLE);
                PathAnimation.startAnimationsIn(pathView, 300);
                pathView.setBackgroundColor(Color.parseColor("#99000000"));

                // Attaches a shrink animation to the right button before hiding it, so the hide is
                // animated.
                initRightButtonHideAnimation();
                setRightBtnVisibility(View.GONE);
                pathShowBtn.setVisibility(View.VISIBLE);
                setSlidingMenuEnable(false);
            } else {
                PathAnimation.startAnimationsOut(pathView, 300, animationPathListener);
                setRightBtnVisibility(View.VISIBLE);

                // After closing, the sliding menu is unlocked only when there is no current task
                // or its status is not 1, so closing the menu during a status-1 task keeps the
                // menu locked.
                if (TaskHoldersManager.getCurrent() == null
                        || TaskHoldersManager.getCurrent().getCurrentStatus().taskStatus != 1) {
                    setSlidingMenuEnable(true);
                }
            }

            isShowPath = !isShowPath;
        }
    };

    /**
     * Completes a close: when the out animation ends and the menu is still closed, hides the
     * overlay and the toggle and grows the right button back. If the menu was reopened before the
     * animation ended, isShowPath is true and nothing is hidden.
     */
    private AnimationListener animationPathListener = new AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (!isShowPath) {
                pathView.setVisibility(View.GONE);

                pathShowBtn.setVisibility(View.GONE);

                initRightButtonShowAnimation();
                setRightBtnVisibility(View.VISIBLE);
            }
        }

    };

    /**
     * The six-argument ScaleAnimation uses absolute pivot pixels, here (90, 50) inside the button,
     * and lasts 300 ms; setAnimation attaches it rather than starting it, so it plays when the
     * button is next drawn.
     */
    protected void initRightButtonHideAnimation() {
        ScaleAnimation sa = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, 90, 50);
        sa.setDuration(300);
        rightButton.setAnimation(sa);
    }

    protected void initRightButtonShowAnimation() {
        ScaleAnimation sa = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 90, 50);
        sa.setDuration(300);
        rightButton.setAnimation(sa);
    }

    /**
     * Closes the path menu at once: the overlay is hidden immediately rather than after the out
     * animation, and isShowPath is cleared, so the later onAnimationEnd repeats the same hide
     * steps.
     */
    protected void hidePathView() {
        PathAnimation.startAnimationsOut(pathView, 300, animationPathListener);
        pathView.setVisibility(View.GONE);
        pathShowBtn.setVisibility(View.GONE);
        isShowPath = false;

        initRightButtonShowAnimation();
        setRightBtnVisibility(View.VISIBLE);
        setSlidingMenuEnable(true);

    }

    /**
     * Reattaches to a task held by TaskHoldersManager whose status is 1 or 2: the page switches to
     * its running view and the subclass progress listener is registered. With no current task, a
     * null status or any other status, nothing changes.
     */
    protected void checkAndRegisterTaskListener() {
        TaskHolder currentTaskHolder = TaskHoldersManager.getCurrent();
        if (currentTaskHolder != null) {
            TaskStatus currentStatus = currentTaskHolder.getCurrentStatus();
            if (currentStatus != null
                    && (currentStatus.taskStatus == 2 || currentStatus.taskStatus == 1)) {
                tryListenerInitTaskStart(currentStatus);
                TaskHoldersManager.registerListener(getProgressListener());

            }
        }
    }

    /**
     * taskType 1 maps to STATE_BACKUP and 2 to STATE_RESTORE, each followed by onTaskStart; any
     * other type leaves both state and the view unchanged.
     */
    public void tryListenerInitTaskStart(TaskStatus currentStatus) {
        if (currentStatus.taskType == 1) {
            state = STATE_BACKUP;
            onTaskStart();
        } else if (currentStatus.taskType == 2) {
            state = STATE_RESTORE;
            onTaskStart();
        }

    }

    @Override
    public void onDestroy() {
        // Unregisters the task listener and the locale receiver, both registered while the view
        // was created.
        TaskHoldersManager.unRegisterListener();
        unRegisterReceiver();
        super.onDestroy();
    }

    /**
     * Restyles the right button with margins of 7, 7, 2 and 0 dp converted to pixels and removes
     * the login area. The cast requires the button's parent to be a RelativeLayout.
     */
    protected void changeRightButton(int stringId, int resid) {
        RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) rightButton.getLayoutParams();
        layoutparams.setMargins(dip2px(7), dip2px(7), dip2px(2), 0);
        rightButton.setLayoutParams(layoutparams);
        rightButton.setText(stringId);
        rightButton.setBackgroundResource(resid);

        homeLoginView.setVisibility(View.GONE);
    }

    /**
     * Hides the three top controls while keeping their space in the layout.
     */
    public void hideTopButtons() {
        homeLoginView.setVisibility(View.INVISIBLE);
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Replaces both the icon and the click action of the left button, overriding the default
     * sliding-menu toggle.
     */
    public void changeLeftButton(int leftButtonImageId, OnClickListener listener) {
        leftButton.setImageResource(leftButtonImageId);
        leftButton.setOnClickListener(listener);

    }

    protected void changeTitle(int resId) {
        homeTitle.setText(resId);
    }

    /**
     * Rounds dp to the nearest pixel by adding 0.5 before truncating: at density 1.5, 7 dp gives
     * 10.5 + 0.5 = 11 px; at density 2.0, 7 dp gives 14.5, which truncates to 14.
     */
    private int dip2px(float dpValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    protected void changeRightButton(int stringId) {
        changeRightButton(stringId, R.drawable.main_top_bar_restore_button);
    }

    /**
     * The three error helpers switch between the sync view, the network error panel and the cancel
     * panel; the two show methods also hide the top buttons and hideError shows them again.
     */
    protected void showNetworkError() {
        syncView.setVisibility(View.GONE);
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
        errorNetworkView.setVisibility(View.VISIBLE);
        errorCancelView.setVisibility(View.GONE);
    }

    protected void showCancelError() {
        syncView.setVisibility(View.GONE);
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
        errorCancelView.setVisibility(View.VISIBLE);
        errorNetworkView.setVisibility(View.GONE);
    }

    protected void hideError() {
        syncView.setVisibility(View.VISIBLE);
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        errorCancelView.setVisibility(View.GONE);
        errorNetworkView.setVisibility(View.GONE);
    }

    /**
     * Builds the login checker; mContext ends up as the activity whichever branch runs, and the
     * cast to Sliding throws ClassCastException if the host does not implement it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        loginAuthenticator = new LoginAuthenticator(activity);
        if (activity instanceof SyncReaperActivityForSlidingMenu) {
            mContext = (SyncReaperActivityForSlidingMenu) activity;
        } else {
            mActivityContext = activity;
        }
        mContext = activity;
        slidingHandler = (Sliding) activity;
    }

    /**
     * Returns mContext when set, otherwise mActivityContext; after onAttach this is the attached
     * activity.
     */
    public Activity getContext() {
        if (mContext != null) {
            return mContext;
        }

        return mActivityContext;
    }

    /**
     * Statistics updates are received only between onResume and onPause.
     */
    @Override
    public void onPause() {
        unregisterStatisticsListener();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerStatisticsListener();
    }

    private StatisticsInfoDataSource dataSource;

    /**
     * Registers under the concrete subclass's class name, the same key
     * unregisterStatisticsListener removes; updates are moved to the UI thread before any view is
     * touched.
     */
    private void registerStatisticsListener() {
        dataSource = StatisticsInfoDataSource.getInstance(getActivity());
        dataSource.addDataChangeListener(this.getClass().getName(), new DataChangeListener() {

            @Override
            public void onDataChange(final Map<String, String> statisticsInfoData) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        refreshAccountState(statisticsInfoData);
                        BaseHomeFragment.this.onRefreshNumber(statisticsInfoData);

                    }

                    private void refreshAccountState(Map<String, String> statisticsInfoData) {
                        // The login icon shows only when the statistics carry a non-empty
                        // USERNAME; a null or empty value hides it.
                        String userName = statisticsInfoData.get("USERNAME");
                        if (!TextUtils.isEmpty(userName)) {
                            homeLoginTip.setVisibility(View.VISIBLE);
                        } else {
                            homeLoginTip.setVisibility(View.GONE);
                        }

                    }
                });

            }
        });
    }

    /**
     * Relies on dataSource having been assigned by the matching onResume.
     */
    private void unregisterStatisticsListener() {
        dataSource.removeDataChangeListener(this.getClass().getName());
    }

    public void setOnLeftButtonClickListener(OnClickListener listener) {
        leftButton.setOnClickListener(listener);
    }

    public void setOnRightButtonClickListener(OnClickListener listener) {
        rightButton.setOnClickListener(listener);
    }

    public void setRightBtnVisibility(int resid) {
        rightButton.setVisibility(resid);
    }

    /**
     * Each message line is hidden when its text is null or empty and shown with that text
     * otherwise, so passing null for one shows only the other.
     */
    protected void setTipMessage(String msg, String bigMsg) {
        if (TextUtils.isEmpty(msg)) {
            message.setVisibility(View.GONE);
        } else {
            message.setVisibility(View.VISIBLE);
            message.setText(msg);
        }
        if (TextUtils.isEmpty(bigMsg)) {
            bigMessage.setVisibility(View.GONE);
        } else {
            bigMessage.setVisibility(View.VISIBLE);
            bigMessage.setText(bigMsg);
        }
    }

    public void setProgressText(String text) {
        progressTipTextView.setText(text);
    }

    public void setProgressText(Spanned text) {
        progressTipTextView.setText(text);
    }

    public void setProgressText(int text) {
        progressTipTextView.setText(text);
    }

    public void setErrorMsg(String msg) {
        errorTipView.setText(msg);
    }

    public void setLocalNumber(String number) {
        localNumber.setText(number);
    }

    public void setCloudNumber(String number) {
        cloudNumber.setText(number);
    }

    /**
     * Refuses a manual start while an automatic backup of the same kind is running: type 0 matches
     * a ContactSyncTaskHolder, 1 an SmsV2TaskHolder, 2 a CalllogTaskHolder. On a match it toasts
     * the module name followed by the two wait strings and returns true; a mismatch, another type
     * or no automatic task returns false.
     */
    protected boolean checkExistsAutoTask(int autoBackupType) {
        if (AutoTaskHoldersManager.getCurrent() != null) {
            TaskHolder th = AutoTaskHoldersManager.getCurrent();
            boolean isExists = false;

            StringBuilder sb = new StringBuilder();
            if (autoBackupType == 0 && th instanceof ContactSyncTaskHolder) {
                sb.append(getContext().getString(R.string.head_contact));
                isExists = true;
            } else if (autoBackupType == 1 && th instanceof SmsV2TaskHolder) {
                sb.append(getContext().getString(R.string.onekey_module_sms));
                isExists = true;
            } else if (autoBackupType == 2 && th instanceof CalllogTaskHolder) {
                sb.append(getContext().getString(R.string.onekey_module_calllog));
                isExists = true;
            }
            if (isExists) {
                sb.append(getContext().getString(R.string.tip_auto_backup_doing));
                sb.append(getContext().getString(R.string.tip_auto_backup_doing_pls_wait));
                ToastUtil.showMessage(getContext(), sb.toString());
                return true;
            }
        }

        return false;
    }

    /**
     * Ignored when there is no context or the fragment is detached. With RESULT_OK, a known
     * request code sets state, shows the running view, then hands the result to the subclass hook;
     * any other result only lets back leave the page again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getContext() == null || !super.isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_CODE_BACKUP) {
                state = STATE_BACKUP;
                onTaskStart();
                onStartChooseBackup(requestCode, resultCode, data);
            } else if (requestCode == REQ_CODE_RESTORE) {
                state = STATE_RESTORE;
                onTaskStart();
                onStartChooseRestore(requestCode, resultCode, data);
            }
            // Stored for every RESULT_OK, even when the request code matches neither constant.
            SettingTools.saveInt(getActivity(), MAIN_LAST_FRAGMENT_POSITION, getPagePosition());
        } else {
            canPressBack = true;
        }
        Log.d("MainActivityV3", "****onActivityResult:" + canPressBack);
    }

    /**
     * Checks the server on a new thread and posts the outcome back with runOnUiThread; an
     * exception counts as unreachable. When unreachable it dismisses the progress dialog or,
     * without a dialog, resets the running view, then toasts; when reachable it calls callBack on
     * the UI thread, and a null callBack does nothing.
     */
    protected void checkNetWorkConnected(final NetWorkConnectedCallBack callBack, final boolean needShowDialog) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                boolean isNetWorkConnected = false;
                try {
                    isNetWorkConnected = Utility.isServerReachable(getContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!isNetWorkConnected) {
                    getContext().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (needShowDialog) {
                                DialogUtil.dismissDialog();
                            } else {
                                onTaskStop();
                            }
                            ToastUtil.showMessage(getContext(), getContext().getResources().getString(R.string.net_not_connect));
                        }
                    });
                } else {
                    if (callBack != null) {
                        getContext().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                callBack.callBack();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    protected interface NetWorkConnectedCallBack {
        void callBack();
    }

    /**
     * Gates a task start: refuses while an SD card task runs, skips when detached, then shows
     * either a progress dialog or the running view before asking LoginAuthenticator whether an
     * account is signed in. A signed-in account leads to checkNetWorkConnected, so the listener
     * runs only after both checks pass; each failure path undoes the dialog or the running view.
     */
    protected void checkLoginState(final CheckLoginStateListener checkLoginStateListener, final boolean needShowDialog) {
        if (OnekeyTaskActivity.isSdcardTaskRunning()) {
            ToastUtil.showMessage(getContext(), getContext().getString(R.string.onekey_running_msg));
        } else if (!isAdded()) {
            return;
        } else {
            if (needShowDialog) {
                DialogUtil.showProgressDialog(getContext(), null, null, null, null, false);
            } else {
                onTaskStart();
            }

            loginAuthenticator.hasLogin("contact.cloud.lps.lenovo.com", new Callback() {

                @Override
                public void onServerUnReachable() {
                    // This path and onFail undo whichever busy indicator was shown above,
                    // following the same needShowDialog choice.
                    ToastUtil.showMessage(getContext(), R.string.photo_network_failure, Toast.LENGTH_LONG);
                    if (needShowDialog) {
                        DialogUtil.dismissDialog();
                    } else {
                        onTaskStop();
                    }
                }

                @Override
                public void onSuccess(String lpsust, String realmId) {
                    checkNetWorkConnected(new NetWorkConnectedCallBack() {

                        @Override
                        public void callBack() {
                            if (needShowDialog) {
                                DialogUtil.dismissDialog();
                            }
                            checkLoginStateListener.onSuccess();
                        }
                    }, needShowDialog);

                }

                @Override
                public void onFail(int errcode, String msg) {
                    processAuthFail(errcode, msg);
                    if (needShowDialog) {
                        DialogUtil.dismissDialog();
                    } else {
                        onTaskStop();
                    }
                }
            });
        }
    }

    /**
     * Shows feedback on the UI thread: errCode 1 opens the network dialog; errCode 2 toasts a
     * fixed string and then, like any other code, also toasts msg when it is non-empty.
     */
    protected void processAuthFail(final int errCode, final String msg) {
        getContext().runOnUiThread(new Runnable() {

            public void run() {

                if (errCode == 2) {
                    String msg = getContext().getString(R.string.lenovouser_psauthen_error9);
                    ToastUtil.showMessage(getContext(), msg);
                }
                if (errCode == 1) {
                    // 显示没有网络的提示，和跳转网络设置
                    Dialog dialog = Utility.getNetDialog(getContext());
                    dialog.show();
                } else if (!TextUtils.isEmpty(msg)) {
                    ToastUtil.showMessage(getContext(), msg);
                }
            }
        });
    }

    /**
     * Replaces whatever the progress panel holds with the inflated layout and returns the panel,
     * not the new view, so callers find their child by id on it.
     */
    public View changeTipView(int layout) {
        View view = LayoutInflater.from(getContext()).inflate(layout, null);
        progressOngoingLayout.removeAllViews();
        progressOngoingLayout.addView(view);
        return progressOngoingLayout;
    }

    /**
     * Switches the page into its running look: locks sliding and back, sets the title to the
     * action word followed by the module title, shows progress instead of the counts, and offers a
     * cancel button.
     */
    protected void onTaskStart() { // 显示开始

        disableSlidingMenu();
        String StateMsg = getBackupOrRestoreTitle();
        homeTitle.setText(StateMsg + getContext().getString(getTitleRes()));

        // syncView is looked up again from getView when it is null.
        if (syncView == null) {
            initSyncView();
        }
        syncView.setVisibility(View.VISIBLE);
        errorCancelView.setVisibility(View.GONE);
        errorNetworkView.setVisibility(View.GONE);

        syncView.showProgress();

        progressOngoingLayout.setVisibility(View.VISIBLE);
        localCloudNumberLayout.setVisibility(View.GONE);

        syncStateView.initButton(getContext().getString(R.string.cancel), new SyncStateViewListener() {

            public void rightClick() {

            }

            @Override
            public void leftClick() {
                // cancle task
                TaskHolder taskHolder = TaskHoldersManager.getCurrent();
                // Cancel only acts when the current task's status is 1: it shows a wait dialog,
                // schedules MSG_DELAY_CANCLE_DIALOG in 1000 * 10 = 10000 ms to make that dialog
                // cancelable if still showing, then asks TaskHoldersManager to cancel.
                if (taskHolder != null && taskHolder.getCurrentStatus().taskStatus == 1) {
                    final Activity context = getContext();
                    DialogUtil.showProgressDialog(context, null, context.getResources().getString(R.string.click_sync_cancle_watting_tips), null,
                            null, true);
                    mHandler.sendEmptyMessageDelayed(MSG_DELAY_CANCLE_DIALOG, 1000 * 10);
                    onCancelTask();
                }
            }
        });
        syncStateView.showStateView();
    }

    protected void initSyncView() {
        syncView = (MainSyncView) getView().findViewById(R.id.sync_view);
        syncView.setSyncTipVisible(false);
        syncView.getSyncButton().setOnClickListener(mSyncViewClickListener);
    }

    /**
     * Action word for titles: the backup string unless state is STATE_RESTORE.
     */
    protected String getBackupOrRestoreTitle() {
        String StateMsg = getContext().getString(R.string.action_backup);
        if (state == BaseHomeFragment.STATE_RESTORE) {
            StateMsg = getContext().getString(R.string.action_recovery);
        }
        return StateMsg;
    }

    /**
     * Forwards sync-button taps to syncViewClicked, dropping them while the sliding menu is
     * scrolling; with no attached host the tap is forwarded.
     */
    private View.OnClickListener mSyncViewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!isSlidingMenuScrolling()) {
                syncViewClicked();
            }
        }

        private boolean isSlidingMenuScrolling() {
            if (mContext != null) {
                return slidingHandler.isScrolling();
            }

            return false;
        }
    };

    /**
     * Reports whether back may leave the page. Right after a finished task with back allowed, the
     * press resets the page through onTaskStop(true), clears taskFinishedBackPress and returns
     * false; otherwise it returns canPressBack.
     */
    public boolean isBackPressed() {
        boolean result = false;

        if (taskFinishedBackPress && canPressBack) {
            onTaskStop(true);
            taskFinishedBackPress = false;
        } else {
            result = canPressBack;
        }

        return result;
    }

    protected void disableSlidingMenu() {
        disableSlidingMenu(false);
    }

    /**
     * Always clears canPressBack. With bShowBtn true the top controls stay visible but disabled;
     * with false the left and right buttons are hidden. These changes happen only when
     * getSlidingMenu gives a menu; otherwise the context is logged.
     */
    protected void disableSlidingMenu(boolean bShowBtn) {
        canPressBack = false;
        if (getContext() != null && getSlidingMenu() != null) {
            getSlidingMenu().setSlidingEnabled(false);
            if (bShowBtn) {
                leftButton.setEnabled(false);
                rightButton.setEnabled(false);
                homeLoginView.setEnabled(false);
            } else {
                leftButton.setVisibility(View.INVISIBLE);
                rightButton.setVisibility(View.INVISIBLE);
            }
        } else {
            LogUtil.e("mContext" + getContext());
        }
    }

    private SlidingMenu getSlidingMenu() {
        return null;
    }

    /**
     * Undoes both disableSlidingMenu variants: unlocks the sliding menu, shows the right button
     * and, when hasLeftAndTitle, the left one, re-enables all three top controls and allows back.
     */
    protected void enableSlidingMenu() {

        setSlidingMenuEnable(true);

        if (hasLeftAndTitle()) {
            leftButton.setVisibility(View.VISIBLE);
        }
        rightButton.setVisibility(View.VISIBLE);
        leftButton.setEnabled(true);
        rightButton.setEnabled(true);
        homeLoginView.setEnabled(true);
        canPressBack = true;
    }

    /**
     * Does nothing before onAttach, since slidingHandler is assigned there together with mContext.
     */
    protected void setSlidingMenuEnable(boolean enable) {
        if (mContext != null) {
            slidingHandler.setSlidingEnabled(enable);
        }

    }

    private void pullOutSlidingMenu() {

        toggleSlidingMenu();

    }

    /**
     * Ignored for a null bundle or a detached fragment. Marks back as allowed with a pending
     * reset, finishes the progress, puts the result tip layout into the progress panel and reads
     * the outcome from the int under "result"; Bundle.getInt returns 0 for a missing key, which
     * isTaskOk treats as success.
     */
    protected void onTaskFinish(Bundle info) {
        if (info != null && isAdded()) {
            taskFinishedBackPress = true;
            canPressBack = true;
            syncView.finishProgress();

            successTipView = (MainSuccessTipView) changeTipView(R.layout.main_success_tip_view).findViewById(R.id.main_success_tip);
            int result = info.getInt("result");
            DialogUtil.dismissDialog();
            // Result 1 takes the cancel layout; every code that is neither OK nor 1 gets the
            // network error panel with the code shown.
            if (isTaskOk(result)) {
                initTaskOkButton(info);
            } else if (result == 1) {
                showCancelError();
                initTaskCancelButton(info);
            } else {
                showNetworkError();
                showErrorResult(result);
                initTaskErrorButton(info);
            }
        }
    }

    /**
     * Joins the error title and the error-code label with a comma; result 7 gives the title, a
     * comma, the label and then 7.
     */
    protected void showErrorResult(int result) {
        String errorTitle = getContext().getString(R.string.tip_networ_error);
        String errorCode = getContext().getString(R.string.error_code) + result;

        String error = errorTitle + "," + errorCode;
        errorNetworkContentTextView.setText(error);
    }

    /**
     * Title becomes module, action and cancel word. The highlighted right button, labelled to
     * continue in the same direction, calls onTaskStop, which also toggles the sliding menu; the
     * left button calls onTaskStop(true), which only resets the page.
     */
    protected void initTaskCancelButton(Bundle info) {
        if (isAdded()) {

            String StateMsg = getModuleTitle();

            StateMsg += getBackupOrRestoreTitle();

            String cancel = getContext().getString(R.string.result_cancel);

            StateMsg += cancel;

            homeTitle.setText(StateMsg);
            int string = R.string.continue_backup_other;
            if (BaseHomeFragment.this.state != BaseHomeFragment.STATE_BACKUP) {
                string = R.string.continue_restore_other;
            }

            syncStateView.initRightHiLightButton(getContext().getString(R.string.lesync_common_top_bar_left_button), getContext().getString(
                    string), new SyncStateViewListener() {

                public void rightClick() {
                    onTaskStop();
                }

                @Override
                public void leftClick() {
                    onTaskStop(true);
                }
            });
        }

    }

    /**
     * Codes 0, 100 and 110 all count as success; 1 is handled separately by onTaskFinish as the
     * cancel case.
     */
    protected boolean isTaskOk(int result) {
        return result == 0 || result == 110 || result == 100;
    }

    /**
     * Success title is module, action and success word; its single button resets the page and
     * toggles the sliding menu through onTaskStop.
     */
    protected void initTaskOkButton(Bundle info) {

        if (isAdded()) {
            String StateMsg = getModuleTitle();

            StateMsg += getBackupOrRestoreTitle();
            String success = getContext().getString(R.string.result_success);

            StateMsg += success;
            homeTitle.setText(StateMsg);

            int string = R.string.continue_backup_other;
            if (BaseHomeFragment.this.state != BaseHomeFragment.STATE_BACKUP) {
                string = R.string.continue_restore_other;
            }
            syncStateView.initButton(getContext().getString(string), new SyncStateViewListener() {

                public void rightClick() {

                }

                @Override
                public void leftClick() {
                    onTaskStop();
                }
            });

        }

    }

    /**
     * Same buttons as the cancel case but with the failure word in the title, and it shows the
     * state view itself.
     */
    protected void initTaskErrorButton(Bundle info) {
        if (isAdded()) {
            String StateMsg = getModuleTitle();

            StateMsg += getBackupOrRestoreTitle();
            String success = getContext().getString(R.string.result_failed);

            StateMsg += success;
            homeTitle.setText(StateMsg);

            int string = R.string.continue_backup_other;
            if (BaseHomeFragment.this.state != BaseHomeFragment.STATE_BACKUP) {
                string = R.string.continue_restore_other;
            }
            syncStateView.initRightHiLightButton(getContext().getString(R.string.lesync_common_top_bar_left_button), getContext().getString(
                    string), new SyncStateViewListener() {

                public void rightClick() {
                    onTaskStop();
                }

                @Override
                public void leftClick() {
                    onTaskStop(true);
                }
            });
            syncStateView.showStateView();
        }

    }

    /**
     * Module prefix for result titles, empty for the contact page or an empty title; a contact
     * backup that succeeds is therefore titled with just the backup word and the success word.
     */
    private String getModuleTitle() {
        String StateMsg = getContext().getString(getTitleRes());
        if (TextUtils.isEmpty(StateMsg) || getTitleRes() == R.string.navigation_contact) {
            StateMsg = "";
        }
        return StateMsg;
    }

    /**
     * Full reset used by result buttons and failed starts: restores the idle page, then toggles
     * the sliding menu.
     */
    protected void onTaskStop() {
        // 完成：成功、异常（网络异常、取消，）
        onTaskStopInitView();
        pullOutSlidingMenu();
    }

    /**
     * Restores the idle page: module title, unlocked controls, no error panel, progress reset,
     * state buttons hidden, counts shown, and the current task cleared from TaskHoldersManager.
     */
    public void onTaskStopInitView() {
        homeTitle.setText(getTitleRes());
        enableSlidingMenu();
        hideError();
        syncView.initProgress();
        syncStateView.hideStateView();
        progressOngoingLayout.setVisibility(View.GONE);
        localCloudNumberLayout.setVisibility(View.VISIBLE);
        TaskHoldersManager.clearCurrentTask();
    }

    /**
     * Resets the page like onTaskStop but leaves the sliding menu as it is.
     */
    protected void onTaskStop(boolean b) {
        onTaskStopInitView();
    }

    protected void onCancelTask() {
        // cancle task
        TaskHoldersManager.cancelCurrentTask();
    }

    /**
     * Divides by 1024 until the value is below 1024, stopping at G: 2048 gives {"2.0", "K"},
     * 5242880 gives 5120 and then {"5.0", "M"}, and 3221225472 gives {"3.00", "G"}. Larger values
     * stay in G, and String.format uses the default locale, so the decimal mark can be a comma.
     */
    protected String[] getDisplayStringBySpace(double spaceK) {

        int Limit = 1024;
        double size = spaceK / Limit;
        String[] ss;
        if (size < Limit) {
            ss = new String[] { String.format("%.1f", size), "K" };

        } else {
            size = size / Limit;
            if (size < Limit) {
                ss = new String[] { String.format("%.1f", size), "M" };
            } else {
                // 超过最大单位的大小

                size = size / Limit;
                ss = new String[] { String.format("%.2f", size), "G" };
            }
        }

        return ss;

    }

    /**
     * Reuses one receiver object across calls and registers it with the attached activity for
     * locale changes only.
     */
    private void registerReceiver() {
        if (mChangeReceiver == null) {
            mChangeReceiver = new LocaleChangeReceiver();
        }

        IntentFilter localeChangeIntentFilter = new IntentFilter();
        localeChangeIntentFilter.addAction(Intent.ACTION_LOCALE_CHANGED); // 监听语言变化广播action
        getContext().registerReceiver(mChangeReceiver, localeChangeIntentFilter);
    }

    /**
     * Unregisters through getContext, so it has to run while the fragment still holds the activity
     * the receiver was registered with.
     */
    private void unRegisterReceiver() {
        if (mChangeReceiver != null) {
            getContext().unregisterReceiver(mChangeReceiver);
        }
    }

    /**
     * Broadcast receiver for locale change intents.
     */
    class LocaleChangeReceiver extends BroadcastReceiver {

        /**
         * On a locale change, runs the subclass hook, requests garbage collection and dismisses
         * any dialog shown through DialogUtil.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
                onLocaleChange();
                // Force garbage collection
                System.gc();
                DialogUtil.dismissDialog();
            }
        }
    }

    /**
     * Hook for subclasses; the base does nothing.
     */
    protected void onLocaleChange() {
        // do nothing
    };

    /**
     * Created with the no-argument Handler constructor, so messages run on the looper of the
     * thread that builds the fragment. MSG_DELAY_CANCLE_DIALOG makes the wait dialog cancelable
     * only if it is still showing; MSG_REFRESH_STATE_VIEW dismisses the dialog.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REFRESH_STATE_VIEW:
                DialogUtil.dismissDialog();
                break;
            case MSG_DELAY_CANCLE_DIALOG:
                if (DialogUtil.isDialogShowing()) {
                    DialogUtil.setDialogCanCancle(true);
                }
                break;
            default:

            }
        }
    };
}
