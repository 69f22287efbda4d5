/*
 * Shows cloud-stored SMS in a searchable, selectable list for restore, returns the selection to
 * the hosting SmsRestoreActivity, and can delete the selected messages on the server. initData
 * builds an SmsListAdapter on a worker thread and installs it on the UI thread. The adapter
 * reports back through dataUpdatedCallback, whose methods switch between the progress, blank,
 * network-error, list and operation layouts and relabel the two bottom buttons. Searches go
 * through doSearch, either as an adapter search on a new thread or, when the keyword is unchanged,
 * as a delayed redisplay. DelSmsTask posts the chosen ids and then calls initData to reload, with
 * lastKeyword, isDoSearch, smsAllCount and isDelete shared across these paths.
 */
package com.lenovo.leos.cloud.sync.smsv2.fragment.restore;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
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
import com.lenovo.lps.cloud.sync.row.R;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.lenovo.leos.cloud.sync.onekey.manager.TaskManager;

/**
 * The class's own TextWatcher and focus-change methods record when the search text last changed,
 * so a repeating timer can trigger a search once typing pauses.
 */
public class SmsRestoreContentFragment extends BaseFragment implements View.OnClickListener,TextWatcher,View.OnFocusChangeListener{
    public static final String TAG = "Fragment.";
    private SmsListAdapter listAdapter;
    /**
     * Selected-message count from the last onCountChanged call; zero makes the recovery button
     * finish without a result and makes the cancel button select everything.
     */
    private int smsCount;
    /**
     * Keyword of the last real search; doSearch compares the search box against it to avoid
     * repeating a query, and each reset path sets it back to "".
     */
    private String lastKeyword = "";
    private HttpRequestMachine httpMachine;
    /**
     * Assigned in onAttach by casting the activity, so attaching this fragment to any other
     * activity class throws ClassCastException.
     */
    private SmsRestoreActivity context;
    private SmsManage smsService;
    private EditText searchEditText;
    private LinearLayout contentSearchLayout;
    private View root;

