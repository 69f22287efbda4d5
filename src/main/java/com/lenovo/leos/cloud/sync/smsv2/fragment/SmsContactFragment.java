/*
 * Lists the device's SMS conversations so the user can pick which ones to back up. initData resets
 * the screen to its loading state and runs PageTask. PageTask fills the contact-name cache off the
 * UI thread, queries the conversations and stores them sorted in smsList. onPostExecute then shows
 * the list, the blank screen or the network screen. The adapter reports the selection size through
 * onSmsCountChangedListener, which keeps smsCount and the two button labels in step. The backup
 * button returns the checked flags and smsList to the calling activity, while startTask starts the
 * backup itself from the same flags.
 */
package com.lenovo.leos.cloud.sync.smsv2.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsBackupManageImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsManage;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.util.Networks;
import com.lenovo.leos.cloud.sync.smsv2.helper.PhoneNum2NameObserver;
import com.lenovo.leos.cloud.sync.smsv2.util.ContactNameCache;
import com.lenovo.leos.cloud.sync.smsv2.util.OnSmsCountChangedListener;
import com.lenovo.leos.cloud.sync.smsv2.view.SmsContactListAdapter;
import com.lenovo.lps.cloud.sync.row.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import com.lenovo.leos.cloud.sync.onekey.manager.TaskManager;

/**
 * 短信备份，联系人界面
 */
public class SmsContactFragment extends BaseFragment implements View.OnClickListener {
	public static final String TAG = "Fragment.";
	private View root;
	private SmsContactListAdapter adapter;
	/** 待备份短信列表（联系人未分组） */
	private ArrayList<SmsConversation> smsList;

	/**
	 * Number of selected conversations as last reported by the adapter. While it is zero the
	 * backup button does nothing and the cancel button selects all.
	 */
	private int smsCount;

	/**
	 * Created anew on each initData call and used by PageTask to query conversations.
	 */
	private SmsManage smsService;

