/*
 * Sends text to the app whose package is QZONE_INTENT. The constructors register that package as
 * the only filter. preShare resolves it and builds an explicit ACTION_SEND intent for the matching
 * activity, and doShare starts that intent. Callers go through ShareBase.executeShare so that the
 * two steps run in order.
 */
package com.lenovo.leos.cloud.sync.share.qzone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.lenovo.leos.cloud.sync.share.base.ShareBase;
import com.lenovo.lps.cloud.sync.row.R;

public class QzoneShare extends ShareBase {

    private Intent intent;
    private String body;

    public QzoneShare(Context context) {
        super(context);
        super.addFilter(ShareBase.QZONE_INTENT);
    }

    public QzoneShare(Context context, String body) {
        super(context);
        super.addFilter(ShareBase.QZONE_INTENT);
        this.body = body;
    }

    @Override
    public void preShare() {
        // Called only to fill relation; the returned list is not used.
        getShareTargets();

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_dft_title));

        // A null or empty body falls back to the default share content.
        if (body == null || "".equals(body)) {
            body = context.getString(R.string.share_dft_content);
        }

        intent.putExtra(Intent.EXTRA_TEXT, body);
        // NEW_TASK is needed because the intent is started from a Context, which ShareActivity
        // passes as the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ResolveInfo info = relation.get(ShareBase.QZONE_INTENT);
        // An explicit component sends the intent straight to the matched activity with no chooser.
        intent.setComponent(new ComponentName(info.activityInfo.packageName,
                info.activityInfo.name));
    }

    @Override
    public void doShare() {
        context.startActivity(intent);
    }
}
