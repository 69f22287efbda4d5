/*
 * Coordinates the app backup, regain and delete flows, each through one shared static holder whose
 * subclass supplies the AppContext. A started task runs on a new thread after a one-second pause.
 * Its progress passes through ProgressProxy, which turns per-app percentages into one
 * size-weighted overall percentage and forwards the events to the AppContext and the listener.
 * Progress arriving while no activity listener is registered is cached per item and replayed on
 * registration. On finish the proxy logs the operation, signals the lifecycle listener, checks
 * silent-install ability in the background and may post a notification.
 */
package com.lenovo.leos.cloud.sync.app.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.lenovo.leos.cloud.sync.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.app.biz.AppBackupContext;
import com.lenovo.leos.cloud.sync.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.app.biz.AppRegainContext;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.content.Status;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.layout.RestoreAppReportActivity;
import com.lenovo.leos.cloud.sync.app.utils.InstalledSuccessAppNameUtil;
import com.lenovo.leos.cloud.sync.app.utils.RegainAppDBUtil;
import com.lenovo.leos.cloud.sync.common.task.ParentTaskHolderAbs;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools;
import com.lenovo.leos.cloud.sync.common.util.WakeLockUtil;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AppTaskHolder extends ParentTaskHolderAbs {

    public static final String APP_DATA_BACKUP_MOD = "APP_DATA_BACKUP_MOD";// 用于保存应用数据备份的模式
    public static final String APP_BACKUP_MOD = "APP_BACKUP_MOD";// 用于保存应用备份的模式

    public static final String APP_DATA_REGAIN_MOD = "APP_DATA_BACKUP_MOD";// 用于保存应用数据还原模式
    public static final String APP_REGAIN_MOD = "APP_BACKUP_MOD";// 用于保存应用还原模式

    /**
     * Created once when the class loads; the static getters always return these same instances.
     */
    private static AppTaskHolder backupHolder = new AppBackupTaskHolder();
    private static AppTaskHolder regainHolder = new AppRegainTaskHolder();
    private static AppTaskHolder deleteHolder = new AppDeleteTaskHolder();

    public interface AppLifeCircleListener {
        void onTaskStart();

        void onTaskStop();
    }

    /**
     * Inner class: delegate is copied from the holder's progressListener when the proxy is built,
     * so a later change to that field does not reach an existing proxy.
     */
    public class ProgressProxy implements ProgressListener {

        private ProgressListener delegate = progressListener;

        private List<ListItem> currentAppList;
        private String oldItem;
        /**
         * totalSize is the sum of item weights scaled by 1.01; currentSize grows by weight times
         * percentage points, so their quotient is an overall percent.
         */
        private long totalSize;
        private long currentSize;

        /**
         * 上个状态的百分比的进度
         */
        private int previousProgress;

        /**
         * True for app-data runs, where data size is added to each app's weight.
         */
        private boolean isData;

        public ProgressProxy() {

        }

        public ProgressProxy(List<ListItem> currentAppList, boolean isData) {
			this();
            this.currentAppList = currentAppList;
            this.totalSize = 0;
            this.isData = isData;
            // Uses the same weights as getItemSize, so the totals match the per-item increments.
            for (ListItem app : this.currentAppList) {
                if (isData) {
                    if (app.getStatus() == Status.EXISTS
							|| app.getStatus() == Status.BACKUPED
							|| app.getStatus() == Status.INSTALLED) {
                        totalSize += app.getAppDataSize();
                    } else {
                        totalSize += app.getSize();
                        totalSize += app.getAppDataSize();
                    }
                } else {
                    if (app.getStatus() != Status.EXISTS) {
                        totalSize += app.getSize();
                    } else {
                        totalSize += 1;
                    }
                }
            }
            // Example: sizes 100 and 300 give 404; when both reach 100, currentSize is 40000 and
            // 40000 / 404 shows 99. With a single EXISTS app the sum is 1, which stays 1, and the
            // percent does reach 100.
            totalSize = (long) (totalSize * 1.01);
        }

        @Override
        public void onTransferProgress(int result, int[] resultarg, Bundle data) {

            // Only args[0] is filled, with the overall percent; the other two entries stay 0 for
            // the delegate.
            int[] args = new int[3];

            // Copy, so the extra keys reach only the delegate; the AppContext gets the original
            // bundle and resultarg.
            Bundle databundle = new Bundle(data);
            String packageName = data.getString("item_id");
            ListItem app = findAppByPn(packageName);
            int progress = resultarg[0];
            // An unknown or missing item id adds nothing, and the overall percent is recomputed
            // from the sizes so far.
            if (app != null && packageName != null) {
                // Highspeed marks an app already on the device outside data mode, whose weight is
                // 1.
                databundle.putBoolean("item_is_highspeed", app.getStatus() == Status.EXISTS && !isData);
                // An item at 100 percent is reported as installing.
                databundle.putBoolean("item_is_installing", resultarg[0] == 100);
                databundle.putString("item_name", app.getName());

                ListItem endItem = findNextAppByItem(app);
                if (endItem != null) {
                    databundle.putString("item_next_name", endItem.getName());
                }

                // 如果是新的一个item，要重新记录前一个进度，防止出现页面显示错乱的情况
                if (!packageName.equals(oldItem)) {
                    oldItem = packageName;
                    previousProgress = 0;
                }

                // Only the new percentage points count: for example, weight 300 going from 40 to
                // 70 adds 9000.
                currentSize += (getItemSize(app) * (progress - previousProgress));
                // Example: weight 300 at progress 40 leaves 300 * 60 / 100.0 = 180.0.
                double remainAppSize = getItemSize(app) * (100 - progress) / 100.0;
                databundle.putDouble("item_remain_size", remainAppSize);

                previousProgress = progress;
            }
            if (totalSize != 0) {
                // Integer division rounds the percent down; with totalSize 0, as for an empty
                // list, it stays 0.
                args[0] = (int) (currentSize / totalSize);
            }

            getAppContext().onTransferProgress(result, resultarg, data);

            delegate.onTransferProgress(result, args, databundle);
        }

        @Override
        public void onProgress(int progressStatus, int[] args, Bundle data) {
            getAppContext().onProgress(progressStatus, args, data);
            delegate.onProgress(progressStatus, args, data);
        }

        @Override
        public void onFinish(Bundle bundle) {
            // A null bundle only logs: the AppContext, lifecycle listener and delegate are not
            // told, and the wake lock is not released.
            if (bundle == null) {
                Log.w("AppTaskHolder", "Bundle is null");
            } else {
                try {
                    // Log failures are caught so the remaining finish steps still run.
                    recordOperateLog(bundle);
                } catch (Exception e) {
                    Log.e("AppTaskHolder", "recordUserlogError:" + e.getMessage());
                }

                getAppContext().onFinish(bundle);
                if (lifeCircleListener != null) {
                    lifeCircleListener.onTaskStop();
                }
                int successCount = bundle.getInt("countOfAdd");
                long restoredTime = bundle.getLong("restoredTime");
                // countOfAdd is the count the tasks put in the finish bundle; restoredTime reads
                // as 0 when the key is absent.
                new IsRootedTask().execute(successCount, restoredTime, taskStatus.taskType);
                delegate.onFinish(bundle);
                otherFinishAction(bundle);
				WakeLockUtil.releaseWakeLock();
                currentAppList = null;
			}
        }

        /**
         * Needs both a receiver for the app-install action and the INSTALL_PACKAGES permission.
         */
        private boolean canSilenceInstall() {
            return Devices.isReceiverAvailable(context, "com.lenovo.leos.cloud.sync.intent.ACTION_APP_INSTALL")
                    && (context.checkCallingOrSelfPermission("android.permission.INSTALL_PACKAGES") == PackageManager.PERMISSION_GRANTED);
        }

        public void recordOperateLog(Bundle bundle) {

            TaskInfo taskInfo = TaskInfoBuilder
                    .build(bundle, taskStatus.moduleId, taskStatus.taskType);
            TaskMessageBuilder messageBuilder = new TaskMessageBuilder(context,
                    taskStatus.taskType);
            UserLog log = messageBuilder.buildUserLog(taskInfo, null);
            // Nothing is saved when the builder returns no log.
            if (log != null) {
                OperateLogTools.save(context, log);
            }
        }

        /**
         * 通过pn找到对应的ListItem
         */
        private ListItem findAppByPn(String packageName) {
            for (ListItem item : currentAppList) {
                // The first match wins; a null packageName matches no item.
                if (item.getPackageName().equals(packageName)) {
                    return item;
                }
            }
            return null;
        }

        /**
         * 获取指定的ListItem对应的列表中的下一个列表项，如果是最后一个则返回null
         */
        private ListItem findNextAppByItem(ListItem listItem) {
            int i = currentAppList.indexOf(listItem);
            // indexOf gives -1 for an item not in a non-empty list, which returns the first item.
            if (i < currentAppList.size() - 1) {
                return currentAppList.get(i + 1);
            } else {
                return null;
            }
        }

        /**
         * An EXISTS app weighs 1 outside data mode, as in the constructor. In data mode an app in
         * EXISTS, BACKUPED or INSTALLED counts data size alone, as in the constructor.
         */
        private long getItemSize(ListItem app) {
            long size;
            if (isData) {
                if (app.getStatus() == Status.EXISTS
                        || app.getStatus() == Status.BACKUPED
                        || app.getStatus() == Status.INSTALLED) {
                    size = app.getAppDataSize();
                } else {
                    size = app.getSize() + app.getAppDataSize();
                }
            } else {
                if (app.getStatus() == Status.EXISTS) {
                    size = 1;
                } else {
                    size = app.getSize();
                }
            }
            return size;
        }

		/**
		 * Runs the install check off the main thread, then acts on the main thread in
		 * onPostExecute.
		 */
		class IsRootedTask extends AsyncTask<Object, Void, Boolean> {
			private int successCount = 0;
			private int taskType = -1;
			private long restoredTime = 0;

			@Override
			protected Boolean doInBackground(Object... params) {
				// Parameters arrive in execute order: success count, restored time, task type;
				// other types fail the casts.
				successCount = (Integer) params[0];
				restoredTime = (Long) params[1];
				taskType = (Integer) params[2];
				return canSilenceInstall();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (result) {
					RegainAppDBUtil.getInstance(context).save();
					// With zero successes, or a task type other than 2, the database is saved but
					// no time is set and no notification is shown.
					if (successCount != 0) {
						if (taskType == 2) {
							RegainAppDBUtil.getInstance(context).setRestoredTime(restoredTime);
							notifyTaskFinish(successCount);
						}
					}
				}
			}
		}
    }

    public static AppTaskHolder getBackupTaskHolder() {
        return backupHolder;
    }

    public static AppTaskHolder getRegainTaskHolder() {
        return regainHolder;
    }

    public static AppTaskHolder getDeleteTaskHolder() {
        return deleteHolder;
    }

    private Map<String, TaskStatus> cachedAppProgress = new HashMap<String, TaskStatus>();
    private AppLifeCircleListener lifeCircleListener;

    public AppTaskHolder() {
    }

    @Override
    protected ProgressableTask onStartBackupTask(Context context, Object... params) {
        return null;
    }

    @Override
    protected ProgressableTask onStartRestoreTask(Context context, Object... params) {
        return null;
    }

    public List<ListItem> getParams(Object[] args) {
        // The first argument is the app list; null or empty args give an empty list.
        return args != null && args.length > 0 ? (List<ListItem>) args[0] : Collections
                .<ListItem> emptyList();
    }

    protected final String getTaskModle(Object... args) {
        // The mode string is read only when exactly three arguments are passed.
        return args != null && args.length == 3 ? (String) args[2] : null;
    }

    @Override
    protected final ProgressListener getActivtiyListener(Object... args) {
        // The listener is always taken from the second argument.
        return (ProgressListener) args[1];
    }

    @Override
    protected String getTaskModule() {
        return "app";
    }

    @Override
    public int getTaskModuleId() {
        return 3;
    }

    @Override
    public void startBackupTask(Context context, Object... args) {
        super.startBackupTask(context, args);

        executeTask(parentTask);
    }

    public abstract AsyncTaskExecuter loadData(Context context, Handler handler);

    public abstract AppContext getAppContext();

    @Override
    public void startRestoreTask(Context context, Object... args) {
        super.startRestoreTask(context, args);
        executeTask(parentTask);
    }

    void executeTask(final ProgressableTask task) {
        if (lifeCircleListener != null) {
            lifeCircleListener.onTaskStart();
        }
        // Runs off the caller's thread after a one-second pause; an interrupt only cuts the pause
        // short, and the task still starts.
        new Thread("ExecuteTask") {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                task.start();
            }
        }.start();
    }

    public AppBackupContext getBackupContext() {
        return (AppBackupContext) getAppContext();
    }

    public AppRegainContext getRegainContext() {
        return (AppRegainContext) getAppContext();
    }

    @Override
    protected void onProgressAction(int taskstatus, int[] arg1, Bundle data) {
        // The latest status, factors and bundle are stored in taskStatus whether or not a listener
        // is present.
        taskStatus.bundleStatus = taskstatus;
        taskStatus.progressFactor = arg1;
        taskStatus.bundle = data;
        if (activityListener != null) {
            activityListener.onProgress(taskstatus, arg1, data);
            this.oldProgress = arg1[0];
        } else {
            String item_id = data.getString("item_id");
            // Keyed by item id, so a later event for the same item replaces the earlier one;
            // replay order follows the HashMap, not arrival.
            cachedAppProgress.put(item_id, taskStatus);
        }
        taskStatus.taskStatus = TaskStatus.STATUS_PROGRESS;
    }

    @Override
    public void registerListener(ProgressListener listener) {
        super.registerListener(listener);
        // Replays the cached events to the new listener, then clears the cache so they are not
        // sent twice.
        if (this.activityListener != null && cachedAppProgress.size() > 0) {
            for (TaskStatus item : cachedAppProgress.values()) {
                this.activityListener.onProgress(item.bundleStatus, item.progressFactor, item.bundle);
            }
            cachedAppProgress.clear();
        }
    }

    public void setLifeCircleListener(AppLifeCircleListener lifeCircleListener) {
        this.lifeCircleListener = lifeCircleListener;
    }

    private void notifyTaskFinish(int successCount) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent finishIntent = new Intent(context, RestoreAppReportActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, finishIntent,
                Notification.FLAG_AUTO_CANCEL);

        Notification notification = new Notification();
        notification.icon = R.drawable.logo;
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        notification.tickerText = context.getText(R.string.regain_app_finish_notify_title);

        notification.setLatestEventInfo(context,
                context.getString(R.string.regain_app_finish_notify_title), context.getString(
                        R.string.regain_app_finish_notify_content, successCount,
                        InstalledSuccessAppNameUtil.getCount()), contentIntent);

        // A fixed id, so a later finish notification replaces an earlier one still showing.
        manager.notify(123, notification);
        // Cleared only after getCount() has been read into the message text.
        InstalledSuccessAppNameUtil.clear();
    }

}
