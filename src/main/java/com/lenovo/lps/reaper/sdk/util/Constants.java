package com.lenovo.lps.reaper.sdk.util;

/**
 * Names shared across the SDK.
 */
public final class Constants {

    /**
     * The SharedPreferences file the SDK keeps its own values in.
     */
    public static final String PREFERENCES_NAME = "analytics_sdk";

    private Constants() {
    }

    /**
     * What a network detect event probes: name resolution and ping, or an HTTP request.
     */
    public enum NETWORK_DETECT_TYPE {
        Domain, Http
    }

    /**
     * Normal sends the initial events from initialize(Context); Smart sends them from
     * smartInitialize and adds session visits again when a page resumes after a long pause.
     */
    public enum InitializeMode {
        Normal, Smart
    }

    public static final class StorageQueue {

        private StorageQueue() {
        }

        /**
         * Stored events are kept in one queue per priority. LV0 is the higher one.
         */
        public enum Priority {
            LV0, LV1
        }
    }
}
