/*
 * Wraps HttpClient's post and get for callers that implement a single onSuccess taking parsed
 * JSON. Each call sends fixed JSON-type, app, version and language headers plus a new random
 * request id. It shows a loading dialog and dismisses it when a callback arrives. Status 400 and
 * 422 are flagged for success handling. A failure body that parses to JSON with a "code" key is
 * also passed to onSuccess, so subclasses must check the code themselves.
 */
package cn.ks.yun.android.net;

import android.app.AlertDialog;

import cn.ks.yun.android.R;
import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.NetworkHelpers;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class KsyunRequest {

	/**
	 * Assigned after the request is handed to HttpClient. The response callbacks read it to
	 * dismiss the dialog.
	 */
	private AlertDialog mLoadingDialog;

	public abstract void onSuccess(JSONObject message);

	public void executePost(BasicActivity activity, String uri, Map param) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json; charset=utf-8");
		headers.put("X-Ksc-App", "com.ksyun.mobile");
		headers.put("X-Version", "1");
		headers.put("X-Request-Id", UUID.randomUUID().toString());
		headers.put("Accept-Language", "zh");

		// showErr false turns off RequestHandler's error toasts. The flags true and false mean
		// caching is allowed and the request is not normal, so there is no token and no domain in
		// front, and uri must be a full URL.
		HttpClient.getInstance().post(activity, uri, param,
				new RequestHandler(activity, false) {
					@Override
					public void onSuccess(JSONObject message) {
						KsyunRequest.this.mLoadingDialog.dismiss();
						KsyunRequest.this.onSuccess(message);
					}

					@Override
					public void onFail(String error) {
						KsyunRequest.this.mLoadingDialog.dismiss();
						JSONObject message = null;
						// A failure body that is not JSON, or that has no "code", is only logged,
						// and the subclass hears nothing.
						try {
							message = JSONObject.parseObject(error);
							if (message != null && message.containsKey("code")) {
								KsyunRequest.this.onSuccess(message);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public boolean handleAsSuccess(int statusCode) {
						// Answers true only for status 400 and 422.
						return statusCode == 400 || statusCode == 422;
					}
				}, true, false, headers);
		mLoadingDialog = DialogUtil.progressDialog(activity,
				R.string.loading);
		// Offline, HttpClient.post answers nothing, so the dialog would never be dismissed.
		if (NetworkHelpers.isNetworkAvailable(activity)) {
			mLoadingDialog.show();
		}
	}

	/**
	 * Goes through HttpClient.get, which does no network check, so the dialog is shown without the
	 * connectivity test that executePost uses.
	 */
	public void executeGet(BasicActivity activity, String uri, Map param) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json; charset=utf-8");
		headers.put("X-Ksc-App", "com.ksyun.mobile");
		headers.put("X-Version", "1");
		headers.put("X-Request-Id", UUID.randomUUID().toString());
		headers.put("Accept-Language", "zh");

		HttpClient.getInstance().get(activity, uri, param,
				new RequestHandler(activity, false) {
					@Override
					public void onSuccess(JSONObject message) {
						KsyunRequest.this.mLoadingDialog.dismiss();
						KsyunRequest.this.onSuccess(message);
					}

					@Override
					public void onFail(String error) {
						KsyunRequest.this.mLoadingDialog.dismiss();
						JSONObject message = null;
						try {
							message = JSONObject.parseObject(error);
							if (message != null && message.containsKey("code")) {
								KsyunRequest.this.onSuccess(message);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public boolean handleAsSuccess(int statusCode) {
						return statusCode == 400 || statusCode == 422;
					}
				}, headers);
		mLoadingDialog = DialogUtil.progressDialog(activity,
				R.string.loading);
		mLoadingDialog.show();
	}

}
