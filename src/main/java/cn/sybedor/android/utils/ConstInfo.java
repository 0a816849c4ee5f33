package cn.sybedor.android.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Values that describe this installation, for reports and the user agent.
 */
public class ConstInfo {

	public enum ConstKey {
		APP_VERSION, DEVICE_ID, CHANNEL, APP_PACKAGE
	}

	/**
	 * CHANNEL is the manifest meta-data "channel", null when there is none.
	 */
	public static String getValue(Context context, ConstKey key) {
		switch (key) {
			case APP_VERSION:
				return ContextUtils.getAppVersion(context);
			case DEVICE_ID:
				return Util.getDeviceId(context);
			case CHANNEL:
				try {
					ApplicationInfo info = context.getPackageManager().getApplicationInfo(
							context.getPackageName(), PackageManager.GET_META_DATA);
					return info.metaData == null ? null : info.metaData.getString("channel");
				} catch (PackageManager.NameNotFoundException e) {
					return null;
				}
			default:
				return context.getPackageName();
		}
	}
}
