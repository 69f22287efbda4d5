/*
 * Shows the contacts returned by a recycle-bin query in a selectable, searchable list and runs a
 * batch task on the selected ones, with a progress dialog and result dialogs. The listeners built
 * in initListeners drive the screen. initPageData queries through ContactOperaterBinTask, and the
 * loading callback builds the adapter. The search box filters the shown list, and the two buttons
 * select, clear or start the task. The task runs in a static ContactOperaterTaskHolder, so it
 * outlives the fragment: onResume reattaches the progress listener or shows the result, and
 * onPause detaches it. onCreateView wires fields that initListeners sets, so those listeners must
 * already exist when the view is created.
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
import android.text.Html;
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
import com.lenovo.leos.cloud.sync.contact.fragment.RecycleBinFragment.OnSelectionChangedListener;
import com.lenovo.leos.cloud.sync.contact.task.ContactOperaterBinTask;
import com.lenovo.leos.cloud.sync.contact.task.ContactOperaterBinTask.RecycleCallback;
import com.lenovo.leos.cloud.sync.contact.task.ContactRecycleBinTask.RecyclableContact;
import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactOperaterTaskHolder;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OperaterContactFragment extends BaseFragment{
	
	/**
	 * Passes task progress from the holder to the shared progress bar. On finish it closes the
	 * progress dialog and either shows the result dialog or clears the finished task. Every view
	 * change is posted with ThreadUtil.runOnUiThread, so views are touched on the UI thread
	 * whichever thread reports.
	 */
	private class OperatorProgressListener implements ProgressListener{
		@Override
		public void onTransferProgress(int actionType, int[] progressFactor, Bundle data) {
		}

		@Override
		public void onProgress(int actionType, final int[] progressFactor, Bundle data) {
			ThreadUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only the first element of progressFactor is read. A report of 100 shows 99,
					// and only onFinish moves the bar to 100.
					if (progressFactor[0] == 100) {//若未真正完成，则不显示数字100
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
				@Override
				public void run() {
					DialogUtil.setProgressBarProgress(100);
					searchText.setText("");//清空搜索关键字，否则setNewDisplayList()会只显示搜索到的联系人
					hideProgressDialog();
					// A result of 1 clears the task with no dialog. Any other result goes to
					// showResultDialog together with the raw bundle, and the task stays in the
					// holder until a dialog handler clears it.
					if (taskinfo.result != 1) {
						showResultDialog(taskinfo, bundle);
					} else {
						taskHolder.clearTask();
					}
				}
			});
		}
		
	}

    /**
     * Full list from the last successful load. It is set only by dataLoadingCallback and is never
     * filtered in place.
     */
    private List<RecyclableContact> contactList;

    /**
     * Either the same object as contactList when there is no keyword, or a separate filtered list.
     * doSearch relies on this identity so it never clears the full list.
     */
    private List<RecyclableContact> displayContactList;

    private ListView mListView;

    private ContactRecycleBinListAdapter adapter;

    private Button deletedButton;

    private Button cancelButton;

    /**
     * Static, so a running or finished task and its status survive the fragment being recreated
     * and are shared by all instances.
     */
    private static ContactOperaterTaskHolder taskHolder = new ContactOperaterTaskHolder();

    private TextWatcher searchTextChangeListener;

    private EditText searchText;

    private OnSelectionChangedListener selectionChangeListener;

    private RecycleCallback dataLoadingCallback;

    private View.OnClickListener onButtonClickListener;

    private ProgressListener recycleProgressListener;

    private ContactOperaterBinTask operaterBinTask;

    /**
     * totalCount from the load result, passed unchanged to onUpdateCount.
     */
    private int contactsCount;
    
    private LinearLayout operationLayout;
    
    @Override
    public boolean onBackPressed() {
        if (taskHolder.getCurrentStatus().taskStatus == TaskStatus.STATUS_FINISH) {
            taskHolder.clearTask();
            return false;
        }
    	return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A running task gets the progress listener back and its dialog shown again. A task that
        // finished while the fragment was paused has its result dialog shown now from the stored
        // bundle. In every other case any progress dialog is hidden.
        if (taskHolder.getCurrentStatus().taskStatus == TaskStatus.STATUS_PROGRESS) {
            taskHolder.registerListener(recycleProgressListener);
            showProgressDialog();
        } else if (taskHolder.getCurrentStatus().taskStatus == TaskStatus.STATUS_FINISH) {
        	TaskInfo taskinfo = TaskInfoBuilder.build(taskHolder.getCurrentStatus().bundle, 0, 3);
        	hideProgressDialog();
            showResultDialog(taskinfo, taskHolder.getCurrentStatus().bundle);
        }else {
            hideProgressDialog();
        }
    }

    @Override
    public void onPause() {
        // Detached before pausing so progress callbacks stop reaching this fragment; onResume
        // registers the listener again.
        taskHolder.unRegisterListener();
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // initPageData calls this object, so it has to exist before any load is requested.
        operaterBinTask = new ContactOperaterBinTask(mContext);
    }

    @Override
    public void initPageData() {
    	 if(stateChangeListener != null) {
	    	 stateChangeListener.onStateChanged(OnStateChangeListener.STATE_LOADING);
    	 }
    	// The result arrives in dataLoadingCallback, which builds the adapter and moves the state
    	// to normal, empty or network error.
    	operaterBinTask.queryRecyclableContacts(0, null, dataLoadingCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
     * If data arrived before the view existed, the callback skipped setAdapter because mListView
     * was null, so the existing adapter is attached here. Otherwise the loading state stays until
     * the callback runs.
     */
    private void afterViewInitialized(){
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

    private void initOperationButton(LinearLayout operationLayout) {
        deletedButton = (Button) operationLayout.findViewById(R.id.backupButton);
        cancelButton = (Button) operationLayout.findViewById(R.id.cancelButton);
        deletedButton.setText(R.string.deleted);
        cancelButton.setText(R.string.app_cancelall_button_text);
        deletedButton.setOnClickListener(onButtonClickListener);
        cancelButton.setOnClickListener(onButtonClickListener);
    }

    private void setNewDisplayList() {
        ThreadUtil.runOnUiThread(new Runnable() {
            public void run() {
                adapter.setContactList(displayContactList);
                // An empty list, for example a keyword that matches nobody, hides the operation
                // buttons.
                if (displayContactList.size() <= 0){
                    operationLayout.setVisibility(View.GONE);
                }else{
                    operationLayout.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Does nothing until the adapter exists, which happens only after a load returns at least one
     * contact.
     */
    private void doSearch(String keyword) {
        if (adapter != null) {
            adapter.setKeyword(keyword);
            // A null or empty keyword drops any filtered list and points back to the full list.
            if (keyword == null || keyword.equals("")) {
                // 不能清空完整的联系人列表
                if (displayContactList != null && displayContactList != contactList) {
                    displayContactList.clear();
                }
                displayContactList = contactList;
                setNewDisplayList(); 
            } else {
                if (displayContactList == null || displayContactList.equals(contactList)) {
                    displayContactList = new ArrayList<RecyclableContact>();
                }
                displayContactList.clear();
                displayContactList = new ArrayList<RecyclableContact>();
                // A fresh list is filled on every edit. Matching is a case-sensitive substring
                // test on displayName, and contacts without a name never match: keyword "an" keeps
                // "Jan" but not "Anna".
                for (RecyclableContact temp : contactList) {
                    if (temp.displayName != null && temp.displayName.contains(keyword)) {
                        displayContactList.add(temp);
                    }
                }
                setNewDisplayList();
            }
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
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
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
							deletedButton.setText(mContext.getString(R.string.deleted));
		                    deletedButton.setBackgroundResource(R.drawable.btn_bg_gray_selector);
		                    deletedButton.setTextColor(Color.GRAY);
		                    deletedButton.setEnabled(false);
		                    cancelButton.setText(R.string.app_selectall_button_text);
		                } else {
		                	deletedButton.setBackgroundResource(R.drawable.btn_bg_green_selector);
		                	deletedButton.setEnabled(true);
		                	deletedButton.setText(mContext.getString(R.string.deleted) + "(" + count + ")");
							cancelButton.setText(R.string.app_cancelall_button_text);
							deletedButton.setTextColor(Color.WHITE);
		                }
					}
				});
			}
		};

        dataLoadingCallback = new RecycleCallback() {
            // Kept in a field so the posted Runnable can read it after onCallback has returned.
            private int result;

            @Override
            public void onCallback(Map<String, Object> resultMap) {
                result = (Integer) resultMap.get("result");
                Log.d("###########", "result:" + result);
                // Only result 0 replaces the list and the count. An empty list creates no adapter,
                // and the check below shows the empty state because contactList.size() is 0.
                if (result == 0) {
                    contactsCount = (Integer) resultMap.get("totalCount");
                    contactList = (ArrayList<RecyclableContact>) resultMap.get("dataList");
                    Log.d("###########", "contactList:" + contactList.size());
                    if(contactList.size() != 0){
                        adapter = new ContactRecycleBinListAdapter(mContext, contactList,selectionChangeListener );
                        adapter.selectByStatus(false);//初始化checkBox状态
                    }
                }
                Log.d("###########", "adapter:" + adapter);
                
                ThreadUtil.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// -3 shows the network error state. Any other code reaches the adapter
						// check, which uses whatever a previous load left and shows empty when no
						// adapter exists.
						if (result == -3) {
							stateChangeListener.onStateChanged(OnStateChangeListener.STATE_NETWORK_ERROR);
						} else {
							if(adapter!=null && contactList.size() != 0){ //本地回收站没有手机联系人的情况下点击进去，显示没有数据
								// With no view yet nothing is shown here; afterViewInitialized
								// attaches the adapter once the view is created.
								if (null != mListView) {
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

            // Stored on the listener so the confirm dialog callback in batchDelete reads the
            // selection taken when delete was clicked.
            List<RecyclableContact> selectedContacts;

            @Override
            public void onClick(View view) {
                final ContactRecycleBinListAdapter recycleAdapter = adapter;
                // Delete asks for confirmation only when at least one contact is selected.
                if (view.getId() == deletedButton.getId()) {
                    selectedContacts = recycleAdapter.getSelectedContacts();
                    if (selectedContacts.size() > 0) {
                        batchDelete();
                    }
                } else if (view.getId() == cancelButton.getId()) {
                    // The second button toggles: any selection clears every box, and no selection
                    // selects all of them.
                    List<RecyclableContact> selectedContacts = recycleAdapter.getSelectedContacts();
                    if (selectedContacts.size() > 0) {
                        recycleAdapter.selectByStatus(false);
                    } else {
                        recycleAdapter.selectByStatus(true);
                    }
                }
            }

            // Only the positive button starts the task. The progress dialog is shown first, so
            // progress reports have a visible bar to update.
            protected void batchDelete() {
                DialogUtil.showTipDialog(
                        mContext,
                        mContext.getString(R.string.action_operate),
                        Html.fromHtml(mContext.getString(R.string.operate_batch_delete_message)),
                        mContext.getString(R.string.exit_dialog_confirm),
                        mContext.getString(R.string.exit_dialog_cancel), false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            	if (which == DialogInterface.BUTTON_POSITIVE) {
                            		if (selectedContacts != null) {
                            			showProgressDialog();
                                		taskHolder.startRestoreTask(mContext, selectedContacts, recycleProgressListener);
                            		}
								}
                            }
                        });
            }
        };

        progressCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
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

        successDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                taskHolder.clearTask();

                // 跳转到联系人列表
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    Intent intent = null;
                    // Android 4.0 and later use the contacts list action; older releases use a
                    // VIEW intent on the contacts URI.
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

        networkErrDialogClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                taskHolder.clearTask();
                initPageData();
                dialog.dismiss();
                Networks.opentNetworkSettingActivity(mContext);
            }
        };

        resultDialogCancelListener = new DialogInterface.OnCancelListener() {
            // Cancelling the result dialog clears the task and closes the activity, unlike
            // resultDialogClick, which keeps the activity open.
            @Override
            public void onCancel(DialogInterface dialog) {
            	taskHolder.clearTask();
                dialog.dismiss();
                mContext.finish();
            }
        };

        recycleProgressListener = new OperatorProgressListener();
    }
    
    @Override
    protected void showSuccessDialog(String content) {
    	super.showSuccessDialog(content);
    	DialogUtil.showTipDialog(mContext, getString(R.string.deleted),
    			getString(R.string.app_delete_ok), getString(R.string.dialog_confirm), null, false,
    			successDialogClickListener);
    }

}
