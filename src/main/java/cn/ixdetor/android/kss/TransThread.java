/*
 * Runs one transfer task from a TransItem on a background thread: uploading, downloading,
 * expanding a local directory into child upload items, or merging downloaded block files. run()
 * dispatches on task_type and maps the KssAPIResult, or a caught exception, to onSuccess, onFail
 * or onCancel. onEnd then clears is_running and asks the TransHandler to dequeue the task.
 * EkpSybedorAPI reports progress through onTransData, which is throttled before being written with
 * commitChange and broadcast. Other threads stop the task only through pause() and remove(), which
 * set the mIsRunning and mIsRemoved flags under this object's lock; onCancel later reads those
 * flags to report the task as paused or deleted.
 */
package cn.ixdetor.android.kss;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;

import cn.ixdetor.android.http.KscHttpTransmitter;
import cn.ixdetor.android.utils.SPUtils;

import com.sybedor.android.kss.KssDef;
import com.sybedor.android.kss.utils.AESUtils;
import com.sybedor.android.kss.utils.StreamUtil;
import com.sybedor.client.EkpSybedorAPI;
import com.sybedor.client.exception.SybedorException;
import com.sybedor.log.Log;

import java.io.File;
import java.util.Vector;

/**
 * 此线程为一个传输任务
 */
public class TransThread extends Thread implements KssDef.OnUpDownload {
    /**
     * Linked both ways: the constructor stores this thread in the item's mTransThread field, and
     * every status change is written back to the database through this item's commitChange.
     */
    private final TransItem mTransItem;
    EkpSybedorAPI mAPI;
    private final EkpKssService mContext;
    /**
     * Read once at construction from the "crypto" preference, which defaults to 0; when it equals
     * 1, meargeFile decrypts each block before copying it into the target.
     */
    boolean isCrypto = false; 
    private final ContentResolver mResolver;
    /**
     * After construction, both flags are read and written only under this object's lock; pause
     * clears mIsRunning, and remove clears it and also sets mIsRemoved.
     */
    private boolean mIsRunning;
    private boolean mIsRemoved;
    private final TransHandler mTransHandler;
    /**
     * Taken from the item's direct_task flag and cleared for upload-analyse tasks; it gates only
     * the failure broadcast in onFail, while success, pause and delete broadcasts are sent
     * regardless.
     */
    private boolean mNeedSendBroadcast;
    /**
     * Time and byte position of the last progress write, used by onProgress to throttle database
     * updates and broadcasts.
     */
    protected long mLastRefreshTime = 0l;
    private long mLastNotifySize = 0;
    private long mTransLen = 0l;

    public TransThread(TransItem transItem, EkpKssService context,
			TransHandler handler) {
		super();
		mTransItem = transItem;
		mTransItem.mTransThread = this;
		mIsRunning = true;
		mIsRemoved = false;
		mContext = context;
		mResolver = mContext.getContentResolver();
		mTransHandler = handler;
		// Each thread builds its own EkpSybedorAPI for the item's account, with a
		// KscHttpTransmitter bound to the service.
		mAPI = new EkpSybedorAPI(mContext, transItem.getString("account"), new KscHttpTransmitter(mContext));
		mNeedSendBroadcast = mTransItem.getBoolean("direct_task");
		isCrypto = (Integer) SPUtils.get(mContext, "crypto", 0) == 1;
	}

    /**
     * After this, onTransData returns false on its next call, insert adds no children, and
     * onCancel deletes a download's block parts.
     */
    synchronized void remove() {
        mIsRunning = false;
        mIsRemoved = true;
    }
    
