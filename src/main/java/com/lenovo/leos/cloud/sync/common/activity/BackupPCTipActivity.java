/*
 * Shows a fixed tip screen and sets up a list top bar with a title and a left button that closes
 * the activity.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lenovo.leos.cloud.sync.common.compnent.v3.ListTopBar;
import com.lenovo.lps.cloud.sync.row.R;

public class BackupPCTipActivity extends Activity{
    
	private ListTopBar topBar ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_pc_tip);
		initTopBar();
	}
    
	/**
	 * Must run after setContentView, because findViewById searches only the layout that is already
	 * inflated.
	 */
	private void initTopBar()
    {
		topBar = (ListTopBar)findViewById(R.id.list_top);
		topBar.initInflater();
		topBar.setTitle(R.string.setting_backup_pc);
		topBar.setBackCallOnClick(new ListTopBar.BackCallOnClickTopView() {
			
			@Override
			public void onClickRightHideBtn(View v, boolean isShowDialog) {           
			}
			
			@Override
			public void onClickLeftBtn(View v) {
				finish();
			}
		});
    }
}
