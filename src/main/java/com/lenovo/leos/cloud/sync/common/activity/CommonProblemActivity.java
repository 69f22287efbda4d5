/*
 * Shows an expandable FAQ list filled by FaqListAdapter, under a top bar whose left button closes
 * the activity and whose right hide button does nothing.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.compnent.v3.ListTopBar;
import com.lenovo.lps.cloud.sync.row.R;

public class CommonProblemActivity extends SyncReaperActivity{
	
	private ListTopBar mainTopBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingv3_common_problem_layout);
		initMainTopBar();
		ExpandableListView mListView = (ExpandableListView)this.findViewById(R.id.faq_list);
		// The adapter gets the list view as well as the context.
		mListView.setAdapter(new FaqListAdapter(this, mListView));
		// Passing null removes the default expand and collapse arrow drawn beside each group.
		mListView.setGroupIndicator(null);
	}
	
	private void  initMainTopBar(){
        mainTopBar = (ListTopBar)findViewById(R.id.top_bar);
        mainTopBar.initInflater();
        mainTopBar.setTitle(R.string.problem_title);
        

        // init left button
        mainTopBar.setBackCallOnClick( new ListTopBar.BackCallOnClickTopView() {
            @Override
            public void onClickRightHideBtn(View v, boolean isShowDialog) {
             
            }
            
            @Override
            public void onClickLeftBtn(View v) {
            	// This is the only way out the top bar offers; the system back button still works
            	// as usual.
            	CommonProblemActivity.this.finish();
            }
        });
    }
}
