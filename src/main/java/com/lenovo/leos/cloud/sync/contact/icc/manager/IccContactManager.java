/*
 * Starts an import of the given SIM contacts as a background task and returns that task so callers
 * can follow its progress.
 */
package com.lenovo.leos.cloud.sync.contact.icc.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;

import java.util.List;

public interface IccContactManager {

    public ProgressableTask startImport(Context applicationContext, List<IccContact> contacts);

    /**
     * Variant that takes the listener to receive progress and finish events.
     */
    public ProgressableTask startImport(Context applicationContext, List<IccContact> contacts,
            ProgressListener progressListener);
}
