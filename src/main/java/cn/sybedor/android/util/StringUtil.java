package cn.sybedor.android.util;

import android.text.TextUtils;

public class StringUtil {

	public static boolean isNotEmpty(String s) {
		return !TextUtils.isEmpty(s);
	}
}
