/*
 * Runs the contact backup and restore screen: dragging the phone card up starts a backup, and
 * dragging the cloud card down starts a restore, after login and server reachability checks pass.
 * The sync itself goes through TaskHoldersManager. SyncProgressListener turns its callbacks into
 * Handler messages that update the percentage and status text. It also queues contact names, which
 * a background thread drains every 200 ms into six fly-in text animations. Counts, bubbles and the
 * idle tip come from StatisticsInfoDataSource while the fragment is resumed. onTaskStart and
 * onTaskStop bracket each run, locking and unlocking dragging, the sliding menu and back handling,
 * and mIsLocalBackup, set by the drag, selects the direction used by the task, the animations and
 * the texts.
 */
package com.lenovo.leos.cloud.sync.common.activity.v3.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.combine.activitys.CombineSelectActivity2;
import com.lenovo.leos.cloud.sync.common.activity.OnekeyTaskActivity;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.v3.Sliding;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.auto.backup.AutoTaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.util.WakeLockUtil;
import com.lenovo.leos.cloud.sync.common.view.PathAnimation;
import com.lenovo.leos.cloud.sync.contact.activity.ContactOperaterActivity;
import com.lenovo.leos.cloud.sync.contact.activity.ContactPreviewActivity;
import com.lenovo.leos.cloud.sync.contact.icc.activity.IccContactActivity;
import com.lenovo.leos.cloud.sync.contact.icc.task.IccContactCheckTask;
import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactSyncTaskHolder;
import com.lenovo.leos.cloud.sync.onekey.manager.builder.IMessageBuilder;
import com.lenovo.leos.cloud.sync.onekey.manager.builder.MessageBuilderFactory;
import com.lenovo.lps.cloud.sync.row.R;
import com.lenovo.lsf.account.PsAuthenServiceL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import com.lenovo.leos.cloud.sync.onekey.manager.TaskManager;

public class ContactBackupRestoreFragment extends Fragment {
    /**
     * Values for mTipState, chosen in onRefreshNumber and turned into text by setTipMessage;
     * STATE_LAST_OP_TIME shows mLastOpTime as stored, every other state shows a string resource
     * whose last two characters are enlarged.
     */
    private static final int STATE_BACKUP = 1;
    private static final int STATE_RESTORE = 2;
    private static final int STATE_LAST_OP_TIME = 3;
    private static final int STATE_BACKUP_TIPS = 4;
    private static final int STATE_BACKUP_BLANK = 5;
    private static final int STATE_RESTORE_BLANK = 6;
    /**
     * What codes for mHandler. MSG_SEND_NAME below shares value 1 with MSG_REFRESH_INIT;
     * handleMessage tests MSG_SEND_NAME first and accepts it only with a non-null obj, so the
     * empty MSG_REFRESH_INIT messages sent by onTaskFinish and delayGoInitState still reach
     * onTaskStop.
     */
    private static final int MSG_REFRESH_INIT = 1;
    private static final int MSG_REFRESH_TIPS = 2;
    /**
     * Milliseconds between a statistics change and the tip redraw; onRefreshNumber removes any
     * pending redraw first, so a burst of changes gives a single redraw 100 ms after the last one.
     */
    private static final int DELAY_REFRESH_TIPS = 100;
    public static final int MSG_SEND_NAME = 1;
    /**
     * The host activity cast to Sliding in onAttach, so the host must implement Sliding; toggle,
     * the enabled flag and the open-menu check all go through it.
     */
    protected Sliding mSliding;
    private View leftButton;
    private TextView rightButton;
    protected Activity mContext;

    private LoginAuthenticator loginAuthenticator;
    private TextView contactSyncStateView;
    private View contactSyncProgressLayout;
    private TextView contactSyncProgress;
    private TextView contactSyncStateWx;
    /**
     * One instance serves both new tasks started in contactSyncStart and a task that is already
     * running when checkAndRegisterTaskListener re-attaches to it.
     */
    private ProgressListener progressListener = new SyncProgressListener();
    // 账号登录情况
    private View homeLoginView;
    private View homeLoginTip;
    // 监听器
    private LocaleChangeReceiver mChangeReceiver;
    // 是否显示动画
    protected boolean areButtonsShowing = false;
    // 当前是否允许按下返回键操作
    private boolean canPressBack = true;
    // 当前任务是否已经完成如果完成按下back键则应该先隐藏菜单
    private boolean taskFinishedBackPress = false;

    private TextView cloudNumber;
    private TextView localNumber;
    private TextView localNumberChange;
    private TextView cloudNumberChange;
    private TextView simNumber;
    /**
     * Time of the last accepted drag start; onLocalDrag and onCloucDrag ignore another start
     * within FORBIDEN_CLICK_DURATION, e.g. a second drag 300 ms later is dropped while one 600 ms
     * later starts.
     */
    private long mLastClickTime;

    // 预览条目名称控件
    private TextView contactName1;
    private TextView contactName2;
    private TextView contactName3;
    private TextView contactName4;
    private TextView contactName5;
    private TextView contactName6;
    // 与动画区对应
    private HashMap<Integer, TextView> mAnim2TextView;
    // 名字源列表
    private ArrayList<CharSequence> mNamelists;
    private static final int FORBIDEN_CLICK_DURATION = 500;

    /**
     * Preference key counting how often the path menu has been opened, capped at 3;
     * initCheckSimTip hides checkSimTip once it reads 3.
     */
    private static final String CHECK_SIM_TIP_COUNT = "CHECK_SIM_TIP_COUNT";
    private View checkSimTip;

    private String mLastOpTime;
    private int mTipState;
    /**
     * Started by initAnim only while null; clearAnim drops the reference and sets mIsStopNameFly,
     * so the old loop exits when it next checks the flag and a later initAnim starts a new thread.
     */
    private Thread mNameAnimThread;
    /**
     * False while a task runs; setTipMessage returns early unless it is true, so progress text is
     * not overwritten by the idle tip.
     */
    private boolean mIsInitState = true;
    private RelativeLayout pathRapper;
    private ImageView pathSwitchIcon;
    public static final int CONTACT_PREVIEW_REQUSET_CODE = 99;

    private View mCloudTouchingLight;
    private View mCloudTouchCloud;
    private View mLocalTouchingLight;
    private View mLocalTouchPhone;
    private View mGuideMaskView;
    private View mGuideLocalView;
    private View mGuideCloudView;
    private View mGuideImportSimBg;
    private View mGuideImportSimCycle;
    private View mGuideImportSimHand;
    private View mDragLocal;
    private View mDragCloud;
    /**
     * Bounds of the phone card captured on ACTION_DOWN (mLocalLeft to mLocalBottom), its moving
     * top and bottom during the drag, and the last raw Y, so each move shifts the card by the
     * finger delta and release can snap it back.
     */
    private int mLocalLeft;
    private int mLocalRight;
    private int mLocalTop;
    private int mLocalBottom;
    private int mLocalLastY;
    private int mLocalTempTop;
    private int mLocalTempBottom;
    /**
     * Same set of values for the cloud card, used by mCloudTouchListener.
     */
    private int mCloudLeft;
    private int mCloudRight;
    private int mCloudTop;
    private int mCloudBottom;
    private int mCloudLastY;
    private int mCloudTempTop;
    private int mCloudTempBottom;
   
    /**
     * Cleared while a card animation plays or a task runs; both touch listeners return false while
     * it is false.
     */
    private boolean mCanDrag = true;
    /**
     * Each card's touching flag blocks the other card's listener, so only one card can be dragged
     * at a time.
     */
    private boolean mCloudTouching = false;
    private boolean mLocalTouching = false;
    /**
     * Volatile because the name thread reads it in its loop while the UI thread writes it in
     * initAnim and clearAnim.
     */
    private volatile boolean mIsStopNameFly = false;
    /**
     * Written by the background check in checkwhetherImportSim and read on the UI thread after a
     * successful backup, where it is reset once the SIM guide is shown.
     */
    private boolean mNeedImportSimTips = false;
    /**
     * Delays in ms. onFinish waits 1700 before posting the result and calling onTaskFinish, which
     * waits another 1300 before resetting, so the screen returns to idle about 3 s after the task
     * ends.
     */
    private static final int DELAY_REFRESH_INIT_STATE_TIME = 1300;
    private static final int DELAY_REFRESH_TASK_FINISH_TIME = 1700;
    /**
     * Direction of the current or last run: true after the phone card was dragged, false after the
     * cloud card; read by initAnim, contactSyncStart, the ProblemResolver, the status texts and
     * enableDrag.
     */
    private boolean mIsLocalBackup;