	@Override
	protected View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		root = inflater.inflate(R.layout.sms_contact_fragment, container, false);
		// Registers the handler for the network screen's settings and refresh buttons.
		setOnNetButtonClicked(onNetButtonClickListener);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initData();
	}

	@Override
	public void onResume() {
		super.onResume();
		hideKeyboard();
	}

	@Override
	protected void initView() {

		listView = (ListView) root.findViewById(R.id.smslist);
		listView.setVisibility(View.GONE);
		initButton();
	}

	@Override
	public void initData() {
		// The view is reset to the loading state only when both layouts exist; a refresh from the
		// network screen goes through here before loading again.
		if (progressLayout != null && networkLayout != null) {
			progressLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			networkLayout.setVisibility(View.GONE);
		}

		smsService = new SmsBackupManageImpl(getActivity());
		// Each call starts from a fresh empty list, a new service and a new PageTask.
		smsList = new ArrayList<SmsConversation>();
		PageTask pageTask = new PageTask(context);
		pageTask.execute((String) null);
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
		smsBG.setImageResource(R.drawable.no_sms_bg);
		blankText.setText(R.string.no_sms_to_backup);
	}

	private void initButton() {
		backupButton = (Button) root.findViewById(R.id.backupButton);
		cancelButton = (Button) root.findViewById(R.id.cancelButton);
		backupButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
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

	@Override
	protected void startTask() {
		// Copies the adapter's flags so later selection changes don't alter the list built here;
		// flag i belongs to smsList entry i.
		List<Boolean> checked = new ArrayList<Boolean>(adapter.mChecked);
		taskTypeValue = 1;
		taskModuleValue = 1;
		// The task holder is set up for an SMS backup before it is started with the selected
		// conversations.
		TaskHoldersManager.init(TaskManager.TASK_TYPE_BACKUP, TaskManager.TASK_MOD_INT_SMS);
		TaskHoldersManager.start(context, progressListeners, 1,
				buildBackupSmsList(checked, smsList));
	}

	/**
	 * 获取选中的，待备份的短信list
	 */
	public List<SmsConversation> buildBackupSmsList(List<Boolean> checkedList,
			List<SmsConversation> smsList) {
		// Keeps the entries whose flag at the same index is true, in list order; flags [true,
		// false, true] over [a, b, c] give [a, c]. checkedList must be at least as long as smsList
		// and hold no null, or get or unboxing throws.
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

		if (v == backupButton) {
			if (smsCount != 0) {
				Intent intent = new Intent();
				// Flags are sent as the strings "true"/"false" in adapter order, next to the whole
				// smsList, so the receiver can pair them by index.
				ArrayList<String> boolString = new ArrayList<String>(adapter.mChecked.size());
				for (int i = 0; i < adapter.mChecked.size(); i++) {
					boolString.add(String.valueOf(adapter.mChecked.get(i)));
				}
				intent.putStringArrayListExtra("booleanCheck", boolString);
				intent.putParcelableArrayListExtra("smsList", smsList);
				context.setResult(Activity.RESULT_OK, intent);
				context.finish();

				// finish() does not end this method, so the selection is still cleared afterwards.
				adapter.selectNone();
			}
		} else if (v == cancelButton) {
			// Acts as a toggle: with anything selected it clears the selection, otherwise it
			// selects everything, matching the label set in onCountChanged.
			if (smsCount != 0) {
				adapter.selectNone();
			} else {
				adapter.selectAll();
			}
		}
	}

	private View.OnClickListener onNetButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.app_list_set: {
				Networks.opentNetworkSettingActivity(getActivity());
			}
				break;
			case R.id.app_list_refresh: {
				// Refresh reruns the whole load, including a new PageTask.
				initData();
			}
				break;
			}

		}
	};

	private OnSmsCountChangedListener onSmsCountChangedListener = new OnSmsCountChangedListener() {

		@Override
		public void onCountChanged(int count) {
			smsCount = count;
			// The buttons are touched only while the fragment is attached.
			if (isAdded()) {
				if (count != 0) {
					backupButton.setEnabled(true);
					// For a count of 3 the label is the backup text followed by "(3)", and the
					// other button offers select-none.
					backupButton.setText(context.getString(R.string.action_backup) + "(" + count + ")");
					cancelButton.setText(R.string.select_none);
				} else {
					backupButton.setText(R.string.action_backup);
					backupButton.setEnabled(false);
					cancelButton.setText(R.string.app_selectall_button_text);
				}
			}
		}
	};

	class PageTask extends AsyncTask<String, Integer, List<SmsConversation>> {

		/**
		 * Shadows the fragment's own context field inside the task.
		 */
		private Context context;

		public PageTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPostExecute(List<SmsConversation> result) {
			// A null result means the query threw an IOException and selects the network screen. A
			// non-null one shows the list if smsList has entries and the blank screen if not.
			progressLayout.setVisibility(View.GONE);
			if (result != null) {
				if (smsList.size() > 0) {
					listView.setVisibility(View.VISIBLE);
					operationLayout.setVisibility(View.VISIBLE);
					networkLayout.setVisibility(View.GONE);
					adapter = new SmsContactListAdapter(context, smsList, onSmsCountChangedListener);
					// The new adapter starts with nothing selected, which also resets the buttons
					// through the count listener.
					adapter.selectNone();
					listView.setAdapter(adapter);
				} else {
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

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected List<SmsConversation> doInBackground(String... params) {
			// The name cache is loaded and observers are notified before the query, and the same
			// cache then sorts the queried conversations.
			ContactNameCache.getInstance(context).loadAllData();
			PhoneNum2NameObserver.getInstance().notifyObservable();
			try {
				List<SmsConversation> allSms = smsService.queryConversation(-1, 0);
				// smsList is replaced here, and onPostExecute reads this field rather than its
				// argument.
				smsList = ContactNameCache.getInstance(context).sortSmsConversation(allSms);
			} catch (IOException ex) {
				ex.printStackTrace();
				return null;
			}
			return smsList;
		}

	}

	@Override
	protected int getTaskType() {
		return 1;
	}

	@Override
	public void notifyChangeName() {
	}
}
