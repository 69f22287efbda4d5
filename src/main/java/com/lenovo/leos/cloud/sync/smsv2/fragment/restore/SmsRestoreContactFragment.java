/*
 * Loads the user's backed-up SMS conversations from the cloud and shows them as a selectable list.
 * From that list the user can hand the selection back to the calling activity, start a restore
 * task, or delete the chosen conversations on the server. initData creates a new request machine
 * and service, then runs PageTask, which queries, groups and sorts conversations off the UI
 * thread; onPostExecute then swaps in smsList and a new adapter. The adapter reports its checked
 * count through onSmsCountChangedListener, which keeps smsCount and the button labels in step.
 * Restore and delete both widen the selection through ContactNameCache, so conversations sharing a
 * number with a checked one go along too.
 */
package com.lenovo.leos.cloud.sync.smsv2.fragment.restore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.lenovo.leos.cloud.sync.smsv2.activity.SmsRestoreActivity;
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
import com.lenovo.leos.cloud.sync.onekey.manager.TaskManager;

/**
 * 恢复短信的显示联系人 的fragment
 * 
 * @ClassName: SmsRestoreContactFragment
 */
public class SmsRestoreContactFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "Fragment.";

    /**
     * Set in onAttach by casting the host activity, so this fragment can only be attached to
     * SmsRestoreActivity; it supplies isEdit, setResult and finish as well as a Context.
     */
    private SmsRestoreActivity context;

    private HttpRequestMachine httpMachine;
    

    private SmsContactListAdapter adapter;

    private SmsManage smsService;

    /**
     * Replaced by each PageTask result; its indices line up with adapter.mChecked, which
     * buildBackupSmsList and the backup button rely on.
     */
    private ArrayList<SmsConversation> smsList;

    private View root;

    /**
     * Number of checked items as last reported by the adapter; zero switches both buttons to their
     * no-selection behaviour.
     */
    private int smsCount;
    
    
    @Override
    protected View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The init* methods look their views up inside root, so they depend on this inflation
        // having happened.
        root = inflater.inflate(R.layout.sms_contact_fragment, container, false);
        setOnNetButtonClicked(onNetButtonClickListener);
        return root;
    }

    /**
     * Assumes the adapter exists, which happens only after a load that returned at least one
     * conversation.
     */
    public void changeAllSelectState(boolean isSelectAll){
        if(isSelectAll){
            adapter.selectAll();
        } else {
            adapter.selectNone();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = (SmsRestoreActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts only once the activity exists, because PageTask uses the activity stored
        // in onAttach.
        initData();
    }

    @Override
    protected void initView() {
        listView = (ListView) root.findViewById(R.id.smslist);
        listView.setVisibility(View.GONE);
        initButton();
        // Paired with the removal in onDestroy.
        DelSmsObserver.getInstance().addObservable(this);
    }

    @Override
    public void initData() {
    	// Registered on every load, including refreshes and reloads after a delete; onDestroy
    	// removes it.
    	PhoneNum2NameObserver.getInstance().addObservable(this);
        // Skips the visibility switch when the layouts have not been looked up yet.
        if (progressLayout != null && networkLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            networkLayout.setVisibility(View.GONE);
        }

        httpMachine = new HttpRequestMachine();
        smsService = new SmsRestoreManageImpl(applicationContext, httpMachine);
        // Emptied here and filled again only when PageTask delivers its result on the UI thread.
        smsList = new ArrayList<SmsConversation>();
        PageTask pageTask = new PageTask(context);
        // The single null argument is ignored by doInBackground.
        pageTask.execute((String)null);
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
        blankText.setText(R.string.no_sms_backuped);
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
    
	// ----------------------- button logic -----------------------
    private void initButton() {
        backupButton = (Button) root.findViewById(R.id.backupButton);
        cancelButton = (Button) root.findViewById(R.id.cancelButton);
        backupButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Handles the network error view: the settings button opens the system network settings and
     * refresh runs the whole load again.
     */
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
            }
        }
    };

    @Override
    protected void startTask() {
    	// Copies the flags so selection changes made after this point do not alter the list being
    	// built.
    	List<Boolean> checked = new ArrayList<Boolean>(adapter.mChecked);
    	taskTypeValue = 1;
    	taskModuleValue = 1;
    	// The holder manager is set up for an SMS restore before start receives the expanded
    	// selection.
    	TaskHoldersManager.init(TaskManager.TASK_TYPE_RESTORE, TaskManager.TASK_MOD_INT_SMS);
    	TaskHoldersManager.start(context, progressListeners, 1, buildBackupSmsList(checked, smsList));
		showProgressDialog();
    }

	/**
	 * Walks smsList by index and reads the flag at the same index, so checkedList must be at least
	 * as long as smsList. A checked conversation whose address has a cached set of two or more
	 * conversations is replaced by the whole set. Duplicates are not removed. Example: flags
	 * [true, false, true], first address has a set of 2, third has none, giving 3 conversations.
	 */
	public List<SmsConversation> buildBackupSmsList(List<Boolean> checkedList, List<SmsConversation> smsList) {
	    ContactNameCache cache = ContactNameCache.getInstance(context);
	    List<SmsConversation> selectedSmsList = new ArrayList<SmsConversation>();
	    for(int i=0; i< smsList.size(); i++){
	        if(checkedList.get(i)){
	            SmsConversation selectConver = smsList.get(i);
                String address = selectConver.getAddress();
                Set<SmsConversation> samePhoneSet = cache.getSameConversation(address);
                // A null set or a set of one falls back to the selected conversation itself.
                if(samePhoneSet != null && samePhoneSet.size()>1){
                    for(SmsConversation sameConversation:samePhoneSet){
                        selectedSmsList.add(sameConversation);
                    }
                }else{
                    selectedSmsList.add(selectConver);
                }
            }
	    }
        return selectedSmsList;
    }

    @Override
    public void onClick(View v) {
        // With a selection, the flags and the full list are returned to the caller before
        // finishing; with none, the current task is cleared and the activity simply closes.
        if (v == backupButton) {
            if (smsCount != 0) {
                Intent intent = new Intent();
                // Each Boolean becomes "true" or "false" so the flags can travel as a string list,
                // one entry per row.
                ArrayList<String> boolString = new ArrayList<String>(adapter.mChecked.size());
                for (int i = 0; i < adapter.mChecked.size(); i++) {
                    boolString.add(String.valueOf(adapter.mChecked.get(i)));
                }
                intent.putStringArrayListExtra("booleanCheck", boolString);
                // smsList is declared as ArrayList because this extra requires one.
                intent.putParcelableArrayListExtra("smsList", smsList);
                context.setResult(Activity.RESULT_OK, intent);
                context.finish();
                adapter.selectNone();
            } else {
                ReaperUtil.trackUserAction("smsBackupReturn", "smsBackupSelect");
                TaskHoldersManager.clearCurrentTask();
                context.finish();
            }

        } else if (v == cancelButton) {
            // Acts as a toggle: a selection is cleared, an empty selection becomes select-all,
            // matching the labels set in onCountChanged.
            if (smsCount != 0) {
                adapter.selectNone();
            } else {
                adapter.selectAll();
            }
        }
    }

    class PageTask extends AsyncTask<String, Integer, List<SmsConversation>> {
        // smslist 是滚动列表联系人的列表数据

        private Context context;

        public PageTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<SmsConversation> doInBackground(String... params) {
            List<SmsConversation> sorted;
            try {
                ContactNameCache cache = ContactNameCache.getInstance(context);
                // smsList is replaced on the UI thread in onPostExecute. The name cache must group
                // numbers and load its data before sorting, and observers are told only once the
                // list is ready.
                List<SmsConversation> allSms = smsService.queryConversation(-1, 0);
                // Same-number grouping is built from the raw query before the cache loads and
                // sorts.
                List<SmsConversation> sameSms = cache.buildSamePhoneNumber(allSms);
                cache.loadAllData();
                sorted = cache.sortSmsConversation(sameSms);
            	PhoneNum2NameObserver.getInstance().notifyObservable();
            } catch (IOException e) {
                e.printStackTrace();
                // A null result tells onPostExecute to show the network error view rather than the
                // blank view.
                return null;
            }
            return sorted;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(List<SmsConversation> result) {

            // 根据result对界面进行更新
            progressLayout.setVisibility(View.GONE);
            if (result != null) {
                // Assumes the cache returns an ArrayList; the cast fails otherwise.
                smsList = (ArrayList<SmsConversation>) result;
                if (smsList.size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    // Edit mode keeps the bottom operation bar hidden.
                    if (SmsRestoreContactFragment.this.context.isEdit()) {
                        operationLayout.setVisibility(View.GONE);
                    } else {
                        operationLayout.setVisibility(View.VISIBLE);
                    }
                    // A new adapter is built for each load and starts with nothing checked.
                    adapter = new SmsContactListAdapter(context, smsList, onSmsCountChangedListener);
                    adapter.selectNone();
                    listView.setAdapter(adapter);
                    networkLayout.setVisibility(View.GONE);
                } else {
                    // An empty list shows the blank layout with the no-backup message.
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
    public void setBottomLayoutVisibility(int newVisibility) {
        super.setBottomLayoutVisibility(newVisibility);
        // The bar is hidden whenever the list is not on screen, whatever visibility was requested.
        if(!listView.isShown()){
            operationLayout.setVisibility(View.GONE);
        }
    }
    
    private OnSmsCountChangedListener onSmsCountChangedListener = new OnSmsCountChangedListener() {

		@Override
		public void onCountChanged(int count) {
        	// Stored before the isAdded check so onClick sees the latest count even when detached.
        	smsCount = count;
            if (SmsRestoreContactFragment.this.isAdded()) {
                if (adapter != null && getActivity() instanceof SmsRestoreActivity && ((SmsRestoreActivity)getActivity()).isEdit()) {
                    // Check-all is set only when at least one item exists and all are checked: 5
                    // of 5 gives true, 0 of 0 gives false.
                    if(adapter.getCheckedItemCount() != 0 && adapter.getCheckedItemCount() == adapter.getCount()){
                        ((SmsRestoreActivity)getActivity()).setCheckAll(true);
                    }else{
                        ((SmsRestoreActivity)getActivity()).setCheckAll(false);
                    }
                }
                if (count != 0) {
                    backupButton.setEnabled(true);
                    // With 3 checked, the label is the restore text followed by "(3)".
                    backupButton.setText(context.getString(R.string.action_recovery)+"("+count+")");
                    cancelButton.setText(R.string.select_none);
                }else{
                    backupButton.setText(getResources().getString(
                            R.string.action_recovery));
                    backupButton.setEnabled(false);
                    cancelButton.setText(R.string.app_selectall_button_text);
                }
			}
		}
	};

	public void startDeleteCloudMessage() {
		// Uses the same same-number expansion as restore; an empty result shows a tip instead of
		// deleting.
		List<Boolean> checked = new ArrayList<Boolean>(adapter.mChecked);
		List<SmsConversation> selectSmsConver = buildBackupSmsList(checked, smsList);
		if (selectSmsConver.size() == 0) {
			ToastUtil.showMessage(context, R.string.muti_choose_tip);
		} else {
			DelSmsTask delTask = new DelSmsTask(selectSmsConver);
			startDelete(delTask);
		}
	}

	private class DelSmsTask extends AsyncTask<Object, Object, String> {

		private List<SmsConversation> selectSmsConver;

		public DelSmsTask(List<SmsConversation> selectSmsConver) {
			this.selectSmsConver = selectSmsConver;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog(R.string.deleting_cloud_data);
            // INVISIBLE hides the bar but keeps its space in the layout.
            operationLayout.setVisibility(View.INVISIBLE);
		}

		@Override
		protected String doInBackground(Object... params) {
			Resources resources = context.getResources();
			HttpURIMaker maker = Utility.getSmsURIMaker(context, "pcs/v3/removesms");
			String msg = null;
			try {
				String requestData = buildPhoneRequestData();

				String response = BaseNetWorker.doPost(context, maker, requestData);

				JSONObject respJson = new JSONObject(response);
				// optInt yields 0 when the key is absent, so a response without "result" is
				// treated as success; any other value gives the failure message.
				int result = respJson.optInt("result");
				if (result != 0) {
					msg = resources.getString(R.string.photo_album_operate_delete_msg_failed);
					return msg;
				}
				// The deleted count falls back to 0 when absent.
				int successCount = respJson.optInt("count");
				msg = resources.getString(R.string.document_delete_success, successCount);
				// The toast text is built from three resources: the success text, the item word
				// and the SMS module name.
				msg = msg + resources.getString(R.string.item) + resources.getString(R.string.onekey_module_sms);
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
			// Reached after both success and caught failures, since only the nonzero-result branch
			// returns early.
			aysnUpdateState();
			return msg;
		}

		private void aysnUpdateState() {
			// A separate thread lets this task finish without waiting for the observers and the
			// reload of the cloud SMS count.
			Thread updateState = new Thread(new Runnable() {

				@Override
				public void run() {
					// Passes this fragment so the observer knows the source of the delete.
					DelSmsObserver.getInstance().notifyObservable(SmsRestoreContactFragment.this);
					 StatisticsInfoDataSource.getInstance(context).doLoadCloudSmsNumber();
				}
			});
			updateState.start();
		}

		/**
		 * 构建电话号码请求参数
		 * 
		 * @return
		 * @throws JSONException
		 */
		private String buildPhoneRequestData() throws JSONException {
		    ContactNameCache cache = ContactNameCache.getInstance(context);
			JSONArray phones = new JSONArray();
			// 同号码的会话一并加入
	        for(SmsConversation conver:selectSmsConver){
	            String address = conver.getAddress();
	            Set<SmsConversation> samePhoneSet = cache.getSameConversation(address);
	            // As in buildBackupSmsList, a multi-member set contributes every member's address;
	            // repeated addresses are not filtered.
	            if(samePhoneSet != null && samePhoneSet.size()>1){
	                for(SmsConversation sameConversation:samePhoneSet){
	                    String sameAddress = sameConversation.getAddress();
	                    phones.put(sameAddress);
	                }
	            }else{
	                phones.put(address);
	            }
	            
	        }
			
			// Only the phone array is filled; all other request fields are passed as null.
			return buildRequestData(null, phones, null, null, null, null, null);
		}

		@Override
		protected void onPostExecute(String msg) {
		    ToastUtil.showMessage(context, msg);
			super.onPostExecute(msg);
			hideLoadingDialog();
			// Data is cleared and fetched again from the server so the list reflects the deletion.
			adapter.clearAllData();
			initData();
		}
	}

    @Override
    public void notifyChangeName() {
    }

    @Override
    public void onDestroy() {
        // Unregisters from both observers added in initData and initView.
        PhoneNum2NameObserver.getInstance().removeObservable(this);
        DelSmsObserver.getInstance().removeObservable(this);
        super.onDestroy();
    }
	@Override
	protected int getTaskType() {
		return 2;
	}

    
}
