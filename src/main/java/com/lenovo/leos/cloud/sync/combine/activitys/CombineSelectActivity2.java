/*
 * This screen lists groups of duplicate contacts and lets the user merge all checked groups at
 * once in a background task, or merge one group at a time, with that result coming back through
 * onActivityResult. onCreateBody builds the views and gets the merge DAO from the factory. It also
 * registers taskListener with the factory, so the DAO's progress updates the shared progress
 * dialog. Three counters are shared by every path: mergeCount counts groups still left to merge,
 * mergedCount counts groups merged so far, and mergeAllCount holds the result of the last batch
 * merge. Each path adjusts these counters, and most paths show the finish dialog once mergeCount
 * reaches zero.
 */
package com.lenovo.leos.cloud.sync.combine.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.combine.service.MergeContactDao;
import com.lenovo.leos.cloud.sync.combine.util.MergerContactDaoFactory;
import com.lenovo.leos.cloud.sync.combine.view.CombineSelectListAdapter;
import com.lenovo.leos.cloud.sync.common.activity.v3.ListEditBaseActivity;
import com.lenovo.leos.cloud.sync.common.compnent.v3.ListTopBar;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.WakeLockUtil;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.Set;

public class CombineSelectActivity2 extends ListEditBaseActivity {
    
	public static final int SELECT_CONTACTS = 233;
    private static final String TAG = "CombineSelectActivity2";

    private ListView lvGroup;
    private MergeContactDao mergeContactDao;
    private LinearLayout bottomLayout;
    private Button mergeButton;
    private View header;
    private TextView content;
    
    private Context mContext;
    private RelativeLayout progressLayout;
    private RelativeLayout blankLayout;
    private ImageView combineBG;
    private TextView blankText;
    
    private CombineSelectListAdapter listAdapter;
    private TextView combineGroupCount;
    
