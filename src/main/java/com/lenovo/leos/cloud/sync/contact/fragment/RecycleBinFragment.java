/*
 * Lists the contacts held in a recycle bin, filters them by a name typed into a search box, and
 * restores the selected ones with a progress dialog. onAttach creates the query task,
 * initListeners builds the listener fields that the view setup later attaches, and initPageData
 * starts the query; its callback builds the adapter and reports a loading, empty, normal or
 * network-error state. A restore runs through a static task holder, so it outlives this fragment's
 * view: onResume reattaches the progress listener or shows a finished result, and onPause detaches
 * it.
 */
package com.lenovo.leos.cloud.sync.contact.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.Networks;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.contact.activity.OnStateChangeListener;
import com.lenovo.leos.cloud.sync.contact.adapter.ContactRecycleBinListAdapter;
import com.lenovo.leos.cloud.sync.contact.task.ContactRecycleBinTask;
import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactRecycleTaskHolder;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecycleBinFragment extends BaseFragment {
	
	/**
	 * Static, so every instance of this fragment sees the same restore task, including one started
	 * before the fragment was recreated.
	 */
	private static ContactRecycleTaskHolder taskHolder = new ContactRecycleTaskHolder();
	private ListView mListView;
	private LinearLayout operationLayout;
	private Button restoreButton;
	private Button cancelButton;
	private EditText searchText;
	private ContactRecycleBinTask recycleBinTask;
	private ContactRecycleBinListAdapter adapter;
	private int contactsCount;
	/**
	 * Full list from the last successful query; displayContactList is either this same list (no
	 * keyword) or a filtered copy.
	 */
	private List<ContactRecycleBinTask.RecyclableContact> contactList;
	private List<ContactRecycleBinTask.RecyclableContact> displayContactList;
	private TextWatcher searchTextChangeListener;
	private View.OnClickListener onButtonClickListener;
	private OnSelectionChangedListener selectionChangeListener;
	private ContactRecycleBinTask.RecycleCallback dataLoadingCallback;
	private ProgressListener recycleProgressListener;

	/**
	 * Returns false only when the task has finished, clearing it first; any other status returns
	 * true.
	 */
	@Override
	public boolean onBackPressed() {
		// status 2: task finished
		if (taskHolder.getCurrentStatus().taskStatus == TaskStatus.STATUS_FINISH) {
			taskHolder.clearTask();
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Re-syncs the UI with the shared task: a running restore gets the listener back and the
	 * progress dialog, a finished one shows its result, and any other status hides the dialog.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// status 1: task running, status 2: task finished
		if (taskHolder.getCurrentStatus().taskStatus == TaskStatus.STATUS_PROGRESS) {
			taskHolder.registerListener(recycleProgressListener);
            showProgressDialog();
		} else if (taskHolder.getCurrentStatus().taskStatus == TaskStatus.STATUS_FINISH) {
			final TaskInfo taskinfo = TaskInfoBuilder.build(taskHolder.getCurrentStatus().bundle, 0, 3);
			hideProgressDialog();
			showResultDialog(taskinfo, taskHolder.getCurrentStatus().bundle);
		} else {
            hideProgressDialog();
		}

	}

	@Override
	public void onPause() {
        // Stops progress callbacks from reaching this fragment while it is paused; onResume
        // registers the listener again if the task is still running.
        taskHolder.unRegisterListener();
        super.onPause();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Created here so it exists before initPageData uses it.
		recycleBinTask = new ContactRecycleBinTask(mContext);
	}

	@Override
	public void initPageData() {
		if (stateChangeListener != null) {
			stateChangeListener.onStateChanged(OnStateChangeListener.STATE_LOADING);
		}
		// Results arrive asynchronously in dataLoadingCallback.
		recycleBinTask.queryRecyclableContacts(0, null, dataLoadingCallback);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View mBodyView = inflater.inflate(R.layout.contact_recycle_bin_list_fragment, container, false);
		initView(mBodyView);
		afterViewInitialized();
		return mBodyView;
	}

	private void initView(View mBodyView) {
		mListView = (ListView) mBodyView.findViewById(R.id.contact_list);
		initOperationLayout(mBodyView);
		initSearchLayout(mBodyView);
	}

	/**
	 * The adapter survives view recreation, so a rebuilt view gets the loaded list back without a
	 * new query.
	 */
	private void afterViewInitialized() {
		if (adapter != null) {
			mListView.setAdapter(adapter);
			stateChangeListener.onStateChanged(OnStateChangeListener.STATE_NORMAL);
		} else {
			stateChangeListener.onStateChanged(OnStateChangeListener.STATE_LOADING);
		}
	}

	private void initOperationLayout(View mBodyView) {
		operationLayout = (LinearLayout) mBodyView.findViewById(R.id.operation_layout);
		initOperationButton(operationLayout);
	}

	private void initOperationButton(final LinearLayout operationLayout) {
		restoreButton = (Button) operationLayout.findViewById(R.id.backupButton);
		cancelButton = (Button) operationLayout.findViewById(R.id.cancelButton);
		restoreButton.setText(R.string.recycle_bin_restore);
		cancelButton.setText(R.string.app_cancelall_button_text);
		restoreButton.setOnClickListener(onButtonClickListener);
		cancelButton.setOnClickListener(onButtonClickListener);
	}

	/**
	 * Posted to the UI thread; the restore/select bar is hidden whenever the shown list is empty.
	 */
	private void setNewDisplayList() {
		ThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.setContactList(displayContactList);
				if (displayContactList.size() <= 0) {
					operationLayout.setVisibility(View.GONE);
				} else {
					operationLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * An empty keyword shows the full list again; otherwise a new list of matching contacts is
	 * built and handed to the adapter.
	 */
	private void doSearch(String keyword) {
		if (adapter == null) {
			return;
		}
		adapter.setKeyword(keyword);
		if (keyword == null || keyword.equals("")) {
			// Only a list whose contents differ from contactList is cleared, because clearing
			// contactList itself would wipe the loaded data.
			if (displayContactList != null && !displayContactList.equals(contactList)) {
				displayContactList.clear();
			}
			displayContactList = contactList;
			setNewDisplayList();
		} else {
			// Replacing a list that is (or equals) contactList keeps the clear below from emptying
			// the loaded data.
			if ((displayContactList == null) || displayContactList.equals(contactList)) {
				displayContactList = new ArrayList<ContactRecycleBinTask.RecyclableContact>();
			}
			displayContactList.clear();
			displayContactList = new ArrayList<ContactRecycleBinTask.RecyclableContact>();
			for (ContactRecycleBinTask.RecyclableContact recyclableContact : contactList) {
				// Case-sensitive substring match, so "An" matches "Ann" but not "ann"; contacts
				// with no name never match.
				if (recyclableContact.displayName != null && recyclableContact.displayName.contains(keyword)) {
					displayContactList.add(recyclableContact);
				}
			}
			setNewDisplayList();
		}
	}

	private void initSearchLayout(View mBodyView) {
		searchText = (EditText) mBodyView.findViewById(R.id.recycle_bin_search_edit_text);
		searchText.addTextChangedListener(searchTextChangeListener);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		searchTextChangeListener = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				doSearch(s.toString());
			}
		};

		selectionChangeListener = new OnSelectionChangedListener() {
			@Override
			public void onSelectionChanged(final int count) {
				ThreadUtil.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (count == 0) {
							restoreButton.setText(mContext.getString(R.string.recycle_bin_restore));
							restoreButton.setBackgroundResource(R.drawable.btn_bg_gray_selector);
							restoreButton.setTextColor(Color.GRAY);		
							restoreButton.setEnabled(false);
							cancelButton.setText(R.string.app_selectall_button_text);
						} else {
							restoreButton.setBackgroundResource(R.drawable.btn_bg_green_selector);
							restoreButton.setEnabled(true);
							restoreButton.setText(mContext.getString(R.string.recycle_bin_restore) + "(" + count + ")");
							cancelButton.setText(R.string.app_cancelall_button_text);
							restoreButton.setTextColor(Color.WHITE);
						}
					}
				});
			}
		};

		dataLoadingCallback = new ContactRecycleBinTask.RecycleCallback() {
			private int result;

			@Override
			public void onCallback(Map<String, Object> resultMap) {
				// 0 means success and, per the comment below, -3 a network error; any other value
				// ends in the empty state.
				result = (Integer) resultMap.get("result");
				Log.d("###########", "result:" + result);
				if (result == 0) {
					contactsCount = (Integer) resultMap.get("totalCount");
					contactList = (ArrayList<ContactRecycleBinTask.RecyclableContact>) resultMap.get("dataList");
					Log.d("###########", "contactList:" + contactList.size());
					if (contactList.size() != 0) {
						// The adapter is only built for a non-empty list, with no contact selected
						// at start.
						adapter = new ContactRecycleBinListAdapter(mContext, contactList, selectionChangeListener);
						adapter.selectByStatus(false);
					}
				}
				Log.d("###########", "adapter:" + adapter);
				// The callback's thread is not assumed, so all view and state updates are posted
				// to the UI thread.
				ThreadUtil.runOnUiThread(new Runnable() {
					public void run() {
						// -3: network error
						if (result == -3) {
							stateChangeListener.onStateChanged(OnStateChangeListener.STATE_NETWORK_ERROR);
						} else {
							if (adapter != null && contactList.size() != 0) {
								// If the view does not exist yet, the adapter is kept and
								// afterViewInitialized attaches it once the view is created.
								if (mListView != null) {
									mListView.setAdapter(adapter);
                                    stateChangeListener.onUpdateCount(contactsCount);
									stateChangeListener.onStateChanged(OnStateChangeListener.STATE_NORMAL);
								}
							} else {
								stateChangeListener.onStateChanged(OnStateChangeListener.STATE_EMPTY);
							}
						}
					}
				});
			}
		};

		onButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ContactRecycleBinListAdapter adapter = RecycleBinFragment.this.adapter;
				// Restore starts only when at least one contact is selected; progress is reported
				// through recycleProgressListener.
				if (view.getId() == restoreButton.getId()) {
					List<ContactRecycleBinTask.RecyclableContact> selects = adapter.getSelectedContacts();
					if (selects.size() > 0) {
						showProgressDialog();
						taskHolder.startRestoreTask(mContext, selects, recycleProgressListener);
					}
				} else if (view.getId() == cancelButton.getId()) {
					List<ContactRecycleBinTask.RecyclableContact> selects = adapter.getSelectedContacts();
					// Toggles: any selection clears it, no selection selects all, matching the
					// label set in onSelectionChanged.
					if (selects.size() > 0) {
						adapter.selectByStatus(false);
					} else {
						adapter.selectByStatus(true);
					}
				}
			}
		};

		// Cancelling the progress dialog asks the shared task to cancel; the dialog is shown again
		// so the result still arrives through the progress listener.
		progressCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				DialogUtil.dismissDialog();
                showProgressDialog();
				taskHolder.cancelTask();
			}
		};

		resultDialogClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				taskHolder.clearTask();
				dialog.dismiss();
			}
		};

		// The negative button opens the system contact list, using an action string on Ice Cream
		// Sandwich and later and the Contacts content URI before that; a missing handler only
		// shows a toast, and the activity finishes in every case.
		successDialogClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				taskHolder.clearTask();
				if (which == DialogInterface.BUTTON_NEGATIVE) {
					Intent intent;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						intent = new Intent("com.android.contacts.action.LIST_DEFAULT");
					} else {
						intent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					String actionTitle = getString(R.string.dialog_button_show_contact);
					try {
						mContext.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						String toastText = actionTitle + getString(R.string.dialog_fail_title);
						ToastUtil.showMessage(mContext, toastText);
					}
				}
				mContext.finish();
			}
		};

		// Clears the failed task, reloads the list and opens the network settings screen.
		networkErrDialogClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				taskHolder.clearTask();
				initPageData();
				dialog.dismiss();
				Networks.opentNetworkSettingActivity(mContext);
			}
		};

		// Cancelling the result dialog clears the task and closes the activity.
		resultDialogCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				taskHolder.clearTask();
				dialog.dismiss();
				mContext.finish();
			}
		};

		recycleProgressListener = new ProgressListener() {
			@Override
			public void onTransferProgress(int status, int[] progressFactor, Bundle bundle) {
			}

			@Override
			public void onProgress(int status, final int[] progressFactor, Bundle bundle) {
				ThreadUtil.runOnUiThread(new Runnable() {
					public void run() {
						// Progress is held at 99 until onFinish sets 100, so a full bar only
						// appears once the task has really finished.
						if (progressFactor[0] == 100) {
							DialogUtil.setProgressBarProgress(99);
						} else {
							DialogUtil.setProgressBarProgress(progressFactor[0]);
						}
					}
				});
			}

			@Override
			public void onFinish(final Bundle bundle) {
				final TaskInfo taskinfo = TaskInfoBuilder.build(bundle, 0, 3);
				ThreadUtil.runOnUiThread(new Runnable() {
					public void run() {
						DialogUtil.setProgressBarProgress(100);
						// Clearing the search text fires afterTextChanged, which resets the shown
						// list to the full contact list.
						searchText.setText("");
						hideProgressDialog();
						// 1: success
						if (taskinfo.result != 1) {
							showResultDialog(taskinfo, bundle);
						} else {
							taskHolder.clearTask();
						}
					}
				});
			}
		};
	}

	@Override
	protected void showSuccessDialog(String content) {
		super.showSuccessDialog(content);
		DialogUtil.showTipDialog(mContext, getString(R.string.restore_success), content, getString(R.string.dialog_confirm),
				getString(R.string.dialog_button_show_contact), false, successDialogClickListener);
	}

	/**
	 * Called by the adapter with the number of contacts currently selected.
	 */
	public interface OnSelectionChangedListener {
		public void onSelectionChanged(int count);
	}

}