    /**
     * Stops the task without deleting it, so a resulting cancellation is broadcast as
     * STATUS_PAUSED and children inserted later are stored as paused.
     */
    synchronized void pause() {
        mIsRunning = false;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("transthread");
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // Starts as Error, so a branch that leaves it unset, such as onStart returning false or
        // either analyse task, ends in onFail(FAIL_ERROR).
        KssDef.KssAPIResult res = KssDef.KssAPIResult.Error;
        if (mTransItem != null) {
            try {
                switch (mTransItem.getInt("task_type")) {
                    case TransItem.TASK_UPLOAD: // 上传
                    	if (onStart()) {
    							res = mAPI.uploadKSS(mTransItem, this);
    					}
                        break;
                    case TransItem.TASK_DOWNLOAD: // 下载
                    	if (onStart()) {
    						String local_path = mTransItem.getString("local_path");
    						// Creates local_path as a directory; meargeFile later writes
    						// local_path/file_name inside it.
    						new File(local_path).mkdirs();
    						res = mAPI.downloadKSS(mTransItem, true, this);
    					}
                        break;
                    case TransItem.TASK_UPLOAD_ANALYSE: // 创建上传任务
                	    // No failure broadcast is sent for directory expansion, whose row insert
                	    // deletes and replaces with its children.
                	    mNeedSendBroadcast = false;
    					analyUpload();
                        break;
                    case TransItem.TASK_DOWNLOAD_ANALYSE: // 创建下载任务
    					analyDownload();
                        break;
                }
            } catch (Exception e) {
            	if (e instanceof SybedorException) {
                    Log.e("TransThread", "trans task " + mTransItem.getInt("task_type")
                            + " error!" + e);
                    // Error code 4007 returns straight away, so neither an outcome handler nor
                    // onEnd runs for this task.
                    if(((SybedorException) e).getErrorCode() == 4007) {
                    	e.printStackTrace();
                    	return;
                    }
                    // Only 4003 changes the result, to FileNotExist. Other Sybedor errors keep res
                    // as it was before the throw.
                    if(((SybedorException) e).getErrorCode() == 4003) {
                    	res = KssDef.KssAPIResult.FileNotExist;
                    } 
                }
            	else {
            		// Any exception other than SybedorException counts as a generic error.
            		res =KssDef.KssAPIResult.Error;
            	}
            	e.printStackTrace();
                Log.e("TransThread",
                        "TransFailed path = "
                                + mTransItem.getString("remote_path"), e);
            }
            // Results without their own branch fall through to onSuccess; after whichever outcome
            // handler runs, onEnd clears is_running and dequeues the task.
            if (res == KssDef.KssAPIResult.ServerError) {				
                // 服务器错误
                onFail(TransItem.FAIL_SERVER_ERROR);
            } else if (res == KssDef.KssAPIResult.Error) {				
                // 错误
                onFail(TransItem.FAIL_ERROR);
            } else if (res == KssDef.KssAPIResult.NeedRequest) {		
                // 需要重新登陆
                onFail(TransItem.FAIL_NEED_REQUEST);
            } else if (res == KssDef.KssAPIResult.NetTimeout) {			
                // 网络超时
                onFail(TransItem.FAIL_NET_TIME_OUT);
            } else if (res == KssDef.KssAPIResult.DataCorrupted) {		
                // 数据被损坏
                onFail(TransItem.FAIL_DATA_CORRUPTED);
            } else if (res == KssDef.KssAPIResult.SpaceOver) {			
                // 云端空间不足
                onFail(TransItem.FAIL_SPACE_OVER);
            } else if (res == KssDef.KssAPIResult.DeviceSpaceOver) {	
                // 设备空间不足
                onFail(TransItem.FAIL_DEVICE_SPACE_OVER);
            } else if (res == KssDef.KssAPIResult.WriteNotPermited) {	
                // 无写权限
                onFail(TransItem.FAIL_WRITE_NOT_PERMITED);
            } else if (res == KssDef.KssAPIResult.FileBeenlocked) {		
                // 文件已被锁定
                onFail(TransItem.FAIL_FILE_LOCKED);
            } else if (res == KssDef.KssAPIResult.FileExist) {			
                // 文件已存在
                onFail(TransItem.FAIL_FILE_EXIST);
            } else if (res == KssDef.KssAPIResult.Cancel) {
                // 取消
                onCancel();
            } else if (res == KssDef.KssAPIResult.FileNotExist) {
                // 文件不存在
                onFail(TransItem.FAIL_FILE_NOT_EXIST);
            } else {
			    // 成功
                onSuccess();
            }
            onEnd();
        }
    }

