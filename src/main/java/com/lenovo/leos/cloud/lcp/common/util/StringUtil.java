/*
 * Static helpers that test text for blankness.
 */
package com.lenovo.leos.cloud.lcp.common.util;

import android.text.TextUtils;

public final class StringUtil {
	private StringUtil() {
	}

	/**
	 * Null, empty, or only Unicode space separators counts as blank; isSpaceChar does not match
	 * tabs or line breaks.
	 */
	public static boolean isBlank(CharSequence charSequence) {
		if (!TextUtils.isEmpty(charSequence)) {
			int length = charSequence.length();
			for (int index = 0; index < length; index++) {
				if (!Character.isSpaceChar(charSequence.charAt(index))) {
					return false;
				}
			}
			return true;
		} else {
			return true;
		}
	}

	public static boolean isNotBlank(CharSequence s) {
	  return !isBlank(s);
	}
}
