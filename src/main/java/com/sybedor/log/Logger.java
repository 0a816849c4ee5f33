/*
 * Forwards level-named logging calls to Log's short methods; the info call with a throwable
 * instead passes android.util.Log.INFO as the priority to Log.println.
 */
package com.sybedor.log;

/**
 * Level-named calls onto Log.
 */
public final class Logger {

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void info(String tag, String msg, Throwable tr) {
		Log.println(android.util.Log.INFO, tag, msg, tr);
	}

	public static void warn(String tag, String msg, Throwable tr) {
		Log.w(tag, msg, tr);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
