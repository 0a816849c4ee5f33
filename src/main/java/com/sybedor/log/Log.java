/*
 * Static logging facade: each call goes to Android logcat and is also queued to LogCtrl, which
 * decides whether to persist it. Every level helper funnels into the four-argument println, so
 * both destinations always receive the entry.
 */
package com.sybedor.log;

public final class Log {

	public static void v(String tag, String msg, Throwable tr) {
		println(android.util.Log.VERBOSE, tag, msg, tr);
	}

	public static void d(String tag, String msg) {
		println(android.util.Log.DEBUG, tag, msg, null);
	}

	public static void i(String tag, String msg) {
		println(android.util.Log.INFO, tag, msg, null);
	}

	public static void w(String tag, String msg) {
		println(android.util.Log.WARN, tag, msg, null);
	}

	public static void w(String tag, Throwable tr) {
		println(android.util.Log.WARN, tag, null, tr);
	}
	
	public static void w(String tag, String msg, Throwable tr) {
		println(android.util.Log.WARN, tag, msg, tr);
	}
	
	public static void e(String tag, String msg) {
		println(android.util.Log.ERROR, tag, msg, null);
	}
	
	public static void e(String tag, String msg, Throwable tr) {
		println(android.util.Log.ERROR, tag, msg, tr);
	}
	
	public static void println(int priority, String tag, String msg) {
		println(priority, tag, msg, null);
	}

	/**
	 * For logcat, a null message becomes empty and the stack trace is appended after a newline.
	 * LogCtrl instead gets the original message, which may be null, and the throwable separately,
	 * then formats them itself on its own thread.
	 */
	public static void println(int priority, String tag, String msg, Throwable tr) {
		String androidLog = msg;
		if(androidLog == null){
			androidLog = "";
		}
		if(tr != null){
			androidLog += "\n" + android.util.Log.getStackTraceString(tr);
		}
		android.util.Log.println(priority, tag, androidLog);
		
		LogCtrl.instance().write(new LogModel(priority, tag, msg, tr));
	}

	/**
	 * Only delegates to Android. println never consults it, so entries are emitted whatever the
	 * configured level.
	 */
	public static boolean isLoggable(String tag, int level) {
		return android.util.Log.isLoggable(tag, level);
	}
	
	/**
	 * Called by LogCtrl's upload step with the outcome flag and the name of the file handed over,
	 * or an empty name.
	 */
	public interface IUploadCallback{
		public void done(boolean upload, String name);
	}
	
	/**
	 * Plain holder passed as the Message payload to LogCtrl's log thread.
	 */
	static class LogModel{
		public int mPriority;
		public String mTag;
		public String mMessage;
		public Throwable mTr;
		public LogModel(int pty,String tag,String msg,Throwable tr){
			mPriority = pty;
			mTag = tag;
			mMessage = msg;
			mTr = tr;
		}
	}
}
