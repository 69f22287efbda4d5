/*
 * Lets the user search individual SMS messages by keyword and choose which ones to back up.
 * initData builds the SmsListAdapter on a worker thread and installs it on the UI thread. The
 * adapter then reports back through dataUpdatedCallback: dataUpdated decides which of the list,
 * blank, progress and network layouts is visible, and onCountChanged keeps smsCount and the button
 * labels current. Searches go through doSearch, which either asks the adapter for new results on a
 * worker thread or, for an unchanged keyword, only replays the loading screen. Paging is driven
 * from the list's scroll listener, and name changes arrive through the PhoneNum2NameObserver
 * registration that onDestroy removes.
 */
package com.lenovo.leos.cloud.sync.smsv2.fragment;

import android.app.Activity;
import android.content.Intent;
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

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsBackupManageImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsManage;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.util.Networks;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.smsv2.helper.PhoneNum2NameObserver;
import com.lenovo.leos.cloud.sync.smsv2.util.SmsConstant;
import com.lenovo.leos.cloud.sync.smsv2.view.DataUpdatedCallback;
import com.lenovo.leos.cloud.sync.smsv2.view.SmsListAdapter;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.Timer;
import java.util.TimerTask;
import com.lenovo.leos.cloud.sync.onekey.manager.TaskManager;

/**
 * 短信备份，内容界面
 */
