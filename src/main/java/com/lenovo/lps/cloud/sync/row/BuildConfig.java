package com.lenovo.lps.cloud.sync.row;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
