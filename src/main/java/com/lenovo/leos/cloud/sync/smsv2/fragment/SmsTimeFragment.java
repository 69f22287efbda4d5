/*
 * Lets the user pick SMS messages from a chosen time window (one week by default, then two weeks,
 * one month or all, switched with a top slide bar) and hands the selection back to the hosting
 * activity. Loading runs on a background thread that builds an SmsListAdapter and calls
 * refreshData; the adapter reports back through dataUpdatedCallback, which switches between the
 * progress, list, blank and network-error layouts on the UI thread. The selection count reported
 * by the adapter is stored in smsCount and decides what both buttons show and do.
 */
package com.lenovo.leos.cloud.sync.smsv2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsBackupManageImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsManage;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.util.Networks;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.smsv2.helper.PhoneNum2NameObserver;
import com.lenovo.leos.cloud.sync.smsv2.util.SmsConstant;
import com.lenovo.leos.cloud.sync.smsv2.view.DataUpdatedCallback;
import com.lenovo.leos.cloud.sync.smsv2.view.SmsListAdapter;
import com.lenovo.leos.cloud.sync.smsv2.widget.TopSlidebar;
import com.lenovo.lps.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.onekey.manager.TaskManager;

public class SmsTimeFragment extends BaseFragment implements View.OnClickListener, TopSlidebar.OnSlideBarChangeListener {

    public static final String TAG = "Fragment.";
    private View root;
    private TopSlidebar topSlidebar;
    private SmsListAdapter listAdapter;
    /**
     * Last selection count reported through onCountChanged; onClick reads it to choose between
     * returning a selection and leaving without one.
     */
    private int smsCount;
    private SmsManage smsService;

    @Override
    protected void initView() {
        // The list stays hidden until the first successful load makes it visible in updateView.
        listView = (ListView) root.findViewById(R.id.smslist);
        listView.setVisibility(View.GONE);
        topSlidebar = (TopSlidebar) root.findViewById(R.id.slidebar);
        topSlidebar.setOnSlideBarChangeListener(this);
        initButton();
    }