    /**
     * 解析上传ksc中的目录。
     */
    private void analyUpload() {
    	// 找到本地需要上传的文件
    	String local_path = mTransItem.getString("local_path");
    		// 如果是上传目录
    		File rootFile = new File(local_path);
    		// 读取目录下面有几个文件, 目前先单层。
    		Vector<ContentValues> children = new Vector<ContentValues>();
    		// Only a path that is not a plain file is expanded, and only one level deep; for a
    		// plain file, children stays empty and insert still deletes this item's row.
    		if (!rootFile.isFile()) {
    			File[] files = rootFile.listFiles();
    			long parentId = mTransItem.getLong("xid");
    			// listFiles returns null for a missing or unreadable directory, which also leaves
    			// children empty.
    			if (files != null && files.length > 0) {
    				for (File file : files) {
    					// Each child becomes a new upload item whose parent is this item's xid and
    					// which keeps the same account.
    					TransItem transItem = TransItem
    							.generateUploadTransItem(mContext, file.getAbsolutePath(),
    									parentId,
    									mTransItem.getString("account"),1024*1024*1024);
    					ContentValues saveItem = transItem.getAllValues(false, false);
    					children.add(saveItem);
    				}
    			}
    		}
        insert(children);
    }

    /**
     * 合并已下载的分块文件
     * @throws Exception 
     */
    private void analyDownload() throws Exception {
    	meargeFile();
    }

    /**
     * Replaces this item by its children; if the delete removes no row because it is already gone,
     * nothing is inserted.
     */
    private void insert(Vector<ContentValues> children) {
        // 这里, 必须先把原来的item删除了
        int deleted = mResolver.delete(
                ContentUris.withAppendedId(TransItem.getContentUri(),
                        mTransItem.getLong("_id")), null, null);
        if (deleted < 1)
            return;
        // A task removed in the meantime stops here, with its row deleted and no children added.
        synchronized (this) {
            if (mIsRemoved) {
                return;
            }
        }
        // A paused task still gets its children, but they are stored as STATUS_PAUSED instead of
        // their generated status.
        synchronized (this) {
            if (!mIsRunning) {
                for (ContentValues saveItem : children) {
                    saveItem.put("status", TransItem.STATUS_PAUSED);
                }
            }
        }
        // A single child goes through insert; zero or several go through bulkInsert with the whole
        // array.
        if (children.size() == 1) {
            mContext.getContentResolver().insert(TransItem.getContentUri(),
                    children.elementAt(0));
        } else {
            mContext.getContentResolver().bulkInsert(TransItem.getContentUri(),
                    children.toArray(new ContentValues[children.size()]));
        }
    }

    /**
     * 任务开始
     * @return
     */
    private synchronized boolean onStart() {
        // Sets is_running in the database only if the task was not paused or removed before it
        // started; run calls the API only when this returns true.
        if (mIsRunning) {
            mTransItem.setBoolean("is_running", true);
            updateDB();
        }
        return mIsRunning;
    }

    /**
     * 任务处理中
     */
    @Override
	public boolean onTransData(long progress, long total) {
        // Called by uploadKSS and downloadKSS with this thread as listener. Progress above total
        // is clamped, so 110 of 100 reports 100, and the current mIsRunning is returned to the API
        // call.
        synchronized (this) {
            if (mIsRunning) {
                if (progress > total) {
                    progress = total;
                }
                onProgress(progress, total);
            }
        }
        // Stored outside the lock, so it holds the clamped value only when the task was still
        // running.
        mTransLen = progress;
        synchronized (this) {
            return mIsRunning;
        }
    }

    /**
     * 进度处理
     * @param progress
     * @param total
     */
    protected void onProgress(long progress, long total) {
        // Writes and broadcasts only when at least 20480 bytes and more than 1500 ms have passed
        // since the last write; after a write at 0, progress 30000 two seconds later is written,
        // but 40000 half a second after that is skipped.
        if ((progress - mLastNotifySize >= 20480L)
                && System.currentTimeMillis() - mLastRefreshTime > 1500L) {
            mLastNotifySize = progress;
            mLastRefreshTime = System.currentTimeMillis();
            mTransItem.setLong("cursize", progress);
            Log.i("TransThread","TransThread onProgress() curSize:"+mTransItem.getLong("cursize"));
            updateDB();
            sendBroadCast(TransItem.STATUS_RUNNING, progress, total);
        }
    }

