/*
 * Side menu that lists the backup pages and switches the sliding activity's content pane to the
 * chosen page fragment. It also holds the settings, update-check and account entries. onAttach
 * captures the SlidingFragmentActivity and the statistics source and builds the page fragments,
 * and onCreateView wires the adapter and buttons. onResume restores a page if none has been chosen
 * yet and subscribes to statistics so the account name stays current; onPause unsubscribes. The
 * chosen position is saved under MAIN_LAST_FRAGMENT_POSITION, and updateVersionHandler shows or
 * hides the update badge and persists that flag.
 */
package com.lenovo.leos.cloud.sync.common.activity.v3.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.SyncSettingActivity;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.VersionUpdateUtil;
import com.lenovo.leos.cloud.sync.common.view.v3.MenuAdapter;
import com.lenovo.lps.cloud.sync.row.R;
import com.lenovo.lsf.account.PsAuthenServiceL;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 菜单页面；
 * 
 */
public class MenuFragment extends Fragment implements View.OnClickListener {
	/**
	 * Menu positions serve both as adapter selections and as indexes into fragments;
	 * CalllogFragment reports POSITION_CALLLOG as its page position.
	 */
	public static final int POSITION_CONTACT = 0;
	public static final int POSITION_SMS = 1;
	public static final int POSITION_PHOTO = 2;
	public static final int POSITION_APPDATA = 3;
	public static final int POSITION_APP = 4;
	public static final int POSITION_DOC = 5;
	public static final int POSITION_MMS = 6;
	public static final int POSITION_CALLLOG = 7;

	/**
	 * Settings key under which the last clicked menu position is saved.
	 */
	public static final String MAIN_LAST_FRAGMENT_POSITION = "MAIN_LAST_FRAGMENT_POSITION";

	private MenuAdapter settingAdapter;
	private ListView settingListView;

	/**
	 * Filled by initFragments in the order contact, SMS, call log, and read by position in the
	 * menu click handler.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * Stays null if the host is not a SlidingFragmentActivity; switchContent, switchLastFragment
	 * and the adapter all rely on it being set.
	 */
	private SlidingFragmentActivity slidingMenuContext;
	/**
	 * Null until a menu item is chosen; onResume uses this to decide whether to restore a page.
	 */
	private Fragment curfragment;
	private StatisticsInfoDataSource dataSource;
	private TextView account;
	private View checkUpdateTip;

