/*
 * Sets up the application process. When the base context is attached, it initializes ContextUtils
 * and records whether this process's name equals the package name. In onCreate it installs a crash
 * handler and routes Log output through LogCtrl. On an uncaught exception the handler logs it,
 * appends a trace to a crash file when DEBUG is set, and sends an ErrorReport. It then calls the
 * onMeetUncaughtException hook and finally passes the exception to the handler that was the
 * default before it.
 */
package cn.ixdetor.android.app;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import cn.sybedor.android.log.ErrorReport;
import cn.sybedor.android.log.Log;
import cn.sybedor.android.log.LogCtrl;
import cn.sybedor.android.utils.ContextUtils;
import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.android.utils.SystemProperties;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Date;
import java.util.List;

public class KscApplication extends Application {
	private static boolean DEBUG = true;
	/**
	 * The crash file path comes from the system property ksc.app.log.crash, or else defaults to
	 * ksc_crash.log in the root of external storage.
	 */
	private static String CRASH_LOG = SystemProperties.get("ksc.app.log.crash", 
			Environment.getExternalStorageDirectory() + "/ksc_crash.log" );
	
	/**
	 * True only when this process's name equals the package name; it stays false if this pid is
	 * not found among the running processes.
	 */
	private boolean mRunInUIProcess;
	public KscApplication() {
		super();
		mRunInUIProcess = false;
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		ContextUtils.init(this);
	
		checkRunningProcess();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		setUncaughtExceptionHandler();
		Log.setLogHandler(LogCtrl.instance(this));
	}	
	
	@Override
	public Object getSystemService(String name) {
		return super.getSystemService(name);
	}
	
	/**
	 * 检查当前的程序是不是在主进程
	 */
	private void checkRunningProcess() {
		ActivityManager activityManager = (ActivityManager) getSystemService(
				Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> infos = activityManager
				.getRunningAppProcesses();

		int pid = android.os.Process.myPid();
		RunningAppProcessInfo myInfo = null;
		for (RunningAppProcessInfo info : infos) {
			if (info.pid == pid) {
				myInfo = info;
				break;
			}
		}

		// When the current pid is missing from the list, nothing is logged and mRunInUIProcess
		// keeps its false value from the constructor.
		if (myInfo != null) {
			mRunInUIProcess = TextUtils.equals(myInfo.processName,
					getPackageName());
			Log.v("KscApplication", "Process: " + myInfo.processName + " started");
		}
	}
	
	/**
	 * 设置异常捕获，用于保存崩溃时的堆栈信息
	 */
	private void setUncaughtExceptionHandler() {
		UncaughtExceptionHandler defHandler = 
				Thread.getDefaultUncaughtExceptionHandler();
		
		// An earlier KscUncaughtExceptionHandler is not kept for chaining, so one crash is logged
		// and reported once, not once per installed handler.
		if (defHandler instanceof KscUncaughtExceptionHandler)
			defHandler = null;
		
		KscUncaughtExceptionHandler newHandler = 
				new KscUncaughtExceptionHandler(defHandler);
		
		Thread.setDefaultUncaughtExceptionHandler( newHandler );
		// The new handler is also set on the current thread, so a crash on this thread reaches it
		// directly.
		Thread.currentThread().setUncaughtExceptionHandler(newHandler);
	}
	
	private class KscUncaughtExceptionHandler implements UncaughtExceptionHandler {
		private final UncaughtExceptionHandler defHandler;
		
		public KscUncaughtExceptionHandler (UncaughtExceptionHandler handler ) {
			defHandler = handler;
		}
		
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			Log.e("UncaughtException-" + thread.getName(), 
					ex.getMessage(), ex);
			//异常描述信息
			if (DEBUG) {
				PrintStream printer = null;
				try {
					// The file is opened in append mode, so traces from earlier crashes are kept
					// and each crash adds a dated block.
					FileOutputStream fout = new FileOutputStream(CRASH_LOG, true);
					printer = new PrintStream(fout, false);
					printer.print("#====== ");
					printer.print(new Date().toGMTString());
					printer.println(" ======");
					printer.print("UncaughtException:");
					if (thread != null) {
						printer.print(thread.getName());
						printer.print("(" + thread.getId() + ")");
					}
					printer.println();
					if (ex != null) {
						ex.printStackTrace(printer);
						Throwable e = ex.getCause();
						if (e != null) {
							printer.println("Case trace:");
							e.printStackTrace(printer);
						}
					}
				} catch (Throwable e) {
				} finally {
					try {
						if (printer != null)
							printer.close();
					} catch (Throwable e) {}
				}

				FileUtils.setPermissions(CRASH_LOG, 0775, 0, 0);
			}

			ErrorReport r = new ErrorReport(KscApplication.this.getApplicationContext(), "", "", "detail",
                    Log.getStackTraceString(ex));

            Log.report(r);

			// The subclass hook runs after the report is sent and before the previous default
			// handler receives the exception.
			KscApplication.this.onMeetUncaughtException(thread, ex);
			if (defHandler != null) {
				defHandler.uncaughtException(thread, ex);
			}
		}
	}
	
	/**
	 * Empty by default; subclasses override it to act on a crash.
	 */
	protected void onMeetUncaughtException(Thread thread, Throwable ex) {}
}
