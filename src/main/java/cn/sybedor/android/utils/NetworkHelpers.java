package cn.sybedor.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelpers {

	public static boolean isNetworkAvailable(Context context) {
		return isNetworkAvailable(context, true, true);
	}

	/**
	 * True when the active network is connected and is Wi-Fi, or any other kind with allowMobile:
	 * (context, false, ...) asks whether the device is on Wi-Fi. The last argument does not change
	 * the answer: callers pass either value both to ask for any network (TransAdapter,
	 * ImageViewActivity) and to ask for Wi-Fi (TransportFragment.checkRunIn3g).
	 */
	public static boolean isNetworkAvailable(Context context, boolean allowMobile,
			boolean flag) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return false;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI || allowMobile;
	}
}
