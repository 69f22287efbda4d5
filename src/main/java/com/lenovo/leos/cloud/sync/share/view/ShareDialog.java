/*
 * Shows a dialog listing installed apps that can receive shared plain text, limited to Sina Weibo,
 * Qzone, Weixin and SMS packages. getShareInfoList queries the package manager through
 * getShareTargets, turns each matching activity into a ShareInfo with a module index, label and
 * icon, and sorts the entries by index. onCreate puts that list into a ListView through
 * ShareAppListAdapter. A tap tracks the action, opens ShareActivity with the entry's index, label
 * and package, and then dismisses the dialog.
 */
package com.lenovo.leos.cloud.sync.share.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.view.CustomDialog;
import com.lenovo.leos.cloud.sync.share.activity.ShareActivity;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareDialog extends CustomDialog {
	
	/**
	 * These module indexes are stored in ShareInfo.index, and they also set the list order, since
	 * entries are sorted ascending by this value.
	 */
	public static final int SHARE_SINA_INDEX = 1;
	public static final int SHARE_QZONE_INDEX = 2;
	public static final int SHARE_WEIXIN_INDEX = 3;
	public static final int SHARE_SMS_INDEX = 4;

	public ShareDialog(Context context) {
		super(context, false, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		View view = LayoutInflater.from(this.mContext).inflate(R.layout.lenovo_sync_share_list_dialog, null);
		ListView lv = (ListView) view.findViewById(R.id.lenovo_sync_share_list);
		
		final List<ShareInfo> data = getShareInfoList(this.mContext);
		final ShareAppListAdapter sca = new ShareAppListAdapter(this.mContext, data);
		lv.setAdapter(sca);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ShareInfo info = data.get(position);

				// Every case ends in the same ShareActivity launch through buildActivityIntent;
				// the cases differ only in the action name sent to ReaperUtil. Every entry built
				// by getShareInfoList carries one of these four indexes.
				switch (info.index) {
				// 新浪微博
				case SHARE_SINA_INDEX:
					ReaperUtil.trackUserAction("setShareWeibo", "setShare");
					shareSinaWeiboAction(info);
					break;
				// QQ空间
				case SHARE_QZONE_INDEX:
					ReaperUtil.trackUserAction("setShareQzone", "setShare");
					shareQQZoneAction(info);
					break;
				// 微信对话
				case SHARE_WEIXIN_INDEX:
					ReaperUtil.trackUserAction("setShareWeixin", "setShare");
					shareWeixinAction(info);
					break;
				// 短信
				case SHARE_SMS_INDEX:
					ReaperUtil.trackUserAction("setShareSms", "setShare");
					shareSMSAction(info);
					break;
				}

				dismiss();
			}});
		
		setView(view);
		
		super.onCreate(savedInstanceState);
	}

	protected void shareSMSAction(ShareInfo info) {
		Intent smsIntent = buildActivityIntent(info);
		getContext().startActivity(smsIntent);
	}

	protected void shareWeixinAction(ShareInfo info) {
		Intent wxIntent = buildActivityIntent(info);
		getContext().startActivity(wxIntent);
	}

	protected void shareQQZoneAction(ShareInfo info) {
		Intent qqIntent = buildActivityIntent(info);
		getContext().startActivity(qqIntent);
	}

	protected void shareSinaWeiboAction(ShareInfo info) {
		Intent sinaIntent = buildActivityIntent(info);
		getContext().startActivity(sinaIntent);
	}

	/**
	 * ShareActivity receives the module index, label and package name under these three keys; the
	 * activity name stored in ShareInfo is not passed.
	 */
	protected Intent buildActivityIntent(ShareInfo info) {
		Intent smsIntent = new Intent(getContext(), ShareActivity.class);
		smsIntent.putExtra("share_mod_index", info.index);
		smsIntent.putExtra("share_mod_label", info.label);
		smsIntent.putExtra("share_package_name", info.packageName);
		return smsIntent;
	}
	
	/**
	 * Asks the package manager for every activity that accepts ACTION_SEND with the DEFAULT
	 * category and text/plain type.
	 */
	public static List<ResolveInfo> getShareTargets(Context packageCtx) {
		Intent intent = new Intent(Intent.ACTION_SEND, null);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("text/plain");
		PackageManager pm = packageCtx.getPackageManager();
		return pm.queryIntentActivities(intent, 0);
	}
	
	public static List<ShareInfo> getShareInfoList(Context packageCtx){
		List<ShareInfo> data = new ArrayList<ShareInfo>();
		ShareInfo info = null;
		List<ResolveInfo> resolves = getShareTargets(packageCtx);
		for (ResolveInfo r : resolves) {
			// Entries without activity info or a package name cannot be matched by package, so
			// they are skipped.
			if (r.activityInfo == null || r.activityInfo.packageName == null) {
				continue;
			}
			// info is reset for each activity so that an unmatched one is not added with the
			// previous entry. The checks below are separate ifs, not else-if, so a package name
			// that contains more than one substring keeps the last match. For example, a name
			// containing both "sina" and "android.mms" becomes an SMS entry. Each matching
			// activity adds its own entry, so an app with two send activities appears twice.
			info = null;
			// 新浪微博
			if (r.activityInfo.packageName.indexOf("sina") != -1) {
				info = buildBaseShareInfo(r, packageCtx);
				info.index = SHARE_SINA_INDEX;
				info.label = getStringResource(packageCtx, R.string.share_label_sina);
			}
			// QQ空间
			if (r.activityInfo.packageName.indexOf("com.qzone") != -1) {
				info = buildBaseShareInfo(r, packageCtx);
				info.index = SHARE_QZONE_INDEX;
				info.label = getStringResource(packageCtx, R.string.share_label_qqzone);
			}
			// 微信
			if (r.activityInfo.packageName.indexOf("tencent.mm") != -1) {
				info = buildBaseShareInfo(r, packageCtx);
				info.index = SHARE_WEIXIN_INDEX;
				info.label = getStringResource(packageCtx, R.string.share_label_weixin);
			}
			// 短信
			if (r.activityInfo.packageName.indexOf("android.mms") != -1
					|| r.activityInfo.packageName.indexOf("com.lenovo.ideafriend") != -1) {
				info = buildBaseShareInfo(r, packageCtx);
				info.index = SHARE_SMS_INDEX;
				info.label = getStringResource(packageCtx, R.string.share_label_sms);
			}
			// 不为空则表示是需要的分享类型
			if (null != info) {
				data.add(info);
			}
		}
		// Collections.sort is stable, so entries with an equal index keep the package manager's
		// order.
		Collections.sort(data, new ShareInfo.ShareInfoComparator());
		return data;
	}
	
	public static String getStringResource(Context packageCtx, int id) {
		return packageCtx.getResources().getString(id);
	}

	public static ShareInfo buildBaseShareInfo(ResolveInfo r, Context packageCtx) {
		ShareInfo info = new ShareInfo();
		info.activityName = r.activityInfo.name;
		info.packageName = r.activityInfo.packageName;
		info.iconDrable = getSharedDrable(packageCtx, r.activityInfo);
		return info;
	}

	/**
	 * Loads the target app's own icon by building a context for its package. If that package can
	 * no longer be found, the bundled raw resource is used instead, so the row still has an icon.
	 */
	public static Drawable getSharedDrable(Context packageCtx, ActivityInfo ai) {
		Drawable d = null;
		try {
			Context context = packageCtx.createPackageContext(ai.packageName,
					Context.CONTEXT_IGNORE_SECURITY);
			d = context.getResources().getDrawable(ai.getIconResource());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			d = packageCtx.getResources().getDrawable(
					R.raw.nb);
		}
		return d;
	}

}