	private MenuAdapter.OnClickMenuListener onSettingListClickListener = new MenuAdapter.OnClickMenuListener() {
		@Override
		public void onClick(int position) {
			if (OperationEnableTimer.isEnable()) {
				// Each case switches the content pane, reloads the matching cloud statistics and
				// records the page view. APP and APPDATA both reload app data and track appMain.
				// Positions without a case only update the selection and the saved position below.
				curfragment = fragments.get(position);
				switch (position) {
				case POSITION_CONTACT:
					switchContent(curfragment);
					dataSource.reloadEmptyCloudContactData();
					ReaperUtil.trackPage("contactMain");
					break;
				case POSITION_SMS:
					switchContent(curfragment);
					dataSource.reloadEmptyCloudSmsData();
					ReaperUtil.trackPage("smsMain");
					break;
				case POSITION_CALLLOG:
					switchContent(curfragment);
					dataSource.reloadEmptyCloudCalllogData();
					ReaperUtil.trackPage("calllogMain");
					break;
				case POSITION_APP:
					switchContent(curfragment);
					dataSource.reloadEmptyCloudAppData();
					ReaperUtil.trackPage("appMain");
					break;
				case POSITION_APPDATA:
					switchContent(curfragment);
					dataSource.reloadEmptyCloudAppData();
					ReaperUtil.trackPage("appMain");
					break;
				}
				// Highlighting, saving the position and the multi-click guard run for every
				// position that passes the timer check.
				settingAdapter.setSelection(position);
				SettingTools.saveInt(getActivity(),
						MAIN_LAST_FRAGMENT_POSITION, position);
				OperationEnableTimer.disableMuiltyClick();
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only a sliding activity is kept; otherwise the field stays null.
		if (activity instanceof SlidingFragmentActivity) {
			slidingMenuContext = (SlidingFragmentActivity) activity;
		}
		dataSource = StatisticsInfoDataSource.getInstance(activity);
		// Builds the page list during attach so it exists before any menu click or resume.
		initFragments();
	}

	/**
	 * 初始化fragment页面
	 */
	private void initFragments() {
		fragments.add(new ContactBackupRestoreFragment());
		fragments.add(new SmsFragment());
		fragments.add(new CalllogFragment());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// 备份恢复列表项
		View viewGroup = inflater.inflate(R.layout.home_menu_fragment, null);
		// 设置页面
		settingListView = (ListView) viewGroup.findViewById(R.id.menu_list);

		// The adapter is built from the activity captured in onAttach, which the fragment
		// lifecycle runs before onCreateView.
		settingAdapter = new MenuAdapter(slidingMenuContext);
		settingAdapter.setOnItemClickListener(onSettingListClickListener);

		settingListView.setAdapter(settingAdapter);

		// 设置
		View settingView = viewGroup.findViewById(R.id.open_setting);
		settingView.setOnClickListener(this);

		// 更新版本
		View updateView = viewGroup.findViewById(R.id.check_update);
		updateView.setOnClickListener(this);
		checkUpdateTip = viewGroup.findViewById(R.id.check_update_tip);

		// 账号
		View accountLayout = viewGroup.findViewById(R.id.account_layout);
		accountLayout.setOnClickListener(this);
		// The account text view id comes from the account library's resources, not this app's R.
		account = (TextView) viewGroup
				.findViewById(com.lenovo.lsf.account.res.R.id.account);

		return viewGroup;
	}

	/**
	 * 切换到还原前的页面
	 */
	private void switchLastFragment() {
		// With a saved fragment, only the menu highlight is restored: a BaseHomeFragment supplies
		// its own page position, and ContactBackupRestoreFragment maps to POSITION_CONTACT.
		// Without one, a click on the contact entry is simulated, which also switches the content
		// and saves the position.
		Fragment savedFragment = slidingMenuContext.getSavedFragment();
		if (savedFragment != null) {
			if (savedFragment instanceof BaseHomeFragment) {
				settingAdapter.setSelection(((BaseHomeFragment) savedFragment)
						.getPagePosition());
			} else if (savedFragment instanceof ContactBackupRestoreFragment) {
				settingAdapter.setSelection(POSITION_CONTACT);
			}
		} else {
			onSettingListClickListener.onClick(POSITION_CONTACT);
		}
	}

	private void switchContent(Fragment fragment) {
		slidingMenuContext.switchContent(fragment);
	}

	@Override
	public void onClick(View v) {
		// All three entries are gated by the operation timer, but only the account entry disables
		// it, for 3000 ms, after opening the account page.
		if (OperationEnableTimer.isEnable()) {
			switch (v.getId()) {
			case R.id.account_layout:
				PsAuthenServiceL.showAccountPage(getActivity(),
						"contact.cloud.lps.lenovo.com");
				OperationEnableTimer.disableOperation(3000L);
				break;
			case R.id.open_setting:
				this.startActivity(new Intent(getActivity(),
						SyncSettingActivity.class));
				break;
			case R.id.check_update:
				try {
					ReaperUtil.trackUserAction("boxCheckUpdateBtn", "boxMain");
					// Results come back through updateVersionHandler; a NameNotFoundException is
					// only printed.
					VersionUpdateUtil.autoVersionByMenu(getActivity(),
							updateVersionHandler);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * 自动升级检查 ；
	 */
	public void checkUpdate() {
		// Posts the automatic update check to the UI thread; its outcome arrives at
		// updateVersionHandler.
		ThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VersionUpdateUtil.autoUpdateVersion(getActivity(),
						updateVersionHandler);
			}
		});
	}

	public Handler updateVersionHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			switch (message.what) {
			// Message 1 runs the automatic update check again with this same handler.
			case 1:
				VersionUpdateUtil.autoUpdateVersion(getActivity(),
						updateVersionHandler);
				break;
			case VersionUpdateUtil.NOTIFY_MAINACTIVTY_SHOW_POINT:
				// Each badge change is paired with saving the hasNewVersion flag, true when shown
				// and false when hidden.
				SettingTools.saveBoolean(getActivity(), "hasNewVersion", true);
				checkUpdateTip.setVisibility(View.VISIBLE);
				break;
			case VersionUpdateUtil.NOTIFY_MAINACTIVTY_HIDE_POINT:
				SettingTools.saveBoolean(getActivity(), "hasNewVersion", false);
				checkUpdateTip.setVisibility(View.GONE);
				break;
			}
		}
	};

	@Override
	public void onPause() {
		// Unsubscribes before super, mirroring the subscription in onResume; both use the
		// class-name key.
		unregisterStatisticsListener();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only a resume with no menu choice yet restores a page; later resumes keep the current
		// one.
		if (curfragment == null) {
			switchLastFragment();
		}
		registerStatisticsListener();
	}

	/**
	 * 监听用户名改变并刷新界面
	 */
	private void registerStatisticsListener() {
		// The listener is stored under this class name, the same key that onPause removes.
		dataSource = StatisticsInfoDataSource.getInstance(getActivity());
		dataSource.addDataChangeListener(this.getClass().getName(),
				new StatisticsInfoDataSource.DataChangeListener() {
					@Override
					public void onDataChange(
							final Map<String, String> statisticsData) {
						// The text update is posted to the UI thread and skipped once the fragment
						// is no longer added; an empty or missing USERNAME shows the no-account
						// text.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (isAdded()) {
									String userName = statisticsData
											.get("USERNAME");
									if (TextUtils.isEmpty(userName)) {
										account.setText(R.string.sync_setting_account_null);
									} else {
										account.setText(userName);
									}
								}
							}
						});
					}
				});
	}

	private void unregisterStatisticsListener() {
		dataSource.removeDataChangeListener(this.getClass().getName());
	}
}
