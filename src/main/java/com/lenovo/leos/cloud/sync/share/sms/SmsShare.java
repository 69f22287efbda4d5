/*
 * Sends share text through an SMS app by building an explicit ACTION_SEND text/plain intent. Both
 * constructors register the system messaging package and a Lenovo messaging package as filters on
 * the base class. preShare calls getShareTargets, then looks up the inherited relation map by
 * package name, trying the system package first. doShare only starts the intent that preShare
 * built, so preShare must run first.
 */
package com.lenovo.leos.cloud.sync.share.sms;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.lenovo.leos.cloud.sync.share.base.ShareBase;
import com.lenovo.lps.cloud.sync.row.R;

public class SmsShare extends ShareBase {

	private static final String LENOVO_SMS_INTENT = "com.lenovo.ideafriend";

	private String body;

	private Intent intent;

	public SmsShare(Context context) {
		super(context);
		// 添加过滤
		super.addFilter("com.android.mms");
		super.addFilter(LENOVO_SMS_INTENT);
	}

	public SmsShare(Context context,String body) {
		super(context);

		// 添加过滤
		super.addFilter("com.android.mms");
		super.addFilter(LENOVO_SMS_INTENT);

		this.body = body;
	}

	@Override
	public void preShare() {
		getShareTargets();

		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_dft_title));
		// Null and empty bodies both fall back to the default share content string, which then
		// stays in the field for later calls.
		if (this.body == null || "".equals(body)) {
			this.body = context.getString(R.string.share_dft_content);
		}
		intent.putExtra(Intent.EXTRA_TEXT, this.body);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 取得系统短信的intent，没有则取联想短信的intent
		ResolveInfo r = relation.get("com.android.mms");
		if (r == null) {
			r = relation.get(LENOVO_SMS_INTENT);
		}
		intent.setComponent(new ComponentName(
				r.activityInfo.packageName, r.activityInfo.name));
	}

	@Override
	public void doShare() {
		context.startActivity(intent);
	}

}
