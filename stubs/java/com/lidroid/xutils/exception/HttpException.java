// A small replacement of xUtils 2's HttpException, written for this project (xUtils 2 is not served by any registry).
package com.lidroid.xutils.exception;

/**
 * Why an HttpUtils request failed: the response's status code, or 0 when no response came.
 */
public class HttpException extends Exception {
	private final int exceptionCode;

	public HttpException(int exceptionCode, String message) {
		super(message);
		this.exceptionCode = exceptionCode;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