    /**
     * 任务成功处理
     */
    private void onSuccess() {
        Log.i("TransThread", "onSuccess " + mTransItem.getInt("_id"));
        StringBuilder sb = new StringBuilder();
        int task_type = mTransItem.getInt("task_type");
        switch (task_type) {
            case TransItem.TASK_UPLOAD: {
                mTransItem.setInt("status", TransItem.STATUS_SUCCEED);
                break;
            }
            // Stored as STATUS_DECRY before merging. A merge error ends in onFail(FAIL_DECRY_FILE) with no success
            // broadcast.
            case TransItem.TASK_DOWNLOAD: {
                mTransItem.setInt("status", TransItem.STATUS_DECRY);
                updateDB();
                Log.i("ksc", "***************开始合并文件***************");
				try {
					meargeFile();
				} catch (Exception e) {
					e.printStackTrace();
					onFail(TransItem.FAIL_DECRY_FILE);
					return;
				}
                Log.i("ksc", "***************合并文件结束***************");
                break;
            }
            case TransItem.TASK_UPLOAD_ANALYSE:
            case TransItem.TASK_DOWNLOAD_ANALYSE: {
                // Analyse tasks return here without writing any status.
                return;
            }
        }
        // 任务类型|远程路径|本地路径|时间点（保证唯一性）
        sb.append(task_type);
        sb.append("|");
        String remote_path = mTransItem.getString("remote_path");
        sb.append(remote_path);
        sb.append("|");
        String local_path = mTransItem.getString("local_path");
        sb.append(local_path);
        sb.append("|");
        long currentTime = System.currentTimeMillis();
        sb.append(currentTime);
        // The hash of "<task_type>|<remote_path>|<local_path>|<millis>" is stored in
        // conflict_path; the timestamp makes repeated completions of the same paths hash different
        // strings.
        int hashCode = sb.toString().hashCode();
        mTransItem.setLong("finished_time", System.currentTimeMillis());
        mTransItem.setInt("status", TransItem.STATUS_SUCCEED);
        mTransItem.setInt("conflict_path", hashCode);
        updateDB();
        // The success broadcast is sent whatever mNeedSendBroadcast holds.
        sendBroadCast(TransItem.STATUS_SUCCEED);
    }

	private void meargeFile() throws Exception {
		long totalSize = mTransItem.getLong("size");
		// Block count rounded up: a size of two and a half blocks gives 3 parts, exactly two
		// blocks gives 2, and size 0 gives none.
		int count = (int) (totalSize % KssDef.BLOCKSIZE > 0 ? totalSize / KssDef.BLOCKSIZE + 1 : totalSize / KssDef.BLOCKSIZE);
		File file = new File(mTransItem.getString("local_path") + "/" + mTransItem.getString("file_name"));
		// An existing non-empty target is deleted before the parts are copied into it.
		if (file.isFile() && file.exists() && file.length() > 0) {
			file.delete();
		}
		for (int i = 0; i < count; i++) {
			File srcFile = new File(mTransItem.getString("temp_path") + "_" + i + ".ok");
			Log.i("ksc", "***************开始合并" + i + "文件***************" + srcFile.exists());
			// Parts are read in index order from temp_path_<i>.ok; a missing part is skipped
			// without error.
			if (srcFile.exists()) {
				// 解密。
				File decFile = srcFile;
				try {
				if(isCrypto) {
					// The key is fetched again for each part, and each part is decrypted into a
					// temp_path_<millis> file. The finally block deletes that file even when
					// decrypting or copying throws, and the exception still reaches the caller.
					String key = mAPI.getDownloadKEY(mTransItem);
					decFile = new File(mTransItem.getString("temp_path") + "_" + System.currentTimeMillis());
					AESUtils.decryptFile(key, srcFile, decFile);
				}
				StreamUtil.copy(decFile, file, -1L);
				} finally {
					if (decFile != srcFile) {
						decFile.delete();
					}
				}
				Log.i("ksc", "删除解密文件 " + decFile.getName());
				decFile.delete();
				srcFile.delete();
			}
		}

	}

