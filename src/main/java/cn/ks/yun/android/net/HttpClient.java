/*
 * Sends the app's HTTP requests through one shared xUtils client. The widest post overload does
 * the work: it checks connectivity, adds the session token, writes params as a JSON body, puts the
 * stored domain in front of the uri and, for an https domain, registers the application's SSL
 * socket factory before sending with the callback and extra headers. The shorter post overloads
 * only fill in defaults: caching on, a normal request and no extra headers. The other methods
 * build URLs from values stored with SPUtils to fetch platform info, server info, update info, a
 * certificate file and file info. Timeout, cache expiry and scheme registration are set on the
 * shared instance, so one call's settings stay in place for the calls after it.
 */
package cn.ks.yun.android.net;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import cn.ks.yun.android.R;
import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.home.InitURLActivity;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.L;
import cn.ks.yun.android.util.NetworkHelpers;
import cn.ixdetor.android.URLConstant;
import cn.ixdetor.android.http.client.SSLSocketFactory;
import cn.ixdetor.android.utils.SPUtils;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.entity.StringEntity;

/**
 * Http访问端，用于直接访问服务器
 * 
 */
public class HttpClient extends HttpUtils {
	/**
	 * Runs once, when the holder creates the singleton, and sets the hostname verifier on the
	 * socket factory returned by SSLSocketFactory.getSocketFactory().
	 */
	private HttpClient() {
		SSLSocketFactory.getSocketFactory().setHostnameVerifier(
				new BrowserCompatHostnameVerifier());
	}
	
	public static HttpClient getInstance() {
		return HolderClass.instance;
	}

	/**
	 * Holder idiom: the JVM creates the instance on the first getInstance call and runs that
	 * initialization only once, even across threads.
	 */
	private static class HolderClass {
		private final static HttpClient instance = new HttpClient();
	}

	public void post(Context context, String uri, Map params,
			RequestHandler requestHandler) {
		post(context, uri, params, requestHandler, true);
	}

	public void post(Context context, String uri, Map params,
			RequestHandler requestHandler, boolean shouldCache) {
		post(context, uri, params, requestHandler, shouldCache, true);
	}

	// 请求
	public void post(Context context, String uri, Map params,
			RequestHandler requestHandler, boolean shouldCache,
			boolean normalRequest) {
		post(context, uri, params, requestHandler, shouldCache, normalRequest,
				null);
	}

