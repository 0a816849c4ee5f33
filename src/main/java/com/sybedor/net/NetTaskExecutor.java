package com.sybedor.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs network tasks one after another on a background thread.
 */
public class NetTaskExecutor {
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	public static void execute(Runnable task) {
		EXECUTOR.execute(task);
	}
}
