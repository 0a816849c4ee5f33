/*
 * Schedules transfer items for a service and keeps two collections. mTransQueue holds waiting
 * items in insertion order, and mTransingMap holds items whose TransThread has been started.
 * Direct tasks start at once from enqueueTrans. Other tasks wait in the queue until
 * startTransThread moves them over, within the concurrency cap and when the network check passes.
 * Most methods are synchronized on this object, so the two collections and the cap change
 * together.
 */
package cn.ixdetor.android.kss;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import cn.sybedor.android.utils.NetworkHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class TransHandler{
	/**
	 * Cap on the number of running items, checked by startTransThread. It is raised by one for
	 * each direct task started and lowered when one stops, so direct tasks do not take queue
	 * slots.
	 */
	private int MAX_UPLOAD_COUNT = 3;
	/**
	 * Keyed by the item's _id; it holds items whose thread has been started.
	 */
	private final SparseArray<TransItem> mTransingMap = new SparseArray<TransItem>();
	/**
	 * A LinkedHashMap keeps insertion order, so startTransThread starts waiting items first in,
	 * first out.
	 */
	private final LinkedHashMap<Integer, TransItem> mTransQueue = new LinkedHashMap<Integer, TransItem>();
	
	private List<Long> mUploadSpeedCache = new ArrayList<Long>();
	private List<Long> mDownloadSpeedCache = new ArrayList<Long>();
	private long mUploadTransLen = 0;
	private long mUploadReportLen = 0;
	private long mUploadReportTime = 0;
	private long mDownloadTransLen = 0;
	private long mDownloadReportLen = 0;
	private long mDwonloadReportTime = 0;
	private final EkpKssService mContext;
	public TransHandler(EkpKssService context) {
		mContext = context;
	}

	/**
	 * A null item is ignored. A new ready item either starts now (direct) or is queued as waiting.
	 * A new item that is not ready is dropped from the queue. An item already running is paused
	 * and unmapped when its status is STATUS_PAUSED.
	 */
	synchronized void enqueueTrans(TransItem item) {
		if (item == null)
			return;
		int id = item.getInt("_id");
		TransItem running = mTransingMap.get(id);
		if (running == null) {
			if (item.isReadyToStart()) {
				if (item.getBoolean("direct_task")){
					mTransingMap.put(id, item);
					new TransThread(item, mContext, this).start();
					item.setInt("status", TransItem.STATUS_RUNNING);
					MAX_UPLOAD_COUNT++;
				} else {
					item.setInt("status", TransItem.STATUS_WAITING);

					mTransQueue.put(id, item);
				}
				// Saves the new status through the service's ContentResolver for both the direct
				// and the queued branch.
				item.commitChange(mContext.getContentResolver());

			} else {
				mTransQueue.remove(id);
			}
		} else {
			if (item.getInt("status") == TransItem.STATUS_PAUSED) {
				if (running.mTransThread != null) {
					running.mTransThread.pause();
					if (item.getBoolean("direct_task")){
						MAX_UPLOAD_COUNT--;
					}
					mTransingMap.remove(id);
				}
			}
		}
	}

	synchronized void clearWaitingTasks() {
		mTransQueue.clear();
	}

	synchronized int getTransingTaskCount() {
		return mTransingMap.size();
	}

	synchronized int getWaitingTaskCount() {
		return mTransQueue.size();
	}

	/**
	 * Keys are collected and removed after the loop, because removing from mTransQueue while
	 * iterating its key set would break the iterator.
	 */
	synchronized void startTransThread() {
		Iterator<Integer> itor = mTransQueue.keySet().iterator();
		ArrayList<Integer> taskList = new ArrayList<Integer>();
		while ((mTransingMap.size() < MAX_UPLOAD_COUNT)
				&& itor.hasNext()) {
			// Checked before each start, so a network change stops the loop partway through,
			// leaving the remaining items queued.
			if (!canStartTrans(mContext)){
				break;
			}
			Integer key = itor.next();
			TransItem next = mTransQueue.get(key);
			// Items not ready, or already running under the same id, are skipped and stay queued.
			if (next.isReadyToStart() && (mTransingMap.get(key.intValue()) == null)) {
				mTransingMap.put(key, next);
				new TransThread(next, mContext, this).start();
				taskList.add(key);
			}
		}
		for (Integer key : taskList) {
			mTransQueue.remove(key);
		}
	}

	/**
	 * Reads only_wifi from the service's trans_service preferences, defaulting to true. It passes
	 * the inverse as the second argument of the network check on the given context.
	 */
	public synchronized boolean canStartTrans(Context context) {
		SharedPreferences pre = mContext.getSharedPreferences("trans_service",
				Context.MODE_PRIVATE);
		boolean onlyWifi = pre.getBoolean("only_wifi", true);
		return NetworkHelpers.isNetworkAvailable(context,
				!onlyWifi, true);
	}

	/**
	 * First tries the waiting queue; a removed download also loses its temp_path file. Otherwise
	 * the item is taken out of the running map, and its thread is removed outside the lock.
	 */
	public void removeTaskByID(int key) {
		TransItem ti = null;
		synchronized (this) {
			ti = mTransQueue.remove(key);
		}
		if (ti != null) {
			if (ti.getInt("task_type") == TransItem.TASK_DOWNLOAD) {
				File file = new File(ti.getString("temp_path"));
				if (file.exists()) {
					file.delete();
				}
			}
			
		} else {
			synchronized (this) {
				ti = mTransingMap.get(key);
				if (ti != null) {
					mTransingMap.remove(key);
					if (ti.getBoolean("direct_task"))
						MAX_UPLOAD_COUNT--;
				}
			}
			if(ti != null)
				ti.mTransThread.remove();
		}
	}

	/**
	 * Unlike removeTaskByID, this pauses the running thread, and it leaves the waiting queue
	 * untouched.
	 */
	void dequeueTrans(int id) {
		synchronized (this) {
			TransItem item = mTransingMap.get(id);
			if (item != null) {
				mTransingMap.remove(id);
				if (item.getBoolean("direct_task"))
					MAX_UPLOAD_COUNT--;
				if (item.mTransThread != null) {
					item.mTransThread.pause();
				}
			}
		}
	}

}
