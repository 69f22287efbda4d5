package com.lenovo.leos.cloud.lcp.common;

import android.os.Bundle;

/**
 * Progress of one step of a task.
 */
public interface StepProgressListener {

    /**
     * @return false to stop the step, true to go on
     */
    boolean onStepProgress(int cur, int total, Bundle params);
}
