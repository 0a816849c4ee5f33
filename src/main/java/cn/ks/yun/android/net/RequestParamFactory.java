/*
 * Builds a new RequestParams with the user-agent, JSON content-type and OS-version headers that
 * HttpClient puts on its requests.
 */
package cn.ks.yun.android.net;

import android.content.Context;

import cn.ks.yun.android.util.CommonUtil;

import com.lidroid.xutils.http.RequestParams;

/**
 * 请求头工厂
 */
public class RequestParamFactory extends RequestParams {

    public static RequestParams getParams(Context context) {

        RequestParams params = new RequestParams();
        params.addHeader("User-Agent", CommonUtil.getUserAgent(context));
        params.addHeader("Content-Type", "application/json");
        params.addHeader("os_version", CommonUtil.getOsVersion());
        return params;
    }
}