	/**
     * 发送广播
     * @param status
     * @param cursize
     * @param size
     */
    private void sendBroadCast(int status, long cursize, long size) {
        Intent broadCastUploadIntent = new Intent();
        broadCastUploadIntent.setAction(KssTransService.ACTION_TRANS);
        broadCastUploadIntent.putExtra("remote_path",
                mTransItem.getString("remote_path"));
        broadCastUploadIntent.putExtra("xid", mTransItem.getLong("xid"));
        broadCastUploadIntent.putExtra("file_id", mTransItem.getLong("file_id"));
        broadCastUploadIntent.putExtra("local_path",
                mTransItem.getString("local_path"));
        broadCastUploadIntent
                .putExtra("task_type", mTransItem.getInt("task_type"));
        broadCastUploadIntent.putExtra("file_name",
                mTransItem.getString("file_name"));
        broadCastUploadIntent.putExtra("status", status);
        // Progress extras are attached only for a positive cursize; the one-argument form passes
        // -1, so its broadcasts carry no cursize or size.
        if (cursize > 0) {
            broadCastUploadIntent.putExtra("cursize", cursize);
            broadCastUploadIntent.putExtra("size", size);
        }
        mContext.sendBroadcast(broadCastUploadIntent);
    }

    private void sendBroadCast(int status) {
        sendBroadCast(status, -1, -1);
    }

    /**
     * 任务失败
     * @param failReason
     */
    private void onFail(int failReason) {
        Log.e("TransThread", "transItem " + mTransItem.getInt("_id")
                + " fail because: " + failReason);
        // Status and reason are always written, whether or not a broadcast follows.
        mTransItem.setInt("status", TransItem.STATUS_FAILED);
        mTransItem.setInt("fail_reason", failReason);
        updateDB();
        if (mNeedSendBroadcast) {
            sendBroadCast(TransItem.STATUS_FAILED);
        }
    }

    /**
     * 任务取消
     */
    private void onCancel() {
        Log.i("TransThread", "onCancel " + mTransItem.getInt("_id"));
        // Removed downloads delete temp_path with its block parts and broadcast 1408. Removed uploads broadcast
        // nothing. Paused tasks broadcast 1403. No status is written here.
        synchronized (this) {
            if (mIsRemoved) {
                if (mTransItem.getInt("task_type") == TransItem.TASK_DOWNLOAD) {
                    // 因为删除, 把文件也要删除
                    new File(mTransItem.getString("temp_path")).delete();
                    long totalSize = mTransItem.getLong("size");
                    // Uses the same rounded-up block count as meargeFile, so both in-progress
                    // temp_path_<i> files and finished .ok parts are removed.
                    int count = (int) (totalSize % KssDef.BLOCKSIZE > 0 ? totalSize / KssDef.BLOCKSIZE + 1 : totalSize / KssDef.BLOCKSIZE);
                    for (int i = 0; i < count; i++) {
                        new File(mTransItem.getString("temp_path") + "_" + i).delete();
                        new File(mTransItem.getString("temp_path") + "_" + i + ".ok").delete();
                    }
                    sendBroadCast(TransItem.STATUS_DELETED);
                }
            } else {
                sendBroadCast(TransItem.STATUS_PAUSED);
            }
        }
    }

    /**
     * 任务结束
     */
    private void onEnd() {
        Log.i("TransThread", "onEnd " + mTransItem.getInt("_id"));
        // Dequeueing comes last, after is_running has been written as false.
        mTransItem.setBoolean("is_running", false);
        updateDB();
        mTransHandler.dequeueTrans(mTransItem.getInt("_id"));
    }

    /**
     * 更新数据库
     */
    private void updateDB() {
        // Write failures are printed and swallowed, so a failed database update never interrupts
        // the transfer or its outcome handling.
        try {
            mTransItem.commitChange(mResolver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
