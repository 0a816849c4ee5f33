// A stand-in for the Xiaomi push SDK, written for this project (the SDK is not served by any registry): no push service runs.
package com.xiaomi.mipush.sdk;

/**
 * Result codes of push commands.
 */
public class ErrorCode {
	public static final long SUCCESS = 0;
}
