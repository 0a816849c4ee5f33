// A stand-in for the Xiaomi push SDK, written for this project (the SDK is not served by any registry): no push service runs.
package com.xiaomi.mipush.sdk;

/**
 * A pushed message: its content (the app sends JSON). None is ever made here.
 */
public class MiPushMessage {
	private String content;

	public String getContent() {
		return content;
	}
}