	/**
	 * For normal requests the caller's params map is changed, because a "token" entry is put into
	 * it. Non-normal requests use uri as a full URL and send params as given.
	 */
	public void post(Context context, String uri, Map params,
			RequestHandler requestHandler, boolean shouldCache,
			boolean normalRequest, Map<String, String> header) {

		boolean isNetworkAvailable = NetworkHelpers
				.isNetworkAvailable(context);
		// With no network only a toast is shown and the callback is never called, so a caller
		// waiting for onSuccess or onFail hears nothing.
		if (!isNetworkAvailable) {
			DialogUtil.showShortToast(context, R.string.network_not_available);
			return;
		}

		RequestParams requestParams = RequestParamFactory.getParams(context);

		if (normalRequest) {
			if (params == null) {
				params = new HashMap();
			}

			// A token the caller already put in the map is kept.
			if (!params.containsKey("token")) {
				params.put("token", SybedorApplication.mToken);
			}

		}

		// Only in model 1, with an empty domain, and not for the pop-message list uri, a warning
		// is shown and InitURLActivity opens after 2 seconds. The request is still sent
		// afterwards.
		if (TextUtils.isEmpty(SybedorApplication.mDomain)
				&& !TextUtils.equals(uri,
						URLConstant.URI_POP_MSG_LIST)
				&& SybedorApplication.model == 1) {
			String msg = "您尚未设置服务器地址！";
			DialogUtil.showLongToast(context, msg);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent resetURL = new Intent(context, InitURLActivity.class);
					// NEW_TASK is needed to start an activity from a context that may not be an
					// Activity.
					resetURL.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(resetURL);
				}
			}, 2000);
		}

		try {
			requestParams.setBodyEntity(new StringEntity(JSONObject
					.toJSONString(params), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// 30 * 1000 = 30000 ms socket timeout. It is set on the shared client, so it also applies
		// to later calls.
		configSoTimeout(30 * 1000);
		if (normalRequest) {
			uri = SybedorApplication.mDomain + uri;
			if (SybedorApplication.mDomain.startsWith("https")) {
				setSocketFactory(context);
			}
		}
		// 日志中不输出token
		Map logParams = params == null ? null : new HashMap(params);
		if (logParams != null) {
			logParams.remove("token");
		}
		L.e(JSONObject.toJSONString(logParams));

		// The cache expiry is set to 0 only when caching is refused. Otherwise whatever expiry the
		// shared client already holds is left as it is.
		if (!shouldCache) {
			this.configCurrentHttpCacheExpiry(0);
		}

		send(HttpRequest.HttpMethod.POST, uri, requestParams,
				requestHandler, header);
	}

	/**
	 * If the application has no socket factory, it shows a warning and opens InitURLActivity after
	 * 2 seconds, but only for a BasicActivity context in model 1. In every case without a factory
	 * it returns without registering a scheme. With a factory it registers "https" on port 443.
	 */
	private void setSocketFactory(Context context) {
		SSLSocketFactory socketFactory = SybedorApplication.getSocketFactory();
		if (socketFactory == null) {
			if (context instanceof BasicActivity) {
				String msg = "服务器签名验证错误，您需要设置服务器地址！";
				if (SybedorApplication.model == 1) {
					DialogUtil.showLongToast(context, msg);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent resetURL = new Intent(context, InitURLActivity.class);
							resetURL.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(resetURL);
						}
					}, 2000);
				}
			}

			return;
		}
		Scheme scheme = new Scheme("https", socketFactory, 443);
		super.configRegisterScheme(scheme);
	}

	/**
	 * Unlike post, this does no network check, adds no token and puts no domain in front, so uri
	 * must be complete. Params, when present, are sent as a JSON body. The https check reads
	 * mDomain, not uri.
	 */
	public void get(Context context, String uri, Map params,
			RequestHandler requestHandler,  Map<String, String> header) {
		RequestParams requestParams = RequestParamFactory.getParams(context);
		if (params != null) {
			try {
				requestParams.setBodyEntity(new StringEntity(JSONObject
						.toJSONString(params),"UTF-8"));
				L.i(uri + ":" + JSONObject.toJSONString(params));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if (SybedorApplication.mDomain.startsWith("https")) {
			setSocketFactory(context);
		}

		send(HttpRequest.HttpMethod.GET, uri, requestParams,
				requestHandler, header);
	}

	public void getPlatFormInfo(Context context, RequestHandler handler) {
		String platformUrl = (String) SPUtils.get(context, "url", "");
		L.i("getPlatFormInfo :" + platformUrl);

		// 设置请求的缓存时间
		this.configCurrentHttpCacheExpiry(0);

		super.send(HttpRequest.HttpMethod.GET, platformUrl, handler);

	}

	public void getServerInfo(Context context,
			ServerInfoHandler serverInfoHandler) {
		String url = SybedorApplication.getHttp() + SPUtils.get(context, "host", "")
				+ ":" + SPUtils.get(context, "common_port", "")
				+ URLConstant.URI_GET_SERVERINFO;
		L.i("getServerInfo url:" + url);

		// 设置请求的缓存时间
		this.configCurrentHttpCacheExpiry(0);

		// 设置请求通道，http，https

		if (url.startsWith("https")) {
			setSocketFactory(context);
			url = SybedorApplication.getHttp() + SPUtils.get(context, "host", "")
					+ ":" + SPUtils.get(context, "common_port2", "")
					+ URLConstant.URI_GET_SERVERINFO;
		}
		// A POST with only the default headers and no body.
		super.send(HttpRequest.HttpMethod.POST, url,
				RequestParamFactory.getParams(context), serverInfoHandler);

	}

	public void getUpdateInfo(String updateUrl,
			RequestHandler updateInfoResponseHandler) {
		super.send(HttpRequest.HttpMethod.GET, updateUrl,
				updateInfoResponseHandler);
	}

	/**
	 * Both the "crt" URL and the "crt_path" target are read from preferences, and
	 * PlatFromInfoHandler stores the URL.
	 */
	public void downLoadCrt(Context context, RequestCallBack<File> callBack) {
		String url = (String) SPUtils.get(context, "crt", "");
		String file = (String) SPUtils.get(context, "crt_path", "");
		super.download(url, file, callBack);
	}

	/**
	 * Uses the default post, so the token is added and the domain is put in front.
	 */
	public void getFileInfo(Context context, long xid, RequestHandler handler) {

		Map param = new HashMap();
		param.put("xid", xid);
		HttpClient.getInstance().post(context, URLConstant.URI_GET_FILE_INFO, param,
				handler);
	}

}
