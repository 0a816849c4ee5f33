// A small replacement of xUtils 2's HttpRequest, written for this project (xUtils 2 is not served by any registry).
package com.lidroid.xutils.http.client;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

import java.net.URI;

/**
 * An Apache HttpClient request of the given method, which may carry a body whatever the method.
 */
public class HttpRequest extends HttpEntityEnclosingRequestBase {

	public enum HttpMethod {
		GET, POST
	}

	private final HttpMethod method;

	public HttpRequest(HttpMethod method, String uri) {
		this.method = method;
		setURI(URI.create(uri));
	}

	@Override
	public String getMethod() {
		return method.name();
	}
}