    /**
     * Passes merge progress onto the UI thread so it can update the progress dialog; transfer
     * progress is ignored.
     */
    private ProgressListener taskListener = new ProgressListener() {

        @Override
        public void onTransferProgress(int taskType, int[] progressFactor,
                Bundle messageBundle) {
        }
        
        @Override
        public void onProgress(int taskType, int[] progressFactor,
                Bundle messageBundle) {
            // Only the first element is used, as a progress value on the same scale where onFinish
            // sets 100 for completion.
            final int progress = progressFactor[0];
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    DialogUtil.setProgressBarProgress(progress);
                }
            });
        }
        
        @Override
        public void onFinish(Bundle messageBundle) {
            final String message = mContext.getString(R.string.combine_succeed);
            runOnUiThread(new Runnable() {
                public void run() {
                    DialogUtil.setProgressBarProgress(100);
                    // Swaps the dialog text to the success message and then closes the dialog
                    // straight away.
                    showCombineProgressDialog(message);
                    dismissCombineProgressDialog();
                };
            });
        }
    };
	
    /**
     * mergeCount is set from the adapter in dismissProgressBar and goes down as groups are merged
     * or skipped; mergedCount only goes up and is shown in the success dialog.
     */
    private int mergeCount;
    private int mergedCount;
    private int mergeAllCount;

    private boolean isCancel;
    
	private View.OnClickListener batchCombineListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    ReaperUtil.trackUserAction("combineContactbatch", "combineSelect");
            isCancel = false;
            mergeAllCount = 0;
            showCombineProgressDialog(null);//先显示，防止重复点击
			// An empty list means nothing is checked, so the placeholder dialog is closed again
			// and no task starts.
			ArrayList<Set<Integer>> checkedList = listAdapter.getGroups();
			if (checkedList.size() <= 0) {
				ToastUtil.showMessage(mContext, R.string.no_contact_to_combine);
				dismissCombineProgressDialog();
			} else {
				bottomLayout.setVisibility(View.GONE);
				// The whole list is passed as the task's single parameter; doInBackground merges
				// only when it gets exactly one parameter.
				new BatchMergeTask().execute(checkedList);
				showCombineProgressDialog(getString(R.string.combine_ing));
				// Operations stay disabled until the task clears them at the end of
				// doInBackground.
				OperationEnableTimer.disableOperation();
			}
		}
	};
	
	public void setBottomLayoutVisibility(int visibility) {
		bottomLayout.setVisibility(visibility);
	}
	
	 /**
     * 初始化顶部操作栏
     */
    private void initMainTopBar() {
        setOnClickTopBarBackCall(new ListTopBar.BackCallOnClickTopView() {
            @Override
            public void onClickLeftBtn(View view) {
                ReaperUtil.trackUserAction("combineContactReturn", "combineSelect");
                finish();
            }

            @Override
            public void onClickRightHideBtn(View view, boolean selected) {
                
            }
        });
    }
	
    /**
     * Called once the groups have loaded; it seeds mergeCount from the adapter's real group count,
     * and every later increment or decrement works from that value.
     */
    public void dismissProgressBar() {
    	progressLayout.setVisibility(View.GONE);
    	lvGroup.setVisibility(View.VISIBLE);
    	mergeCount = listAdapter.getRealCount();
    	setGroupCount(mergeCount);
    }
    
    @Override
    protected void showChildBottomBar() {
        
    }
    
    @Override
    protected void hideChildBottomBar() {
        
    }
    
    public void showResultDialog() {
    	
    }
    
    /**
     * mergeCount stays zero while loading, until dismissProgressBar reloads it from the new
     * adapter.
     */
    public void showProgressBar() {
    	progressLayout.setVisibility(View.VISIBLE);
    	lvGroup.setVisibility(View.GONE);
    	mergeCount = 0;
    }
    
    private void initViews() {
    	lvGroup = (ListView)findViewById(R.id.lv_group);
        progressLayout = (RelativeLayout)findViewById(R.id.app_loading_tab);
        // The list stays hidden behind the loading panel until dismissProgressBar swaps them.
        lvGroup.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        combineGroupCount = (TextView)findViewById(R.id.combine_need_count);
        bottomLayout = (LinearLayout)findViewById(com.lenovo.lsf.account.res.R.id.bottom_layout);
        mergeButton = (Button)findViewById(R.id.merge_button);
        mergeButton.setOnClickListener(batchCombineListener);
        setTitle(R.string.combine_contacts);
    }
    
    /**
     * The blank panel is hidden here, and onCreateBody sets it as the list's empty view so it
     * appears only when the adapter has no groups.
     */
    private void initBlank() {
    	blankLayout = (RelativeLayout)findViewById(R.id.app_blank_tab);
        blankLayout.setVisibility(View.GONE);
        blankText = (TextView)findViewById(R.id.blank_info);
        combineBG = (ImageView)findViewById(R.id.blank_bg);
        combineBG.setImageResource(R.drawable.no_contact);
        blankText.setText(R.string.no_contact_to_combine);
    }
	
	/**
	 * The size passed in is compared with mergedCount; for example, mergedCount 5 and size 3 give
	 * div 2, so a failure toast for 2 is shown and the success toast is skipped.
	 */
	public void handleOnPostMergeState(int size) {
	    boolean isSucced = true;
	    String message = mContext.getString(R.string.combine_succeed);
        listAdapter.clearAutoMergeData();
        setGroupCount(mergeCount);
        int div = Math.abs(mergedCount - size);
        if (div != 0) {
            isSucced = false;
            String text = getString(R.string.merge_failed_tip, div);
            ToastUtil.showMessage(this, text);
        }
        // With groups left, the adapter is rebuilt so the list reloads from the DAO.
        if (mergeCount == 0) {
            showDialog();
        }
        else {
            showProgressBar();
            Log.i(TAG, "refresh and create new adapter");
            listAdapter = new CombineSelectListAdapter(mContext, mergeContactDao, header);
            lvGroup.setAdapter(listAdapter);
        }
        if (isSucced) {
            ToastUtil.showMessage(mContext, message);
        }
	}
	
	/**
	 * A null message falls back to the generic loading description, while the title is always the
	 * merging text.
	 */
	private void showCombineProgressDialog(String message) {
	    DialogUtil.showProgressBarDialog(mContext, getString(R.string.combine_ing), message == null ? getString(R.string.dialog_loading_desc) : message, null, null, null, null, false,0);
	}
	
	private void dismissCombineProgressDialog() {
	    DialogUtil.dismissDialog();
	}
	
    /**
     * Runs the batch merge off the UI thread and then reconciles the counters and refreshes the
     * list on the UI thread.
     */
    private class BatchMergeTask extends AsyncTask<ArrayList<Set<Integer>>, Void, Void> {
        /**
         * If mergeAll throws, every group in the list counts as failed, whatever part of the work
         * finished.
         */
        private int failedCount;

        @Override
        protected Void doInBackground(ArrayList<Set<Integer>>... params) {
            // The wake lock is held for the whole merge and released only at the end of
            // onPostExecute.
            WakeLockUtil.acquireWakeLock(mContext);
            SettingTools.saveBoolean(CombineSelectActivity2.this, "CONTACT_MODIFY_TASK_RUNNING", true);//增加标志，避免合并时并发操作
            if (params.length == 1) {
                ArrayList<Set<Integer>> checkedList = params[0];
                try {
                    // If this throws, mergeAllCount keeps the 0 set in onClick, so the counters in
                    // onPostExecute do not change.
                    mergeAllCount = mergeContactDao.mergeAll(checkedList);
                } catch (Exception e) {
                    LogUtil.e(e);
                    failedCount = checkedList.size();
                }
                LogUtil.i("需要合并的联系人组:" + checkedList + ",实际合并了：" + mergeAllCount);

                // Lifts the operation lock set in onClick; onDestroy and the finish dialog use the
                // same pair of calls.
                OperationEnableTimer.clearEnable();
                OperationEnableTimer.disableOperation(0L);
            }
            return null;
        }
        
        /**
         * Reports the running total mergedCount, which also includes groups merged one at a time,
         * and shows the finish dialog after confirmation if no groups remain.
         */
        private void showSuccessDialog() {
            DialogUtil.showTipDialog(mContext, getString(R.string.combine_succeed),getString(R.string.combined_successed_count, mergedCount + ""), null, getString(R.string.exit_dialog_confirm), false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mergeCount == 0) {
                        showDialog();
                    }
                }
            });
        }
        
        @Override
        protected void onPostExecute(Void result) {
            ReaperUtil.trackUserAction("combineContactbatchFinish", "combineSelect");
            DialogUtil.dismissDialog();
            SettingTools.saveBoolean(CombineSelectActivity2.this, "CONTACT_MODIFY_TASK_RUNNING", false);
            
            // Moves the batch result between the counters; for example, mergeCount 10 and
            // mergeAllCount 7 leave 3 groups, and mergedCount grows by 7.
            mergeCount -= mergeAllCount;
            mergedCount += mergeAllCount;
            
            // When cancelled, the screen closes without refreshing the list.
            if (isCancel) {
                DialogUtil.dismissDialog();
                finish();
            } else {
                listAdapter.clearAutoMergeData();
                setGroupCount(mergeCount);
                
                if (mergeCount == 0) {
                    showDialog();
                } else {
                    //有合并失败的情况
                    showProgressBar();
                    Log.i(TAG, "refresh and create new adapter");
                    // The remaining groups are reloaded into a new adapter; showProgressBar has
                    // just zeroed mergeCount until loading finishes.
                    listAdapter = new CombineSelectListAdapter(mContext, mergeContactDao, header);
                    lvGroup.setAdapter(listAdapter);
                }
                // The auto-merge hint header is hidden after a batch merge.
                header.setVisibility(View.GONE);
                content.setVisibility(View.GONE);
            }
            //合并全部完成后被通知，提示框里提示合并完成的次数
            if (failedCount > 0) {
                ToastUtil.showMessage(mContext, getString(R.string.merge_failed_tip, failedCount));
            } else {
                showSuccessDialog();
            }
            
            WakeLockUtil.releaseWakeLock();//合并完成后才释放
            super.onPostExecute(result);
        }
    };

	/**
	 *  refresh merge count;	
	 *  refresh visual group;
	 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code comes from MyCheckGroupLayout; only a successful merge of a single
        // group is counted here.
        if (requestCode == MyCheckGroupLayout.combineReturn && resultCode == Activity.RESULT_OK) {
            //合并数据库中两个联系人后，合并成功的组加1，界面可见的未合并的组减一
            mergedCount++;
            mergeCount--;
            setGroupCount(mergeCount);
            // The defaults -1 and -3 are used when the returned intent lacks these extras.
            int groupId = data.getIntExtra("groupId", -1);
            int cid = data.getIntExtra("cid", -3);
            String contactName = data.getStringExtra("contactName");
            String phone = data.getStringExtra("phone");

            // The adapter updates the matching group's row to show the merged contact.
            listAdapter.showResult(groupId, contactName, phone,cid);
            
            // Merging the last group hides the merge bar and ends with the finish dialog.
            if (mergeCount == 0) {
                bottomLayout.setVisibility(View.GONE);
                showDialog();
            }
        }
    }
	
	/**
	 * Appending an empty string turns the number into text; setText with a bare int would be read
	 * as a resource id.
	 */
	private void setGroupCount(int count){
		combineGroupCount.setText(count + "");
	}
	
    /**
     * Both buttons close the screen; the negative one also sets the backupContact setting and
     * returns RESULT_OK with extras to the caller.
     */
    private void showDialog(){
    	DialogUtil.showWaringDialog(mContext, getString(R.string.notify_title),getString(R.string.combine_group_finish), getString(R.string.exit_dialog_cancel), getString(R.string.notify_activity_message1), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    switch(which){
			    case DialogInterface.BUTTON_NEGATIVE:
                    OperationEnableTimer.clearEnable();
                    OperationEnableTimer.disableOperation(0L);
                    SettingTools.saveBoolean(mContext, "backupContact", true);
                    
                    Intent intent = new Intent();
                    intent.putExtra("backupContact", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("result", "local");
                    CombineSelectActivity2.this.setResult(Activity.RESULT_OK, intent);
                    CombineSelectActivity2.this.finish();
			        break;
			    case DialogInterface.BUTTON_POSITIVE:
			        CombineSelectActivity2.this.finish();
			        break;
			    }
			}
		},false);
	}
	
	/**
	 * if you don't combine the current group, the current group is removed from the list.
	 * no new adapter is built here.
	 * @param groupId
	 */
	public void doNotCombine(int groupId) {
		// The pre-decrement displays the new value; for example, 4 remaining shows 3.
		setGroupCount(--mergeCount);
		listAdapter.removeGroup(groupId);
		// The finish dialog appears only if at least one group was merged; skipping every group
		// leaves the screen open.
		if (mergeCount == 0 && mergedCount != 0) {
			showDialog();
		}
	}
	
	 @Override
	    protected void onDestroy() {
	        // Lifts the operation lock, releases the DAO's data and closes any open dialog, so
	        // none of them outlives the screen.
	        OperationEnableTimer.clearEnable();
	        OperationEnableTimer.disableOperation(0L);
	        super.onDestroy();

	        mergeContactDao.clear();
	        
	        dismissCombineProgressDialog();
	    }

	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
		setContentView(R.layout.combine_select_layout2);
		initViews();
		initBlank();
		initMainTopBar();
		// mContext must be set before the DAO and adapter are created, because both receive it
		// here and the listeners use it later.
		mContext = CombineSelectActivity2.this;
		mergeContactDao = MergerContactDaoFactory.getMergeContactDao(mContext);
		MergerContactDaoFactory.setTaskListener(taskListener);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		header = inflater.inflate(R.layout.merge_splite_layout, null);
		content = (TextView) header.findViewById(R.id.splite_content);
		content.setText(R.string.auto_merge_tip);
		listAdapter = new CombineSelectListAdapter(mContext, mergeContactDao, header);
		// The header is added before setAdapter, which older Android list views require; passing
		// false makes it non-selectable.
		lvGroup.addHeaderView(header,null,false);
		lvGroup.setAdapter(listAdapter);
		lvGroup.setOnScrollListener(onScrollListener);
		lvGroup.setEmptyView(blankLayout);
	}
	
	/**
	 * Item images load only while the list is idle and are paused during scrolling.
	 */
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE) {
				listAdapter.setLoadImage(true);
				listAdapter.startLoadImage();
			} else {
				listAdapter.setLoadImage(false);
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		    
		}
	};
	
   
}
