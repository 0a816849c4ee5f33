/*
 * Moves file logging, report sending and log uploading onto one lowest-priority daemon
 * HandlerThread, so callers only post messages. Work runs in posting order through ActionHandler,
 * and all file and writer state is touched there, apart from config's first startWriter call.
 * Nothing is persisted until config supplies a Context, and only entries of ERROR priority or
 * higher reach the file. Before each write, startWriter recreates a missing file or trims one over
 * 1 MiB to its last 512 KiB. Uploads close the writer, trim, and rename the file so a callback can
 * take it.
 */
package com.sybedor.log;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import cn.ixdetor.android.R;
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
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogCtrl {
	/**
	 * Formats both line timestamps and upload file names. Those uses run on the log thread.
	 */
	private final static SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
	
	/**
	 * Created lazily by whichever of config or instance runs first.
	 */
	private static LogCtrl sInstance;
	private Context mContext;
	private String mAccount;
	private Handler mHanlder;
	/**
	 * Stays null until startWriter first creates the file.
	 */
	private File mLog;
	private Writer mWriter;
	
	/**
	 * The daemon flag keeps the thread from holding the JVM open, and the lowest priority makes
	 * logging yield to other work.
	 */
	private LogCtrl(){
		HandlerThread writer = new HandlerThread("log_thread",Process.THREAD_PRIORITY_LOWEST);
		writer.setDaemon(true);
		writer.start();
		mHanlder = new ActionHandler(writer.getLooper());
	}

	/**
	 * Opens the writer on the calling thread. Failures are swallowed, so config never throws, and
	 * doWrite retries startWriter later.
	 */
	public static void config(Context context, String account){
		if (sInstance == null) {
			sInstance = new LogCtrl();
		}
		sInstance.mContext = context;
		sInstance.mAccount = account;
		try{
			sInstance.startWriter();
		}catch(Exception e){}
	}
	
	public static LogCtrl instance(){
		if (sInstance == null) {
			sInstance = new LogCtrl();
		}
		return sInstance;
	}
	
	/**
	 * Only enqueues the entry. The file work happens later in doWrite on the log thread.
	 */
	void write(Log.LogModel log){
		mHanlder.obtainMessage(Actions.MSG_WRITE_LOG, log).sendToTarget();
	}
	
	/**
	 * Calling startWriter on every entry recreates a deleted file and trims an oversized one
	 * before appending. Each entry is flushed at once, so a crash loses at most the entry being
	 * written.
	 */
	private void doWrite(Log.LogModel log) throws Exception{
		if(mContext != null && Util.isSDCardReady()
				&& log.mPriority >= android.util.Log.ERROR){
			startWriter();
			String info = generateLog(log);
			if(mWriter != null){
				mWriter.write(info);
				mWriter.append("\r\n");
				mWriter.flush();
			}
		}
	}
	
	/**
	 * Enriches the report with device, account and network fields, then removes every backslash
	 * from the JSON; for example, an escaped slash \/ becomes /. With no network, nothing is sent
	 * and rInfo stays empty.
	 */
	private void doReport(Report report) throws Exception{
		if(mContext != null){
			String rInfo = "";
			if(NetworkHelpers.isNetworkAvailable(mContext)){
				String deviceId = "lsa-kp"+Util.getDeviceId(mContext);
				report.add(Report.Key.deviceId, deviceId);
				report.add(Report.Key.account, mAccount);
				report.add(Report.Key.network, getNetType());
				rInfo = trimAll(report.generate(), '\\');
				// A new socket is made for each report, and the finally block closes it even when
				// the lookup or send fails.
				DatagramSocket client = new DatagramSocket();
				try {
					InetAddress addr = InetAddress.getByName("info.analysis.example");
					int port = 8080;
					byte[] sendBuf = rInfo.getBytes("UTF-8");
					DatagramPacket sendPacket = new DatagramPacket(sendBuf,sendBuf.length, addr, port );
					client.send(sendPacket);
				} finally {
					client.close();
				}
			}
			// Speed reports are only sent, never passed to the file writer.
			if(report.type != Report.Type.transSpeed)
				doWrite(new Log.LogModel(android.util.Log.WARN, "LogCtrl", rInfo, null));
		}
	}
	
	/**
	 * The writer is closed first so nothing appends while the file is renamed to
	 * account_yyyy-MM-dd_HHmmss.log. If the callback throws, it is called again with false and the
	 * file is renamed back, keeping its entries. A missing or empty log reports success with an
	 * empty name.
	 */
	private void doUpload(Log.IUploadCallback callback) throws Exception{
		if(mContext != null && mLog != null 
				&& mLog.exists() && mLog.length() != 0){
			stopWriter();
			//先裁切日志
			doHalfClean();
			
			String name = mAccount + "_" 
		    + FORMATTER.format(new Date()) + ".log";
			File send = new File(mLog.getParent(),name);
			mLog.renameTo(send);
			try{
				callback.done(true, send.getName());
				send.delete();
			}catch(Exception e){
				callback.done(false, "");
				send.renameTo(mLog);
			}
		}else{
			callback.done(true, "");
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		stopWriter();
		super.finalize();
	}

	private void stopWriter() throws Exception{
		if(mWriter != null){
			mWriter.close();
		}
		mWriter = null;
	}
	
	/**
	 * There are three cases: no file yet, so create it; over 1,048,576 bytes, so close and trim;
	 * otherwise keep the file. In every case an appending writer is then opened if none is open.
	 * The writer must be closed before trimming because doHalfClean rewrites the file.
	 */
	private void startWriter() throws Exception{
		if(mLog == null || !mLog.exists()){
			stopWriter();
			doCreateLog();
		}else if(mLog.length() > 1048576L){
			//超过最大容量后，覆盖原始记录，保留一半日志
			stopWriter();
			doHalfClean();
		}
		Log.i("log", "startWriter---》" + mLog);
		if(mWriter == null){
			mWriter = new BufferedWriter(
					new OutputStreamWriter(
							new FileOutputStream(mLog,true)));
		}
	}
	
	/**
	 * Works from a temporary copy because the original is truncated as it is rewritten. For
	 * example, with a 1,200,000-byte log, offset is 675,712: the reader skips that many
	 * characters, then discards the rest of the partial line. skip counts characters, not bytes,
	 * so multibyte text is skipped further. Files of 512 KiB or less are copied whole.
	 */
	private void doHalfClean() throws Exception{
		String cache = Util.copyFile(mLog.getAbsolutePath(), mLog.getParent());
		//读取原始日志，保留最后512KB之内的日志信息
		File backupLog = new File(cache);
		long offset = mLog.length() - 524288L;
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(
						new FileInputStream(backupLog)));
		BufferedWriter write = new BufferedWriter(
				new OutputStreamWriter(
						new FileOutputStream(mLog,false)));
		if(offset > 0){
			reader.skip(offset);
			reader.readLine();
		}
		String str = null;
		while((str = reader.readLine()) != null){
			write.write(str);
			write.write("\r\n");
		}
		write.close();
		reader.close();
		backupLog.delete();

	}

	/**
	 * Uses one fixed file name in the log directory, so later calls reuse the existing file.
	 */
	private void doCreateLog() throws Exception{
		mLog = new File(getCacheRootPath("log"), "ksslog.log");
		if(!mLog.exists()){
			mLog.createNewFile();
		}
	}
	
    /**
     * Prefers external storage when mounted, otherwise the app cache directory, and creates
     * missing directories. Needs mContext to be set.
     */
    public  String getCacheRootPath(String subLog) {
    	String path;
    	if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
        	path = Environment.getExternalStorageDirectory().getAbsolutePath() 
        			+ "/" + mContext.getString(R.string.livespace) + "/" + subLog;
    	}else{
        	path = mContext.getCacheDir().getAbsolutePath() 
        			+ "/" + mContext.getString(R.string.livespace) + "/" + subLog;
    	}
    	File cache = new File(path);
    	if(! cache.isDirectory()){
    		cache.mkdirs();
    	}
        return path;
    }
    
    /**
     * Re-scans after each deletion until no c remains; for example, a\/b becomes a/b.
     */
    private String trimAll(final String json,char c){
    	StringBuffer strB = new StringBuffer(json);
    	while(true){
    		int pos = strB.toString().indexOf(c);
    		if(pos == -1)
    			return strB.toString();
    		strB.deleteCharAt(pos);
    	}
    	
    }
    

	/**
	 * Wi-Fi is checked only after general connectivity. Any other connected network is reported as
	 * mobile.
	 */
	private String getNetType() {
		if(!NetworkHelpers.isNetworkAvailable(mContext))
			return "no_network";
		if(NetworkHelpers.isNetworkAvailable(mContext,false,true))
			return "wifi";
		return "mobile";
	}

	/**
	 * Builds a tab-separated line of timestamp, level letter, tag and optional message, with the
	 * stack trace on the lines after it.
	 */
	private String generateLog(Log.LogModel log){
		StringBuffer sb = new StringBuffer();
		sb.append(FORMATTER.format(new Date())).append("\t");
		sb.append(getLevelChar(log.mPriority)).append("\t");
		sb.append(log.mTag).append("\t");
		if(log.mMessage != null)
			sb.append(log.mMessage).append("\t");
		if(log.mTr != null){
			sb.append("\r\n").append(android.util.Log.getStackTraceString(log.mTr));
		}
		return sb.toString();
	}
	
	/**
	 * Priorities not listed, such as ASSERT, fall back to 'V'.
	 */
	private char getLevelChar(int level){
		char c = 'V';
		switch(level){
		case android.util.Log.VERBOSE:c = 'V';
			break;
		case android.util.Log.DEBUG:c = 'D';
			break;
		case android.util.Log.INFO:c = 'I';
			break;
		case android.util.Log.WARN:c = 'W';
			break;
		case android.util.Log.ERROR:c = 'E';
			break;
		}
		return c;
	}
	
	private class ActionHandler extends Handler{
		public ActionHandler(Looper loop){
			super(loop);
		}
		
		@Override
		public void handleMessage(Message msg) {
			try{
				switch(msg.what){
				case Actions.MSG_WRITE_LOG:
					doWrite((Log.LogModel) msg.obj);
					break;
				case Actions.MSG_Report:
					doReport((Report) msg.obj);
					break;
				case Actions.MSG_UPLOAD_LOG:
					doUpload((Log.IUploadCallback) msg.obj);
					break;
				}
			}catch(Exception e){}
		}
	}
	
	private static final class Actions{
		public static final int MSG_WRITE_LOG = 1000;
		public static final int MSG_Report = 1001;
		public static final int MSG_UPLOAD_LOG = 1002;
	}
}
