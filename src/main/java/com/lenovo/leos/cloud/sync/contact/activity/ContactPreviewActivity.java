/*
 * Shows the pending contact changes before a backup or restore, with the "flag" extra choosing the
 * local (backup) or cloud (restore) mode. onCreateBody binds the views for that mode and then
 * checks login. On success, startTask is passed to WeakRunUtil; it asks ContactPrepareService for
 * lists keyed "ptadd", "ptmodif" and "ptdelete" and writes their total into the shared statistics
 * data. onTaskFinish then moves to the UI thread to show the list, a blank page or a network error
 * view with retry. The tip button returns the mode to the caller with RESULT_OK.
 */
package com.lenovo.leos.cloud.sync.contact.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.v3.ListEditBaseActivity;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.compnent.v3.ListTopBar;
import com.lenovo.leos.cloud.sync.common.util.Networks;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.WeakRunUtil;
import com.lenovo.leos.cloud.sync.contact.manager.vo.PrepareOperationContact;
import com.lenovo.leos.cloud.sync.contact.service.ContactPrepareService;
import com.lenovo.lps.cloud.sync.row.R;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class ContactPreviewActivity extends ListEditBaseActivity{

	private Context context;
	/**
	 * "local" selects the backup preview; any other value, including null when the extra is
	 * missing, selects the cloud restore preview.
	 */
	private String flag;
	/**
	 * Key of the intent extra read in onCreateBody; its value is sent back under "result" when the
	 * tip button is pressed.
	 */
	public static final String FLAG = "flag";
	public static final String LOCAL="local";
	private RelativeLayout progressLayout;
	private LinearLayout networkError;
	private LinearLayout bottomLayout;
	private ContactPreviewAdapter previewAdapter;
	private ListView listView;//通讯录列表
	private RelativeLayout blankLayout;
	private LinearLayout previewDesBar;//备份、恢复标题栏
	private TextView previewDes;//备份、恢复标题
	private Button tipButton;//备份、恢复按钮
	private ImageView blankImageBg;
	private TextView blankText;
	
	
	LoginAuthenticator loginAuthenticator;
	
	
	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
		setContentView(R.layout.contact_preview_layout);
		context = this;
		// The flag must be read before the init calls because they pick strings by it. initViews
		// must run before initTitleDesBar, which sets text on previewDes and tipButton, both found
		// in initViews.
		flag = getIntent().getStringExtra(FLAG);
		initMaintopBar();
		initViews();
		initBlank();
		initTitleDesBar();
		loginAuthenticator = new LoginAuthenticator(this); 
		// Runs last, since its callbacks and the task they start use the views bound above.
		prepareOperation();
	}
	
	

	@Override
	protected void showChildBottomBar() {
		
	}




	@Override
	protected void hideChildBottomBar() {
		
	}




	/**
	 * The login check takes an empty first argument. Success starts the load, and both failure
	 * callbacks report code -3, which onTaskFinish turns into the error view.
	 */
	private void prepareOperation() {
		loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback() {
			

			@Override
			public void onSuccess(String lpsust, String realmId) {
				WeakRunUtil.execute(new Runnable() {
					
					@Override
					public void run() {
						startTask();
					}
				});
			}
			
			// Shows the error view, whose retry reruns the task.
			@Override
			public void onServerUnReachable() {
				onTaskFinish(-3, null);
			}
			
			@Override
			public void onFail(int errCode, String errMsg) {
				processAuthFail(errCode, errMsg);
				// After processAuthFail, the screen still moves out of loading and into the error
				// view.
				onTaskFinish(-3, null);
			}
		});
	}
	/**
	 * Both modes use the same service accessor and differ only in the metadata call and the
	 * statistics key. Result codes are 0 for success, 3 for IOException and 2 for any other
	 * Exception, and the map stays null on failure. An exception from updateCount is caught by the
	 * same handlers.
	 */
	private void startTask(){
		Map<String, List<PrepareOperationContact>> resultMap = null;
		int resultType=0;
		ContactPrepareService service = null;
		
		if(LOCAL.equals(flag)){
			service = ContactPrepareService.getInterfaces();
			try {
				long start = System.currentTimeMillis();
				resultMap = service.getPrepareLocalMetadata(context);
				updateCount(resultMap, "PREPARE_OPERATE_BACKUP");
				Log.d("startTask", "startTask time:"+(System.currentTimeMillis()-start));
			} catch (IOException e) {
				resultType=3;
				LogUtil.e(e);
			}catch(Exception e){
				e.printStackTrace();
				resultType=2;
				LogUtil.e(e);
			}
			
		} else {
			service = ContactPrepareService.getInterfaces();
			try {
				long start = System.currentTimeMillis();
				resultMap = service.getPrepareCloudMetadata(context);
				updateCount(resultMap, "PREPARE_OPERATE_RESTORE");
				Log.d("startTask", "startTask time:"+(System.currentTimeMillis()-start));
			} catch (IOException e) {
				e.printStackTrace();
				resultType=3;
			}catch(Exception e){
				e.printStackTrace();
				resultType=2;
			}
		}
		// Every Exception is caught above, so this runs once per call with either the loaded map
		// or a non-zero code.
		onTaskFinish(resultType, resultMap);
	}

	/**
	 * Writes the change total into the map returned by the StatisticsInfoDataSource instance,
	 * under the given key, then calls notifyDataChange. For example, 4 pending backups store "4"
	 * under "PREPARE_OPERATE_BACKUP".
	 */
	private void updateCount(Map<String, List<PrepareOperationContact>> resultMap, String key) {
		String count = getAllCount(resultMap);
		StatisticsInfoDataSource statisticsInfoData = StatisticsInfoDataSource.getInstance(context);
		Map<String, String> map = statisticsInfoData.getStatisticsData();
		map.put(key, count);
		statisticsInfoData.notifyDataChange();
	}
	
	/**
	 * Sums the sizes of the three known lists and ignores any other key. A missing list counts as
	 * 0: 2 adds, no "ptmodif" entry and 1 delete give "3". A null map gives "" instead of "0".
	 */
	private String getAllCount(Map<String, List<PrepareOperationContact>> resultMap){
		int count = 0;
		if(resultMap == null){
			return "";
		}
		List<PrepareOperationContact> opAdd = resultMap.get("ptadd");
		List<PrepareOperationContact> opUpdate = resultMap.get("ptmodif");
		List<PrepareOperationContact> opDelete = resultMap.get("ptdelete");

		if (opAdd != null) {
			count += opAdd.size();
		}

		if (opUpdate != null) {
			count += opUpdate.size();
		}

		if (opDelete != null) {
			count += opDelete.size();
		}
		return String.valueOf(count);
	}
	
	
	/**
	 * Code 0 with at least one change shows the list, the description bar and the bottom bar. Code
	 * 0 with none shows the blank page. Codes -3, 3 and 2 show the error view. Any other code
	 * leaves the views unchanged.
	 */
	private void onTaskFinish(int resultType, final Map<String, List<PrepareOperationContact>> previewDataSource) {
		final int result = resultType;
		ThreadUtil.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if(result == 0){
					int allSize = getAllDataListSize(previewDataSource);
					if(allSize>0){
						progressLayout.setVisibility(View.GONE);
						previewDesBar.setVisibility(View.VISIBLE);
						listView.setVisibility(View.VISIBLE);
						bottomLayout.setVisibility(View.VISIBLE);
						bindListData(previewDataSource);
					}else{
						showBlank();
					}
				
				}else if(result==-3||result==3||result==2){

					progressLayout.setVisibility(View.GONE);
					// Progress is hidden here because showNewWorkErrorView only reveals the error
					// panel.
					showNewWorkErrorView();
				}
			}
			
			
			// Gives the same sum as getAllCount, as an int, but with no null check on the map.
			private int getAllDataListSize(Map<String, List<PrepareOperationContact>> previewDataSource) {
				int count = 0;
				List<PrepareOperationContact> opAdd = previewDataSource.get("ptadd");
				List<PrepareOperationContact> opUpdate = previewDataSource.get("ptmodif");
				List<PrepareOperationContact> opDelete = previewDataSource.get("ptdelete");

				if (opAdd != null) {
					count += opAdd.size();
				}

				if (opUpdate != null) {
					count += opUpdate.size();
				}

				if (opDelete != null) {
					count += opDelete.size();
				}
				return count;
			}
		});
	}

	/**
	 * A new adapter is built on each successful load, so a retry replaces the earlier list.
	 */
	private void bindListData(final Map<String, List<PrepareOperationContact>> previewDataSource) {
		previewAdapter = new ContactPreviewAdapter(this,previewDataSource) ;
		listView.setAdapter(previewAdapter);
	}	
	
	/**
	 * Leaves bottomLayout as it is, so only the blank panel is shown out of the content views.
	 */
	private void showBlank(){
		progressLayout.setVisibility(View.GONE);
		previewDesBar.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		blankLayout.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * The listeners are attached again each time the error view is shown. Refresh hides the error,
	 * shows progress, tracks a mode-specific user action and runs startTask again without a new
	 * login check. Settings opens the network settings screen.
	 */
	private void showNewWorkErrorView() {
		networkError.setVisibility(View.VISIBLE);
		TextView tv = (TextView) findViewById(R.id.app_list_refresh);
		tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				networkError.setVisibility(View.GONE);
				progressLayout.setVisibility(View.VISIBLE);
				if(LOCAL.equals(flag)){
					ReaperUtil.trackUserAction("contactBackupBtn", "contactChangeMain");
				}else{
					ReaperUtil.trackUserAction("contactRestoreBtn", "contactChangeMain");
				}
				WeakRunUtil.execute(new Runnable() {
					
					@Override
					public void run() {
						startTask();
					}
				});
			}
		});
		TextView set = (TextView) findViewById(R.id.app_list_set);
		set.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Networks.opentNetworkSettingActivity(v.getContext());
			}

		});
	}
	
	
	/**
	 * Sets the loading state: progress is visible, and the description bar and error panel are
	 * hidden. The list and bottom bar keep their layout visibility until onTaskFinish.
	 * bottom_layout is looked up through the account library's R class, not this app's R.
	 */
	private void initViews(){
		listView = (ListView)findViewById(R.id.previewlist);
		previewDesBar=(LinearLayout)findViewById(R.id.preview_des_bar);
		previewDes = (TextView) findViewById(R.id.preview_des);
		tipButton = (Button)findViewById(R.id.tip_button);
		tipButton.setOnClickListener(new TipButtonClickListener());
		networkError = (LinearLayout) findViewById(R.id.app_group_error_tab);
		progressLayout =(RelativeLayout)findViewById(R.id.app_loading_tab);
		progressLayout.setVisibility(View.VISIBLE);
		previewDesBar.setVisibility(View.GONE);
		networkError.setVisibility(View.GONE);
		bottomLayout =(LinearLayout) findViewById(com.lenovo.lsf.account.res.R.id.bottom_layout);
	}
	
	
	/**
	 * The title is the mode label followed by the preview title. The back button finishes without
	 * setting a result.
	 */
	private void initMaintopBar(){
		String flagStr =null;
		if(LOCAL.equals(flag)){
			flagStr =getString(R.string.contact_flag_local) ;
		}else{
			flagStr =getString(R.string.contact_flag_cloud) ;
		}
		setTitle(flagStr+getString(R.string.contact_preview_title)) ;
		
		setOnClickTopBarBackCall(new ListTopBar.BackCallOnClickTopView() {

			@Override
			public void onClickLeftBtn(View v) {
				finish();
			}

			@Override
			public void onClickRightHideBtn(View v, boolean isCheckAll) {

			}
		});
	}
	
	/**
	 * The blank page starts hidden and its text depends on the mode, so showBlank only has to make
	 * it visible.
	 */
	private void initBlank(){
		blankLayout = (RelativeLayout)findViewById(R.id.app_blank_tab);
		blankLayout.setVisibility(View.GONE);
		blankText = (TextView)findViewById(R.id.blank_info);
		blankImageBg = (ImageView)findViewById(R.id.blank_bg);
		blankImageBg.setImageResource(R.drawable.combine_none);
		if(LOCAL.equals(flag)){
			blankText.setText(R.string.contact_local_no_change);
		}else{
			blankText.setText(R.string.contact_cloud_no_change);
		}
	}
	
	private void initTitleDesBar(){
		if(LOCAL.equals(flag)){
			previewDes.setText(R.string.contact_preview_local_des);
			tipButton.setText(R.string.contact_preview_button_backup);
		}else{
			previewDes.setText(R.string.contact_preview_cloud_des);
			tipButton.setText(R.string.contact_preview_button_restore);
		}
		
	}
	
	/**
	 * Hands the mode back to the activity that started this one for a result, then closes the
	 * preview.
	 */
	private class TipButtonClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			Intent backIntent = new Intent();
			backIntent.putExtra("result", flag);
			setResult(RESULT_OK,backIntent);
			finish();
		}
		
	}
}
