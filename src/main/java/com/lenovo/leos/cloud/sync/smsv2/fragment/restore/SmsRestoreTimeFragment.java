/*
 * Shows SMS messages held in the cloud for restore, split across four tabs, each backed by an
 * SmsListAdapter built with a different SmsConstant choose mode. initData creates the shared
 * HttpRequestMachine and SmsRestoreManageImpl, builds the tab 0 adapter on a worker thread and
 * attaches it on the UI thread. switchTag then creates each tab's adapter lazily and caches it in
 * listAdapters. Adapters report back through dataUpdatedCallback, whose results pick which of the
 * progress, list, blank or network layouts is visible, and whose counts relabel the two bottom
 * buttons. A selection is either returned to the activity as the restore choice or sent to the
 * server for deletion by DelSmsTask, after which all adapters are rebuilt.
 */
package com.lenovo.leos.cloud.sync.smsv2.fragment.restore;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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

import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsManage;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsRestoreManageImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Networks;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.smsv2.activity.SmsRestoreActivity;
import com.lenovo.leos.cloud.sync.smsv2.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.smsv2.helper.DelSmsObserver;
import com.lenovo.leos.cloud.sync.smsv2.helper.PhoneNum2NameObserver;
import com.lenovo.leos.cloud.sync.smsv2.util.SmsConstant;
import com.lenovo.leos.cloud.sync.smsv2.view.DataUpdatedCallback;
import com.lenovo.leos.cloud.sync.smsv2.view.SmsListAdapter;
import com.lenovo.leos.cloud.sync.smsv2.widget.TopSlidebar;
import com.lenovo.lps.cloud.sync.row.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.lenovo.leos.cloud.sync.onekey.manager.TaskManager;

