// A small replacement of xUtils 2's HttpUtils, written for this project (xUtils 2 is not served by any registry).
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends HTTP requests with Apache HttpClient on background threads and hands each outcome to its
 * callback on the main thread: a status below 300 (or one the callback's handleAsSuccess accepts)
 * to onSuccess with the body (UTF-8 unless the response names a charset), any other status or
 * an I/O error to onFailure. Redirects of GET requests are followed. No response is cached.
 */
public class HttpUtils {
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	private final DefaultHttpClient client;

	public HttpUtils() {
		PoolingClientConnectionManager connections = new PoolingClientConnectionManager();
		connections.setMaxTotal(20);
		connections.setDefaultMaxPerRoute(20);
		client = new DefaultHttpClient(connections);
		// https as Android's built-in client registers it: the platform's SSLSocketFactory (the legacy one, which is
		// what Robolectric loads from android-all) fits only this form of Scheme, not the default registry's.
		configRegisterScheme(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	}

	public void configSoTimeout(int timeout) {
		HttpConnectionParams.setSoTimeout(client.getParams(), timeout);
	}

	/** Accepted for the callers' sake: no response is cached, whatever the expiry. */
	public void configCurrentHttpCacheExpiry(long currExpiry) {
	}

	public void configRegisterScheme(Scheme scheme) {
		client.getConnectionManager().getSchemeRegistry().register(scheme);
	}

	public HttpHandler send(HttpRequest.HttpMethod method, String url, RequestCallBack<String> callBack) {
		return send(method, url, null, callBack, null);
	}

	public HttpHandler send(HttpRequest.HttpMethod method, String url, RequestParams params,
			RequestCallBack<String> callBack) {
		return send(method, url, params, callBack, null);
	}

	/** The headers are set on the request after those of params, replacing any of the same name. */
	public HttpHandler send(HttpRequest.HttpMethod method, String url, RequestParams params,
			RequestCallBack<String> callBack, Map<String, String> headers) {
		return start(method, url, params, headers, null, callBack);
	}

	/** GETs url into the file target; the callback's result is that file. */
	public HttpHandler download(String url, String target, RequestCallBack<File> callBack) {
		return start(HttpRequest.HttpMethod.GET, url, null, null, new File(target), callBack);
	}

	/** Without a callback (BasicActivity.logout passes none) the request is sent and its outcome dropped. */
	private <T> HttpHandler start(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final Map<String, String> headers, final File target, RequestCallBack<T> given) {
		final RequestCallBack<T> callBack = given != null ? given : new RequestCallBack<T>() {
			public void onSuccess(ResponseInfo<T> responseInfo) {
			}

			public void onFailure(HttpException error, String msg) {
			}
		};
		return new HttpHandler(EXECUTOR, new Runnable() {
			@Override
			public void run() {
				Handler main = new Handler(Looper.getMainLooper());
				try {
					HttpRequest request = new HttpRequest(method, url);
					if (params != null) {
						params.applyTo(request);
					}
					if (headers != null) {
						for (Map.Entry<String, String> header : headers.entrySet()) {
							request.setHeader(header.getKey(), header.getValue());
						}
					}
					HttpResponse response = client.execute(request);
					int status = response.getStatusLine().getStatusCode();
					HttpEntity entity = response.getEntity();
					if (status < 300 || callBack.handleAsSuccess(status)) {
						Object result = target != null ? save(entity, target, callBack, main)
								: entity == null ? null : EntityUtils.toString(entity, "UTF-8");
						@SuppressWarnings("unchecked")
						final ResponseInfo<T> info = new ResponseInfo<T>((T) result);
						main.post(new Runnable() {
							@Override
							public void run() {
								callBack.onSuccess(info);
							}
						});
					} else {
						EntityUtils.consume(entity);
						fail(main, callBack, new HttpException(status, response.getStatusLine().getReasonPhrase()));
					}
				} catch (Exception e) {
					fail(main, callBack, new HttpException(0, e.toString()));
				}
			}
		}).execute();
	}

	private static void fail(Handler main, final RequestCallBack<?> callBack, final HttpException error) {
		main.post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(error, error.getMessage());
			}
		});
	}

	private static File save(HttpEntity entity, File target, final RequestCallBack<?> callBack, Handler main)
			throws Exception {
		final long total = entity.getContentLength();
		InputStream in = entity.getContent();
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[8192];
			long done = 0;
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
				done += n;
				final long current = done;
				main.post(new Runnable() {
					@Override
					public void run() {
						callBack.onLoading(total, current, false);
					}
				});
			}
		} finally {
			out.close();
			in.close();
		}
		return target;
	}
}