    /**
     * Raised when a delete starts so that the search box emptied by the reload afterwards does not
     * fire a search; afterTextChanged lowers it again.
     */
    private boolean isDelete = false;
    /**
     * Volatile because dataUpdated writes it from whatever thread the adapter reports on, while
     * initData's UI-thread block reads it; -1 means no result has arrived yet.
     */
    private volatile int lastErrNo;
    /**
     * Both buttons clear the keyword and the box before leaving for network settings or reloading,
     * so the next search starts from an empty keyword.
     */
    private View.OnClickListener onNetButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.app_list_set:
                    lastKeyword = "";
                    searchEditText.setText("");
                    Networks.opentNetworkSettingActivity(getActivity());
                    break;
                case R.id.app_list_refresh:
                    lastKeyword = "";
                    searchEditText.setText("");
                    initData();
                    break;
            }
        }
    };
	
    /**
     * Both non-empty methods post their work to the UI thread because they are also called from
     * worker threads, for example from realSearch's thread.
     */
    DataUpdatedCallback dataUpdatedCallback = new DataUpdatedCallback(){

        @Override
        public void dataBegin() {
        }

        @Override
        public void dataUpdated(final int errNo) {
            // Stored before posting so that a result arriving before listAdapter is assigned can
            // be replayed by initData once the adapter exists.
            lastErrNo = errNo;
            ThreadUtil.runOnUiThread(new Runnable(){
                public void run() {
                    Log.i("Jig", "In SmsContentRestore runOnUiThread");
                    // 3 signals a connection error
                    if(errNo == 3){
                        blankLayout.setVisibility(View.GONE);
                        operationLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);
                        networkLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                        contentSearchLayout.setVisibility(View.GONE);
                    }
                    
                    // Until initData assigns listAdapter this block does nothing, so only the
                    // stored lastErrNo keeps the result for the replay.
                    if (listAdapter != null) {
                        progressLayout.setVisibility(View.GONE);
                        // Only a zero code reshapes the layouts through updateView; other codes
                        // just hide the spinner and redraw the list.
                        if (errNo == 0) {                          
                            updateView();
                        }
                        listAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public void onCountChanged(final int all) {
            ThreadUtil.runOnUiThread(new Runnable() {
                public void run() {
                    // The posted runnable may run after the fragment is detached, and getResources
                    // and getActivity need it attached.
                    if(isAdded()){                  
                    smsCount = all;
                    if( null != listAdapter && getActivity() instanceof SmsRestoreActivity && ((SmsRestoreActivity) getActivity()).isEdit()) {
                        // The check-all box mirrors whether every cached item is selected: 5
                        // selected of 5 cached ticks it, while 0 of 0 leaves it clear.
                        if(listAdapter.getSelectedCount() != 0 && listAdapter.getSelectedCount() == listAdapter.getCachedAllCount()){
                            ((SmsRestoreActivity) getActivity()).setCheckAll(true);
                        }else{
                            ((SmsRestoreActivity) getActivity()).setCheckAll(false);
                        }
                    }
                    // With all=4 the recovery button is enabled and reads the recovery label
                    // followed by "(4)" and the cancel button offers select-none; with all=0
                    // recovery is disabled and cancel offers select-all.
                    if(all != 0){
                        backupButton.setEnabled(true);
                        backupButton.setText(getResources().getString(R.string.action_recovery) + "(" + all + ")");
                        cancelButton.setText(R.string.select_none);
                    }else {
                        backupButton.setText(R.string.action_recovery);
                        backupButton.setEnabled(false);
                        cancelButton.setText(R.string.app_selectall_button_text);
                    }
                    }
                }
            });
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "content-------onCreateView");
        // The network-error button listener is handed over before the base class builds the view.
        setOnNetButtonClicked(onNetButtonClickListener);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = (SmsRestoreActivity) activity;
    }
    
    /**
     * Count from the first non-empty load; it stays null until then, and doSearch refuses to run
     * while it is null or zero.
     */
    private Integer smsAllCount;
    
    /**
     * Non-empty list: shows the list and the search bar and hides the blank and network views,
     * with the operation bar shown only outside edit mode. Empty list: shows the blank view but
     * keeps the search bar so the keyword can be changed.
     */
    private void updateView(){
        int count = listAdapter.getCount();
        if (0 != count) {     
            if(smsAllCount == null)
                smsAllCount = count;
            blankLayout.setVisibility(View.GONE);
            if(context.isEdit())
                operationLayout.setVisibility(View.GONE);
            else 
                operationLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            // After a search, the list jumps back to the top once and the flag is consumed.
            if(isDoSearch){
                listView.clearFocus();
                listView.setSelection(0);
                isDoSearch = false;
            }
                
            networkLayout.setVisibility(View.GONE);
            contentSearchLayout.setVisibility(View.VISIBLE);
        } else {
            contentSearchLayout.setVisibility(View.VISIBLE);
            blankLayout.setVisibility(View.VISIBLE);
            operationLayout.setVisibility(View.GONE);
            networkLayout.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "content-------onActivityCreated");
        // Loading starts here because initData needs the search box, list and layouts that view
        // creation has already set up.
        initData();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        hideKeyboard();
        Log.d(TAG, "content-------onResume");
    }

	/**
	 * Set by doSearch and consumed by updateView, so that only results following a search scroll
	 * the list to the top.
	 */
	private boolean isDoSearch = false;
    /**
     * Shows the spinner and hides the list before either path runs; lastKeyword is updated only on
     * the real-search path.
     */
    private void doSearch(){
        if(smsAllCount == null || smsAllCount == 0)
            return;
        final String keyword = searchEditText.getText().toString();
        
        listView.clearFocus();
        listView.setSelection(0);
        progressLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        operationLayout.setVisibility(View.GONE);
        
        isDoSearch = true;
        // Searching "abc" twice runs the adapter search the first time and only a delayed
        // redisplay the second time.
        if(keyword.equals(lastKeyword))
            virtualSearch();
        else {
            realSearch(keyword);
            lastKeyword = keyword;
        }
    }
    
    public void changeAllSelectState(boolean isSelectAll){
        listAdapter.selectAll(isSelectAll);
    }
    
    /**
     * Runs on a new thread: the count is reset to zero through the callback, which posts its own
     * UI update, and the adapter's results come back through dataUpdated.
     */
    private void realSearch(final String keyword){
        Thread t = new Thread(new Runnable(){
            @Override
            public void run() {
                dataUpdatedCallback.onCountChanged(0);
                listAdapter.doSearch(keyword);
                hideKeyboard();
            }
        });
        t.start();
    }
    
    private void virtualSearch(){
        // A Handler built with no arguments binds to the calling thread's looper; doSearch is only
        // called from view listeners and view posts, so this is the UI thread.
        Handler handler = new Handler();
        // Redisplays the existing list after 1000 ms without querying again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                operationLayout.setVisibility(View.VISIBLE);
                updateView();   
            }
        }, 1000);
    }
    
    /**
     * Three things trigger a search: the keyboard's search action, a tap on the search icon, and
     * the box becoming empty.
     */
    private void initSearchLayout() {
        searchEditText = (EditText) root.findViewById(R.id.sms_search_edit_text);
        ImageView searchImageButton = (ImageView) root.findViewById(R.id.imgSearch);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch();
                    hideKeyboard();
                    // Returning true consumes the search action; other actions fall through to the
                    // default handling.
                    return true;
                }
                return false;
            }
        });
        searchImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doSearch();
                hideKeyboard();
            }
        });
        
        searchEditText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(
                    CharSequence s, int start, int before,
                    int count) {}
             
            public void beforeTextChanged(
                    CharSequence s, int start, int count,
                    int after) {}
             
            public void afterTextChanged(Editable s) {
                // Clearing the box runs doSearch with an empty keyword.
                if(TextUtils.isEmpty(searchEditText.getText().toString())) {
                    // The one empty-text event caused by the reload after a delete is skipped, and
                    // the flag is lowered.
                    if(isDelete) {
                        isDelete = false;
                    } else {
                        doSearch();
                        hideKeyboard();
                    }    
                }
            }
        });
    }
    

    @Override
    protected void initBlankLayout() {
        // The blank view doubles as the no-matching-SMS message, using the SMS background image.
        blankLayout = (RelativeLayout) root.findViewById(R.id.app_blank_tab);
        blankLayout.setVisibility(View.GONE);
        blankText = (TextView) blankLayout.findViewById(R.id.blank_info);
        smsBG = (ImageView) blankLayout.findViewById(R.id.blank_bg);
        smsBG.setImageResource(R.drawable.no_sms_bg);
        blankText.setText(R.string.no_meet_find_sms);
    }
    
    private void initButton() {
        backupButton = (Button) root.findViewById(R.id.backupButton);
        cancelButton = (Button) root.findViewById(R.id.cancelButton);
        backupButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // This initial label is replaced as soon as onCountChanged reports a count.
        backupButton.setText(R.string.cancel);
        cancelButton.setText(R.string.app_selectall_button_text);
    }
    
    @Override
    protected void initNetworkErrorLayout() {
        // no-op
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
    
    /**
     * Runs again from the refresh button and after each delete; every call creates a new
     * HttpRequestMachine and SmsRestoreManageImpl and registers with PhoneNum2NameObserver again.
     */
    @Override
    public void initData() {
        lastKeyword = "";
        searchEditText.setText("");
        // Guards against progressLayout or networkLayout not being created yet.
        if(progressLayout != null && networkLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            networkLayout.setVisibility(View.GONE);
        }
        blankLayout.setVisibility(View.GONE);
        httpMachine = new HttpRequestMachine();
        smsService = new SmsRestoreManageImpl(applicationContext, httpMachine);
        PhoneNum2NameObserver.getInstance().addObservable(this);
        
        // The adapter is built and filled off the UI thread, and only assigned and attached to the
        // list on the UI thread. A result that arrives before that is replayed then.
        lastErrNo = -1;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final SmsListAdapter adapter = new SmsListAdapter(context, SmsConstant.SMS_CHOOSE_MODE_KEYWORD, dataUpdatedCallback, smsService);
                // refreshData runs off the UI thread, so its callback can fire before listAdapter
                // is assigned below.
                adapter.refreshData();
                ThreadUtil.runOnUiThread(new Runnable() {
                    public void run() {
                        listAdapter = adapter;
                        listView.setAdapter(listAdapter);
                        if (lastErrNo != -1) {
                            dataUpdatedCallback.dataUpdated(lastErrNo);
                        }
                        lastKeyword = "";
                        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                            }

                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                    int totalItemCount) {
                                // With 100 items, first visible 90 and 8 visible, 2 remain (<3),
                                // so more data is requested; with 3000 items and first visible
                                // 500, 500 < 1000, so recoverCacheData runs instead.
                                if (totalItemCount - firstVisibleItem - visibleItemCount < 3) {
                                    listAdapter.updateDataIfPossible();
                                }else if(firstVisibleItem < totalItemCount - 2000){
                                    listAdapter.recoverCacheData();
                                }
                            }
                        });
                    }
                });
            }
        });
        t.start();
    }
    
    @Override
    protected void startTask() {
        TaskHoldersManager.init(TaskManager.TASK_TYPE_RESTORE, TaskManager.TASK_MOD_INT_SMS);
        // Hands the adapter's current selection to the task, so listAdapter must already be
        // assigned.
        TaskHoldersManager.start(context, progressListeners, 3, listAdapter.getChooseResult());
        showProgressDialog();
    }

    @Override
    protected View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.sms_content_fragment, container, false);
        contentSearchLayout = (LinearLayout) root.findViewById(R.id.sms_search_layout);
        initSearchLayout();
        return root;
    }

    @Override
    protected void initView() {
        listView = (ListView) root.findViewById(R.id.smslist);
        listView.setVisibility(View.GONE);
        initButton();
        // Registering here lets the delete task's DelSmsObserver notification reach this fragment.
        DelSmsObserver.getInstance().addObservable(this);
    }

    @Override
    protected void afterFinish(final Bundle resultData) {
        // The selection is cleared only when the finished task reports result 0.
        if (resultData.getInt("result") == 0) {
            listAdapter.selectAll(false);
        }
    }

    @Override
    protected CharSequence getProgressDialogTitle() {
        return getText(R.string.restore_sms);
    }

    @Override
    public void onClick(View v) {
        if(v == backupButton) {
            if(smsCount != 0) {
                Intent intent = new Intent();
                intent.putExtra("chooserResult", listAdapter.getChooseResult());
                context.setResult(Activity.RESULT_OK, intent);
                context.finish();
            } else {
                ReaperUtil.trackUserAction("smsRestoreReturn", "smsRestoreSelect");
                TaskHoldersManager.clearCurrentTask();
                context.finish();
            }
        }
        else if(v == cancelButton){
            // Toggles: when nothing is selected everything gets selected, otherwise everything is
            // deselected.
            listAdapter.selectAll(smsCount==0);
        }
    }
    /**
     * Time of the last text change or focus gain, read by the search timer's check.
     */
    private long changeTime;
    private Timer searchTimer;

    private long updateChangeTime() {
        return changeTime = System.currentTimeMillis();
    }
    
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // A timer ticks every 2000 ms starting at once and posts a check to the UI thread. With an
        // edit at t=0, the tick at 2000 is skipped (not >2000) and the tick at 4000 searches.
        // While the text stays unchanged, each later tick calls doSearch again, which takes the
        // virtualSearch path.
        if(hasFocus) {
            updateChangeTime();
            searchTimer = new Timer();
            searchTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                   searchEditText.post(new Runnable() {
                       @Override
                       public void run() {
                           long curTime = System.currentTimeMillis();
                           if ((curTime - changeTime) > 2000) {
                               doSearch();
                           }
                       }
                   });
                }
            }, 0, 2000);
        } else {
            // cancel stops further ticks and purge drops the cancelled task from the timer's
            // queue.
            searchTimer.cancel();
            searchTimer.purge();
        }
    }
    
    @Override
    public void afterTextChanged(Editable s) {
        updateChangeTime();
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    protected int getTaskType() {
        return 2;
    }
    
    @Override
    public void notifyChangeName() {
        if(listAdapter != null) {
        	ThreadUtil.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					listAdapter.notifyDataSetChanged();
				}});
        }
    }

    public void startDeleteCloudMessage() {
        // With no selection only a hint toast is shown and no request is sent.
        if (listAdapter.getSelectedCount() == 0) {
            ToastUtil.showMessage(context, R.string.muti_choose_tip);
        } else {
            startDelete(new DelSmsTask(listAdapter));
        }
    }
    
    /**
     * Keeps its own adapter reference, captured when the delete starts, and builds the request
     * from that adapter's selection.
     */
    private class DelSmsTask extends AsyncTask<Object, Object, String> {
        private SmsListAdapter listAdapter;

        public DelSmsTask(SmsListAdapter listAdapter) {
            this.listAdapter = listAdapter;
        }
        
        @Override
        protected void onPreExecute() {
            // Raised first so the search-box reset done by initData in onPostExecute does not
            // start a search.
            isDelete = true;
            super.onPreExecute();
            showLoadingDialog(R.string.deleting_cloud_data);
            // INVISIBLE hides the operation bar but keeps its space in the layout.
            operationLayout.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(Object... params) {
            Resources res = context.getResources();
            String resultMsg;
            String action = "pcs/v3/removesms";
            HttpURIMaker httpURIMaker = Utility.getSmsURIMaker(context, action);
            try {
                String data = buildPhoneRequestData();
                String resultStr;
                // The reply is parsed as JSON; a non-zero "result" returns the failure text at
                // once and skips aysnUpdateState.
                resultStr = BaseNetWorker.doPost(context, httpURIMaker, data);
                JSONObject json = new JSONObject(resultStr);

                int result = json.optInt("result");
                if (result != 0) {
                    resultMsg = res.getString(R.string.photo_album_operate_delete_msg_failed);
                    return resultMsg;
                } else {
                    // For {"result":0,"count":5} the message is the success string formatted with
                    // 5, followed by the item and SMS module strings.
                    int count = json.optInt("count");
                    resultMsg = res.getString(R.string.document_delete_success, count);
                    resultMsg += res.getString(R.string.item) + res.getString(R.string.onekey_module_sms);
                }
            } catch (STAuthorizationException e) {
                resultMsg = res.getString(R.string.dialog_authorization_error_message);
            } catch (UserCancelException e) {
                resultMsg = res.getString(R.string.lenovouser_psauthen_error9);
            } catch (ServiceException e) {
                resultMsg = res.getString(R.string.unknown_exception);
            } catch (ResourceNotFoundException e) {
                resultMsg = res.getString(R.string.unknown_exception);
            } catch (BadHttpCodeException e) {
                resultMsg = res.getString(R.string.unknown_exception);
            } catch (IOException e) {
                resultMsg = res.getString(R.string.net_not_connect);
            } catch (JSONException e) {
                resultMsg = res.getString(R.string.unknown_exception);
            }
            aysnUpdateState();
            return resultMsg;
        }

        

        /**
         * On its own thread, notifies DelSmsObserver observers and reloads the cloud SMS count
         * statistic, so the delete result does not wait for either.
         */
        private void aysnUpdateState() {
            Thread updateState = new Thread(new Runnable() {
                @Override
                public void run() {
                    DelSmsObserver.getInstance().notifyObservable(SmsRestoreContentFragment.this);
                    StatisticsInfoDataSource.getInstance(context).doLoadCloudSmsNumber();
                }
            });
            updateState.start();
        }

        private String buildPhoneRequestData() throws JSONException {

            // The ids come from the choose result's message list; an empty list leaves idData
            // null.
            SmsChooseResult result = listAdapter.getChooseResult();
            String keyword = result.getKeyword();
            boolean isSelectedAll = result.isSelectedAll();
            final List<Sms> smsList = result.getSmsList();
        
            JSONArray idData = null;

                if (!smsList.isEmpty()) {
                    idData = new JSONArray();
                    for (Sms sms : smsList) {
                        idData.put(sms.getId());
                    }
                }

            // When all are selected the ids are sent in the exclusion slot
            if (isSelectedAll) {
                // The keyword is passed as the last argument on both paths, together with a null
                // id array when the list is empty.
                return buildRequestData(null, null, idData, null, null, null, keyword);
            } else {
                return buildRequestData(idData, null, null, null, null, null, keyword);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            hideLoadingDialog();
            ToastUtil.showMessage(context, result);
            initData();
        }
    }
    
    @Override
    public void onDestroy() {
        // Both observer registrations made in initView and initData are removed before the base
        // class tears down.
        PhoneNum2NameObserver.getInstance().removeObservable(this);
        DelSmsObserver.getInstance().removeObservable(this);
        super.onDestroy();
    }

    @Override
    public void setBottomLayoutVisibility(int visibility) {
        super.setBottomLayoutVisibility(visibility);
        if(listAdapter.getCount() == 0) {
            operationLayout.setVisibility(View.GONE);
        }
    }
}
