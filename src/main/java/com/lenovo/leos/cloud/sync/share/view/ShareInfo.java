/*
 * Holds one shareable app entry for the share list, plus a comparator that orders entries by
 * module index.
 */
package com.lenovo.leos.cloud.sync.share.view;

import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.util.Comparator;

public class ShareInfo {
	// 图标
	public Drawable iconDrable;
	// 活动名称
	public String activityName;
	// 包名
	public String packageName;
	// 文字
	public String label;
	// 分享模块序号
	public int index;

	/**
	 * Nulls sort last; otherwise entries sort ascending by index. For example, SMS (4) minus Sina
	 * (1) is 3, so SMS comes after Sina.
	 */
	public static class ShareInfoComparator implements Comparator<ShareInfo>,
			Serializable {

		private static final long serialVersionUID = 2990706566911661774L;

		@Override
		public int compare(ShareInfo s1, ShareInfo s2) {
			if (s1 == null && s2 == null) {
				return 0;
			}
			if (s2 == null) {
				return -1;
			}
			if (s1 == null) {
				return 1;
			}
			if (s1.equals(s2)) {
				return 0;
			}
			return s1.index - s2.index;
		}
	}
}
