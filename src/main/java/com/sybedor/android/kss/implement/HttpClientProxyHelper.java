/*
 * Holder passed to the download and upload clients; it has no state or behaviour.
 */
package com.sybedor.android.kss.implement;

public class HttpClientProxyHelper {

	public HttpClientProxyHelper() {
	}
}
