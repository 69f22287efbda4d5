/*
 * Declares the contract for starting a backup or a restore run, each given an Android Context and
 * a ProgressListener and returning a ProgressableTask handle.
 */
package com.lenovo.leos.cloud.sync.common.task.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;

public interface OperateManager {

    public ProgressableTask startBackup(Context context, ProgressListener listener);

    public ProgressableTask startRestore(Context context, ProgressListener listener);
}
