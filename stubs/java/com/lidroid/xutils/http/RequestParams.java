// A small replacement of xUtils 2's RequestParams, written for this project (xUtils 2 is not served by any registry).
package com.lidroid.xutils.http;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Headers and body of an HttpUtils request: a body entity as given, else the body parameters
 * as an url-encoded form (UTF-8).
 */
public class RequestParams {
	private final List<BasicHeader> headers = new ArrayList<BasicHeader>();
	private final List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();
	private HttpEntity bodyEntity;

	public void addHeader(String name, String value) {
		headers.add(new BasicHeader(name, value));
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new BasicNameValuePair(name, value));
	}

	public void setBodyEntity(HttpEntity bodyEntity) {
		this.bodyEntity = bodyEntity;
	}

	/** Puts these headers and this body on the request. */
	public void applyTo(HttpEntityEnclosingRequest request) throws UnsupportedEncodingException {
		for (BasicHeader header : headers) {
			request.addHeader(header);
		}
		if (bodyEntity != null) {
			request.setEntity(bodyEntity);
		} else if (!bodyParams.isEmpty()) {
			request.setEntity(new UrlEncodedFormEntity(bodyParams, "UTF-8"));
		}
	}
}
