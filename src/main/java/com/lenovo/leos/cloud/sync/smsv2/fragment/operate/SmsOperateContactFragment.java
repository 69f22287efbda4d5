/*
 * Loads SMS conversations through SmsRestoreManageImpl.queryConversation(-1, 0), merges those
 * sharing a phone number and sorts them with ContactNameCache, shows them in a checkable list, and
 * sends a delete request for the ticked ones. initData builds a new HttpRequestMachine and manager
 * and runs PageTask, whose onPostExecute replaces smsList and the adapter or shows the blank or
 * network-error layout. The adapter reports the selection count to onSmsCountChangedListener,
 * which stores smsCount and relabels the two buttons; onClick branches on that count. startTask
 * picks the ticked conversations by index and hands a DelSmsTask to batchDelete; that task posts
 * the addresses, shows the outcome in a toast, notifies DelSmsObserver and reloads through
 * initData.
 */
package com.lenovo.leos.cloud.sync.smsv2.fragment.operate;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsManage;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsRestoreManageImpl;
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
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.smsv2.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.smsv2.helper.DelSmsObserver;
import com.lenovo.leos.cloud.sync.smsv2.helper.PhoneNum2NameObserver;
import com.lenovo.leos.cloud.sync.smsv2.util.ContactNameCache;
import com.lenovo.leos.cloud.sync.smsv2.util.OnSmsCountChangedListener;
import com.lenovo.leos.cloud.sync.smsv2.view.SmsContactListAdapter;
import com.lenovo.lps.cloud.sync.row.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsOperateContactFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "Fragment.";

    private View root;
    /**
     * Replaced by each PageTask result. Position i here must match position i of adapter.mChecked,
     * because buildBackupSmsList pairs the two lists by index.
     */
    private List<SmsConversation> smsList;
    private SmsManage smsService;
    private SmsContactListAdapter adapter;
    private HttpRequestMachine httpMachine;
    /**
     * Last count reported by the adapter; it stays 0 until the first callback, so both buttons
     * take their zero-selection branch before then.
     */
    private int smsCount;

    @Override
    protected View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.sms_contact_fragment, container, false);
        // Wires the network-error layout's settings and refresh buttons to
        // onNetButtonClickListener below.
        setOnNetButtonClicked(onNetButtonClickListener);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts only after the superclass has handled onActivityCreated.
        initData();
    }

    @Override
    protected void initView(){
        listView = (ListView) root.findViewById(R.id.smslist);
        listView.setVisibility(View.GONE);
        initButton();
        // Registers this fragment with DelSmsObserver; onDestroy removes it.
        DelSmsObserver.getInstance().addObservable(this);
    }
    @Override
    protected void initProgressLayout() {
        progressLayout=(RelativeLayout) root.findViewById(R.id.app_loading_tab);
        progressLayout.setVisibility(View.VISIBLE);
    }
    @Override
    public void initData() {
        // The reset is skipped while either layout is still null; on reloads from the refresh
        // button or after a delete it hides the list, error and operation layouts and shows the
        // spinner.
        if(progressLayout != null && networkLayout != null){
            progressLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            networkLayout.setVisibility(View.GONE);
            operationLayout.setVisibility(View.GONE);
        }
        // Every load builds a new request machine and manager rather than reusing the previous
        // ones.
        httpMachine = new HttpRequestMachine();
        smsService = new SmsRestoreManageImpl(applicationContext, httpMachine);
        smsList = new ArrayList<SmsConversation>();
        PageTask pageTask = new PageTask(context);
        // The single null argument is ignored, because doInBackground reads no params.
        pageTask.execute((String)null);
    }

    @Override
    protected CharSequence getProgressDialogTitle() {
        return getText(R.string.operate_sms);
    }
    @Override
    protected void initBlankLayout(){
        blankLayout=(RelativeLayout) root.findViewById(R.id.app_blank_tab);
        blankLayout.setVisibility(View.GONE);
        blankText=(TextView) blankLayout.findViewById(R.id.blank_info);
        smsBG=(ImageView) blankLayout.findViewById(R.id.blank_bg);
        smsBG.setImageResource(R.drawable.no_sms_bg);
        blankText.setText(R.string.no_sms_to_operate);
    }
    private void initButton(){
        backupButton=(Button) root.findViewById(R.id.backupButton);//将按钮由备份更改成操作（删除功能）
        cancelButton=(Button) root.findViewById(R.id.cancelButton);
        backupButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }
    @Override
    protected void initNetworkErrorLayout() {
    }
    @Override
    protected void initOperationLayout(){
        operationLayout=(LinearLayout) root.findViewById(R.id.operation_layout);
        operationLayout.setVisibility(View.GONE);
    }
    @Override
    protected void startTask() {
        // Copies the checked flags at this moment, so later taps in the list do not change the
        // selection already passed to the delete task.
        List<Boolean> checked = new ArrayList<Boolean>(adapter.mChecked);
        List<SmsConversation> selectSmsConver = buildBackupSmsList(checked, smsList);
        // The DelSmsTask is only constructed here; it is handed, wrapped in DeleteOnClickListener,
        // to batchDelete.
        DeleteOnClickListener dialogsListener = new DeleteOnClickListener(new DelSmsTask(selectSmsConver));
        batchDelete(dialogsListener);
    }
    /**
     * Keeps smsList.get(i) where checkedList.get(i) is true, e.g. flags [true, false, true] over
     * conversations A, B, C give [A, C]. checkedList must be at least as long as smsList, or get
     * throws IndexOutOfBoundsException, and a null flag throws on unboxing; an empty smsList gives
     * an empty list.
     */
    public List<SmsConversation> buildBackupSmsList(List<Boolean> checkedList, List<SmsConversation> smsList){
        List<SmsConversation> selectedSmsList = new ArrayList<SmsConversation>();
        for (int i = 0; i < smsList.size(); i++) {
            if (checkedList.get(i)) {
                selectedSmsList.add(smsList.get(i));
            }
        }
        return selectedSmsList;
    }

    @Override
    public void onClick(View v) {
        // With a selection the main button starts the delete; with none it is labelled cancel, so
        // it logs the action, clears the current task holder and closes the activity.
        if(v == backupButton){
            if(smsCount != 0){
                startTask();
            }else{
                ReaperUtil.trackUserAction("smsOperateReturn","smsBackupSelect");
                TaskHoldersManager.clearCurrentTask();
                context.finish();
            }
        }else if(v == cancelButton){
            // The second button toggles: it clears a non-empty selection, otherwise it selects
            // every row, matching the labels set in onSmsCountChangedListener.
            if(smsCount != 0){
                adapter.selectNone();
            }else{
                adapter.selectAll();
            }
        }
        
    }
    class PageTask extends AsyncTask<String, Integer, List<SmsConversation>> {

        private Context context;

        public PageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<SmsConversation> doInBackground(String... params) {
            try {
                ContactNameCache cache = ContactNameCache.getInstance(context);
                List<SmsConversation> allSms = smsService.queryConversation(-1, 0);
                // Conversations sharing a phone number are grouped before the cache loads its data
                // and sorts the grouped list.
                List<SmsConversation> sameSms = cache.buildSamePhoneNumber(allSms);
                cache.loadAllData();
                // The sorted, merged list replaces smsList on the UI thread in onPostExecute. The
                // adapter and buildBackupSmsList index this list.
                List<SmsConversation> sorted = cache.sortSmsConversation(sameSms);
                // Tells PhoneNum2NameObserver listeners that the name data has been reloaded.
                PhoneNum2NameObserver.getInstance().notifyObservable();
                return sorted;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        
        }

        @Override
        protected void onPostExecute(List<SmsConversation> result) {
            // The spinner is hidden on all three outcomes: rows, empty result or failure.
            progressLayout.setVisibility(View.GONE);
            if (result != null) {
                smsList = result;
                if(smsList.size() > 0){
                    listView.setVisibility(View.VISIBLE);
                    operationLayout.setVisibility(View.VISIBLE);
                    // A new adapter is built on every load, bound to the new list and to the count
                    // listener, and it starts with nothing selected.
                    adapter = new SmsContactListAdapter(context,smsList,onSmsCountChangedListener);
                    adapter.selectNone();
                    listView.setAdapter(adapter);
                    networkLayout.setVisibility(View.GONE);
                }else{
                    listView.setVisibility(View.GONE);
                    blankLayout.setVisibility(View.VISIBLE);
                    networkLayout.setVisibility(View.GONE);
                }
            } else {
                listView.setVisibility(View.GONE);
                blankLayout.setVisibility(View.GONE);
                networkLayout.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    protected int getTaskType() {
        return 4;
    }
    
    @Override
    public void notifyChangeName() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DelSmsObserver.getInstance().removeObservable(this);
    }
    /**
     * Runs one delete request for the conversations picked in startTask and returns the text of
     * the toast shown afterwards.
     */
    private class DelSmsTask extends AsyncTask<Object, Object, String> {
        private List<SmsConversation> selectSmsConver ;
        public DelSmsTask(List<SmsConversation> selectSmsConver){
            this.selectSmsConver=selectSmsConver;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog(R.string.deleting_cloud_data);
            // The operation buttons stay hidden until the reload in onPostExecute decides the
            // layout again.
            operationLayout.setVisibility(View.GONE);
        }
        @Override
        protected String doInBackground(Object... params) {
            String msg = null;
            Resources resources = context.getResources();
            HttpURIMaker maker = Utility.getSmsURIMaker(context, "pcs/v3/removesms");
            try {
                String requestData = buildPhoneRequestData();
                String response = BaseNetWorker.doPost(context, maker, requestData);
                JSONObject respJson = new JSONObject(response);
                // optInt returns 0 when "result" is missing or not numeric, so a response without
                // that key takes the success branch; "count" likewise falls back to 0.
                int result = respJson.optInt("result");
                if(result != 0){
                    msg = resources.getString(R.string.photo_album_operate_delete_msg_failed);
                }else{
                    int successCount = respJson.optInt("count");
                    // The message is the formatted success count followed by the item and SMS
                    // strings.
                    msg = resources.getString(R.string.document_delete_success, successCount);
                    msg += resources.getString(R.string.item) + resources.getString(R.string.onekey_module_sms);
                }
            } catch (STAuthorizationException e) {
                msg = resources.getString(R.string.dialog_authorization_error_message);
            } catch (UserCancelException e) {
                msg = resources.getString(R.string.lenovouser_psauthen_error9);
            } catch (ServiceException | ResourceNotFoundException | BadHttpCodeException e) {
                msg = resources.getString(R.string.unknown_exception);
            } catch (IOException e) {
                msg = resources.getString(R.string.net_not_connect);
            } catch (JSONException e) {
                msg = resources.getString(R.string.unknown_exception);
            }
            // Runs after success and after every caught failure, so observers and the cloud count
            // refresh either way.
            aysnUpdateState();
            return msg;
        }
        private void aysnUpdateState(){
            Thread updateState = new Thread(new Runnable() {
                public void run() {
                    // Notifies DelSmsObserver listeners, passing this fragment as the source; the
                    // SMS count in StatisticsInfoDataSource is then reloaded on the same thread.
                    DelSmsObserver.getInstance().notifyObservable(SmsOperateContactFragment.this);
                    StatisticsInfoDataSource.getInstance(context).doLoadCloudSmsNumber();
                }
            });
            updateState.start();
        }
        // Merged conversations send every address that shares the same number
        private String buildPhoneRequestData() throws JSONException{
            // For each selected conversation, if the cache holds more than one conversation for
            // its address, every address in that group is sent; otherwise only its own. E.g.
            // selected A grouped with A2, plus B alone, gives ["A", "A2", "B"]; repeated addresses
            // are not removed.
            ContactNameCache cache = ContactNameCache.getInstance(context);
            JSONArray phones = new JSONArray();
            for(SmsConversation conver : selectSmsConver){
                String address = conver.getAddress();
                Set<SmsConversation> samePhoneSet = cache.getSameConversation(address);
                if(samePhoneSet != null && samePhoneSet.size() > 1){
                    for(SmsConversation sameConversation : samePhoneSet){
                        String sameAddress = sameConversation.getAddress();
                        phones.put(sameAddress);
                    }
                }else{
                    phones.put(address);
                }
            }
            // The phone array goes in as the second argument of buildRequestData; every other
            // argument is null.
            return buildRequestData(null, phones, null, null, null, null, null);
        }
        
        @Override
        protected void onPostExecute(String msg) {
            // Shows the result, closes the loading dialog, then empties the adapter before
            // initData starts a fresh PageTask.
            ToastUtil.showMessage(context, msg, Toast.LENGTH_LONG);
            super.onPostExecute(msg);
            hideLoadingDialog();
            //重新刷新界面
            adapter.clearAllData();
            initData();
        }
        
    }
    /**
     * The settings button opens the system network settings; refresh reruns initData, which
     * performs the whole load again.
     */
    private View.OnClickListener onNetButtonClickListener = new View.OnClickListener() {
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
    /**
     * With count 3 the main button reads the operate label followed by "(3)" and the other offers
     * select none; with 0 they read cancel and select all, which is what onClick expects.
     */
    private OnSmsCountChangedListener onSmsCountChangedListener = new OnSmsCountChangedListener() {

        @Override
        public void onCountChanged(int count) {
            smsCount = count;
            if(count != 0){
                backupButton.setText(context.getString(R.string.action_operate)+"("+count+")");//改变按钮的文字
                cancelButton.setText(R.string.select_none);
            }else{
                backupButton.setText(R.string.cancel);
                cancelButton.setText(R.string.app_selectall_button_text);
            }
        }
    };
}
