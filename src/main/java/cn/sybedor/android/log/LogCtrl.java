/*
 * A singleton log handler that pushes every log, report and upload request onto one
 * lowest-priority background thread, so all file work runs in sequence. Entries at WARN or above,
 * or from whitelisted tags, are appended to a ".log" file that is cut back to its newest half once
 * it passes mMaxSize. Reports go out as UDP datagrams when a network is available and are also
 * written locally. An upload renames the file with the account and time, posts it over HTTP, and
 * then deletes it on success or renames it back on failure.
 */
package cn.sybedor.android.log;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import cn.sybedor.android.log.Log.ILogHandler;
import cn.sybedor.android.log.Log.IUploadCallback;
import cn.sybedor.android.utils.ContextUtils;
import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.android.utils.HttpUtil;
import cn.sybedor.android.utils.NetworkHelpers;
import cn.sybedor.android.utils.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

public class LogCtrl implements ILogHandler {
	
	/**
	 * SimpleDateFormat is not thread-safe; within this class it is used only by code running on
	 * the log thread.
	 */
	public static final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd_HHmmss");

	private static volatile LogCtrl sInstance;

	/**
	 * Double-checked locking: the context from the first call is kept, and contexts passed later
	 * are ignored.
	 */
	public static LogCtrl instance(Context context) {
		if (sInstance == null) {
			synchronized (LogCtrl.class) {
				if (sInstance == null) {
					sInstance = new LogCtrl(context);
				}
			}
		}
		return sInstance;
	}

	private final Context mContext;
	private final Handler mHanlder;
	private File mLog;
	private Writer mWriter;
	private FileChannel mChannel;
	/**
	 * 1 MiB = 1048576 bytes; trimming keeps roughly the newest 524288.
	 */
	private long mMaxSize = 1 * 1024 * 1024;

	/**
	 * Tags allowed into the file below WARN. Only "LogCtrl" is added here, which lets this class's
	 * own INFO report lines reach the file.
	 */
	private final HashSet<String> LOG_WRITE_TAGS = new HashSet<String>();
	private String mAccount = "";

	private LogCtrl(Context context) {
		mContext = context;
		LOG_WRITE_TAGS.add("LogCtrl");
		HandlerThread thread = new HandlerThread("log_thread",
				Process.THREAD_PRIORITY_LOWEST);
		thread.setDaemon(true);
		thread.start();
		mHanlder = new ActionHandler(thread.getLooper());
	
		String format = "Start record log on %s version %d.";
		// This first entry is queued through the handler like any other log call.
		log(android.util.Log.WARN, "LogCtrl", String.format(format,
				mContext.getPackageName(), ContextUtils.getAppVersionCode(mContext)),
				null);
	}

	@Override
	public void log(int level, String tag, String msg, Throwable t) {
		// LogModel captures the time now, so file timestamps show when a call was made, not when
		// the background thread wrote it.
		final LogModel logModel = new LogModel(level, tag, msg, t);
		mHanlder.obtainMessage(ACTION_LOG, logModel).sendToTarget();
	}

	@Override
	public void report(AbsReport report) {
		mHanlder.obtainMessage(ACTION_REPORT, report).sendToTarget();
	}
	


	private void doWrite(LogModel log) throws Exception {
		if (mContext == null) {
			return;
		}
		
		// Example: INFO from "Net" is dropped, INFO from "LogCtrl" is kept, and WARN from any tag
		// is kept.
		if (log.priority < android.util.Log.WARN && !LOG_WRITE_TAGS.contains(log.tag)) {
			return;
		}
		
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			return;
		}