    @Override
    public void initData() {
        // Only when both layouts exist is the loading state restored; the refresh button reuses
        // initData, so the progress layout replaces the network error layout.
        if (progressLayout != null && networkLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            networkLayout.setVisibility(View.GONE);
        }

        smsService = new SmsBackupManageImpl(context);
        // Registers this fragment for name-change notifications; onDestroy removes it again so the
        // singleton stops calling into a destroyed fragment.
        PhoneNum2NameObserver.getInstance().addObservable(this);
        // The adapter is built and filled off the UI thread; its results arrive later through
        // dataUpdatedCallback rather than from this thread.
        Thread initAdapter = new Thread(new Runnable() {
            @Override
            public void run() {
                // Default range: one week
                listAdapter = new SmsListAdapter(context, SmsConstant.SMS_CHOOSE_MODE_ONE_WEEK, dataUpdatedCallback, smsService);
                listAdapter.refreshData();
                // The scroll listener is attached only after the first refreshData returns, so it
                // never calls into an adapter that has not been created yet.
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                            }

                            @Override
                            public void onScroll(AbsListView absListView, int first, int count, int total) {
                                // Rows left below the visible range are total minus first minus
                                // count; with 100 rows, first 90 and 8 visible, 2 remain, so the
                                // adapter is asked for more data.
                                if ((total - first - count) < 3) {
                                    listAdapter.updateDataIfPossible();
                                } else if (first < total - 2000 ){
                                    listAdapter.recoverCacheData();
                                }
                            }
                        });
                    }
                });
            }
        });
        initAdapter.start();
    }

    @Override
    protected void startTask() {
        TaskHoldersManager.init(TaskManager.TASK_TYPE_BACKUP, TaskManager.TASK_MOD_INT_SMS);
        // Starts the backup with the adapter's current selection, then shows the progress dialog
        // titled by getProgressDialogTitle.
        TaskHoldersManager.start(context, progressListeners, 2, listAdapter.getChooseResult());
        showProgressDialog();
    }

    private View.OnClickListener onNetButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.app_list_set:
                Networks.opentNetworkSettingActivity(getActivity());
                break;
            case R.id.app_list_refresh:
                initData();
                break;
            default:
                break;
            }
        }
    };

    private DataUpdatedCallback dataUpdatedCallback = new DataUpdatedCallback() {
        @Override
        public void dataBegin() {

        }

        @Override
        public void dataUpdated(final int result) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listAdapter != null) {
                        // The adapter is attached here, on the UI thread, each time a load reports
                        // back, so a newly created tab adapter replaces the old one in the list.
                        listView.setAdapter(listAdapter);
                        // Only result 0 updates the list and result 3 shows the network error; for
                        // any other result the layouts keep their current state.
                        if (result == 0) {
                            updateView();
                        }
                        // Loading failed: show the network error layout
                        if (result == 3) {
                            blankLayout.setVisibility(View.GONE);
                            operationLayout.setVisibility(View.GONE);
                            // Re-enables the slide bar that onSlideBarChanged disabled, so the
                            // user can switch tabs again after a failure.
                            topSlidebar.setClick(true);
                            listView.setVisibility(View.GONE);
                            progressLayout.setVisibility(View.GONE);
                            networkLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }

                private void updateView() {
                    if (listAdapter.getCount() != 0) {
                        blankLayout.setVisibility(View.GONE);
                        operationLayout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.VISIBLE);
                        listAdapter.notifyDataSetChanged();
                        progressLayout.setVisibility(View.GONE);
                        topSlidebar.setClick(true);
                    } else {
                        if (listAdapter.hasQueryData()){
                            progressLayout.setVisibility(View.GONE);
                            listView.setVisibility(View.GONE);
                            operationLayout.setVisibility(View.GONE);
                            blankLayout.setVisibility(View.VISIBLE);
                            topSlidebar.setClick(true);
                        }
                    }
                    listAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onCountChanged(final int count) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // getResources throws when the fragment is not attached to an activity, so
                    // late counts from the loading thread are dropped after detach.
                    if (isAdded()) {
                        smsCount = count;
                        if (count != 0) {
                            // With a selection the backup button reads, for example, the backup
                            // label followed by "(5)", and the other button turns into select
                            // none.
                            backupButton.setEnabled(true);
                            backupButton.setText(getResources().getString(R.string.action_backup) + "(" + count + ")");
                            cancelButton.setText(R.string.select_none);
                        } else {
                            // With no selection the backup button is disabled and the other button
                            // offers select all, matching the argument onClick passes to
                            // selectAll.
                            backupButton.setText(R.string.action_backup);
                            backupButton.setEnabled(false);
                            cancelButton.setText(R.string.app_selectall_button_text);
                        }
                    }
                }
            });
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    @Override
    protected View createBodyView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.sms_time_fragment, container, false);
        // Registers the handler for the settings and refresh buttons of the network error layout.
        setOnNetButtonClicked(onNetButtonClickListener);
        return root;
    }

    @Override
    protected CharSequence getProgressDialogTitle() {
        return getText(R.string.backup_sms);
    }

    @Override
    protected void initBlankLayout() {
        blankLayout = (RelativeLayout) root.findViewById(R.id.app_blank_tab);
        blankLayout.setVisibility(View.GONE);
        blankText = (TextView) blankLayout.findViewById(R.id.blank_info);
        smsBG = (ImageView) blankLayout.findViewById(R.id.blank_bg);
        // The blank layout's image and text describe an empty time window and are shown only by
        // updateView.
        smsBG.setImageResource(R.drawable.no_sms_bg);
        blankText.setText(R.string.no_sms_in_time_zone);
    }

    @Override
    protected void initNetworkErrorLayout() {

    }

    @Override
    protected void initProgressLayout() {
        progressLayout = (RelativeLayout) root.findViewById(R.id.app_loading_tab);
        // Loading is shown from the start because initData begins a load right after the view is
        // created.
        progressLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initOperationLayout() {
        operationLayout = (LinearLayout) root.findViewById(R.id.operation_layout);
        operationLayout.setVisibility(View.GONE);
        // The slide bar is switched to clickable here, before any data has loaded.
        topSlidebar.setClick(true);
    }

    private void initButton() {
        backupButton = (Button) root.findViewById(R.id.backupButton);
        cancelButton = (Button) root.findViewById(R.id.cancelButton);
        backupButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Before any count arrives the backup button reads cancel and is enabled, so pressing it
        // takes the leave-without-selection branch in onClick.
        backupButton.setText(R.string.cancel);
        cancelButton.setText(R.string.app_selectall_button_text);
    }

    @Override
    public void onClick(View v) {
        if (v == backupButton) {
            // With messages selected, the selection goes back in the "chooserResult" extra with
            // RESULT_OK, and the adapter's selection is cleared before the activity finishes.
            if (smsCount != 0) {
                Intent intent = new Intent();
                intent.putExtra("chooserResult", listAdapter.getChooseResult());
                context.setResult(Activity.RESULT_OK, intent);
                listAdapter.selectAll(false);
                context.finish();
            } else {
                // With nothing selected the press counts as leaving: the action is tracked, the
                // current task is cleared and the activity finishes with no result set here.
                ReaperUtil.trackUserAction("smsBackupReturn", "smsBackupSelect");
                TaskHoldersManager.clearCurrentTask();
                context.finish();
            }
        } else if (v == cancelButton) {
            // Passes true when nothing is selected and false otherwise, so one button toggles
            // between selecting all and clearing the selection.
            listAdapter.selectAll(smsCount == 0);
        }
    }

    @Override
    public void onSlideBarChanged(final int tab) {
        // Tab switching is blocked until a data callback re-enables the slide bar, and all content
        // layouts give way to the progress layout meanwhile.
        topSlidebar.setClick(false);
        progressLayout.setVisibility(View.VISIBLE);
        blankLayout.setVisibility(View.GONE);
        operationLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        Thread initAdapter = new Thread(new Runnable() {
            @Override
            public void run() {
                // Tabs: one week, two weeks, four weeks, all time
                switch (tab) {
                case 0:
                    listAdapter = new SmsListAdapter(context, SmsConstant.SMS_CHOOSE_MODE_ONE_WEEK, dataUpdatedCallback, smsService);
                    break;
                case 1:
                    listAdapter = new SmsListAdapter(context, SmsConstant.SMS_CHOOSE_MODE_TWO_WEEK, dataUpdatedCallback, smsService);
                    break;
                case 2:
                    listAdapter = new SmsListAdapter(context, SmsConstant.SMS_CHOOSE_MODE_ONE_MONTH, dataUpdatedCallback, smsService);
                    break;
                case 3:
                    listAdapter = new SmsListAdapter(context, SmsConstant.SMS_CHOOSE_MODE_ALL, dataUpdatedCallback, smsService);
                    break;
                default:
                    break;
                }
                listAdapter.refreshData();
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hides the progress layout when refreshData returns, whatever the
                        // callback has already shown or is still waiting on.
                        progressLayout.setVisibility(View.GONE);
                    }
                });

            }
        });
        initAdapter.start();
    }

    @Override
    protected int getTaskType() {
        return 1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the slide bar position and removes the observer that initData registered.
        topSlidebar.clearPosition();
        PhoneNum2NameObserver.getInstance().removeObservable(this);
    }

    @Override
    public void notifyChangeName() {
        // Redraws the current rows on the UI thread so resolved contact names show up; nothing
        // happens before an adapter exists.
        if (listAdapter != null) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}