    /**
     * getRandomColor picks one of these three entries with an index from 0 to 2.
     */
    private int[] mRandomColor = { R.color.contact_sync_fly_name_color_1,
            R.color.contact_sync_fly_name_color_2,
            R.color.contact_sync_fly_name_color_3 };
    /**
     * Toggles the path menu from the right title button and the switch icon. It does nothing while
     * an automatic contact task exists or a current task has status 1, and each of those checks
     * shows its own toast.
     */
    private OnClickListener animationClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!(checkExistsAutoTask(0) || ifTaskRunning())) {
                if (!areButtonsShowing) {
                    pathRapper.setVisibility(View.VISIBLE);
                    PathAnimation.startAnimationsIn(pathRapper, 300);
                    rightButton.setVisibility(View.GONE);
                    pathSwitchIcon.setVisibility(View.VISIBLE);
                    setSlidingMenuEnable(false);
                    // Each opening adds one to the stored count until it reaches 3 and then keeps
                    // it there: 0, 1, 2, 3, 3.
                    int checkSimTipCount = SettingTools.readInt(getActivity(),
                            CHECK_SIM_TIP_COUNT, 0);
                    SettingTools.saveInt(getActivity(), CHECK_SIM_TIP_COUNT,
                            checkSimTipCount == 3 ? checkSimTipCount : checkSimTipCount + 1);
                } else {
                    PathAnimation.startAnimationsOut(pathRapper, 300,
                            animationListener);
                    rightButton.setVisibility(View.VISIBLE);
                    // On close the sliding menu is unlocked only when no current task has status
                    // 1, so a running task keeps it locked.
                    if (!(TaskHoldersManager.getCurrent() != null && (TaskHoldersManager
                            .getCurrent().getCurrentStatus().taskStatus == 1))) {
                        setSlidingMenuEnable(true);
                    }
                }
                // Flipped after either branch, so the next tap takes the other branch.
                areButtonsShowing = !areButtonsShowing;
            }
        }
    };
    /**
     * Shared by every close animation; at its end it hides the wrapper and icon only if the menu
     * has not been reopened in the meantime.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (!areButtonsShowing) {
                pathRapper.setVisibility(View.GONE);
                pathSwitchIcon.setVisibility(View.GONE);
                rightButton.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Attached to each row and to its image button inside the path menu, so the switch lists both
     * ids. It closes the menu at once, unlocks the sliding menu and opens the chosen screen,
     * unless a task with status 1 runs.
     */
    private View.OnClickListener pathButtonCklickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            if (!ifTaskRunning()) {
                PathAnimation.startAnimationsOut(pathRapper, 300,
                        animationListener);
                // Visibility is set to GONE right after the close animation starts, so the menu
                // disappears without waiting; animationListener repeats the hiding at the end.
                pathRapper.setVisibility(View.GONE);
                pathSwitchIcon.setVisibility(View.GONE);
                areButtonsShowing = false;
                rightButton.setVisibility(View.VISIBLE);
                setSlidingMenuEnable(true);
                Intent intent = null;
                switch (arg0.getId()) {
                case R.id.operater_contact:
                case R.id.operater_contact_btn:
                    ReaperUtil.trackUserAction("contactBoxOperateBtn", "contactMain");
                    intent = new Intent();
                    intent.setClass(getActivity(), ContactOperaterActivity.class);
                    break;
                // Only the merge screen is started for a result with CONTACT_PREVIEW_REQUSET_CODE,
                // so a RESULT_OK reply can start a sync in onActivityResult; the early return
                // skips the plain startActivity below.
                case R.id.merge_contact:
                case R.id.merge_contact_btn:
                    ReaperUtil.trackUserAction("contactBoxMergeBtn", "contactMain");
                    intent = new Intent();
                    intent.setClass(getActivity(), CombineSelectActivity2.class);
                    startActivityForResult(intent, CONTACT_PREVIEW_REQUSET_CODE);
                    return;
                case R.id.import_sim_contact:
                case R.id.import_sim_contact_btn:
                    ReaperUtil.trackUserAction("contactBoxSimCardBtn", "contactMain");
                    intent = new Intent();
                    intent.setClass(getActivity(), IccContactActivity.class);
                    break;
                }
                // intent stays null for any id not listed above, and then no screen is opened.
                if (intent != null) {
                    startActivity(intent);
                }
            }
        }
    };
    private ArrayList<Animation> mIdleAnims;
    private Animation nameFlyAnim6;
    private Animation nameFlyAnim5;
    private Animation nameFlyAnim4;
    private Animation nameFlyAnim3;
    private Animation nameFlyAnim2;
    private Animation nameFlyAnim1;
    /**
     * Passed to checkLoginState by onContactSyncBtnClick; onSuccess runs only after both the login
     * check and the reachability check pass, and it starts the sync.
     */
    BaseHomeFragment.CheckLoginStateListener checkLoginStateListener = new BaseHomeFragment.CheckLoginStateListener() {

        @Override
        public void onSuccess() {
            contactSyncStart();
        }

    };
    private StatisticsInfoDataSource dataSource;

    /**
     * Steps through the first-run guide: the first tap swaps the local hint for the cloud hint,
     * the second hides the mask and unlocks the menu that displayGuideMask locked.
     */
    private View.OnClickListener mGuideMaskClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mGuideLocalView.getVisibility() == View.VISIBLE) {
                mGuideLocalView.setVisibility(View.GONE);
                mGuideCloudView.setVisibility(View.VISIBLE);
            } else if (mGuideCloudView.getVisibility() == View.VISIBLE) {
                mGuideCloudView.setVisibility(View.GONE);
                mGuideMaskView.setVisibility(View.GONE);
                enableSlidingMenu();
            }
        }
    };
    /**
     * Loop of the name thread: every 200 ms it takes the head of mNamelists, posts it to mHandler
     * as MSG_SEND_NAME and removes it, so at most five names per second reach the screen.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            while (!mIsStopNameFly) {
                // removeFirstName locks the same object, and Java locks are re-entrant, so reading
                // and removing the head happen as one step against addNameList and clearAnim.
                synchronized (ContactBackupRestoreFragment.this) {
                    if (mNamelists != null && mNamelists.size() > 0) {
                        Message msg = mHandler.obtainMessage(MSG_SEND_NAME);
                        msg.obj = mNamelists.get(0);
                        mHandler.sendMessage(msg);
                        removeFirstName();
                    }
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

    };
    /**
     * Bound to the looper of the thread that constructs the fragment, so names posted by the name
     * thread are animated there together with tip redraws and resets.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SEND_NAME && msg.obj != null) {

                String name = String.valueOf(msg.obj);
                addNameAnim(name);

            } else if (msg.what == MSG_REFRESH_TIPS) { // 提示语
                setTipMessage();
            } else if (msg.what == MSG_REFRESH_INIT) {
                onTaskStop();
            }

        };
    };

    /**
     * Keeps the activity both as context and as Sliding; the rest of the class relies on mContext,
     * mSliding and loginAuthenticator being set here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        loginAuthenticator = new LoginAuthenticator(activity);
        this.mContext = activity;
        mSliding = (Sliding) activity;
    }

    /**
     * Finds and wires the views, builds the path menu and the two drag listeners, enables the
     * count bubbles, registers the locale receiver and, after 500 ms, re-attaches to a task that
     * is already running.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_page_contact, container,
                false);
        leftButton = rootView.findViewById(R.id.home_left_btn);
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mSliding.toggle();
            }
        });
        homeLoginView = rootView.findViewById(R.id.home_login_layout);
        homeLoginView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the login area opens the account page of the authentication service.
                PsAuthenServiceL.showAccountPage(getActivity(),
                        "YOUR_REALM_ID");
            }
        });
        // The title bar, its left button and the login area start invisible and keep their layout
        // space.
        hiddenTitleView(rootView);
        mGuideMaskView = rootView.findViewById(R.id.guide_mask);
        mGuideMaskView.setOnClickListener(mGuideMaskClickListener);
        mGuideCloudView = rootView.findViewById(R.id.guide_cloud);
        mGuideLocalView = rootView.findViewById(R.id.guide_local);

        mLocalTouchingLight = rootView
                .findViewById(R.id.contact_phone_touch_light);
        mLocalTouchPhone = rootView.findViewById(R.id.contact_phone_touch);
        mCloudTouchingLight = rootView.findViewById(R.id.contact_cloud_light);
        mCloudTouchCloud = rootView.findViewById(R.id.contact_cloud);

        mGuideImportSimBg = rootView
                .findViewById(R.id.import_sim_guide_mask);

        mGuideImportSimCycle = rootView
                .findViewById(R.id.import_sim_guide_cycle);
        // The cycle view's background is an animation list; startGuideImportSimAnim later casts it
        // to AnimationDrawable and starts it.
        mGuideImportSimCycle.setBackgroundResource(R.anim.guide_imp_sim_cycle);

        mGuideImportSimHand = rootView
                .findViewById(R.id.import_sim_guide_hand);

        rightButton = (TextView) rootView.findViewById(R.id.home_right_btn);
        rightButton.setOnClickListener(animationClickListener);
        checkSimTip = rootView.findViewById(R.id.check_sim_tip);
        checkSimTip.setVisibility(View.GONE);
        // 登入
        homeLoginTip = rootView.findViewById(R.id.home_login_icon);
        simNumber = (TextView) rootView.findViewById(R.id.contact_sim_number);
        localNumber = (TextView) rootView
                .findViewById(R.id.contact_phone_number);
        cloudNumber = (TextView) rootView
                .findViewById(R.id.contact_cloud_number);
        localNumberChange = (TextView) rootView
                .findViewById(R.id.home_local_number_change);
        cloudNumberChange = (TextView) rootView
                .findViewById(R.id.home_cloud_number_change);
        localNumberChange.setOnClickListener(contactPreviewClickListener);
        cloudNumberChange.setOnClickListener(contactPreviewClickListener);
        contactSyncStateView = (TextView) rootView.findViewById(R.id.contact_msg); // 提示文字
        contactSyncProgressLayout = rootView.findViewById(R.id.contact_progress_layout);
        contactSyncProgress = (TextView) rootView.findViewById(R.id.contact_progress);
        contactSyncStateWx = (TextView) rootView.findViewById(R.id.contact_no_sync_wx_tip); // wx提示

        // path按钮区域
        pathRapper = (RelativeLayout) rootView
                .findViewById(R.id.path_buttons_wrapper);
        pathSwitchIcon = (ImageView) rootView
                .findViewById(R.id.path_show_hide_btn);

        // 名字源view
        contactName1 = (TextView) rootView.findViewById(R.id.contact_name_1);
        contactName2 = (TextView) rootView.findViewById(R.id.contact_name_2);
        contactName3 = (TextView) rootView.findViewById(R.id.contact_name_3);
        contactName4 = (TextView) rootView.findViewById(R.id.contact_name_4);
        contactName5 = (TextView) rootView.findViewById(R.id.contact_name_5);
        contactName6 = (TextView) rootView.findViewById(R.id.contact_name_6);
        initPath();
        // Turns the count bubbles on; onTaskStart turns them off, a finished task turns them back
        // on, and both label setters read this flag before changing a bubble.
        SettingTools.saveBoolean(mContext,
                "CONTACT_PROMPT_BUBBLE_ENABLE", true);// 开启泡泡提示
        // Deferred by 500 ms on the UI thread; if a current task has status 1, the screen is put
        // into its running state and progress is routed to this fragment again.
        ThreadUtil.runOnUiThread(500, new Runnable() {

            @Override
            public void run() {
                checkAndRegisterTaskListener();
            }
        });
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // fragment's view setup.
        registerReceiver();
        mDragLocal = rootView.findViewById(R.id.backup_slip_sheet);// 左边的拖动layer
        mDragLocal.setOnTouchListener(mLocalOnTouchListener);
        mDragCloud = rootView.findViewById(R.id.restore_slip_sheet);// 右边的拖动layer
        mDragCloud.setOnTouchListener(mCloudTouchListener);
        return rootView;
    }

    /**
     * Sets INVISIBLE rather than GONE, so the title controls keep their space in the layout.
     */
    private void hiddenTitleView(View root) {
        leftButton.setVisibility(View.INVISIBLE);
        homeLoginView.setVisibility(View.INVISIBLE);
        View view = root.findViewById(R.id.home_title);
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the SIM tip until the path menu has been opened three times, as counted under
     * CHECK_SIM_TIP_COUNT.
     */
    private void initCheckSimTip() {
        int checkSimTipCount = SettingTools.readInt(getActivity(), CHECK_SIM_TIP_COUNT,
                0);
        if (checkSimTipCount == 3) {
            checkSimTip.setVisibility(View.GONE);
        } else {
            checkSimTip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the two-step guide only once: the flag defaults to true and is saved false before
     * showing, and the sliding menu stays locked until mGuideMaskClickListener finishes the guide.
     */
    private void displayGuideMask() {
        boolean b = SettingTools.readBoolean(mContext, "contact_sync_guide",
                true);
        if (b) {
            SettingTools.saveBoolean(mContext, "contact_sync_guide", false);
            disableSlidingMenu(true);
            mGuideMaskView.setVisibility(View.VISIBLE);
            mGuideLocalView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the progress row and the extra hint line when the screen returns to idle.
     */
    private void diableOherSyncInfo() {
        contactSyncProgressLayout.setVisibility(View.GONE);
        contactSyncStateWx.setVisibility(View.GONE);
    }

    /**
     * Shows the dimmed mask and plays the hand animation, then at its end shows the cycle view and
     * starts its frame animation; a tap on the mask hides all three views and clears the cycle
     * view's animation.
     */
    private void startGuideImportSimAnim() {

        mGuideImportSimBg.setVisibility(View.VISIBLE);
        mGuideImportSimBg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mGuideImportSimBg.setVisibility(View.GONE);
                mGuideImportSimCycle.clearAnimation();
                mGuideImportSimCycle.setVisibility(View.GONE);
                mGuideImportSimHand.setVisibility(View.GONE);
            }
        });

        Animation handAnim = AnimationUtils.loadAnimation(mContext,
                R.anim.guide_imp_sim_hand);
        handAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                mGuideImportSimCycle.setVisibility(View.VISIBLE);
                AnimationDrawable cycleAnim =  (AnimationDrawable) mGuideImportSimCycle.getBackground();
                cycleAnim.start();
            }
        });
        mGuideImportSimHand.setVisibility(View.VISIBLE);
        mGuideImportSimHand.startAnimation(handAnim);
    }

    /**
     * Starts the SIM import guide at most once, and only while no automatic SIM import has been
     * recorded; the shown flag is saved right after starting it.
     */
    private void setSimSyncInfo() {
        boolean isImported = SettingTools.readBoolean(mContext,
                "CONTACT_SIM_HAS_AUTO_IMPORT_FLAG", false);

        boolean isGuideIsShowed = SettingTools.readBoolean(mContext,
                "contact_guide_import_sim_anim", false);
        if (!isImported && !isGuideIsShowed) {
            startGuideImportSimAnim();
            SettingTools.saveBoolean(mContext,
                    "contact_guide_import_sim_anim", true);
        }

    }

    /**
     * 显示wx同步提示
     */
    private void setWxSyncInfo() {
        contactSyncStateWx.setVisibility(View.VISIBLE);
        contactSyncStateWx
                .setText(R.string.contact_sync_tips_wx);
    }

    /**
     * Loads the six fly-in animations for the current direction, binds each to one name TextView,
     * marks all of them idle and starts the name thread if none exists. mIsLocalBackup must
     * already hold the direction, since it picks the local or cloud set.
     */
    private void initAnim() {
        mIsStopNameFly = false;

        if (mIsLocalBackup) {
            nameFlyAnim1 = AnimationUtils.loadAnimation(mContext,
                    R.anim.local_anim1);
            nameFlyAnim2 = AnimationUtils.loadAnimation(mContext,
                    R.anim.local_anim2);
            nameFlyAnim3 = AnimationUtils.loadAnimation(mContext,
                    R.anim.local_anim3);
            nameFlyAnim4 = AnimationUtils.loadAnimation(mContext,
                    R.anim.local_anim4);
            nameFlyAnim5 = AnimationUtils.loadAnimation(mContext,
                    R.anim.local_anim5);
            nameFlyAnim6 = AnimationUtils.loadAnimation(mContext,
                    R.anim.local_anim6);
        } else {
            nameFlyAnim1 = AnimationUtils.loadAnimation(mContext,
                    R.anim.cloud_anim1);
            nameFlyAnim2 = AnimationUtils.loadAnimation(mContext,
                    R.anim.cloud_anim2);
            nameFlyAnim3 = AnimationUtils.loadAnimation(mContext,
                    R.anim.cloud_anim3);
            nameFlyAnim4 = AnimationUtils.loadAnimation(mContext,
                    R.anim.cloud_anim4);
            nameFlyAnim5 = AnimationUtils.loadAnimation(mContext,
                    R.anim.cloud_anim5);
            nameFlyAnim6 = AnimationUtils.loadAnimation(mContext,
                    R.anim.cloud_anim6);
        }

        nameFlyAnim1.setAnimationListener(mAnimationListener);
        nameFlyAnim2.setAnimationListener(mAnimationListener);
        nameFlyAnim3.setAnimationListener(mAnimationListener);
        nameFlyAnim4.setAnimationListener(mAnimationListener);
        nameFlyAnim5.setAnimationListener(mAnimationListener);
        nameFlyAnim6.setAnimationListener(mAnimationListener);

        // The queue is created only here and addNameList skips work while it is null, so names
        // that arrive after clearAnim and before the next initAnim are not shown.
        if (mNamelists == null) {
            mNamelists = new ArrayList<CharSequence>();
        }
        if (mAnim2TextView == null) {
            mAnim2TextView = new HashMap<Integer, TextView>();
        }
        // Old entries are removed because the freshly loaded Animation objects have different hash
        // codes.
        mAnim2TextView.clear();
        mAnim2TextView.put(nameFlyAnim1.hashCode(), contactName1);
        mAnim2TextView.put(nameFlyAnim2.hashCode(), contactName2);
        mAnim2TextView.put(nameFlyAnim3.hashCode(), contactName3);
        mAnim2TextView.put(nameFlyAnim4.hashCode(), contactName4);
        mAnim2TextView.put(nameFlyAnim5.hashCode(), contactName5);
        mAnim2TextView.put(nameFlyAnim6.hashCode(), contactName6);
        if (mIdleAnims == null) {
            mIdleAnims = new ArrayList<Animation>();
        }
        mIdleAnims.clear();
        mIdleAnims.add(nameFlyAnim1);
        mIdleAnims.add(nameFlyAnim2);
        mIdleAnims.add(nameFlyAnim3);
        mIdleAnims.add(nameFlyAnim4);
        mIdleAnims.add(nameFlyAnim5);
        mIdleAnims.add(nameFlyAnim6);

        // 开启新动画线程
        if (mNameAnimThread == null) {
            mNameAnimThread = new Thread(runnable);
            mNameAnimThread.start();
        }

    }

    /**
     * Appends the names from one progress update to the queue; a null or empty list changes
     * nothing.
     */
    private void sendNameMsg(ArrayList<CharSequence> nameList) {
        if (nameList != null && nameList.size() > 0) {
            addNameList(nameList);
        }
    }

    /**
     * Called by the name thread from inside its own locked block.
     */
    private synchronized void removeFirstName() {
        if (mNamelists != null && mNamelists.size() > 0) {
            mNamelists.remove(0);
        }
    }

    private synchronized void addNameList(ArrayList<CharSequence> nameList) {
        if (mNamelists != null) {
            mNamelists.addAll(nameList);
        }
    }

    /**
     * 设置提示语
     */
    private void setTipMessage() {
        // Redraws the idle tip only in the idle state, with the sliding menu enabled, the fragment
        // attached and no task of status 1; otherwise the current text stays.
        if (!(mIsInitState && mSliding.isSlidingEnabled() && isAdded() && !isTaskRunning())) {
            return;
        }
        String msg = "";
        if (mTipState == STATE_BACKUP) {
            msg = mContext.getResources().getString(
                    R.string.contact_sync_state_backup);
        } else if (mTipState == STATE_RESTORE) {
            msg = mContext.getResources().getString(
                    R.string.contact_sync_state_restore);
        } else if (mTipState == STATE_BACKUP_TIPS) {
            msg = mContext.getResources().getString(
                    R.string.contact_sync_state_backup_tips);
        } else if (mTipState == STATE_BACKUP_BLANK) {
            msg = mContext.getResources().getString(
                    R.string.contact_sync_state_backup_blank);
        } else if (mTipState == STATE_RESTORE_BLANK) {
            msg = mContext.getResources().getString(
                    R.string.contact_sync_state_restore_blank);
        } else if (mTipState == STATE_LAST_OP_TIME) {
            msg = mLastOpTime;
        }
        // 拼装字符串
        if (mTipState != STATE_LAST_OP_TIME) {
            // The last two characters are drawn at 1.5 times the size, e.g. a ten-character string
            // gets the span over indices 8 to 10, so the chosen string needs at least two
            // characters.
            SpannableString ss = new SpannableString(msg);
            ss.setSpan(new RelativeSizeSpan(1.5f), ss.length() - 2,
                    ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            contactSyncStateView.setText(ss);
        } else {
            contactSyncStateView.setText(msg);
        }
    }

    /**
     * 判断当前任务是否在跑
     * 
     * @return
     */
    private boolean isTaskRunning() {
        // True only when a current holder exists and its status object reports 1; a missing holder
        // or a null status counts as not running.
        TaskHolder currentTaskHolder = TaskHoldersManager.getCurrent();
        if (currentTaskHolder != null) {
            TaskStatus currentStatus = currentTaskHolder.getCurrentStatus();
            if (currentStatus != null
                    && currentStatus.taskStatus == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks a random idle animation, styles its TextView with a random size and colour, shows the
     * name, starts the animation and takes it out of the idle list until mAnimationListener
     * returns it. With all six busy, the name is dropped.
     */
    private void addNameAnim(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }

        Animation anim = getIdleAnim();
        if (anim != null) {
            TextView textView = mAnim2TextView.get(anim.hashCode());
            if (textView != null) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getRandomSize());
                textView.setTextColor(getRandomColor());
                textView.setText(name);
                textView.startAnimation(anim);
                mIdleAnims.remove(anim);
            }
        }
    }

    /**
     * Uses a new Random for each call; returns null when the idle list is empty or has been
     * cleared.
     */
    private Animation getIdleAnim() {
        Animation anim = null;
        if (mIdleAnims != null && mIdleAnims.size() > 0) {
            Random rand = new Random();
            anim = mIdleAnims.get(rand.nextInt(mIdleAnims.size()));
        }

        return anim;
    }

    /**
     * An index from 0 to 2 selects one of the three colour resources.
     */
    private int getRandomColor() {
        Random rand = new Random();
        int r = rand.nextInt(3);
        int colorID = mRandomColor[r];
        return mContext.getResources().getColor(colorID);
    }

    /**
     * Picks 7, 8 or 9 dip and converts it to pixels, which is why addNameAnim sets the size with
     * COMPLEX_UNIT_PX.
     */
    private int getRandomSize() {
        Random rand = new Random();
        int dip = rand.nextInt(3) + 7;
        return ApplicationUtil.dip2px(mContext, dip);
    }

    /**
     * Returns a finished fly-in animation to the idle pool; after clearAnim the pool is null and
     * nothing is added.
     */
    private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation arg0) {
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mIdleAnims != null) {
                mIdleAnims.add(animation);
            }
        }
    };

    /**
     * 拖动切换状态
     */
    private int mDistance; // 拖动的距离
    // 左边拖动手机
    private OnTouchListener mLocalOnTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Lets the phone card move upward only. It ignores events while dragging is locked,
            // while the cloud card is held or while this card is hidden, and returning false lets
            // the event pass on.
            if (!mCanDrag || mCloudTouching || v.getVisibility() == View.INVISIBLE) {
                return false;
            }

            // The glow shows while the raw screen X lies between the phone image's left and right
            // bounds.
            int rawX = (int) event.getRawX();
            if (rawX > mLocalTouchPhone.getLeft()
                    && rawX < mLocalTouchPhone.getRight()) {
                switchViewVisible(mLocalTouchingLight, View.VISIBLE);
            } else {
                switchViewVisible(mLocalTouchingLight, View.INVISIBLE);
            }
            switch (event.getAction()) {
            // Records the card's bounds and the finger's Y; mDistance becomes the card height, the
            // lift needed to trigger a backup.
            case MotionEvent.ACTION_DOWN:
                mLocalTouching = true;
                mLocalLastY = (int) event.getRawY();
                mLocalLeft = v.getLeft();
                mLocalTop = v.getTop();
                mLocalRight = v.getRight();
                mLocalBottom = v.getBottom();

                mDistance = v.getHeight();
                mLocalTempTop = mLocalTop;
                mLocalTempBottom = mLocalBottom;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                switchViewVisible(mLocalTouchingLight, View.INVISIBLE);

                if (!mLocalTouching) {
                    break;
                }
                // diff is how far the card was lifted. E.g. a start top of 400 and a current top
                // of 396 give 4, treated as a drag, while 0 to 3 counts as a tap and plays the
                // shake.
                int diff = mLocalTop - mLocalTempTop;
                if (diff <= 3) { // x,z抖动模式
                    if (diff != 0) {
                        // A lift of 1 to 3 px is undone before the shake plays.
                        v.layout(mLocalLeft, mLocalTop,
                                mLocalRight, mLocalBottom);
                    }
                    // 本地备份加载手抖动画
                    Animation anim = AnimationUtils.loadAnimation(mContext,
                            R.anim.shake_local_card);
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation anim) {
                            mCanDrag = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            mLocalTouching = false;
                            mCanDrag = true;
                            v.clearAnimation();

                        }
                    });
                    v.startAnimation(anim);

                } else {
                    // Starts from the dragged position and moves the card down by diff with an
                    // overshoot over 500 ms; fillAfter holds the end frame until the end listener
                    // lays the card out at its original bounds and clears the animation.
                    TranslateAnimation translateAnimation = new TranslateAnimation(
                            0, 0, 0, mLocalTop - mLocalTempTop);
                    translateAnimation
                            .setInterpolator(new OvershootInterpolator());
                    translateAnimation
                            .setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation anim) {
                                    mCanDrag = false;

                                }

                                @Override
                                public void onAnimationRepeat(Animation arg0) {

                                }

                                @Override
                                public void onAnimationEnd(Animation arg0) {
                                    mLocalTouching = false;
                                    v.layout(mLocalLeft, mLocalTop,
                                            mLocalRight,
                                            mLocalBottom);
                                    v.clearAnimation();
                                    mCanDrag = true;

                                }
                            });
                    translateAnimation.setDuration(500);
                    translateAnimation.setFillAfter(true);
                    v.startAnimation(translateAnimation);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (!mLocalTouching) {
                    switchViewVisible(mLocalTouchingLight, View.INVISIBLE);
                    break;
                }
                // Shifts both edges by the finger delta since the last event, e.g. a last Y of 800
                // and a new Y of 780 give -20 and lift the card 20 px.
                int dragHeight = (int) event.getRawY() - mLocalLastY;
                mLocalTempTop = mLocalTempTop + dragHeight;
                mLocalTempBottom = mLocalTempBottom + dragHeight;
                // Once the top passes one card height above the start, the backup animation plays;
                // it locks dragging and the menu, and at its end puts the card back and calls
                // onLocalDrag. The break skips updating mLocalLastY.
                if (mLocalTempTop < mLocalTop - mDistance) {
                    mLocalTempTop = mLocalTop - mDistance;
                    mLocalTempBottom = mLocalTempTop + v.getHeight();
                    // 拖至备份指定区域
                    Animation anim = AnimationUtils.loadAnimation(mContext,
                            R.anim.local_card_backup);
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation anim) {
                            mCanDrag = false;
                            disableSlidingMenu(true);

                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            enableSlidingMenu();
                            mLocalTouching = false;
                            mCanDrag = true;
                            v.layout(mLocalLeft, mLocalTop,
                                    mLocalRight, mLocalBottom);
                            v.clearAnimation();
                            onLocalDrag();
                        }
                    });
                    v.startAnimation(anim);
                    switchViewVisible(mLocalTouchingLight, View.INVISIBLE);
                    break;
                } else if (mLocalTempBottom > mLocalBottom) {
                    mLocalTempBottom = mLocalBottom;
                    mLocalTempTop = mLocalTempBottom - v.getHeight();
                    v.layout(mLocalLeft, mLocalTempTop,
                            mLocalRight, mLocalTempBottom);
                } else {
                    v.layout(mLocalLeft, mLocalTempTop,
                            mLocalRight, mLocalTempBottom);
                }
                // Kept per event so the next move uses only its own delta.
                mLocalLastY = (int) event.getRawY();
                break;
            }

            // Consuming the event keeps the following MOVE and UP events coming to this listener.
            return true;
        }
    };

    // 右边拖动云
    private OnTouchListener mCloudTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Mirror of the phone listener for the cloud card, which moves downward only; one card
            // height below the start triggers a restore, and it is blocked while the phone card is
            // held.
            if (!mCanDrag || mLocalTouching || v.getVisibility() == View.INVISIBLE) {
                return false;
            }
            int rawX = (int) event.getRawX();
            if (rawX > mCloudTouchCloud.getLeft()
                    && rawX < mCloudTouchCloud.getRight()) {
                switchViewVisible(mCloudTouchingLight, View.VISIBLE);
            } else {
                switchViewVisible(mCloudTouchingLight, View.INVISIBLE);
            }
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mCloudTouching = true;
                mCloudLastY = (int) event.getRawY();
                mCloudLeft = v.getLeft();
                mCloudTop = v.getTop();
                mCloudRight = v.getRight();
                mCloudBottom = v.getBottom();

                mDistance = v.getHeight();
                mCloudTempTop = mCloudTop;
                mCloudTempBottom = mCloudBottom;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                switchViewVisible(mCloudTouchingLight, View.INVISIBLE);

                if (!mCloudTouching) {
                    break;
                }
                // mTempDiff is how far the card went down; 0 to 3 px counts as a tap and plays the
                // shake.
                int mTempDiff = mCloudTempTop - mCloudTop;
                if (mTempDiff <= 3) { // x,z抖动模式
                    if (mTempDiff != 0) {
                        v.layout(mCloudLeft, mCloudTop,
                                mCloudRight, mCloudBottom);
                    }
                    // 云端恢复加载手抖动画
                    Animation anim = AnimationUtils.loadAnimation(mContext,
                            R.anim.shake_cloud_card);
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation anim) {
                            mCanDrag = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            mCloudTouching = false;
                            mCanDrag = true;
                            v.clearAnimation();
                        }
                    });
                    v.startAnimation(anim);

                } else {

                    // Animates by the negative drag distance, so the card slides back up to its
                    // starting place.
                    TranslateAnimation translateAnimation = new TranslateAnimation(
                            0, 0, 0, mCloudTop - mCloudTempTop);
                    translateAnimation
                            .setInterpolator(new OvershootInterpolator());
                    translateAnimation
                            .setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation anim) {
                                    mCanDrag = false;
                                }

                                @Override
                                public void onAnimationRepeat(Animation arg0) {

                                }

                                @Override
                                public void onAnimationEnd(Animation arg0) {
                                    v.layout(mCloudLeft, mCloudTop,
                                            mCloudRight,
                                            mCloudBottom);
                                    v.clearAnimation();
                                    mCanDrag = true;
                                    mCloudTouching = false;
                                }
                            });
                    translateAnimation.setDuration(500);
                    translateAnimation.setFillAfter(true);
                    v.startAnimation(translateAnimation);

                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (!mCloudTouching) {
                    switchViewVisible(mCloudTouchingLight, View.INVISIBLE);
                    break;
                }
                int dragHeight = (int) event.getRawY() - mCloudLastY;
                mCloudTempTop = mCloudTempTop + dragHeight;
                mCloudTempBottom = mCloudTempBottom + dragHeight;
                // Upward moves are clamped at the original top.
                if (mCloudTempTop < mCloudTop) {
                    mCloudTempTop = mCloudTop;
                    mCloudTempBottom = mCloudTempTop + v.getHeight();
                }
                // With mDistance equal to the card height, e.g. 200 px, the restore animation
                // starts once the bottom passes the original bottom plus 200; its end handler puts
                // the card back and calls onCloucDrag.
                if (mCloudTempBottom > mCloudBottom + mDistance) {// 至恢复线
                    mCloudTempBottom = mCloudBottom + mDistance;
                    mCloudTempTop = mCloudTempBottom - v.getHeight();
                    Animation anim = AnimationUtils.loadAnimation(mContext,
                            R.anim.cloud_card_restore);
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation anim) {
                            mCanDrag = false;
                            disableSlidingMenu(true);
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            enableSlidingMenu();
                            mCloudTouching = false;
                            mCanDrag = true;
                            v.layout(mCloudLeft, mCloudTop,
                                    mCloudRight, mCloudBottom);
                            v.clearAnimation();
                            onCloucDrag();
                        }
                    });

                    v.startAnimation(anim);
                    switchViewVisible(mCloudTouchingLight, View.INVISIBLE);
                    break;
                } else {
                    v.layout(mCloudLeft, mCloudTempTop,
                            mCloudRight, mCloudTempBottom);
                }
                mCloudLastY = (int) event.getRawY();
                break;
            }
            return true;
        }
    };

    /**
     * The touch listeners call this on every event; a call that would not change the visibility
     * returns early.
     */
    private void switchViewVisible(View view, int visiable) {
        if (view.getVisibility() == visiable) {
            return;
        }
        view.setVisibility(visiable);
    }

    // 拖动手机到备份区域,执行备份操作
    private void onLocalDrag() {
        // Refuses with a toast while an automatic contact task exists, then applies the shared
        // debounce before setting the direction to backup and starting the login check.
        if (checkExistsAutoTask(0)) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - mLastClickTime > FORBIDEN_CLICK_DURATION) {
            mIsLocalBackup = true;
            mLastClickTime = now;
            onContactSyncBtnClick();
        }
    }

    /**
     * Same as onLocalDrag with the direction set to restore; both share mLastClickTime, so a
     * restore within 500 ms of a backup start is dropped too.
     */
    private void onCloucDrag() {
        if (checkExistsAutoTask(0)) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - mLastClickTime > FORBIDEN_CLICK_DURATION) {
            mIsLocalBackup = false;
            mLastClickTime = now;
            onContactSyncBtnClick();
        }
    }

    /**
     * Listening is paired with onResume, so counts and bubbles update only while the fragment is
     * resumed.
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

    /**
     * Detaches the task listener and the locale receiver and drops the name animations; clearAnim
     * also ends the name thread's loop.
     */
    @Override
    public void onDestroy() {
        TaskHoldersManager.unRegisterListener();
        unRegisterReceiver();
        clearAnim();
        super.onDestroy();
    }

    /**
     * 语言状态监听
     */
    private void registerReceiver() {
        // The receiver object is created once and reused; this runs after onAttach because it
        // needs mContext.
        if (mChangeReceiver == null) {
            mChangeReceiver = new LocaleChangeReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        mContext.registerReceiver(mChangeReceiver, filter);
    }

    /**
     * 反注册语言状态监听器
     */
    private void unRegisterReceiver() {
        // Skipped when no receiver was ever created.
        if (mChangeReceiver != null) {
            mContext.unregisterReceiver(mChangeReceiver);
        }
    }

    /**
     * 初始化按钮控件
     */
    private void initPath() {
        // A tap on the wrapper outside the buttons closes an open menu and unlocks the sliding
        // menu; with the menu closed such a tap does nothing.
        pathRapper.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (areButtonsShowing) {
                    PathAnimation.startAnimationsOut(pathRapper, 300,
                            animationListener);
                    areButtonsShowing = !areButtonsShowing;
                    setSlidingMenuEnable(true);
                }
            }
        });
        pathSwitchIcon.setOnClickListener(animationClickListener);
        // Every child of the wrapper is cast to LinearLayout; the row and its first ImageButton
        // both get pathButtonCklickListener.
        for (int i = 0; i < pathRapper.getChildCount(); i++) {
            LinearLayout temp;
            temp = (LinearLayout) pathRapper.getChildAt(i);
            ImageButton b = findImageButton(temp);
            if (b != null)
                b.setOnClickListener(pathButtonCklickListener);
            temp.setOnClickListener(pathButtonCklickListener);
        }
    }

    /**
     * Returns the first direct ImageButton child, or null when the row has none.
     */
    private ImageButton findImageButton(LinearLayout temp) {
        for (int j = 0; j < temp.getChildCount(); j++) {
            View view = temp.getChildAt(j);
            if (view instanceof ImageButton) {
                return (ImageButton) view;
            }
        }
        return null;
    }

    private void setSlidingMenuEnable(boolean enable) {
        mSliding.setSlidingEnabled(enable);
    }

    /**
     * Same test as isTaskRunning, but it also shows the running toast when it returns true.
     */
    private boolean ifTaskRunning() {
        if (TaskHoldersManager.getCurrent() != null
                && TaskHoldersManager.getCurrent().getCurrentStatus().taskStatus == 1) {
            ToastUtil.showMessage(mContext, R.string.onekey_running_msg,
                    Toast.LENGTH_LONG);
            return true;
        }
        return false;
    }

    /**
     * true fades both cards in over 300 ms if they are hidden. false hides both at once but fades
     * only the card not used by the current direction, e.g. on a backup the phone card vanishes
     * and the cloud card fades out.
     */
    private void enableDrag(boolean enable) {
        mCanDrag = enable;

        if (enable) {
            // One animation object is shared by both cards, so they fade in together.
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(300);
            if (mDragCloud.getVisibility() != View.VISIBLE) {
                mDragCloud.startAnimation(anim);
                mDragCloud.setVisibility(View.VISIBLE);
            }
            if (mDragLocal.getVisibility() != View.VISIBLE) {
                mDragLocal.startAnimation(anim);
                mDragLocal.setVisibility(View.VISIBLE);
            }
        } else {
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(300);
            if(mIsLocalBackup){
               mDragLocal.setVisibility(View.INVISIBLE);
               if(mDragCloud.getVisibility() != View.INVISIBLE){
                   mDragCloud.setVisibility(View.INVISIBLE);
                   mDragCloud.startAnimation(anim);
               }
            }else{
                mDragCloud.setVisibility(View.INVISIBLE);
                if(mDragLocal.getVisibility() != View.INVISIBLE){
                    mDragLocal.setVisibility(View.INVISIBLE);
                    mDragLocal.startAnimation(anim);
                }
            }
            
        }
    }

    /**
     * Registers under the class name, the same key unregisterStatisticsListener removes, and posts
     * each change to the UI thread before the login icon, counts and bubbles are redrawn.
     */
    private void registerStatisticsListener() {
        dataSource = StatisticsInfoDataSource.getInstance(getActivity());
        dataSource.addDataChangeListener(this.getClass().getName(),
                new StatisticsInfoDataSource.DataChangeListener() {

                    @Override
                    public void onDataChange(
                            final Map<String, String> statisticsData) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                refreshAccountState(statisticsData);
                                onRefreshNumber(statisticsData);
                            }

                            private void refreshAccountState(final Map<String, String> statisticsData) {
                                String user = statisticsData
                                        .get("USERNAME");
                                // The login icon shows only while the USERNAME entry is non-empty.
                                if (!TextUtils.isEmpty(user)) {
                                    homeLoginTip.setVisibility(View.VISIBLE);
                                } else {
                                    homeLoginTip.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                });
    }

    // ==============================功能抽象模板==================================
    /**
     * 设置同步状态为初始状态
     */
    protected void onTaskStop() {
        // Returns the screen to idle: re-arms back handling, drops the name animations and thread,
        // unlocks the menu, hides the progress and hint lines, redraws the tip, shows both cards
        // again and clears the current task in TaskHoldersManager.
        taskFinishedBackPress = true;
        canPressBack = true;
        mIsInitState = true;
        clearAnim();
        enableSlidingMenu();
        diableOherSyncInfo();
        setTipMessage();
        enableDrag(true);
        // 刷新提示
        setTipMessage();
        TaskHoldersManager.clearCurrentTask();
    }

    /**
     * 同步开始后，对ui的改变，如禁止操作
     */
    protected void onTaskStart() {
        // Puts the screen into its running state, even before login is checked: tips stop, the
        // cards hide, the name animations start, and menu and back lock. Both bubbles are zeroed
        // and then disabled, so statistics updates during the run leave them hidden.
        mIsInitState = false;
        enableDrag(false);
        initAnim();
        disableSlidingMenu(true);
        changeBackupContactLabel("0");
        changeRestoreContactLabel("0");
        SettingTools.saveBoolean(mContext,
                "CONTACT_PROMPT_BUBBLE_ENABLE", false);

    }

    /**
     * 同步结束吧后，对ui的改变，如动画的停止
     * 
     * @param bundle
     */
    public void onTaskFinish(Bundle bundle) {
        // Runs 1700 ms after onFinish. It hides progress and reloads the contact statistics.
        // Result 1 resets at once via MSG_REFRESH_INIT. Results 0 and 10 keep the finish text, 4
        // shows the verify error and any other value the network error, and all of these reset
        // 1300 ms later.
        if (bundle != null && isAdded()) {
            contactSyncProgressLayout.setVisibility(View.GONE);
            StatisticsInfoDataSource.getInstance(getActivity()).reloadContactData();
            StatisticsInfoDataSource.getInstance(getActivity()).doLoadContactBubbleNumber();
            int result = bundle
                    .getInt("result");
            if (result == 0) {
            } else if (result == 1) {
                mHandler.sendEmptyMessage(MSG_REFRESH_INIT);
                return;
            } else if (result == 10) {
            } else if (result == 4) {
                contactSyncStateView.setText(mContext
                        .getString(R.string.contact_sync_verify_error));
            } else {
                contactSyncStateView.setText(mContext
                        .getString(R.string.tip_networ_error));
            }
            delayGoInitState();
        }
    }

    /**
     * Accepts exactly 0, 100 and 110.
     */
    protected boolean isTaskOk(int result) {
        return (result == 0
                || result == 110 || result == 100);
    }

    /**
     * 开启滑动菜单
     */
    protected void enableSlidingMenu() {
        // Undoes either mode of disableSlidingMenu: swiping back on, the right button visible, all
        // three title controls enabled and back allowed.
        mSliding.setSlidingEnabled(true);
        rightButton.setVisibility(View.VISIBLE);
        leftButton.setEnabled(true);
        rightButton.setEnabled(true);
        homeLoginView.setEnabled(true);
        canPressBack = true;
    }

    /**
     * 禁用滑动菜单
     * 
     * @param visible
     */
    protected void disableSlidingMenu(boolean visible) {
        // Back is blocked in every case, but the menu is locked only while it is not open.
        // visible=true keeps the title controls shown but disabled, false hides the two buttons
        // instead; with the menu open only a log line is written.
        canPressBack = false;
        if (mContext != null && !mSliding.isSlidingMenu()) {
            mSliding.setSlidingEnabled(false);
            if (visible) {
                leftButton.setEnabled(false);
                rightButton.setEnabled(false);
                homeLoginView.setEnabled(false);
            } else {
                leftButton.setVisibility(View.INVISIBLE);
                rightButton.setVisibility(View.INVISIBLE);
            }
        } else {
            LogUtil.e("mContext" + mContext);
        }
    }

    /**
     * 监测注册监听器
     */
    protected void checkAndRegisterTaskListener() {
        // A current task with status 1 gets the running UI and receives progressListener again;
        // with no task or another status nothing changes.
        TaskHolder currentTaskHolder = TaskHoldersManager.getCurrent();
        if (currentTaskHolder != null) {
            TaskStatus currentStatus = currentTaskHolder.getCurrentStatus();
            if (currentStatus != null
                    && currentStatus.taskStatus == 1) {
                onTaskStart();
                TaskHoldersManager.registerListener(progressListener);
            }
        }
    }

    /**
     * 切换后更改状态
     */
    private void onRefreshNumber(Map<String, String> statisticsData) {
        // Fills the SIM, phone and cloud counts and the bubbles from the statistics map, then
        // picks the tip state and schedules a redraw.
        String localPrepareNumber = statisticsData
                .get("PREPARE_OPERATE_BACKUP");
        String cloudPrepareNumber = statisticsData
                .get("PREPARE_OPERATE_RESTORE");
        String simNumber = statisticsData.get("CONTACTS_SIM");
        String localNumber = statisticsData.get("CONTACTS_LOCAL");
        String cloudNumber = statisticsData.get("CONTACTS_REMOTE");
        // Missing entries become empty strings, which the setters show as blank counts and the
        // parsing below leaves at -1.
        simNumber = simNumber == null ? "" : simNumber;
        setSimNumber(simNumber);
        localNumber = localNumber == null ? "" : localNumber;
        cloudNumber = cloudNumber == null ? "" : cloudNumber;
        setLocalNumber(localNumber);
        setCloudNumber(cloudNumber);

        // 没有联系人不显示任何泡泡
        if ("0".equals(localNumber) || "0".equals(cloudNumber)) {
            changeBackupContactLabel("0");
            changeRestoreContactLabel("0");
        } else {
            changeBackupContactLabel(localPrepareNumber);
            changeRestoreContactLabel(cloudPrepareNumber);
        }

        // -1 marks an unknown value, so it fails every == 0 and > 0 test below, e.g. a missing
        // cloud count with 5 local contacts skips both blank states.
        int localNum = -1;
        int cloudNum = -1;
        int localPrepare = -1;
        int cloudPrepare = -1;
        if (!TextUtils.isEmpty(localNumber)) {
            localNum = Integer.parseInt(localNumber);
        }            
        if (!TextUtils.isEmpty(cloudNumber)) {
            cloudNum = Integer.parseInt(cloudNumber);
        }  
        if (!TextUtils.isEmpty(localPrepareNumber)) {
            localPrepare = Integer.parseInt(localPrepareNumber);
        }
        if (!TextUtils.isEmpty(cloudPrepareNumber)) {
            cloudPrepare = Integer.parseInt(cloudPrepareNumber);
        } 

        String timeString = null;
        // The last operation's time and kind come from preferences; a stored time builds the last
        // backup or last restore text, and a missing kind counts as backup.
        String backupInfo = SettingTools.readString(mContext,
                "CONTACT_SYNC_TIME", null);
        boolean isBackup = SettingTools.readBoolean(mContext,
                "CONTACT_SYNC_TYPE", true);
        if (backupInfo != null) {
            int id = isBackup ? R.string.contact_last_backup_time_string
                    : R.string.contact_last_restore_time_string;
            timeString = mContext.getString(id, backupInfo);
        }

        // First match wins: an authentication status other than 2 gives the backup tips, an empty
        // phone with contacts in the cloud, e.g. 0 and 120, gives restore-blank, the reverse gives
        // backup-blank, then pending restore-only changes, then any pending backup, then the last
        // time, else the tips.
        if (PsAuthenServiceL.getStatus(mContext) != 2) {
            mTipState = STATE_BACKUP_TIPS;
        } else if (localNum == 0 && cloudNum > 0) {
            mTipState = STATE_RESTORE_BLANK;
        } else if (localNum > 0 && cloudNum == 0) {
            mTipState = STATE_BACKUP_BLANK;
        } else if (localPrepare == 0 && cloudPrepare > 0) {
            mTipState = STATE_RESTORE;
        } else if (localPrepare > 0) {
            mTipState = STATE_BACKUP;
        } else if (timeString != null) {
            mLastOpTime = timeString;
            mTipState = STATE_LAST_OP_TIME;
        } else {
            mTipState = STATE_BACKUP_TIPS;
        } 

        // Cancels a pending redraw so only the latest state is drawn, 100 ms later.
        mHandler.removeMessages(MSG_REFRESH_TIPS);
        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_TIPS, DELAY_REFRESH_TIPS);
    }

    /**
     * While bubbles are enabled, hides the cloud bubble for null, empty or "0" and otherwise shows
     * the number; while they are disabled the bubble keeps its current state.
     */
    private void changeRestoreContactLabel(
            String contactPrepareOperateRestoreNumber) {
        boolean visible = SettingTools
                .readBoolean(
                        mContext,
                        "CONTACT_PROMPT_BUBBLE_ENABLE",
                        true);
        if (visible) {
            boolean isGone = contactPrepareOperateRestoreNumber == null
                    || "".equals(contactPrepareOperateRestoreNumber)
                    || "0".equals(contactPrepareOperateRestoreNumber);
            if (isGone) {
                cloudNumberChange.setVisibility(View.INVISIBLE);
            } else {
                cloudNumberChange.setText(contactPrepareOperateRestoreNumber);
                cloudNumberChange.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same rule as changeRestoreContactLabel, applied to the phone bubble.
     */
    private void changeBackupContactLabel(
            String contactPrepareOperateBackupNumber) {
        boolean visible = SettingTools
                .readBoolean(
                        mContext,
                        "CONTACT_PROMPT_BUBBLE_ENABLE",
                        true);
        if (visible) {
            boolean isGone = contactPrepareOperateBackupNumber == null
                    || "".equals(contactPrepareOperateBackupNumber)
                    || "0".equals(contactPrepareOperateBackupNumber);
            if (isGone) {
                localNumberChange.setVisibility(View.INVISIBLE);
            } else {
                localNumberChange
                        .setText(contactPrepareOperateBackupNumber);
                localNumberChange.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A null or empty count leaves an empty slot in the formatted cloud text.
     */
    private void setCloudNumber(String cloudNumber) {
        String text = "";
        if (!TextUtils.isEmpty(cloudNumber)) {
             text = cloudNumber;
        }
        this.cloudNumber.setText(mContext.getString(
                R.string.contact_number_cloud, text));
    }

    /**
     * Hides the SIM count when it is empty or equals zero, otherwise shows it in the formatted SIM
     * text.
     */
    private void setSimNumber(String simNumber) {
        if (TextUtils.isEmpty(simNumber) || Integer.parseInt(simNumber) == 0) {
            this.simNumber.setVisibility(View.GONE);
        } else {
            this.simNumber.setVisibility(View.VISIBLE);
            this.simNumber.setText(mContext.getString(
                    R.string.contact_number_sim, simNumber));
        }
    }

    private void setLocalNumber(String localNumber) {
        String text = "";
        if (!TextUtils.isEmpty(localNumber)) {
            text = localNumber;
        }
        this.localNumber.setText(mContext.getString(
                R.string.contact_number_local, text));
    }

    /**
     * On a locale change it requests garbage collection and dismisses the dialog held by
     * DialogUtil.
     */
    class LocaleChangeReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                System.gc();
                DialogUtil.dismissDialog();
            }
        }
    }

    /**
     * 检查是否有自动在跑的任务
     * 
     * @param taskMode
     * @return
     */
    protected boolean checkExistsAutoTask(int taskMode) {
        // Only taskMode 0 is handled: it shows a toast and returns true when the current automatic
        // task is a ContactSyncTaskHolder; any other mode or task type returns false without a
        // toast.
        if (AutoTaskHoldersManager.getCurrent() != null) {
            TaskHolder th = AutoTaskHoldersManager.getCurrent();
            boolean isExists = false;
            StringBuilder sb = new StringBuilder();
            if (taskMode == 0) {
                if (th instanceof ContactSyncTaskHolder) {
                    sb.append(mContext.getString(R.string.head_contact));
                    isExists = true;
                }
            }
            if (isExists) {
                sb.append(mContext.getString(R.string.tip_auto_backup_doing));
                sb.append(mContext
                        .getString(R.string.tip_auto_backup_doing_pls_wait));
                ToastUtil.showMessage(mContext, sb.toString());
                return true;
            }
        }
        return false;
    }

    // ==============================功能抽象模板==================================
    public void onContactSyncBtnClick() {
        // Runs the checks without a dialog, so onTaskStart runs at once and every failure path
        // ends in onTaskStop.
        checkLoginState(checkLoginStateListener, false);
        ReaperUtil.trackUserAction("contactSyncBtn",
                "contactMain");
    }

    /**
     * 验证登陆信息有利于后面的备份的成功率
     * 
     * @param checkLoginStateListener
     * @param needShowDialog
     */
    protected void checkLoginState(
            final BaseHomeFragment.CheckLoginStateListener checkLoginStateListener,
            final boolean needShowDialog) {
        // 验证当前是否有SDCARD任务在跑
        if (OnekeyTaskActivity.isSdcardTaskRunning()) {
            // Aborts with a toast while an SD card task from OnekeyTaskActivity runs, and silently
            // when the fragment is detached; both leave the UI unchanged.
            ToastUtil.showMessage(mContext, mContext.getString(R.string.onekey_running_msg));
            return;
        } else if (!isAdded()) {
            return;
        }
        // needShowDialog selects the feedback, a progress dialog or the running UI from
        // onTaskStart, and each callback path undoes the same choice by dismissing the dialog or
        // calling onTaskStop.
        if (needShowDialog) {
            DialogUtil.showProgressDialog(mContext, null, null, null, null,
                    false);
        } else {
            onTaskStart();
        }
        // On login success the reachability check runs on its own thread, and the listener is
        // called on the UI thread only if the server answers.
        loginAuthenticator.hasLogin(
                "YOUR_REALM_ID",
                new LoginAuthenticator.Callback() {

                    @Override
                    public void onSuccess(String lpsust, String realmId) {
                        checkNetWorkConnected(new BaseHomeFragment.NetWorkConnectedCallBack() {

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
                    public void onFail(int errCode, String errMsg) {
                        // Messages are shown through processAuthFail, which posts them to the UI
                        // thread.
                        processAuthFail(errCode, errMsg);
                        if (needShowDialog) {
                            DialogUtil.dismissDialog();
                        } else {
                            onTaskStop();
                        }
                    }

                    @Override
                    public void onServerUnReachable() {
                        // An unreachable auth server gives a network toast and the same reset as a
                        // failure.
                        ToastUtil.showMessage(mContext,
                                R.string.photo_network_failure,
                                Toast.LENGTH_LONG);
                        if (needShowDialog) {
                            DialogUtil.dismissDialog();
                        } else {
                            onTaskStop();
                        }
                    }
                });
    }

    /**
     * 验证登陆信息有利于后面的备份的成功率
     * 
     * @param checkLoginStateListener
     * @param needShowDialog
     */
    protected void checkLoginStateOrRegistry(
            final BaseHomeFragment.CheckLoginStateListener checkLoginStateListener,
            final boolean needShowDialog) {
        // Same flow as checkLoginState, but it uses autoRegisterAndLogin, shows a login text in
        // the dialog and holds a wake lock until a callback runs; it does not check for SD card
        // tasks or attachment.
        if (needShowDialog) {
            DialogUtil.showProgressDialog(mContext, null,
                    getString(R.string.loading_dialog_text_login), null, null,
                    true);
        } else {
            onTaskStart();
        }
        WakeLockUtil.acquireWakeLock(mContext);
        loginAuthenticator
                .autoRegisterAndLogin("YOUR_REALM_ID", new LoginAuthenticator.Callback() {

                    @Override
                    public void onSuccess(String lpsust, String realmId) {
                        checkNetWorkConnected(new BaseHomeFragment.NetWorkConnectedCallBack() {

                            @Override
                            public void callBack() {
                                if (needShowDialog) {
                                    DialogUtil.dismissDialog();
                                }
                                checkLoginStateListener.onSuccess();
                            }
                        }, needShowDialog);
                        // The wake lock is released right after the reachability thread is
                        // started, not when it finishes.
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
                        ToastUtil.showMessage(mContext,
                                R.string.photo_network_failure,
                                Toast.LENGTH_LONG);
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
     * 验证登陆错误信息处理
     * 
     * @param errCode
     * @param errMsg
     */
    protected void processAuthFail(final int errCode, final String errMsg) {
        // Code 2 shows a fixed string, code 1 the network dialog, any other code the given message
        // if it is non-empty; code 2 with a message shows both toasts.
        mContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (errCode == 2) {
                    String string = mContext
                            .getString(R.string.lenovouser_psauthen_error9);
                    ToastUtil.showMessage(mContext, string);
                }
                if (errCode == 1) {
                    Utility.getNetDialog(mContext).show();
                } else if (!TextUtils.isEmpty(errMsg)) {
                    ToastUtil.showMessage(mContext, errMsg);
                }
            }
        });

    }

    /**
     * 检查网络连通性
     */
    protected void checkNetWorkConnected(
            final BaseHomeFragment.NetWorkConnectedCallBack callBack, final boolean needShowDialog) {
        // Checks reachability on a new thread and posts the outcome to the UI thread: failure, or
        // an exception from the check, undoes the pending UI state and shows a toast, while
        // success calls callBack if one was given.
        new Thread(new Runnable() {

            @Override
            public void run() {
                boolean isNetWorkConnected = true;
                try {
                    isNetWorkConnected = Utility.isServerReachable(mContext);
                } catch (Exception e) {
                    e.printStackTrace();
                    isNetWorkConnected = false;
                }
                if (!isNetWorkConnected) {
                    mContext.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (needShowDialog) {
                                DialogUtil.dismissDialog();
                            } else {
                                onTaskStop();
                            }
                            ToastUtil.showMessage(
                                    mContext,
                                    mContext.getResources().getString(
                                            R.string.net_not_connect));
                        }
                    });

                } else {
                    if (callBack != null) {
                        mContext.runOnUiThread(new Runnable() {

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

    /**
     * 联系人同步的任务通知
     */
    private void contactSyncStart() {
        // Creates the task for the chosen direction, stores the sync type flag 1 and starts it
        // with progressListener and a ProblemResolver that answers the task's questions by name.
        ReaperUtil.trackUserAction("contactSyncStart",
                "contactMain");
        onTaskStart();
        SettingTools.saveInt(mContext,
                "CONTACT_SYNC_TASK_TYPE",
                1);
        // mIsLocalBackup picks the backup or the restore task type.
        TaskHoldersManager.init(mIsLocalBackup ? TaskManager.TASK_TYPE_BACKUP
                : TaskManager.TASK_TYPE_RESTORE, TaskManager.TASK_MOD_INT_CONTACT_SYNC);
        // Answers the photo question from AUTO_CONTACT_PHOTO (default true) and the continue
        // question with true. It gives the type as 1 for a local backup and 2 otherwise, and moves
        // the background task count up at save begin and down at save end; unknown names get null.
        ProblemResolver contactProblem = new ProblemResolver() {

            @Override
            public Object resolve(String problemName,
                    Map<String, Object> problmenContext) {
                Object result = null;
                if (problemName
                        .equals("problemSyncContactPhoto")) {
                    result = SettingTools.readBoolean(
                            mContext,
                            "AUTO_CONTACT_PHOTO",
                            true);
                } else if (problemName
                        .equals("problemSyncContactSaveStatusBegin")) {
                    ApplicationUtil.increaseBackgroundTask();
                } else if (problemName
                        .equals("problemSyncRuleContinue")) {
                    result = true;
                } else if (problemName
                        .equals("problemSyncContactSaveStatusEnd")) {
                    ApplicationUtil.decreaseBackgroundTask(mContext);
                } else if (problemName
                        .equals("problemSyncType")) {
                    result = mIsLocalBackup ? 1
                            : 2;
                } else if (problemName
                        .equals("problemSyncRuleContinue")) {
                    result = true;
                }
                return result;
            }
        };
        TaskHoldersManager.start(mContext, progressListener, contactProblem);
    }

    /**
     * 判断是否有sim卡数据需要导入
     */
    private void checkwhetherImportSim() {
        // Resets the flag, then, only while no automatic SIM import is recorded, asks
        // IccContactCheckTask on a new thread whether SIM contacts need importing; the two caught
        // exceptions leave it false.
        mNeedImportSimTips = false;
        boolean isImported = SettingTools.readBoolean(mContext,
                "CONTACT_SIM_HAS_AUTO_IMPORT_FLAG", false);
        if (!isImported) {
            ThreadUtil.runOnNewThread(new Runnable() {

                @Override
                public void run() {
                    IccContactCheckTask checkTask = new IccContactCheckTask(
                            mContext);
                    try {
                        mNeedImportSimTips = checkTask
                                .checkSimContactNeedImport();
                    } catch (JSONException e) {
                        mNeedImportSimTips = false;
                        e.printStackTrace();
                    } catch (UserCancelException e) {
                        mNeedImportSimTips = false;
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    // 用来在执行同步任务时，更新进度
    public class SyncProgressListener implements ProgressListener {
        /**
         * Callbacks are turned into messages on the inner handler so views change on its looper;
         * onProgress posts each update at once, and onFinish delays the result by 1700 ms.
         */
        private static final String TAG = "SyncProgressListener";
        private static final int MESSAGE_PROGRESSING = 0;
        private static final int MESSAGE_FINISH = 1;
        private Message msg;
        /**
         * Built when the fragment's field initializer creates this listener, so it shares the
         * looper of mHandler.
         */
        private Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MESSAGE_PROGRESSING:
                    // 显示进度
                    Bundle dataBundle = msg.getData();
                    // The progress state from the bundle becomes the status line through
                    // getStatusDiscription; an unlisted state yields an empty string, which still
                    // replaces the text.
                    String str = null;
                    if (dataBundle != null) {
                        int progressstate = dataBundle
                                .getInt("progressstate");
                        str = getStatusDiscription(progressstate);
                    }
                    // arg1 holds the progress value from onProgress, shown as a percentage, e.g.
                    // 42 becomes 42%.
                    setContactSyncProgress(msg.arg1);
                    if (str != null) {
                        contactSyncStateView.setText(str);
                    }
                    // Names sent with the update join the fly-in queue.
                    ArrayList<CharSequence> nameList = dataBundle
                            .getCharSequenceArrayList("CONTACT_NAME_LIST");

                    sendNameMsg(nameList);
                    break;
                case MESSAGE_FINISH:
                    Log.d(TAG,
                            ("--------server result code-------" + msg.arg1));
                    // Result 0 updates counts and shows the summary; -3, -2, 6, 1, 4 and every
                    // other code only clear the task and re-enable the bubbles.
                    switch (msg.arg1) {
                    case -3:
                    case -2:
                    case 6:
                    	closeContactSyncView();
                    	break;
                    case 0:
                        ReaperUtil.trackUserAction(
                                "contactSyncFinish",
                                "contactMain");
                        Bundle bundle = msg.getData();
                        // The new phone and cloud counts go into the shared statistics map with
                        // both pending counts set to 0, and listeners are notified so
                        // onRefreshNumber redraws the counts and bubbles.
                        String cloudNumber = bundle.getString("cloud_number");
                        String localNumber = bundle.getString("local_number");
                        StatisticsInfoDataSource dataSource = StatisticsInfoDataSource
                                .getInstance(mContext);
                        dataSource.getStatisticsData().put(
                                "CONTACTS_LOCAL",
                                localNumber);
                        dataSource.getStatisticsData().put(
                                "CONTACTS_REMOTE",
                                cloudNumber);
                        // Bubbles are re-enabled before the notification, so the zero pending
                        // counts hide them.
                        SettingTools
                                .saveBoolean(
                                        mContext,
                                        "CONTACT_PROMPT_BUBBLE_ENABLE",
                                        true);
                        dataSource
                        .getStatisticsData()
                        .put("PREPARE_OPERATE_BACKUP",
                                "0");
                        dataSource
                                .getStatisticsData()
                                .put("PREPARE_OPERATE_RESTORE",
                                        "0");
                        dataSource.notifyDataChange();
                        StatisticsInfoDataSource.getInstance(mContext).notifyDataChange();
                        finishContactSyncView(cloudNumber);
                        String string = null;
                        if (mIsLocalBackup) {
                            string = mContext.getString(R.string.contact_backup);
                        } else {
                            string = mContext.getString(R.string.contact_recovery);
                        }
                        StringBuilder builder = new StringBuilder();
                        // Counts come from the cloud keys after a backup and from the local keys
                        // after a restore. With any change, e.g. 3 added and 1 updated, the
                        // success text plus the message built from (3, 1, 0) is shown, otherwise
                        // the no-change text.
                        int adding = 0;
                        int updating = 0;
                        int deleting = 0;
                        if (mIsLocalBackup) {
                            adding = bundle.getInt("CONTACT_CLOUD_ADD");
                            updating = bundle.getInt("CONTACT_CLOUD_DIFF");
                            deleting = bundle.getInt("CONTACT_CLOUD_DELETE");
                        } else {
                            adding = bundle.getInt("CONTACT_LOCAL_ADD");
                            updating = bundle.getInt("CONTACT_LOCAL_DIFF");
                            deleting = bundle.getInt("CONTACT_LOCAL_DELETE");
                        }
                        if (adding + updating + deleting > 0) {
                            IMessageBuilder beijingMessageBuilder = MessageBuilderFactory.getMessageBuilder(mContext,
                                    "contact", mIsLocalBackup ? 1
                                            : 2);
                            builder.append(mContext.getString(R.string.contact_sync_finish_succes_tips, string));
                            builder.append(beijingMessageBuilder.newOperationMessage(adding, updating, deleting));
                        } else {
                            if (mIsLocalBackup) {
                                builder.append(mContext.getString(R.string.contact_backup_nochange, string));
                            } else {
                                builder.append(mContext.getString(R.string.contact_restore_nochange, string));
                            }
                        }
                        contactSyncStateView.setText(builder.toString());
                        // 是否有可导入的sim卡数据
                        if (mIsLocalBackup) {
                            // After a backup, a positive SIM import check shows the guide once,
                            // and a positive CONTACTS_TRIPLE count shows the extra hint line.
                            if (mNeedImportSimTips) {
                                setSimSyncInfo();
                                mNeedImportSimTips = false;
                            }
                            String triple = dataSource.getStatisticsData()
                                    .get("CONTACTS_TRIPLE");
                            if (!TextUtils.isEmpty(triple)) {
                                int tripleCount = Integer.parseInt(triple);
                                if (tripleCount > 0) {
                                    setWxSyncInfo();
                                }
                            }
                        }
                        break;
                    case 1:
                        closeContactSyncView();
                        break;
                    case 4:
                        closeContactSyncView();
                        break;
                    default:
                        closeContactSyncView();
                        break;
                    }
                default:
                    break;
                }
            }

            // Clears the current task's state and shows the new cloud count.
            private void finishContactSyncView(String cloudNumber) {
                if (TaskHoldersManager.getCurrent() != null) {
                    TaskHoldersManager.getCurrent().clearTask();
                }
                setCloudNumber(cloudNumber);

            }

            // Clears the current task and re-enables bubbles, leaving the status text as it is.
            private void closeContactSyncView() {
                if (TaskHoldersManager.getCurrent() != null) {
                    TaskHoldersManager.getCurrent().clearTask();
                }
                SettingTools
                        .saveBoolean(
                                mContext,
                                "CONTACT_PROMPT_BUBBLE_ENABLE",
                                true);
            }
        };

        @Override
        public void onStart(Bundle info) {

        }

        @Override
        public void onProgress(long now, long total, Bundle bundle) {
            // A fresh Message is obtained each time, so reusing the field does not change one
            // already queued.
            msg = handler.obtainMessage();
            msg.what = MESSAGE_PROGRESSING;
            msg.arg1 = (int) now;
            msg.setData(bundle);
            handler.sendMessage(msg);
            // Progress 100 cancels any pending MSG_REFRESH_INIT.
            if (now == 100) {
                mHandler.removeMessages(MSG_REFRESH_INIT);
            }
        }

        @Override
        public void onSubProgress(long now, long total, Bundle info) {

        }

        @Override
        public void onFinish(Bundle bundle) {
            // Ignored without a result bundle or once the fragment is detached.
            if (bundle == null || !isAdded()) {
                return;
            }

            // The name animations stop at once, while the finish message and onTaskFinish both run
            // 1700 ms later on the UI thread.
            clearAnim();
            final Bundle finishBundle = bundle;
            msg = handler.obtainMessage();
            msg.what = MESSAGE_FINISH;
            msg.arg1 = bundle.getInt("result");
            msg.setData(bundle);

            handler.sendMessageDelayed(msg, DELAY_REFRESH_TASK_FINISH_TIME); // 延时再执行结束动画

            ApplicationUtil.decreaseBackgroundTask(mContext);
            ThreadUtil.runOnUiThread(DELAY_REFRESH_TASK_FINISH_TIME,
                    new Runnable() {

                        @Override
                        public void run() {
                            onTaskFinish(finishBundle);
                        }
                    });

        }

    }

    /**
     * Shows the progress row on the first update.
     */
    private void setContactSyncProgress(int progress) {
        if(contactSyncProgressLayout.getVisibility() == View.GONE){
            contactSyncProgressLayout.setVisibility(View.VISIBLE);
        }
        contactSyncProgress.setText(progress + "%");
    }

    /**
     * Schedules the return to idle 1300 ms later through mHandler.
     */
    private void delayGoInitState() {
        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_INIT, DELAY_REFRESH_INIT_STATE_TIME);
    }

    /**
     * 根据状态码返回状态描述
     * 
     * @param progressStatus
     * @return
     */
    protected String getStatusDiscription(int progressStatus) {
        // States 1 to 7 give the check text for the direction, 8 and 9 give fixed strings, 10 to
        // 12 give the syncing text for the direction, and anything else returns an empty string.
        String discription = "";
        Resources res = mContext.getResources();
        switch (progressStatus) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
            discription = res
                    .getString(mIsLocalBackup ? R.string.progress_contact_backup_check
                            : R.string.progress_contact_restore_check);
            break;
        case 8:
            discription = res.getString(R.string.sync_encrpyt);
            break;
        case 9:
            discription = res.getString(R.string.sync_gzip);
            break;
        case 10:
        case 11:
        case 12:
            discription = res
                    .getString(mIsLocalBackup ? R.string.contact_syncing_tips_backup
                            : R.string.contact_syncing_tips_restore);
            break;
        }

        return discription;
    }

    /**
     * 处理动画中断
     */
    public boolean areButtonShowing() {
        // Closes an open path menu, unlocks the sliding menu and returns true; returns false when
        // the menu was already closed.
        if (areButtonsShowing) {
            PathAnimation.startAnimationsOut(pathRapper, 300,
                    animationListener);
            areButtonsShowing = false;
            setSlidingMenuEnable(true);
            return true;
        }
        return areButtonsShowing;
    }

    /**
     * 结果获取
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for CONTACT_PREVIEW_REQUSET_CODE starts anything: a result extra of
        // "local" starts a backup, any other value, including a missing one, starts a restore.
        // Both the preview and the merge screens use this code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case CONTACT_PREVIEW_REQUSET_CODE:
                if (!checkExistsAutoTask(0)) {
                    String result = data.getStringExtra("result");
                    if ("local".equals(result)) {
                        onLocalDrag();
                    } else {
                        onCloucDrag();
                    }
                }
                break;
            }
        }
    }

    /**
     * Removes the listener added in onResume, found by the same class-name key.
     */
    private void unregisterStatisticsListener() {
        dataSource.removeDataChangeListener(this.getClass().getName());
    }

    /**
     * Opens the preview of pending changes for the tapped bubble, unless a task with status 1
     * runs. OperationEnableTimer blocks repeated taps for 500 ms, and the flag extra tells the
     * preview which side to show.
     */
    private OnClickListener contactPreviewClickListener = new OnClickListener() {

        private boolean isTaskRunning(TaskStatus ts) {
            return ts != null
                    && ts.taskStatus == 1;
        }

        @Override
        public void onClick(View v) {
            TaskHolder current = TaskHoldersManager.getCurrent();
            TaskStatus ts = null;
            if (current != null) {
                ts = current.getCurrentStatus();
            }
            if (isTaskRunning(ts)) {
                ToastUtil.showMessage(mContext, R.string.contact_sync_doing);
                return;
            }
            if (OperationEnableTimer.isEnable()) {
                OperationEnableTimer
                        .disableOperation(FORBIDEN_CLICK_DURATION);
                Intent intent = new Intent(mContext,
                        ContactPreviewActivity.class);
                if (v == localNumberChange) {
                    intent.putExtra("flag", "local");
                    ReaperUtil.trackUserAction(
                            "contactLocalChangeBtn",
                            "contactMain");
                } else {
                    intent.putExtra("flag", "cloud");
                    ReaperUtil.trackUserAction(
                            "contactCloudChangeBtn",
                            "contactMain");
                }

                startActivityForResult(intent, CONTACT_PREVIEW_REQUSET_CODE);
            }
        }
    };

    /**
     * 绑定back的操作控制
     * 
     * @return
     */
    public boolean isBackPressed() {
        // After a finished task the first back press resets the screen and returns false; after
        // that it returns canPressBack, which is false while a drag animation or a task holds the
        // menu locked.
        if (taskFinishedBackPress && canPressBack) {
            onTaskStop();
            taskFinishedBackPress = false;
            return false;
        }
        return canPressBack;
    }

    /**
     * Drops all animation state so the next initAnim starts fresh. The name queue is cleared under
     * the same lock the name thread uses, and mIsStopNameFly ends that thread's loop.
     */
    private void clearAnim() {
        this.nameFlyAnim1 = null;
        this.nameFlyAnim2 = null;
        this.nameFlyAnim3 = null;
        this.nameFlyAnim4 = null;
        this.nameFlyAnim5 = null;
        this.nameFlyAnim6 = null;

        if (mAnim2TextView != null) {
            mAnim2TextView.clear();
            mAnim2TextView = null;
        }

        if (mIdleAnims != null) {
            mIdleAnims.clear();
            mIdleAnims = null;
        }

        synchronized (this) {
            if (mNamelists != null) {
                mNamelists.clear();
                mNamelists = null;
            }
        }
        if (mNameAnimThread != null) {
            mNameAnimThread = null;
        }
        mIsStopNameFly = true;
    }

}
