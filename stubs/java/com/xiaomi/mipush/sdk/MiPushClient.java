// A stand-in for the Xiaomi push SDK, written for this project (the SDK is not served by any registry): no push service runs.
package com.xiaomi.mipush.sdk;

import android.content.Context;

/**
 * The push client: calls are accepted and do nothing; no command result and no push ever comes.
 */
public class MiPushClient {
	public static final String COMMAND_REGISTER = "register";
	public static final String COMMAND_SET_ALIAS = "set-alias";
	public static final String COMMAND_UNSET_ALIAS = "unset-alias";
	public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
	public static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscribe-topic";
	public static final String COMMAND_SET_ACCEPT_TIME = "accept-time";

	public static void registerPush(Context context, String appId, String appKey) {
	}

	public static void subscribe(Context context, String topic, String category) {
	}

	public static void unsubscribe(Context context, String topic, String category) {
	}
}
