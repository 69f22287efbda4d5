package com.lenovo.leos.cloud.lcp.common;

import android.os.Bundle;

/**
 * Progress of an LCP task or transfer: one onStart, any number of progress calls, one onFinish.
 */
public interface ProgressListener {

    void onStart(Bundle params);

    void onProgress(long progress, long totalProgress, Bundle params);

    /**
     * Progress inside the current step, in the same units as onProgress.
     */
    void onSubProgress(long progress, long totalProgress, Bundle params);

    void onFinish(Bundle params);
}
