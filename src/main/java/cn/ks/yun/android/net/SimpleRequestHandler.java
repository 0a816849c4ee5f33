/*
 * A RequestHandler that skips code checks. The raw body goes to onResponse with a null error, and
 * a transport failure gives a null result with the request_failed string. The JSON callbacks are
 * left empty, so subclasses implement only onResponse.
 */
package cn.ks.yun.android.net;

import cn.ks.yun.android.R;
import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.util.L;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * 用来处理Http响应
 */
public abstract class SimpleRequestHandler extends RequestHandler<BasicActivity> {

	@Override
	public void onFail(String result) {
	}

	@Override
	public void onSuccess(ResponseInfo<String> responseInfo) {
		L.i("===========返回数据：" + responseInfo.result);
		String data = responseInfo.result;
		onResponse(data, null);
	}

	@Override
	public void onFailure(HttpException error, String msg) {
		L.e("连接失败：" + error.getExceptionCode() + ":" + msg);
		onResponse(null, SybedorApplication.getInstance().getString(R.string.request_failed));

	}

	@Override
	public void onSuccess(JSONObject message) {
	}

	public abstract void onResponse(String result, String error);
}
