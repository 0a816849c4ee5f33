/*
 * Handles the server-info response. It stores the crypto value, the push strategy and topic, and
 * the upload and download block host, port and path in preferences. It then sets the application
 * domain from the common host and port and calls onFinish. Failures are logged and go to the empty
 * onFail hook, and both hooks are for subclasses to override.
 */
package cn.ks.yun.android.net;

import android.content.Context;

import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.util.L;
import cn.ixdetor.android.utils.SPUtils;

import com.alibaba.fastjson.JSONObject;

/**
 * 处理服务器信息的响应
 * 
 */
public class ServerInfoHandler extends RequestHandler {
	Context context;

	public ServerInfoHandler(Context context) {
		// There is no activity, so no toasts are shown and codes 2001 and 3016 go to onFail.
		super();
		this.context = context;
	}

	@Override
	public void onSuccess(JSONObject message) {
		JSONObject data = message.getJSONObject("data");
		// Crypto
		int crypto = data.getIntValue("crypto");
		SPUtils.put(context, "crypto", crypto);

		// PushConfig
		JSONObject pushConfig = data.getJSONObject("push_config");

		// block
		JSONObject block = data.getJSONObject("block");
		// block, upload, download and common are read without null checks. A missing object
		// throws, and RequestHandler's try/catch turns that into onFail.
		JSONObject upLoad = block.getJSONObject("upload");
		JSONObject downLoad = block.getJSONObject("download");

		// common_http
		JSONObject common = data.getJSONObject("common");
		String host = common.getString("host");
		String port = common.getString("port");

		String uploadHost = upLoad.getString("host");
		int uploadPort = upLoad.getIntValue("port");
		String uploadPath = upLoad.getString("path");
		L.i("block upload host:" + uploadHost);
		L.i("block upload port:" + uploadPort);
		L.i("block upload path:" + uploadPath);

		String downLoadHost = downLoad.getString("host");
		int downLoadPort = downLoad.getIntValue("port");
		String downLoadPath = downLoad.getString("path");
		L.i("block download host:" + downLoadHost);
		L.i("block download port:" + downLoadPort);
		L.i("block download path:" + downLoadPath);

		L.i("common host:" + host);
		L.i("common port:" + port);
		// Push config is optional. When it is absent, the values stored earlier stay.
		if (pushConfig != null){
			SPUtils.put(context,"push",pushConfig.getString("strategy"));
			SPUtils.put(context,"push_topic",pushConfig.getString("topic_prefix"));
		}
		SPUtils.put(context, "common_host", host);
		SPUtils.put(context, "upload_host", uploadHost);
		SPUtils.put(context, "upload_port", uploadPort);
		SPUtils.put(context, "upload_path", uploadPath);

		SPUtils.put(context, "download_host", downLoadHost);
		SPUtils.put(context, "download_port", downLoadPort);
		SPUtils.put(context, "download_path", downLoadPath);
		// The domain is set after all values are stored, and onFinish runs last.
		SybedorApplication.getInstance().setDomain(host, port);

		onFinish();
	}

	@Override
	public void onFail(String error) {
		L.e("加载失败：" + error);
		onFail();
	}

	public void onFinish() {

	}

	public void onFail() {

	}

}
