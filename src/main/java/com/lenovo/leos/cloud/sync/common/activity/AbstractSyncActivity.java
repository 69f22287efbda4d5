/*
 * Base class for sync screens. onCreate asks the subclass for its layout, then builds the login
 * authenticator. Between onResume and onPause it listens for statistics changes, keyed by its
 * runtime class name; each change is moved to the UI thread, replaces statisticsData and triggers
 * refreshCloudData. The login checks (execute, autoLoginAndExecute, the cloud-info listener) call
 * startTask on success or processAuthFail on failure. Loading dialogs use the managed showDialog
 * ids, with their text passed through a static field that must be set before showDialog.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.common.compnent.SyncButton;
import com.lenovo.leos.cloud.sync.common.util.AppManagerUtil;
import com.lenovo.leos.cloud.sync.common.util.Networks;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.util.WakeLockUtil;
import com.lenovo.leos.cloud.sync.common.view.FinishDialog;
import com.lenovo.leos.cloud.sync.common.view.LoadingDialog;
import com.lenovo.leos.cloud.sync.common.view.NetworkTipDialog;
import com.lenovo.leos.cloud.sync.common.view.SystemExceptionDialog;
import com.lenovo.lps.cloud.sync.row.R;
import com.lenovo.lsf.account.PsAuthenServiceL;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractSyncActivity extends SyncReaperActivity {
	public static final String APP_TYPE = "APP";
	public static final String PHOTO_TYPE = "PHOTO";
	public static final String BACKUP_TYPE = "BACKUP";
	public static final String REGAIN_TYPE = "REGAIN";
	public static final String ONEKEY_TYPE = "ONEKEY";
	public final static String BACKUP_OPERATION = "BACKUP_OPERATION";
	public final static String REGAIN_OPERATION = "REGAIN_OPERATION";
	public final static String TYPE = "TYPE";

	/** 主页栏 */
	protected MainTopBar mainTopBar;
	/** 网络提示框 */
	protected NetworkTipDialog networkTipDialog;
	/** 完成提示框 */
	protected FinishDialog finishDialog;
	/** 系统错误提示框 */
	protected SystemExceptionDialog systemErrorDialog;
	/** 短信本地 ,*/
	protected TextView smsLocalNumberLabel;
	/** 短信云端 */
	protected TextView smsCloudNumberLabel;
	/** 联系人本地变化 */
	protected TextView contactLocalNumberChangeLabel;
	/** 联系人云端变化 */
	protected TextView contactCloudNumberChangeLabel;
	/** 联系人本地 */
	protected TextView contactLocalNumberLabel;
	/** 联系人云端 */
	protected TextView contactCloudNumberLabel;
	/** 通话记录本地 */
	protected TextView calllogLocalNumberLabel;
	/** 通话记录云端 */
	protected TextView calllogCloudNumberLabel;

	/**
	 * Created in onCreate, so it is non-null by the time any execute variant or click listener
	 * runs.
	 */
	protected LoginAuthenticator loginAuthenticator;
	/**
	 * Fetched again on every onResume; onPause depends on it having been set there.
	 */
	protected StatisticsInfoDataSource dataSource;
	/**
	 * Replaced wholesale by the map each change delivers, not merged, so keys missing from a newer
	 * map are gone.
	 */
	protected Map<String, String> statisticsData = new HashMap<String, String>();

	/**
	 * Id 1 builds a default LoadingDialog. Id 111 builds LoadingDialog(this, false) and is used by
	 * the login flows.
	 */
	static final int DIALOG_LOADING = 1;
	static final int DIALOG_LOADING_LOGIN = 111;
	/**
	 * Static, so it is shared by every instance. Each show method writes it right before
	 * showDialog, and onPrepareDialog reads it. Changing that order would show the previous text.
	 */
	private static String _loadingDialogText = "";
	/**
	 * Null until onPrepareDialog first runs for either loading id; after that it points at
	 * whichever loading dialog was prepared last.
	 */
	private LoadingDialog loadingDialog;
	
	// 当前Activity是否处于栈顶
	boolean stackTop = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setCustomContentView must run here, before any subclass code calls findViewById on its
		// layout.
		super.onCreate(savedInstanceState);

		setCustomContentView();

		// init login authenticator object.
		loginAuthenticator = new LoginAuthenticator(this);
		
	}
	
	private void registerStatisticsListener() {
		dataSource = StatisticsInfoDataSource.getInstance(this);
		dataSource.addDataChangeListener(this.getClass().getName(), new StatisticsInfoDataSource.DataChangeListener() {
			@Override
			public void onDataChange(final Map<String, String> statistics) {
				// Hops to the UI thread so the field swap and refreshCloudData, which touches
				// views, happen on the main thread whatever thread delivered the change.
				AbstractSyncActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AbstractSyncActivity.this.statisticsData = statistics;
						refreshCloudData();
					}
				});
			}
		});
	
	}
	
	private void unregisterStatisticsListener() {
		// Uses the same class-name key as registration. The lifecycle always runs onResume before
		// onPause, so dataSource is set by then.
		dataSource.removeDataChangeListener(this.getClass().getName());
		
	}
	
	/**
	 * Each root view must contain a TextView with labelId. A root without it gives null, and the
	 * two-argument overload would then fail on setText.
	 */
	protected void showAccountName(String username, int labelId, View... rootViews) {
		for (int i = 0; i < rootViews.length; i++) {
			TextView settingAccount = (TextView) rootViews[i].findViewById(labelId);
			showAccountName(settingAccount, username);
		}
	}


	protected void showAccountName(TextView settingAccount, String username) {
		// Both null and "" fall back to the placeholder account label.
		if (TextUtils.isEmpty(username)) {
			settingAccount.setText(getString(R.string.setting_account));
		} else {
			settingAccount.setText(username);
		}
	}

	protected abstract void showAccountName(String username);

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Android caches a managed dialog per id, so this runs only once per id. That is why the
		// message text is applied in onPrepareDialog, which runs on every show.
		if (id == DIALOG_LOADING) {
			return createLoadingDialog();
		} else if (id == DIALOG_LOADING_LOGIN) {
			return new LoadingDialog(this, false);
		}
		return super.onCreateDialog(id, args);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if (id == DIALOG_LOADING || id == DIALOG_LOADING_LOGIN) {
			// Both ids build LoadingDialog instances, so the cast holds for either one.
			loadingDialog = (LoadingDialog) dialog;
			loadingDialog.setMessage(_loadingDialogText);
			loadingDialog.setCancelable(false);
		} else {
			super.onPrepareDialog(id, dialog, args);
		}
	}

	public void showLoadingDialog(int resId) {
		try {
			// A bad resource id throws here; it is swallowed and no dialog appears.
			_loadingDialogText = getResources().getString(resId);
			showDialog(DIALOG_LOADING);
		} catch (Exception e) {
		}
	}

	public void showLoginLoadingDialog(int resId) {
		try {
			_loadingDialogText = getResources().getString(resId);
			showDialog(DIALOG_LOADING_LOGIN);
		} catch (Exception e) {
		}
	}

	public void showLoadingDialog(int resId, boolean isNeedShowing) {
		try {
			_loadingDialogText = getResources().getString(resId);
			// On the first call no dialog has been prepared, so only showDialog runs. Later calls
			// make the existing dialog non-cancelable and set an empty show listener before
			// showing it again.
			if (loadingDialog != null) {
				loadingDialog.setCancelable(false);
				loadingDialog.setOnShowListener(new DialogInterface.OnShowListener(){
					@Override
					public void onShow(DialogInterface dialog) {
					}
				});
			}
			showDialog(DIALOG_LOADING);
		} catch (Exception e) {
		}
	}

	public void hideLoadingDialog() {
		try {
			// dismissDialog throws if this id was never shown. Swallowing that lets callers hide
			// the dialog unconditionally.
			dismissDialog(DIALOG_LOADING);
		} catch (Exception e) {
		}
	}

	public void hideLoginLoadingDialog() {
		try {
			dismissDialog(DIALOG_LOADING_LOGIN);
		} catch (Exception e) {
		}
	}

	private Dialog createLoadingDialog() {
		return new LoadingDialog(this);
	}

	public boolean isStackTop() {
		return stackTop;
	}

	@Override
	protected void onPause() {
		// The flag is cleared before the listener is removed. In onResume it is set only after
		// super.onResume.
		stackTop = false;
		unregisterStatisticsListener();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		stackTop = true;
		registerStatisticsListener();
	}

	/** 设置自定义的ContentView */
	protected abstract void setCustomContentView();

	/** 初始化SyncButton */
	protected abstract void initSyncButton();

	/** 初始化统计数据 */
	protected abstract void initStatisticsData();

	/** 刷新云端信息 */
	protected abstract void refreshCloudData();

	/** 开始具体的操作(短信备份,短信恢复,联系人备份...) */
	protected abstract void startTask(String ak, String sk);

	/** 初始化右边栏 */
	protected void initRightForMainTopBar() {

	}

	/** 初始化左边栏 */
	protected void initLeftForMainTopBar() {
	}

	protected void initMainTopBar() {

	}

	protected void initMainTopBarTitle() {
		mainTopBar.setTitle(R.string.le_sync);
	}

	protected void showTopBarLeftButton() {
		mainTopBar.visibilityLeftButton();
	}

	protected void showTopBarRightButton() {
		mainTopBar.visibilityRightButton();
	}

	protected void hiddenTopBarLeftButton() {
		mainTopBar.unvisibilityLeftButton();
	}

	protected void hiddenTopBarRightButton() {
		mainTopBar.unvisibilityRightButton();
	}

	protected SyncButton fillSyncButton(View root, int id, SyncButton.Field field) {
		SyncButton syncButton = (SyncButton) root.findViewById(id);
		syncButton.fillFeaturePart(field.icon, field.name, field.desc);
		return syncButton;
	}

	protected SyncButton fillSyncButton(Activity root, int id, SyncButton.Field field) {
		SyncButton syncButton = (SyncButton) root.findViewById(id);
		syncButton.fillFeaturePart(field.icon, field.name, field.desc);
		return syncButton;
	}

	protected void execute() {
		// Every callback branch below hides the dialog and releases the wake lock. On success,
		// startTask runs while the dialog is still up.
		WakeLockUtil.acquireWakeLock(getApplicationContext());
		showLoadingDialog(R.string.loading_dialog_text);
		loginAuthenticator.hasLogin("contact.cloud.sync.example", new LoginAuthenticator.Callback() {
			@Override
			public void onSuccess(String ak, String sk) {
				startTask(sk, ak);
				hideLoadingDialog();
				WakeLockUtil.releaseWakeLock();
			}

			@Override
			public void onFail(int errorCode, String errorMessage) {
				Log.e("AbstractSyncActivity", "errorCode:" + errorCode);
				Log.e("AbstractSyncActivity", "errorMessage:" + errorMessage);
				processAuthFail(errorCode, errorMessage);
				hideLoadingDialog();
				WakeLockUtil.releaseWakeLock();
			}

			@Override
			public void onServerUnReachable() {
				hideLoadingDialog();
				ToastUtil.showMessage(getApplicationContext(), R.string.photo_network_failure, Toast.LENGTH_LONG);
				WakeLockUtil.releaseWakeLock();
			}
		});
	}

	protected void execute(final int taskTypeValue, final int taskModuleValue) {
		// Uses the login dialog id and takes no wake lock, unlike the no-argument execute.
		showLoginLoadingDialog(R.string.loading_dialog_text);
		loginAuthenticator.hasLogin("contact.cloud.sync.example", new LoginAuthenticator.Callback() {
			@Override
			public void onSuccess(String ak, String sk) {
				startTask(sk, ak);
				hideLoginLoadingDialog();
			}

			@Override
			public void onFail(int errorCode, String errorMessage) {
				Log.e("AbstractSyncActivity", "errorCode:" + errorCode);
				Log.e("AbstractSyncActivity", "errorMessage:" + errorMessage);
				processAuthFail(errorCode, errorMessage);
				hideLoginLoadingDialog();
			}

			@Override
			public void onServerUnReachable() {
				hideLoginLoadingDialog();
				ToastUtil.showMessage(getApplicationContext(), R.string.photo_network_failure, Toast.LENGTH_LONG);
			}
		});
	}

	/** 自动注册并登录 */
	protected void autoLoginAndExecute() {
		// The start time is used to report elapsed milliseconds with each login event: 0 on
		// success, 2 on failure, 3 when the server is unreachable. In every branch the dialog is
		// hidden and the wake lock released first, so startTask runs with no dialog on screen.
		WakeLockUtil.acquireWakeLock(getApplicationContext());
		showLoginLoadingDialog(R.string.loading_dialog_text_login);
		final long start = System.currentTimeMillis();
		loginAuthenticator.autoRegisterAndLogin("contact.cloud.sync.example", new LoginAuthenticator.Callback() {
			@Override
			public void onSuccess(String ak, String sk) {
				hideLoginLoadingDialog();
				WakeLockUtil.releaseWakeLock();
				startTask(sk, ak);
				// The user-name parameter is set before the success event, so that event carries
				// it.
				ReaperUtil.setParam(1, "userName", Utility.getUserName(getApplicationContext()));
				ReaperUtil.trackEvent("PCMGen", "LOGIN", String.valueOf(0), Long.valueOf(System.currentTimeMillis() - start).intValue());
			}

			@Override
			public void onFail(int errorCode, String errorMessage) {
				hideLoginLoadingDialog();
				WakeLockUtil.releaseWakeLock();
				Log.e("AbstractSyncActivity", "errorCode:" + errorCode);
				Log.e("AbstractSyncActivity", "errorMessage:" + errorMessage);
				processAuthFail(errorCode, errorMessage);
				ReaperUtil.trackEvent("PCMGen", "LOGIN", String.valueOf(2), Long.valueOf(System.currentTimeMillis() - start).intValue());
			}

			@Override
			public void onServerUnReachable() {
				hideLoginLoadingDialog();
				WakeLockUtil.releaseWakeLock();
				ReaperUtil.trackEvent("PCMGen", "LOGIN", String.valueOf(3), Long.valueOf(System.currentTimeMillis() - start).intValue());
			}
		});
	}

	/** 登录失败时的处理 */
	protected void processAuthFail(final int errorCode, final String errorMessage) {
		// Example: errorCode 2 toasts the fixed error string, and since 2 is not 1 the else branch
		// also toasts errorMessage if it is non-empty, giving two toasts. errorCode 1 shows only
		// the network dialog and ignores the message.
		final Activity activity = this;
		// Wrapped in runOnUiThread so the method can be called from any thread before it touches
		// toasts and dialogs.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (errorCode == 2) {
					String message = activity.getString(R.string.lenovouser_psauthen_error9);
					ToastUtil.showMessage(AbstractSyncActivity.this, message);
				}

				if (errorCode == 1) {
					Utility.getNetDialog(activity).show();
				} else if (!TextUtils.isEmpty(errorMessage)) {
					ToastUtil.showMessage(AbstractSyncActivity.this, errorMessage);
				}
			}
		});
	}

	/**
	 * With no connection it only shows the network dialog. Otherwise it checks login; on success
	 * it runs a network check whose onGoing opens the cloud request with the access key. An auth
	 * failure goes to processAuthFail, and an unreachable server does nothing.
	 */
	protected class CloudInfoClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (!Utility.isNetworkConnected(AbstractSyncActivity.this)) {
				Utility.getNetDialog(AbstractSyncActivity.this).show();
			} else {
				// check login
				loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback() {
					@Override
					public void onSuccess(final String ak, String sk) {
						Networks.checkNetwork(AbstractSyncActivity.this, new Networks.NetworkCallback() {
							@Override
							public void onGoing() {
								AppManagerUtil.requestCloud(AbstractSyncActivity.this, ak);
							}
						});
					}

					@Override
					public void onFail(int errorCode, String errorMessage) {
						processAuthFail(errorCode, errorMessage);
					}

					@Override
					public void onServerUnReachable() {
						// do nothing.
					}
				});
			}
		}
	}

	protected class SettingAccountClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Opens the account page through the account SDK, using the same service id as the
			// login checks.
			PsAuthenServiceL.showAccountPage(AbstractSyncActivity.this, "contact.cloud.sync.example");

		}

	}
}
