/*
 * Assembles a user-agent string from three values kept in ConstInfo: the device id, an optional
 * channel and the app version.
 */
package cn.ixdetor.android.utils;

import android.content.Context;
import android.text.TextUtils;

import cn.sybedor.android.utils.ConstInfo;
import cn.sybedor.android.utils.ConstInfo.ConstKey;

public class UriUtility {

	/**
	 * The same form as EkpSybedorAPI.getUserAgent:
	 * "kingsoft-ecloud-android;<deviceId>[_<channel>];<version>".
	 */
	public static String getUserAgent(Context context) {
		StringBuilder builder = new StringBuilder("kingsoft-ecloud-android;");
		builder.append(ConstInfo.getValue(context, ConstKey.DEVICE_ID));
		String channel = ConstInfo.getValue(context, ConstKey.CHANNEL);
		// A null or empty channel drops the underscore too, giving just the prefix, device id and
		// version.
		if (!TextUtils.isEmpty(channel)) {
			builder.append("_").append(channel);
		}
		builder.append(";").append(ConstInfo.getValue(context, ConstKey.APP_VERSION));
		return builder.toString();
	}
}
