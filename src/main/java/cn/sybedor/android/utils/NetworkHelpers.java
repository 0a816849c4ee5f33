package cn.sybedor.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelpers {

	public static boolean isNetworkAvailable(Context context) {
		return isNetworkAvailable(context, true, true);
	}

	/**
	 * True when the active network is Wi-Fi, or any other kind with allowMobile, and is connected
	 * (with connected) or at least connecting. (context, false, true) asks whether the device is on
	 * Wi-Fi; (context, true, false) whether it has any network.
	 */
	public static boolean isNetworkAvailable(Context context, boolean allowMobile,
			boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !(connected ? info.isConnected() : info.isConnectedOrConnecting())) {
			return false;
		}
		return allowMobile || info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
