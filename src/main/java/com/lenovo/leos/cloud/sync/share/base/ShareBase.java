/*
 * Base for share targets that send plain text through ACTION_SEND to one chosen app. Subclasses
 * register package-name filters, usually in their constructors. getShareTargets queries the
 * activities that accept text/plain sends, keeps those whose package equals a filter and records
 * each match in relation under that filter. executeShare runs the subclass's preShare and then its
 * doShare, logging any exception instead of throwing it.
 */
package com.lenovo.leos.cloud.sync.share.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ShareBase {

    /**
     * Compared against the installed app's reported API support to decide whether timeline sharing
     * is available.
     */
    public static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    public static final String SHARE_SUBJECT = "安全备份分享";

    /**
     * Package names that are matched exactly against the package of each resolved activity.
     */
    public static final String SMS_INTENT = "com.android.mms";
    public static final String SINA_WEIBO_INTENT = "com.sina.weibo";
    public static final String WEIXIN_INTENT = "com.tencent.mm";
    public static final String QZONE_INTENT = "com.qzone";

    public static final String SHARE_URL = "http://t.cn/zlgbPjS";
    public static final String SHARE_CONTENT_URL = "http://t.cn/zls0jkO";

    /**
     * Created lazily by addFilter; getShareTargets and executeFilter read it directly, so
     * addFilter must be called before either of them.
     */
    private List<String> filterList;
    private List<View> viewList;
    /**
     * Read by executeFilter by position, so entry i pairs with filter i.
     */
    private List<Object> shareIntentList;

    // 左侧是过滤，右侧是实际的分享目标
    public Map<String, ResolveInfo> relation = new HashMap<String, ResolveInfo>();

    public Context context;

    public ShareBase(Context context) {
        this.context = context;
    }

    public void addFilter(String filter) {
        if (filterList == null) {
            filterList = new ArrayList<String>();
        }
        filterList.add(filter);
    }

    public void addView(View view) {
        if (viewList == null) {
            viewList = new ArrayList<View>();
        }
        viewList.add(view);
    }

    public void addShareIntentList(Intent intent) {
        if (shareIntentList == null) {
            shareIntentList = new ArrayList<Object>();
        }
        shareIntentList.add(intent);
    }

    public void delFilter(String filter) {
        if (filterList != null && filterList.contains(filter)) {
            filterList.remove(filter);
        }
    }

    public void executeFilter() {
        // The intent at position i gets the component matched for filter i; filters with no match
        // leave their intent unchanged.
        for (int i = 0; i < filterList.size(); ++i) {
            ResolveInfo info = relation.get(filterList.get(i));
            if (info != null) {
                ((Intent) shareIntentList.get(i)).setComponent(new ComponentName(
                        info.activityInfo.packageName, info.activityInfo.name));
            }
        }
    }

    public void executeShare() {
        try {
            // If preShare throws, doShare is skipped and the exception is only logged.
            preShare();
            doShare();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    public List<ResolveInfo> getShareTargets() {
        Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");

        PackageManager pMgr = context.getPackageManager();
        // MATCH_DEFAULT_ONLY limits the results to activities that declare CATEGORY_DEFAULT.
        List<ResolveInfo> lri = pMgr.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        List<ResolveInfo> result = new ArrayList<ResolveInfo>();
        for (ResolveInfo ri : lri) {
            // If two activities from one filtered package match, both are added to result, but
            // relation keeps only the later one.
            for (int i = 0; i < filterList.size(); ++i) {
                if (filterList.get(i).equals(ri.activityInfo.applicationInfo.packageName)) {
                    relation.put(filterList.get(i), ri);
                    result.add(ri);
                }
            }
        }
        return result;
    }

    public abstract void preShare();

    public abstract void doShare();
}
