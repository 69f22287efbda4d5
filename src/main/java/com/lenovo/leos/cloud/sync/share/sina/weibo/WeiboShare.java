/*
 * Sends text to the app whose package is SINA_WEIBO_INTENT, with that package as the only
 * registered filter. preShare looks up the package's send activity and builds an explicit
 * ACTION_SEND intent carrying the subject and body. doShare launches that intent.
 * ShareBase.executeShare runs the two steps in order and logs any exception.
 */
package com.lenovo.leos.cloud.sync.share.sina.weibo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.lenovo.leos.cloud.sync.share.base.ShareBase;
import com.lenovo.lps.cloud.sync.row.R;

public class WeiboShare extends ShareBase {

    private Intent intent;
    private String body;

    public WeiboShare(Context context) {
        super(context);
        super.addFilter(ShareBase.SINA_WEIBO_INTENT);
    }

    public WeiboShare(Context context, String body) {
        super(context);
        super.addFilter(ShareBase.SINA_WEIBO_INTENT);
        this.body = body;
    }

    @Override
    public void preShare() {
        // Fills relation with the activity found for the filter; the returned list is ignored.
        getShareTargets();

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_dft_title));

        // When no text was given, the default share content is sent instead.
        if (body == null || "".equals(body)) {
            body = context.getString(R.string.share_dft_content);
        }

        intent.putExtra(Intent.EXTRA_TEXT, body);
        // The flag lets startActivity work from a non-activity context such as the application
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ResolveInfo info = relation.get(ShareBase.SINA_WEIBO_INTENT);
        // Naming the exact component makes the system skip the app chooser.
        intent.setComponent(new ComponentName(info.activityInfo.packageName,
                info.activityInfo.name));
    }

    @Override
    public void doShare() {
        context.startActivity(intent);
    }
}
