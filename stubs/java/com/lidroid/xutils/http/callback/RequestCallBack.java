// A small replacement of xUtils 2's RequestCallBack, written for this project (xUtils 2 is not served by any registry).
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * Receives the outcome of an HttpUtils request, on the main thread.
 */
public abstract class RequestCallBack<T> {

	/** A status below 300, or one handleAsSuccess accepts. */
	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	/** Another status (its code in error), or no response at all (code 0). */
	public abstract void onFailure(HttpException error, String msg);

	/** Progress of a download: bytes so far of total (-1 when unknown). */
	public void onLoading(long total, long current, boolean isUploading) {
	}

	/** Whether a response with this status of 300 or more still goes, with its body, to onSuccess. */
	public boolean handleAsSuccess(int statusCode) {
		return false;
	}
}
