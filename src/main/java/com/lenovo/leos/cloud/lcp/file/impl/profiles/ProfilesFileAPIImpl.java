package com.lenovo.leos.cloud.lcp.file.impl.profiles;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;

/**
 * File transfer for profile files. Holds the listener proxy that the simple file API puts
 * between one file's upload pipe and its caller.
 */
public final class ProfilesFileAPIImpl {

    private ProfilesFileAPIImpl() {
    }

    /**
     * Passes one file's transfer progress on as the caller's sub-progress, so the caller's own
     * progress (files done of files given) is left to the file API; start and finish of the pipe
     * are the file API's to announce and are not passed on. A null listener is allowed.
     */
    public static class AppConfigListenerProxy implements ProgressListener {
        private final ProgressListener listener;

        public AppConfigListenerProxy(ProgressListener listener) {
            this.listener = listener;
        }

        @Override
        public void onStart(Bundle extraData) {
        }

        @Override
        public void onProgress(long current, long total, Bundle extraData) {
            if (listener != null) {
                listener.onSubProgress(current, total, extraData);
            }
        }

        @Override
        public void onSubProgress(long current, long total, Bundle extraData) {
            if (listener != null) {
                listener.onSubProgress(current, total, extraData);
            }
        }

        @Override
        public void onFinish(Bundle extraData) {
        }
    }
}
