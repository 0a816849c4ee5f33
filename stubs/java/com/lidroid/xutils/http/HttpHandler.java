// A small replacement of xUtils 2's HttpHandler, written for this project (xUtils 2 is not served by any registry).
package com.lidroid.xutils.http;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What HttpUtils.send and download return: the request, already started; execute() starts it
 * only if it has not started yet, so it never runs twice.
 */
public class HttpHandler {
	private final Executor executor;
	private final Runnable request;
	private final AtomicBoolean started = new AtomicBoolean();

	public HttpHandler(Executor executor, Runnable request) {
		this.executor = executor;
		this.request = request;
	}

	public HttpHandler execute() {
		if (started.compareAndSet(false, true)) {
			executor.execute(request);
		}
		return this;
	}
}
