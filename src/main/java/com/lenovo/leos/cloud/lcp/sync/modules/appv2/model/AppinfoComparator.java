/*
 * Orders apps so those in progress come first; two in progress, or two idle, compare equal.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

import java.util.Comparator;

public class AppinfoComparator implements Comparator<AppInfo> {

    @Override
    public int compare(AppInfo appInfoLeft, AppInfo appInfoRight) {
        return (appInfoLeft.isProgressing() && appInfoRight.isProgressing()) ? 0 : (appInfoLeft.isProgressing() ? -1 : (appInfoRight.isProgressing() ? 1 : 0));
    }

}
