package cn.ks.yun.android.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background executor shared by the app for small jobs (log writes, file hashes).
 */
public class ThreadPool {
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

	public static void submit(Runnable task) {
		EXECUTOR.submit(task);
	}
}
