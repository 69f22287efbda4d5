/*
 * Entry screen for SD card backup and restore, with page tracking inherited from
 * SyncReaperActivity. Its left top-bar button closes the screen, the right one opens
 * SDHistoryActivity, and the MainSyncView's sync button opens OnekeyBackupActivity. Both forward
 * actions are refused with a toast while OnekeyTaskActivity reports an SD card task or an auto
 * task running.
 */
package com.lenovo.leos.cloud.sync.common.activity.sdcard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lenovo.leos.cloud.sync.common.activity.OnekeyBackupActivity;
import com.lenovo.leos.cloud.sync.common.activity.OnekeyTaskActivity;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.MainSyncView;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.Locale;

public class SDBackupRestoreActivity extends SyncReaperActivity{
	private MainSyncView syncView;
	private Button topBarLeft;
	private Button topBarRight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.sdcard_backup_restore_layout);
	    // init must follow setContentView, because it looks up views from that layout.
	    init();
	}
	
	private void init(){
		syncView=(MainSyncView)findViewById(R.id.sync_view);
		syncView.setSyncTipVisible(true);
		syncView.setSyncTitle(R.drawable.backup_sdcard, true);
		syncView.getSyncButton().setOnClickListener(onClickListener);
		topBarLeft=(Button)findViewById(R.id.sd_left_btn);
		topBarRight=(Button)findViewById(R.id.sd_right_btn);
		topBarLeft.setOnClickListener(onClickListener);
		topBarRight.setOnClickListener(onClickListener);
		// Example: a default language of "en" makes the right button show action_recovery. For
		// other languages the button keeps the text the layout gives it.
		if (Locale.getDefault().getLanguage().contains("en")) {
			this.topBarRight.setText(getString(R.string.action_recovery));
		}
	}
	
	private View.OnClickListener onClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// A single listener serves all three buttons and tells them apart by view id, so each
			// button needs its own id.
			if(view.getId()==topBarLeft.getId()){
				finish();
			}else if(view.getId()==topBarRight.getId()){
				// The same running-task check guards both forward buttons, so neither history nor
				// backup can start while a one-key task is active.
				if(OnekeyTaskActivity.isSdcardTaskRunning() || OnekeyTaskActivity.isAutoTaskRunning()){
					ToastUtil.showMessage(view.getContext(), SDBackupRestoreActivity.this.getString(R.string.onekey_running_msg));
				}else{
					startActivity(new Intent(SDBackupRestoreActivity.this, SDHistoryActivity.class));
				}
				
			}else if(view.getId()==syncView.getSyncButton().getId()){
				if(OnekeyTaskActivity.isSdcardTaskRunning() || OnekeyTaskActivity.isAutoTaskRunning()){
					ToastUtil.showMessage(view.getContext(), SDBackupRestoreActivity.this.getString(R.string.onekey_running_msg));
				}else{
					startActivity(new Intent(SDBackupRestoreActivity.this,	OnekeyBackupActivity.class));
				}
			}
		}
	};

}