public class SmsRestoreTimeFragment extends BaseFragment implements View.OnClickListener, TopSlidebar.OnSlideBarChangeListener{
    public final static String TAG = "Fragment.";
    /**
     * One slot per tab index 0 to 3, matching the cases in switchTag; a null slot means that tab's
     * adapter is not built yet.
     */
    private List<SmsListAdapter> listAdapters = new ArrayList<SmsListAdapter>(4);
    /**
     * Cast in onAttach, so the host activity must be an SmsRestoreActivity or attaching fails with
     * ClassCastException.
     */
    private SmsRestoreActivity context;
    private HttpRequestMachine httpMachine;
    private SmsManage smsService;
    private View root;  
    /**
     * Last selected count reported through onCountChanged; onClick uses it to choose between
     * returning the selection and plain cancel.
     */
    private int smsCount;
    private TopSlidebar topSlidebar;
    /**
     * Consumed and cleared by onSlideBarChanged.
     */
    private boolean isDelete = false;
    /**
     * Handles the buttons of the network error layout shown by showNewworkView.
     */
    private View.OnClickListener onNetButtonClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.app_list_refresh:
                // Replacing the list drops every cached adapter, so the switch below finds a null
                // slot and builds a fresh adapter for the current tab.
                initListAdapters();
                onSlideBarChanged(currentTab);
                break;
            case R.id.app_list_set:
                Networks.opentNetworkSettingActivity(getActivity());
                break;
            }
            
        }
    };

    @Override
    protected void initView() {
        listView = (ListView) root.findViewById(R.id.smslist);
        listView.setVisibility(View.GONE);
        topSlidebar = (TopSlidebar) root.findViewById(R.id.slidebar);
        topSlidebar.setOnSlideBarChangeListener(this);
        
        // Registers for delete notifications; DelSmsTask.aysnUpdateState notifies this observer
        // and onDestroy unregisters it.
        DelSmsObserver.getInstance().addObservable(this);
        initButton();
    }

    @Override
    public void setBottomLayoutVisibility(int visibility) {
        super.setBottomLayoutVisibility(visibility);
        // Runs after super so the operation bar stays hidden while the current tab has no adapter
        // or no rows.
        if (listAdapters.get(currentTab) == null || listAdapters.get(currentTab).getCount() == 0) {
            operationLayout.setVisibility(View.GONE);
        }
    }

    public void enableClick(boolean status){
        // topSlidebar is only assigned in initView, so calls made before that are ignored.
        if (topSlidebar != null) {
            topSlidebar.enableClick(status); 
        }
        
    }
    
    @Override
    public void initData() {
        // Resets all four slots to null, so any adapter cached from an earlier load, such as
        // before a delete, is discarded.
        initListAdapters();
        if (progressLayout != null && networkLayout != null) {
	        progressLayout.setVisibility(View.VISIBLE);
	        listView.setVisibility(View.GONE);
	        networkLayout.setVisibility(View.GONE);
        }
        
        // Every adapter created after this point shares this request machine through smsService.
        httpMachine = new HttpRequestMachine();
        smsService = new SmsRestoreManageImpl(applicationContext, httpMachine);
        // Makes notifyChangeName get called; onDestroy removes the registration.
        PhoneNum2NameObserver.getInstance().addObservable(this);

        Thread initAdapter = new Thread(new Runnable() {
            
           
            
            @Override
            public void run() {
                   // Built off the UI thread because refreshData runs here.
                   final SmsListAdapter listAdapter = new SmsListAdapter(context, SmsConstant.SMS_CHOOSE_MODE_ONE_WEEK,
                     SmsRestoreTimeFragment.this.dataUpdatedCallback,smsService);
                   listAdapter.refreshData();
                   // Slot 0 is always the first tab's adapter, whichever tab is current.
                   listAdapters.set(0, listAdapter);
                ThreadUtil.runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        listView.setAdapter(listAdapter);
                        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                     
                                @Override
                                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                                }
                     
                                // load more near the end of the list, restore cached data when far from it
                                @Override
                                public void onScroll(AbsListView absListView, int first, int count, int total) {
                                    // Worked example: total 100, first 90, count 8 leaves 2 rows
                                    // below the visible window, fewer than 3, so more data is
                                    // requested; total 3000 and first 500 gives 500 < 1000, so
                                    // cached data is restored instead.
                                    if(total-first-count<3){
                                        listAdapter.updateDataIfPossible();
                                    }else if(first<total-2000){
                                        listAdapter.recoverCacheData();
                                    }
                                }
                            });
                        // Switching to the current tab only runs after slot 0 is filled, so on tab
                        // 0 switchTag takes the cached-adapter path.
                        onSlideBarChanged(currentTab);
                        // Records result 0 for the current tab and shows the list, or the blank
                        // layout if the adapter has no rows but has queried.
                        updateAllView(0, listAdapter);
                    }
                });
                
            }
        });
        initAdapter.start();
    }
    /**
     * set() is only valid on indexes that already exist, so the four null entries must be added
     * before any adapter is stored.
     */
    private void initListAdapters() {
        listAdapters = new ArrayList<SmsListAdapter>(4);
        listAdapters.add(null);
        listAdapters.add(null);
        listAdapters.add(null);
        listAdapters.add(null);
    }

    @Override
    protected void startTask() {
        // Task type and module must be set before start; the 2 passed to start matches
        // getTaskType.
        TaskHoldersManager.init(TaskManager.TASK_TYPE_RESTORE, TaskManager.TASK_MOD_INT_SMS);
        // Assumes the current tab's adapter exists, since its choose result is read without a null
        // check.
        SmsListAdapter listAdapter = listAdapters.get(currentTab);
        TaskHoldersManager.start(context, progressListeners, 2, listAdapter.getChooseResult());
        showProgressDialog();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Data loading is started here rather than in onAttach because it touches views built in
        // createBodyView.
        initData();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = (SmsRestoreActivity) activity;
    }

    @Override
    protected View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.sms_time_fragment, container, false);
        // Routes the refresh and settings buttons of the network layout to
        // onNetButtonClickListener.
        setOnNetButtonClicked(onNetButtonClickListener);
        return root;
    }
    /**
     * Does nothing while the current tab's adapter is still being built.
     */
    public void changeAllSelectState(boolean isSelectAll) {
        SmsListAdapter adapter = listAdapters.get(currentTab);
        if(adapter !=null){
            adapter.selectAll(isSelectAll);
        }
    }
    @Override
    protected CharSequence getProgressDialogTitle() {
        return getText(R.string.restore_sms);
    }

    @Override
    protected void initBlankLayout() {
        blankLayout = (RelativeLayout) root.findViewById(R.id.app_blank_tab);
        blankLayout.setVisibility(View.GONE);
        blankText = (TextView) blankLayout.findViewById(R.id.blank_info);

        smsBG = (ImageView) blankLayout.findViewById(R.id.blank_bg);
        smsBG.setImageResource(R.drawable.no_sms_bg);
        blankText.setText(R.string.no_sms_in_time_zone);
    }

    @Override
    protected void initNetworkErrorLayout() {

    }

    @Override
    protected void initProgressLayout() {
        progressLayout = (RelativeLayout) root.findViewById(R.id.app_loading_tab);
        progressLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initOperationLayout() {
        operationLayout = (LinearLayout) root.findViewById(R.id.operation_layout);
        operationLayout.setVisibility(View.GONE);
    }

    private void initButton() {
        backupButton = (Button) root.findViewById(R.id.backupButton);
        cancelButton = (Button) root.findViewById(R.id.cancelButton);

        backupButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // backupButton starts labelled as cancel and cancelButton as select all; onCountChanged
        // relabels both once a count arrives.
        backupButton.setText(R.string.cancel);
        cancelButton.setText(R.string.app_selectall_button_text);
    }

    @Override
    public void onClick(View v) {
        SmsListAdapter listAdapter = listAdapters.get(currentTab);
        // With a selection, the choose result goes back to the activity under the extra
        // "chooserResult" with RESULT_OK and selection is cleared before finishing; with none, the
        // current task is cleared and the activity just finishes.
        if (v == backupButton) {
            if (smsCount != 0) {
                Intent intent = new Intent();
                intent.putExtra("chooserResult", listAdapter.getChooseResult());
                context.setResult(Activity.RESULT_OK, intent);
                listAdapter.selectAll(false);
                context.finish();
            } else {
                ReaperUtil.trackUserAction("smsBackupReturn", "smsBackupSelect");
                TaskHoldersManager.clearCurrentTask();
                context.finish();
            }
        } else if (v == cancelButton) {
            // Acts as a toggle: with 0 selected it selects all, with any selection it clears it,
            // matching the labels set in onCountChanged.
            listAdapter.selectAll(smsCount == 0);

        }
    }

    @Override
    public void onSlideBarChanged(int tab) {
        // In edit mode one switch is skipped while isDelete is true, and the flag is then cleared.
        // DelSmsTask.onPostExecute sets it after a delete finishes.
        if (context.isEdit()) {
            if (!isDelete) {
                switchTag(tab);
            }
            isDelete = false;
        } else {
            switchTag(tab);
        }
    }

    /**
     * Index into listAdapters and tabResults, so it must stay within 0 to 3.
     */
    private int currentTab = 0;
    private void switchTag(final int tab) {
        // A call whose tryLock fails does nothing. The lock is released only in the runnable
        // posted back by the loader thread, after the adapter is attached.
        if (updateAdapterItemLock.tryLock()) {
            // The slide bar stays unclickable until a posted runnable or one of the view updates
            // re-enables it.
            topSlidebar.setClick(false);
            currentTab = tab;
            // Every content view is hidden and the spinner shown until updateAllView or a callback
            // result chooses what to display.
            progressLayout.setVisibility(View.VISIBLE);
            blankLayout.setVisibility(View.GONE);
            operationLayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            networkLayout.setVisibility(View.GONE);
            Thread initAdapter = new Thread(new Runnable() {
                SmsListAdapter listAdapter;

                @Override
                public void run() {
                    Boolean isNewAdapter = false;
                    // Reads by currentTab, which was set to tab just above; the switch below uses
                    // tab for the mode.
                    listAdapter = listAdapters.get(currentTab);
                    if (listAdapter == null) {
                        switch (tab) {
                        case 0:
                            // Windows of 7, 14 and 28 days.
                            listAdapter = new SmsListAdapter(context, SmsConstant.SMS_CHOOSE_MODE_ONE_WEEK,
                                    SmsRestoreTimeFragment.this.dataUpdatedCallback,smsService);
                            break;
                        case 1:
                            listAdapter = new SmsListAdapter(context, SmsConstant.SMS_CHOOSE_MODE_TWO_WEEK,
                                    SmsRestoreTimeFragment.this.dataUpdatedCallback,smsService);
                            break;
                        case 2:
                            listAdapter = new SmsListAdapter(context, SmsConstant.SMS_CHOOSE_MODE_ONE_MONTH,
                                    SmsRestoreTimeFragment.this.dataUpdatedCallback,smsService);
                            break;
                        case 3:
                            listAdapter = new SmsListAdapter(context, SmsConstant.SMS_CHOOSE_MODE_ALL, SmsRestoreTimeFragment.this.dataUpdatedCallback,smsService);
                            break;
                        }
                        // A tab outside 0 to 3 matches no case, so nothing is stored and a null
                        // adapter is attached.
                        if (listAdapter != null) {
                            listAdapter.refreshData();
                            listAdapters.set(currentTab, listAdapter);
                        }
                        isNewAdapter = true;
                    }
                    // A cached adapter replays its saved result from tabResults. A new adapter
                    // gets no updateAllView here, so its view change waits for a dataUpdated call
                    // on dataUpdatedCallback.
                    if (!isNewAdapter) {
                        ThreadUtil.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                listView.setAdapter(listAdapter);
                                updateAllView(tabResults[currentTab], listAdapter);
                                updateAdapterItemLock.unlock();
                            }
                        });
                    } else {
                        ThreadUtil.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                listView.setAdapter(listAdapter);
                                topSlidebar.setClick(true);
                                updateAdapterItemLock.unlock();
                            }
                        });

                    }

                }
            });
            initAdapter.start();

        }
    }

    /**
     * Guards switchTag so the spinner, adapter attach and slide bar state of one switch are
     * finished before another begins.
     */
    private Lock updateAdapterItemLock = new ReentrantLock();
    private int lastResult;
    /**
     * Last updateAllView result for each tab, indexed like listAdapters.
     */
    private int[] tabResults = new int[4];

    private void updateAllView(int result, SmsListAdapter listAdapter) {
        // Saved per tab so that switching back to a cached tab can replay the same outcome. Result 3 shows
        // the network error view and 0 shows the data. Any other value is only recorded.
        lastResult = result;
        tabResults[currentTab] = result;
        if (result == 3) {
            showNewworkView();
        } else if (result == 0) {
            // Does nothing when the adapter is null, so tab 0's first result waits for initData to
            // attach it.
            showResultView(listAdapter);
        }
    }

    private void showResultView(SmsListAdapter listAdapter) {
        if (listAdapter != null) {
            if (listAdapter.getCount() != 0) {
                blankLayout.setVisibility(View.GONE);
                // In edit mode the activity drives selection, so the bottom restore bar is kept
                // hidden.
                if (context.isEdit()) {
                    operationLayout.setVisibility(View.GONE);
                } else {
                    operationLayout.setVisibility(View.VISIBLE);
                }
                listView.setVisibility(View.VISIBLE);
                listAdapter.notifyDataSetChanged();
                progressLayout.setVisibility(View.GONE);
                networkLayout.setVisibility(View.GONE);
                // Resets the button labels to the zero-count state, and selection is then cleared
                // to match.
                dataUpdatedCallback.onCountChanged(0);
                listAdapter.selectAll(false);
                topSlidebar.setClick(true);
            } else if (listAdapter.hasQueryData()) {
                progressLayout.setVisibility(View.GONE);
                topSlidebar.setClick(true);
                listView.setVisibility(View.GONE);
                operationLayout.setVisibility(View.GONE);
                blankLayout.setVisibility(View.VISIBLE);
                networkLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The slide bar is re-enabled so the user can move to another tab after a failure.
     */
    private void showNewworkView() {
        blankLayout.setVisibility(View.GONE);
        operationLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        topSlidebar.setClick(true);
        networkLayout.setVisibility(View.VISIBLE);
        Log.i("Jig", "In SmsTimeRestore NETWORKERROR");
    }
      
    @Override
    protected int getTaskType() {
        // Matches the value startTask passes to TaskHoldersManager.start.
        return 2;
    }

    @Override
    public void onDestroy() {
        // Unregisters from both observers so they stop calling back into a destroyed fragment.
        topSlidebar.clearPosition();
        PhoneNum2NameObserver.getInstance().removeObservable(this);
        DelSmsObserver.getInstance().removeObservable(this);
        super.onDestroy();
    }

    /**
     * Passed to every adapter the fragment creates. Each method posts its work to the UI thread,
     * since adapters may call it from loader threads.
     */
    private DataUpdatedCallback dataUpdatedCallback = new DataUpdatedCallback() {

        @Override
        public void dataUpdated(final int result) {
            // Takes the adapter of the tab current when the result arrives, not necessarily the
            // one that produced it.
            final SmsListAdapter listAdapter = listAdapters.get(currentTab);
                ThreadUtil.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        updateAllView(result, listAdapter);
                    }
                });
        }

        @Override
        public void dataBegin() {

        }

        @Override
        public void onCountChanged(final int count) {
            ThreadUtil.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The post may run after the fragment is detached, when getActivity and
                    // getResources are no longer usable.
                    if (!isAdded()) {
                        return;
                    }
                    smsCount = count;
                    if (listAdapters.get(currentTab) != null) {
                        if (getActivity() instanceof SmsRestoreActivity
                                && ((SmsRestoreActivity) getActivity()).isEdit()) {
                            // In edit mode check-all is set only when something is selected and
                            // every cached row is selected; for example 5 of 5 sets it, while 0 of
                            // 0 or 4 of 5 clears it.
                            if (listAdapters.get(currentTab).getSelectedCount() != 0
                                    && listAdapters.get(currentTab).getSelectedCount() == listAdapters.get(currentTab)
                                            .getCachedAllCount()) {
                                ((SmsRestoreActivity) getActivity()).setCheckAll(true);
                            } else {
                                ((SmsRestoreActivity) getActivity()).setCheckAll(false);
                            }
                        }

                    }

                    // A count of 3 labels the restore button with the recovery text followed by
                    // "(3)" and offers select none; a count of 0 disables restore and offers
                    // select all again.
                    if (count != 0) {
                        backupButton.setEnabled(true);
                        backupButton.setText(getResources().getString(R.string.action_recovery) + "(" + count + ")");
                        cancelButton.setText(R.string.select_none);
                    } else {
                        backupButton.setText(R.string.action_recovery);
                        backupButton.setEnabled(false);
                        cancelButton.setText(R.string.app_selectall_button_text);
                    }
                }

            });

        }
    };

    @Override
    public void notifyChangeName() {
        // The adapter is read before posting, so the redraw targets the tab current at call time.
        final SmsListAdapter listAdapter = listAdapters.get(currentTab);
        if (listAdapter != null) {
            ThreadUtil.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    listAdapter.notifyDataSetChanged();
                }
            });
        }

    }

    public void startDeleteCloudMessage() {
        // Deletion needs a built adapter with at least one selected row; otherwise only a hint
        // toast is shown.
        if (listAdapters.get(currentTab) != null && listAdapters.get(currentTab).getSelectedCount() != 0) {
            SmsChooseResult smsChooseResult = listAdapters.get(currentTab).getChooseResult();
            startDelete(new DelSmsTask(smsChooseResult));
        } else {
            ToastUtil.showMessage(context, R.string.muti_choose_tip);
        }
    }

    /**
     * Deletes the selected cloud messages off the UI thread, then shows a toast with the outcome
     * and reloads the lists.
     */
    private class DelSmsTask extends AsyncTask<Object, Object, String> {
        private SmsChooseResult smsChooseResult;

        public DelSmsTask(SmsChooseResult smsChooseResult) {
            this.smsChooseResult = smsChooseResult;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog(R.string.deleting_cloud_data);
            // INVISIBLE rather than GONE keeps the bar's space in the layout while the delete
            // runs.
            operationLayout.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(Object... params) {
            Resources resources = context.getResources();
            HttpURIMaker maker = Utility.getSmsURIMaker(context,"pcs/v3/removesms");
            String msg;
            try {
                String requestData = buildPhoneRequestData();
                String response = BaseNetWorker.doPost(context, maker, requestData);
                JSONObject respJson = new JSONObject(response);
                // Only result 0 counts as success; its count field gives the number deleted, which
                // is put into the success message.
                int result = respJson.optInt("result");
                if (result == 0) {
                    int successCount = respJson.optInt("count");
                    msg = resources.getString(R.string.document_delete_success, successCount);
                    msg += resources.getString(R.string.item);
                    msg += resources.getString(R.string.onekey_module_sms);
                } else {
                    msg = resources.getString(R.string.photo_album_operate_delete_msg_failed);

                }
            } catch (STAuthorizationException e) {
                msg = resources.getString(R.string.dialog_authorization_error_message);
            } catch (UserCancelException e) {
                msg = resources.getString(R.string.lenovouser_psauthen_error9);
            } catch (ServiceException e) {
                msg = resources.getString(R.string.unknown_exception);
            } catch (ResourceNotFoundException e) {
                msg = resources.getString(R.string.unknown_exception);
            } catch (BadHttpCodeException e) {
                msg = resources.getString(R.string.unknown_exception);
            } catch (IOException e) {
                msg = resources.getString(R.string.net_not_connect);
            } catch (JSONException e) {
                msg = resources.getString(R.string.unknown_exception);
            }
            // Runs whether the request succeeded or failed, so observers and the cloud SMS total
            // are refreshed in every case.
            aysnUpdateState();
            return msg;
        }

        private void aysnUpdateState() {
            // A separate thread, so observer callbacks and the count reload do not hold up the
            // task's background result.
            Thread updateState = new Thread(new Runnable() {

                @Override
                public void run() {
                    DelSmsObserver.getInstance().notifyObservable(SmsRestoreTimeFragment.this);
                    StatisticsInfoDataSource.getInstance(context).doLoadCloudSmsNumber();
                }
            });
            updateState.start();
        }

        private String buildPhoneRequestData() throws JSONException {
            boolean isSelectAll = smsChooseResult.isSelectedAll();

            List<Sms> selectSms = smsChooseResult.getSmsList();
            // Left null when the selection list is empty, so no empty id array is sent.
            JSONArray ids = null;
            if (!selectSms.isEmpty()) {
                ids = new JSONArray();
                for (Sms sms : selectSms) {
                    ids.put(sms.getId());
                }
            }
            Long stime = smsChooseResult.getStartTime();
            Long etime = smsChooseResult.getEndTime();
            // With select all the ids go in the third argument rather than the first, with the
            // same start and end times either way.
            if (isSelectAll) {
                return buildRequestData(null, null, ids, null, stime, etime, null);
            } else {
                return buildRequestData(ids, null, null, null, stime, etime, null);
            }
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);
            hideLoadingDialog();
            ToastUtil.showMessage(context, msg);
            // Rebuilds the adapters so deleted messages drop out. isDelete is set afterwards, so
            // the onSlideBarChanged that initData's loader triggers sees it.
            initData();
            isDelete = true;
        }
    }

   
}