public class SmsContentFragment extends BaseFragment implements View.OnClickListener, TextWatcher,
		View.OnFocusChangeListener {

	public static final String TAG = "Fragment.";
	private View root;

	private SmsListAdapter listAdapter;
	/**
	 * Last result code passed to dataUpdated, or -1 while none has arrived; volatile because it
	 * may be written off the UI thread and read on it.
	 */
	private volatile int lastResult;
	private LinearLayout contentSearchLayout;
	private EditText searchEditText;

	private SmsManage smsService;
	private Timer searchTimer;
	/**
	 * Time in milliseconds of the last text change or focus gain, compared by the focus timer.
	 */
	private long changeTime;

	private int smsCount;
	/**
	 * Keyword of the last real search; searching with an equal keyword only triggers
	 * virtualSearch.
	 */
	private String lastKeyword = "";
	/**
	 * Item count of the first non-empty update, kept from then on; while it is null or zero
	 * doSearch returns at once, so searching starts only after something has been listed.
	 */
	private Integer smsAllCount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "content-------onCreateView");
		// Sets the handler for the network screen's buttons before the base class builds the view.
		setOnNetButtonClicked(onNetButtonClickListener);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private void updateView() {
		int count = listAdapter.getCount();
		if (count != 0) {
			// Captured only once: if the first load shows 50 items and a search narrows them to 3,
			// smsAllCount stays 50.
			if (smsAllCount == null) {
				smsAllCount = count;
			}
			blankLayout.setVisibility(View.GONE);
			operationLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.VISIBLE);
			contentSearchLayout.setVisibility(View.VISIBLE);
			// After a search the list jumps back to the top once; doSearch sets the flag and this
			// clears it.
			if (isDoSearch) {
				listView.clearFocus();
				listView.setSelection(0);
				isDoSearch = false;
			}
		} else {
			// An empty result keeps the search box visible so the keyword can be changed.
			contentSearchLayout.setVisibility(View.VISIBLE);
			blankLayout.setVisibility(View.VISIBLE);
			operationLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "content-------onActivityCreated");
		initData();

	}

	@Override
	public void onResume() {
		super.onResume();
		hideKeyboard();
		Log.d(TAG, "content-------onResume");
	}

	private void doSearch() {
		if (smsAllCount == null || smsAllCount == 0) {
			return;
		}

		String keyword = searchEditText.getText().toString();
		listView.clearFocus();
		listView.setSelection(0);
		progressLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		operationLayout.setVisibility(View.GONE);
		isDoSearch = true;
		// With the same keyword as last time there is no new query, only the one-second loading
		// display of virtualSearch. Otherwise the adapter searches, and lastKeyword is recorded at
		// once, before the worker thread finishes.
		if (keyword.equals(lastKeyword)) {
			virtualSearch();
		} else {
			realSearch(keyword);
			lastKeyword = keyword;
		}
	}

	private void realSearch(final String keyword) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Zeroing the count resets the selection buttons before the results change.
				dataUpdatedCallback.onCountChanged(0);// 清空选中状态
				listAdapter.doSearch(keyword);
				hideKeyboard();
			}
		}).start();
	}

	private void virtualSearch() {
		// The Handler binds to the calling thread's looper, so the runnable runs there after 1000
		// ms and restores the list views.
		Handler handler = new Handler();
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

	private void initSearchLayout() {
		searchEditText = (EditText) root.findViewById(R.id.sms_search_edit_text);
		ImageView searchImageButton = (ImageView) root.findViewById(R.id.imgSearch);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					doSearch();
					hideKeyboard();
					handled = true;
				}
				return handled;
			}
		});
		searchImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearch();
				hideKeyboard();
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the field runs a search with the empty keyword, which is a real search
				// unless lastKeyword is already empty.
				if (TextUtils.isEmpty(searchEditText.getText().toString())) {
					doSearch();
					hideKeyboard();
				}
			}
		});
	}

	private long updateChangeTime() {
		// Stores the current time and also returns it.
		return changeTime = System.currentTimeMillis();
	}

	@Override
	protected void initBlankLayout() {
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

		// Initial labels; onCountChanged replaces them once the adapter reports a count.
		backupButton.setText(R.string.cancel);
		cancelButton.setText(R.string.app_selectall_button_text);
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
	public void initData() {
		// The view is reset to the loading state only when both layouts exist, as on a refresh
		// from the network screen.
		if (progressLayout != null && networkLayout != null) {
			progressLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			networkLayout.setVisibility(View.GONE);
		}
		// Registers for name-change notifications, which arrive in notifyChangeName; onDestroy
		// unregisters.
		PhoneNum2NameObserver.getInstance().addObservable(this);
		smsService = new SmsBackupManageImpl(context);
		// The adapter is built and filled off the UI thread, and only assigned and set on the
		// list on it. listAdapter stays null until then, which is why notifyChangeName and
		// dataUpdated check for null; a result that arrives before that is replayed then.
		lastResult = -1;
		Thread initAdapter = new Thread(new Runnable() {
			@Override
			public void run() {
				// refreshData runs on this worker thread, so the first load does not block the UI.
				final SmsListAdapter adapter = new SmsListAdapter(context, SmsConstant.SMS_CHOOSE_MODE_KEYWORD, dataUpdatedCallback, smsService);
				adapter.refreshData();
				ThreadUtil.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listAdapter = adapter;
						listView.setAdapter(listAdapter);
						if (lastResult != -1) {
							dataUpdatedCallback.dataUpdated(lastResult);
						}
						lastKeyword = "";
						// Paging rule: with fewer than 3 rows below the visible window more data
						// is requested, e.g. total 100, first 90, count 8 leaves 2. Otherwise,
						// when the first visible row is more than 2000 rows above the end, cached
						// data is recovered, e.g. total 3000 with first 500.
						listView.setOnScrollListener(new AbsListView.OnScrollListener() {
							@Override
							public void onScrollStateChanged(AbsListView absListView, int scrollState) {
							}

							@Override
							public void onScroll(AbsListView absListView, int first, int count, int total) {
								if ((total - first - count) < 3) {
									listAdapter.updateDataIfPossible();
								} else if (first < (total - 2000)) {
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
		// The adapter's current choose result is the task's input, and the progress dialog is
		// shown after the start.
		TaskHoldersManager.start(context, progressListeners, 3,
				listAdapter.getChooseResult());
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
	}

	@Override
	protected void afterFinish(Bundle bundle) {
		// A result of 0 clears every selection once the task has finished.
		if (bundle.getInt("result") == 0) {
			listAdapter.selectAll(false);
		}
	}

	@Override
	protected CharSequence getProgressDialogTitle() {
		return getText(R.string.backup_sms);
	}

	@Override
	public void onClick(View v) {

		if (v == backupButton) {
			if (smsCount != 0) {
				Intent intent = new Intent();
				// The choose result goes back to the calling activity under "chooserResult";
				// nothing happens while no message is selected.
				intent.putExtra("chooserResult", listAdapter.getChooseResult());
				context.setResult(Activity.RESULT_OK, intent);
				context.finish();
			}
		} else if (v == cancelButton) {
			// Selects all when nothing is selected and otherwise clears the selection, matching
			// the label set by onCountChanged.
			listAdapter.selectAll(smsCount == 0);
		}
	}

	@Override
	public void onFocusChange(final View v, boolean hasFocus) {
		if (hasFocus) {
			updateChangeTime();
			// A new timer for each focus gain fires every 2000 ms starting now. Its task moves to
			// the UI thread through the edit text and searches only when more than 2 seconds have
			// passed since changeTime; a change at time t leads to a search at the first check
			// after t+2000 ms.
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
			// Losing focus stops the timer and drops its queued tasks.
			searchTimer.cancel();
			searchTimer.purge();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Each edit restarts the 2-second quiet period that the focus timer waits for.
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
		return 1;
	}

	@Override
	public void notifyChangeName() {
		// Before the adapter is installed there is nothing to redraw.
		if (listAdapter != null) {
			ThreadUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	DataUpdatedCallback dataUpdatedCallback = new DataUpdatedCallback() {

		@Override
		public void dataBegin() {
		}

		@Override
		public void dataUpdated(final int result) {
			// Stored before posting, so a result that arrives before the adapter exists can be
			// replayed by initData.
			lastResult = result;
			ThreadUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Result 3 swaps every other layout for the network screen, including the
					// search box.
					if (result == 3) {
						blankLayout.setVisibility(View.GONE);
						operationLayout.setVisibility(View.GONE);
						listView.setVisibility(View.GONE);
						progressLayout.setVisibility(View.GONE);
						networkLayout.setVisibility(View.VISIBLE);
						contentSearchLayout.setVisibility(View.GONE);
					}
					// Once an adapter exists, any result hides the progress view and redraws the
					// list; result 0 also refreshes the layouts through updateView.
					if (listAdapter != null) {
						progressLayout.setVisibility(View.GONE);
						if (result == 0) {
							updateView();
						}
						listAdapter.notifyDataSetChanged();
					}
				}
			});
		}

		@Override
		public void onCountChanged(final int count) {
			ThreadUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// smsCount and the buttons change only while attached, since getResources
					// needs an attached fragment.
					if (isAdded()) {
						smsCount = count;
						if (count != 0) {
							backupButton.setEnabled(true);
							backupButton.setText(getResources().getString(R.string.action_backup) + "(" + count + ")");
							cancelButton.setText(R.string.select_none);
						} else {
							backupButton.setText(R.string.action_backup);
							backupButton.setEnabled(false);
							cancelButton.setText(R.string.app_selectall_button_text);
						}
					}
				}
			});
		}
	};
	/**
	 * Set by doSearch and cleared by updateView after it scrolls back to the top.
	 */
	private boolean isDoSearch = false;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in initData.
		PhoneNum2NameObserver.getInstance().removeObservable(this);
	}

	private View.OnClickListener onNetButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.app_list_set: {
				// lastKeyword is reset first, so when setText("") below runs a search through the
				// empty-text watcher, it is the delayed virtual search rather than a new query.
				lastKeyword = "";
				searchEditText.setText("");
				Networks.opentNetworkSettingActivity(getActivity());
			}
				break;
			case R.id.app_list_refresh: {
				lastKeyword = "";
				searchEditText.setText("");
				initData();
			}
				break;
			}

		}
	};
}
