/*
 * Shows the privacy statement layout under a top bar titled with the privacy statement string; the
 * bar's left button finishes the activity and its right-hide callback does nothing.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.os.Bundle;
import android.view.View;

import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.compnent.v3.ListTopBar;
import com.lenovo.lps.cloud.sync.row.R;

public class PrivacyStatementActivity extends SyncReaperActivity {

	private ListTopBar mainTopBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingv3_privacy_statement_layout);
		initMainTopBar();
	}
	
	private void initMainTopBar() {
		mainTopBar = (ListTopBar) findViewById(R.id.top_bar);
		// The top bar's inflater is set up before its title and callback are set.
		mainTopBar.initInflater();
		mainTopBar.setTitle(R.string.privacy_statement);
		mainTopBar.setBackCallOnClick(new ListTopBar.BackCallOnClickTopView() {
			@Override
			public void onClickRightHideBtn(View view, boolean on) {
			}

			@Override
			public void onClickLeftBtn(View view) {
				PrivacyStatementActivity.this.finish();
			}
		});

	}
}
