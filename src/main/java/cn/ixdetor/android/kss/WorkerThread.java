/*
 * Lazily creates and starts one HandlerThread named kss_worker. getInstance is synchronized, so
 * concurrent first calls still start a single thread, and callers can pass its getLooper() to
 * Handlers such as IdleTimeoutHandler.
 */
package cn.ixdetor.android.kss;

import android.os.HandlerThread;

/**
 * One started background looper shared by the providers.
 */
class WorkerThread extends HandlerThread {
    private static WorkerThread sInstance;

    private WorkerThread() {
        super("kss_worker");
    }

    static synchronized WorkerThread getInstance() {
        if (sInstance == null) {
            sInstance = new WorkerThread();
            sInstance.start();
        }
        return sInstance;
    }
}