		startWriter();
		// Holds an exclusive file lock during the write, so other processes appending to the same
		// file cannot interleave with it.
		FileLock locker = mChannel.lock();
		try {
			if (mWriter != null) {
				mWriter.write(String.valueOf(log));
				mWriter.append("\r\n");
				// Flushed per entry, so a crash loses at most the entry being written.
				mWriter.flush();
			}
		} finally {
			locker.release();
		}
	}

	private static final String DOMAIN_REPORT = "report.example";
	private static final int PORT_REPORT = 8080;
	private void doReport(AbsReport report) throws Exception {
		if (mContext == null 
				|| report == null) {
			return;
		}
		
		String log = "";
		// Send-and-forget: no reply is read, and nothing is sent while offline.
		boolean isNetWorkAvailale = NetworkHelpers.isNetworkAvailable(mContext);
		if (isNetWorkAvailale) {
			// A report built with its own account keeps it.
			if (TextUtils.isEmpty(report.getAccount())) {
				report.setAccount(mAccount);
			}
			log = report.getSendStr(mContext, false);
			DatagramSocket client = new DatagramSocket();
			try {
				InetAddress address = InetAddress.getByName(DOMAIN_REPORT);
				byte[] sendBuf = log.getBytes("UTF-8");
				DatagramPacket sendPacket = new DatagramPacket(sendBuf, sendBuf.length, address, PORT_REPORT);
				client.send(sendPacket);
			} finally {
				client.close();
			}
		}
		
		//无论网络是否正常，都需要记录运营日志，除了批量的传输速度日志
		if (!TextUtils.equals(report.type, "transSpeed")) {
			// When offline, log is still "", so the file entry carries only the time, level and
			// tag.
			doWrite(new LogModel(android.util.Log.INFO, "LogCtrl", log, null));
		}
	}

	private void doUpload(IUploadCallback callback) throws Exception {
		if (mContext == null) {
			callback.done(false, "");
			return;
		}

		if (mLog == null 
				|| !mLog.exists()
				|| mLog.length() <= 0) {
			// An absent or empty log counts as success, with an empty file name.
			callback.done(true, "");
			return;
		} 

		stopWriter();
		// The writer is closed before trimming, because the trim rewrites the file. The upload
		// then carries at most about mMaxSize/2 of the newest lines.
		doHalfClean();

		String format = "%s_%s.log";
		String name = String.format(format, mAccount, FORMATTER.format(new Date()));
		File log = new File(mLog.getParent(), name);
		// After the rename no ".log" exists, so the next write makes startWriter create a fresh
		// one.
		mLog.renameTo(log);
		try {
			String url = "http://upload.example:8080/klive/checkup.do?type=android";
			String fileKey = "Filedata";
			HttpUtil.upload(url, fileKey, log);
			callback.done(true, log.getName());
			log.delete();
		} catch (Exception e) {
			callback.done(false, log.getName());
			// Writes run on this same thread, so no new ".log" has appeared yet and the rename
			// back can restore the file.
			log.renameTo(mLog);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			stopWriter();
		} catch(Exception e) {
			android.util.Log.e("LogCtrl", "LogCtrl finalize meet exception", e);
		} finally {
			super.finalize();
		}
	}

	/**
	 * Closing the writer also closes the stream under it and its channel. Clearing both makes
	 * startWriter reopen the file in append mode.
	 */
	private void stopWriter() throws Exception {
		if (mWriter != null) {
			mWriter.close();
			mWriter = null;
			mChannel = null;
		}
	}

	/**
	 * Order matters: create the file if it is missing, trim it if it is over mMaxSize, and only
	 * then open the append writer. Trimming needs the old writer closed first.
	 */
	private void startWriter() throws Exception {
		if (mLog == null || !mLog.exists()) {
			stopWriter();
			doCreateLog();
		} else if (mLog.length() > mMaxSize){
			stopWriter();
			doHalfClean();
		} 
		
		if (mWriter == null) {
			FileOutputStream os = new FileOutputStream(mLog, true);
			mChannel = os.getChannel();
			mWriter = new OutputStreamWriter(os);
		}
	}

	private void doHalfClean() throws Exception {
		
		// Example: a 1200000-byte file gives skip = 1200000 - 524288 = 675712. Files at or below
		// half the maximum are left alone.
		long skip = mLog.length() - mMaxSize / 2;
		if (skip <= 0) {
			return;
		}
		
		// The whole log is copied aside first so it can be restored if the rewrite fails.
		String bak = Util.copyFile(mLog.getAbsolutePath(), mLog.getParent());
		File bakFile = new File(bak);
		BufferedReader reader = null;
		BufferedWriter writer = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(bakFile)));
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mLog, false)));
			// skip counts characters, which matches bytes only for single-byte text.
			reader.skip(skip);
			// drop the partial line left after skipping
			reader.readLine();
			String s = null;
			while(true) {
				s = reader.readLine();
				if (s == null) {
					break;
				}
				writer.write(s);
				writer.write("\r\n");
			}
			// Closed inside the try so that a failed final write reaches the catch and restores
			// the backup.
			writer.close();
		} catch (Exception e) {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ignore) {}
			}
			
			// restore the original log from the backup
			if (bakFile.exists()) {
				// The backup replaces the log only if the half-written log could be deleted; the
				// exception is rethrown either way.
				if (mLog.delete()) {
					bakFile.renameTo(mLog);
				} 
			}
			throw e;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception ignore) {}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ignore) {}
			}
		}
		// The backup is removed only after a successful rewrite.
		bakFile.delete();
	}

	private void doCreateLog() throws Exception {
		String state = Environment.getExternalStorageState();
		boolean hasExternal = Environment.MEDIA_MOUNTED.equals(state);
		// Storage is chosen by the external media state at creation time; the file is the fixed
		// name ".log" in a "log" subfolder.
		File cacheDir = FileUtils.getCacheDir(mContext, hasExternal);
		File fileDir = new File(cacheDir, "log");
		fileDir.mkdirs();
		mLog = new File(fileDir, ".log");
		if (!mLog.exists()) {
			mLog.createNewFile();
		}

	}


	private static class LogModel {
		public final long time = System.currentTimeMillis();
		public final int priority;
		public final String tag;
		public final String msg;
		public final Throwable t;

		public LogModel(int priority, String tag, String msg, Throwable t) {
			this.priority = priority;
			this.tag = tag;
			this.msg = msg;
			this.t = t;
		}

		@Override
		public String toString() {
			// Format is time, level letter, tag and message, each followed by a tab, with any
			// stack trace after a CRLF.
			StringBuffer buf = new StringBuffer();
			buf.append(FORMATTER.format(new Date(time))).append("\t");
			buf.append(getLevelChar(priority)).append("\t"); 
			buf.append(tag).append("\t");

			if (msg != null) {
				buf.append(msg).append("\t");
			}

			if (t != null) {
				buf.append("\r\n").append(android.util.Log.getStackTraceString(t));
			}
			return buf.toString();
		}
	}

	/**
	 * Levels not listed, such as ASSERT, map to 'V'.
	 */
	private static char getLevelChar(int level) {
		switch (level) {
		case android.util.Log.DEBUG:
			return 'D';
		case android.util.Log.INFO:
			return 'I';
		case android.util.Log.WARN:
			return 'W';
		case android.util.Log.ERROR:
			return 'E';
		case android.util.Log.VERBOSE:
		default:
			return 'V';
		}
	}

	/**
	 * Message codes routed by ActionHandler to doWrite, doReport and doUpload.
	 */
	private static final int ACTION_LOG = 1000;
	private static final int ACTION_REPORT = ACTION_LOG + 1;
	private static final int ACTION_UPLOAD = ACTION_LOG + 2;

	private class ActionHandler extends Handler {

		public ActionHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				switch(msg.what) {
				case ACTION_LOG:
					doWrite((LogModel) msg.obj);
					break;
				case ACTION_REPORT:
					doReport((AbsReport) msg.obj);
					break;
				case ACTION_UPLOAD:
					doUpload((IUploadCallback) msg.obj);
					break;
				}
			} catch(Throwable t) {
				// Uses android.util.Log directly so that a failure here does not go back through
				// Log into this handler and queue yet another message.
				android.util.Log.w("LogCtrl", "Meet Exception: ", t);
			}
		}
	}
}
