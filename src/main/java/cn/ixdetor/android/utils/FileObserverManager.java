/*
 * Shares one android FileObserver per path among many AbsFileObserver holders. A process-wide
 * singleton maps each path to an ObserverInfo. That ObserverInfo keeps its holders weakly with
 * their masks, watches with the OR of those masks, and recreates the observer when the combined
 * mask changes. Events reach each holder cut down to the bits it asked for. Holders register on
 * startWatching and unregister on stopWatching or finalization.
 */
package cn.ixdetor.android.utils;

import android.os.FileObserver;

import com.sybedor.log.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class FileObserverManager {
	private static FileObserverManager sInstance;

	private final HashMap<String, ObserverInfo> mObservers;

	private static synchronized FileObserverManager getInstance() {
		if (sInstance == null) {
			sInstance = new FileObserverManager();
		}

		return sInstance;
	}

	private FileObserverManager() {
		mObservers = new HashMap<String, ObserverInfo>();
	}

	private synchronized void register(AbsFileObserver holder) {
		ObserverInfo info = mObservers.get(holder.mPath);
		if (info == null) {
			info = new ObserverInfo(holder);
			mObservers.put(holder.mPath, info);
		} else {
			info.addHolder(holder);
		}
	}

	/**
	 * Removes the path entry once its last holder is gone; removeHolder has already recomputed the
	 * mask and stopped any running observer.
	 */
	private synchronized void unregister(AbsFileObserver holder) {
		ObserverInfo info = mObservers.get(holder.mPath);
		if (info != null) {
			info.removeHolder(holder);

			if (info.isEmpty()) {
				mObservers.remove(holder.mPath);
			}
		}
	}

	private class ObserverInfo {
		private final String path;
		/**
		 * Weak keys let a holder that is no longer referenced drop out, though the combined mask
		 * is recomputed only on add or remove.
		 */
		private final WeakHashMap<AbsFileObserver, Integer> holders;
		private FileObserver observer;
		private int mask;

		public ObserverInfo(AbsFileObserver holder) {
			this.mask = 0;
			this.holders = new WeakHashMap<AbsFileObserver, Integer>();
			this.path = holder.mPath;

			addHolder(holder);
		}

		public synchronized void addHolder(AbsFileObserver holder) {
			holders.put(holder, holder.mMask);
			updateObserver();
		}

		public synchronized void removeHolder(AbsFileObserver holder) {
			holders.remove(holder);
			updateObserver();
		}

		/**
		 * Iterates a snapshot, so holders vanishing from the weak map during the loop do not
		 * disturb it. A holder with mask MODIFY|DELETE receives only MODIFY for a MODIFY event,
		 * and holders with no matching bit are skipped.
		 */
		public synchronized void onEvent(int event, String path) {
			HashMap<AbsFileObserver, Integer> tmpMap = new HashMap<AbsFileObserver, Integer>(holders);
			Iterator<Map.Entry<AbsFileObserver, Integer>> i = tmpMap.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry<AbsFileObserver, Integer> next = i.next();
				AbsFileObserver holder = next.getKey();
				int e = next.getValue().intValue() & event;
				if (e != 0 && holder != null) {
					holder.onEvent(e, path);
				}
			}
		}

		/**
		 * A FileObserver's mask is fixed at construction, so a changed mask stops the old observer
		 * and starts a new one; a mask of 0 leaves no observer.
		 */
		private synchronized void updateObserver() {
			int newMask = getMask();
			if (newMask == mask) {
				return;
			}

			FileObserver tmpOb = null;
			if (observer != null) {
				observer.stopWatching();
			}

			if (newMask != 0) {
				tmpOb = new MgrFileObserver(this, newMask);
				tmpOb.startWatching();
			}
			observer = tmpOb;
			mask = newMask;
		}

		private int getMask() {
			int result = 0;
			for (Integer mask : holders.values()) {
				result |= mask.intValue();
			}
			return result;
		}

		public boolean isEmpty() {
			return holders.isEmpty();
		}

	}

	private static class MgrFileObserver extends FileObserver {
		/**
		 * Held weakly; the manager's map keeps the ObserverInfo alive while it has holders.
		 */
		private final WeakReference<ObserverInfo> infoRef;

		public MgrFileObserver(ObserverInfo info, int mask) {
			super(info.path, mask);

			infoRef = new WeakReference<ObserverInfo>(info);
		}

		@Override
		public void onEvent(int event, String path) {
			ObserverInfo tmp = infoRef.get();
			if (tmp != null) {
				tmp.onEvent(event, path);
			}
		}
	}

	public static abstract class AbsFileObserver {
		private String mPath;
		private int mMask;
		/**
		 * Guards registration, so repeated startWatching calls register once.
		 */
		private boolean mIsWatching;

		public AbsFileObserver(String path, int mask) {
			mPath = path;
			mMask = mask;
		}

		public abstract void onEvent(int event, String path);

		public synchronized void startWatching() {
			if (!mIsWatching) {
				FileObserverManager.getInstance().register(this);

				mIsWatching = true;
			}
		}

		public void stopWatching() {
			Log.i("ksc", "fileobserver ----->stopWatching");
			if (mIsWatching) {
				FileObserverManager.getInstance().unregister(this);
				mIsWatching = false;
			}
		}

		/**
		 * Unregisters a holder that is collected while still watching.
		 */
		@Override
		protected void finalize() {
			stopWatching();
		}
	}
}
