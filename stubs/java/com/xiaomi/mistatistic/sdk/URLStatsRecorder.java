// A stand-in for the Xiaomi statistics SDK, written for this project (the SDK is not served by any registry): calls are accepted, nothing is recorded or sent.
package com.xiaomi.mistatistic.sdk;

/**
 * Statistics of the app's HTTP requests: the call is accepted and does nothing.
 */
public class URLStatsRecorder {

	public static void enableAutoRecord() {
	}
}
