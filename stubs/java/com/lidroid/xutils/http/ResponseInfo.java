// A small replacement of xUtils 2's ResponseInfo, written for this project (xUtils 2 is not served by any registry).
package com.lidroid.xutils.http;

/**
 * What a successful HttpUtils request gives its callback: the body as text, or the downloaded file.
 */
public class ResponseInfo<T> {
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
