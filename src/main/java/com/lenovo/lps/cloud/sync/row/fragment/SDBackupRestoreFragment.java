/*
 * Shows the SD card backup screen and sends the user either to a new backup or to the list of
 * existing SD card backups. The view is inflated first, and init() then sets up a MainSyncView
 * with its tip hidden and the SD card title image, and hides the left top-bar button. The sync
 * button and the right top-bar button share one click listener. While an SD card one-key task or
 * an automatic task is running, either click only shows a toast; otherwise it starts
 * OnekeyBackupActivity or SDHistoryActivity.
 */
package com.lenovo.lps.cloud.sync.row.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lenovo.leos.cloud.sync.common.activity.OnekeyBackupActivity;
import com.lenovo.leos.cloud.sync.common.activity.OnekeyTaskActivity;
import com.lenovo.leos.cloud.sync.common.activity.sdcard.SDHistoryActivity;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.MainSyncView;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.Locale;

public class SDBackupRestoreFragment extends Fragment {

	private View contentView;
	private MainSyncView syncView;
	private Button topBarRight;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// contentView must be set before init(), because the private findViewById helper reads it.
		contentView = inflater.inflate(R.layout.sdcard_backup_restore_layout, container,false);
		init();
		return contentView;
	}
	
	private void init() {
		View imageMask = contentView.findViewById(R.id.sync_view_water_mask);
		View syncTip = contentView.findViewById(R.id.sync_view_tips);
		syncTip.setVisibility(View.GONE);
		syncView = (MainSyncView) findViewById(R.id.sync_view);
		syncView.setSyncTipVisible(false);
		syncView.setSyncTitle(R.drawable.backup_sdcard, false);
		syncView.getSyncButton().setOnClickListener(onClickListener);
		findViewById(R.id.sd_left_btn).setVisibility(View.GONE);
		topBarRight = (Button) findViewById(R.id.sd_right_btn);
		topBarRight.setOnClickListener(onClickListener);
		// The language code is matched by substring, so "en" replaces the right button's text;
		// other locales keep the text from the layout.
		String language = Locale.getDefault().getLanguage();
		if(language.contains("en")){
			topBarRight.setText(this.getString(R.string.action_recovery));
		}
	}
	
	private View findViewById(int id) {
		return contentView.findViewById(id);
	}
	
	/**
	 * One listener serves both buttons and tells them apart by comparing view ids, so the two ids
	 * must differ.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(v.getId() == topBarRight.getId()){
				// Both branches use the same guard, so history and backup are both refused while
				// either kind of task is running.
				if(!OnekeyTaskActivity.isSdcardTaskRunning() && !OnekeyTaskActivity.isAutoTaskRunning()){
					showSDHistoryFragment();
				}else{
					ToastUtil.showMessage(v.getContext(), getString(R.string.onekey_running_msg));
				}
			}

			else if (v.getId() == syncView.getSyncButton().getId()) {
		            if(!OnekeyTaskActivity.isSdcardTaskRunning() && !OnekeyTaskActivity.isAutoTaskRunning()){
		                showBackupFragment();
		            }else{
		                ToastUtil.showMessage(v.getContext(), getString(R.string.onekey_running_msg));
		            }
		     }
		}
		
		// Starts the activity from the host activity; no fragment transaction is made.
		private void showBackupFragment() {
			FragmentActivity activity = getActivity();
			Intent intent = new Intent (activity, OnekeyBackupActivity.class);
			activity.startActivity(intent);
		}
		
		private void showSDHistoryFragment(){
			FragmentActivity activity = getActivity();
			Intent intent = new Intent (activity, SDHistoryActivity.class);
			activity.startActivity(intent);
		}

	};
}
