package cn.sybedor.android.util;

import android.content.Context;

import cn.sybedor.android.utils.NetworkHelpers;

public class NetworkUtil {

	public static boolean isNetworkAvailable(Context context) {
		return NetworkHelpers.isNetworkAvailable(context);
	}
}
