// A stand-in for the Xiaomi statistics SDK, written for this project (the SDK is not served by any registry): calls are accepted, nothing is recorded or sent.
package com.xiaomi.mistatistic.sdk;

import android.content.Context;

/**
 * Usage statistics: every call is accepted and does nothing.
 */
public class MiStatInterface {

	public static void initialize(Context context, String appId, String appKey, String channel) {
	}

	public static void setUploadPolicy(int policy, int interval) {
	}

	public static void enableLog() {
	}

	public static void enableExceptionCatcher(boolean enable) {
	}

	/** No statistics service, so no device id: an empty one. */
	public static String getDeviceID(Context context) {
		return "";
	}

	public static void recordPageStart(Context context, String pageName) {
	}

	public static void recordPageEnd() {
	}
}
