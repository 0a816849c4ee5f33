/*
 * A static logging facade. Each message goes to the Android system log first and is then forwarded
 * to one optional process-wide handler. Reports bypass the system log and go only to that handler,
 * so they are dropped while no handler is set.
 */
package cn.sybedor.android.log;

public final class Log {
	public static interface ILogHandler {
		public void log(int level, String tag, String msg, Throwable t);

		public void report(AbsReport report);
	}
	
	public static interface IUploadCallback {
		public void done(boolean success, String file);
	}

	/**
	 * Volatile so a handler set on one thread is seen by loggers on others. Callers copy it to a
	 * local so a concurrent reset to null cannot strike between the check and the call.
	 */
	private static volatile ILogHandler sHandler;

	// for v log
	public static int v(String tag, String msg) {
		return println(android.util.Log.VERBOSE, tag, msg, null);
	}

	// for i log
	public static int i(String tag, String msg) {
		return println(android.util.Log.INFO, tag, msg, null);
	}

	// for w log
	public static int w(String tag, String msg) {
		return println(android.util.Log.WARN, tag, msg, null);
	}

	public static int w(String tag, Throwable t) {
		return println(android.util.Log.WARN, tag, null, t);
	}

	public static int w(String tag, String msg, Throwable t) {
		return println(android.util.Log.WARN, tag, msg, t);
	}

	// for e log
	public static int e(String tag, String msg, Throwable t) {
		return println(android.util.Log.ERROR, tag, msg, t);
	}

	public static String getStackTraceString(Throwable tr) {
		return android.util.Log.getStackTraceString(tr);
	}

	public static void report(AbsReport report) {
		ILogHandler handler = sHandler;
		if (handler != null) {
			handler.report(report);
		}
	}

	private static int println(int priority, String tag, String msg,
			Throwable tr) {
		String message = msg == null? "" : msg;
		if (tr != null) {
			message += '\n';
			// Only the system log gets the stack trace folded into the text; the handler receives
			// the raw msg, which may be null, and the throwable separately.
			message += android.util.Log.getStackTraceString(tr);
		}
		int ret = android.util.Log.println(priority, tag, message);

		ILogHandler handler = sHandler;
		if (handler != null) {
			handler.log(priority, tag, msg, tr);
		}

		return ret;
	}

	public static void setLogHandler(ILogHandler handler) {
		sHandler = handler;
	}
}
