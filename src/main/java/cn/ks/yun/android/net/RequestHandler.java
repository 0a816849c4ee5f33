/*
 * Base callback for HTTP responses. It parses the body as JSON, reads "code" (a missing code
 * counts as 0) and routes by it. Codes accepted by SybedorException.isOK go to
 * onSuccess(JSONObject). Codes 2001 and 3016 with an activity show a toast, then after 2 seconds
 * exit the app and open LoginActivity. Without an activity, and for all other codes, the message
 * goes to onFail, and other codes also show a toast when showError is on. Transport failures call
 * onFail with the request_failed string.
 */
package cn.ks.yun.android.net;

import android.content.Intent;
import android.os.Handler;

import cn.ks.yun.android.R;
import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.home.LoginActivity;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.L;

import com.alibaba.fastjson.JSONObject;
import com.sybedor.client.exception.SybedorException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

/**
 * 用来处理Http响应
 */
public abstract class RequestHandler<T extends BasicActivity> extends RequestCallBack<String> {
    /**
     * Null when built with the no-arg constructor. Then no toasts are shown and there is no login
     * redirect.
     */
    protected T mActivity;
    /**
     * Only controls toasts. onFail is called either way.
     */
    private boolean showError = true;

    public RequestHandler() {
    }

    public RequestHandler(T activity) {
        this.mActivity = activity;
    }

    public RequestHandler(T activity, boolean showErr) {
        this.mActivity = activity;
        this.showError = showErr;
    }

    public abstract void onSuccess(JSONObject message);

    public abstract void onFail(String result);

    @Override
    public void onSuccess(ResponseInfo<String> responseInfo) {
        L.i("===========返回数据：" + responseInfo.result);
        String data = responseInfo.result;
        // Any exception, such as a body that is not JSON, ends in onFail with the exception's
        // message. This includes an exception thrown inside a subclass's onSuccess(JSONObject).
        try {
            JSONObject message = JSONObject.parseObject(data);
            Integer code = message.getInteger("code");
            // A body with no "code" is treated as code 0 and checked with isOK(0).
            if (code == null) {
                code = 0;
            }
            if (SybedorException.isOK(code)) {
                this.onSuccess(message);
            } else if (code == 2001) {
                // 请登录
                if (mActivity != null) {
                    // The Intent is built now and started after a 2-second delay, so the toast can
                    // be read first.
                    final Intent it = new Intent(mActivity, LoginActivity.class);
                    String msg = mActivity.getString(R.string.need_login);
                    DialogUtil.showLongToast(mActivity, msg);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.appExit();
                            mActivity.startActivity(it);
                        }
                    }, 2000);

                } else {
                    onFail(message.toJSONString());
                }
            } else if(code == 3016){
                if (mActivity != null) {
                    // The 3016 text comes from SybedorException, not from a string resource.
                    String msg = SybedorException.getError(3016);
                    DialogUtil.showLongToast(mActivity, msg);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.appExit();
                            mActivity.startActivity(new Intent(mActivity, LoginActivity.class));
                        }
                    }, 2000);

                } else {
                    onFail(message.toJSONString());
                }
            }  else {
                // onFail runs before the error toast.
                onFail(message.toJSONString());

                L.e("返回：" + message);
                if (showError) {
                    showError(code);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            onFail(e.getMessage());
        }
    }

    /**
     * Shows SybedorException's text for the code as a short toast, and only when there is an
     * activity.
     */
    private void showError(int code) {
        switch (code) {
            case 4002:
                if (mActivity != null) {
                    DialogUtil.showShortToast(mActivity, SybedorException.getError(code));
                }
                break;
            default:
                String error = SybedorException.getError(code);
                if (mActivity != null) {
                    DialogUtil.showShortToast(mActivity, error);
                }
                break;
        }
    }

    @Override
    public void onFailure(HttpException error, String msg) {
        // The toast needs both an activity and showError. onFail always gets the request_failed
        // string from the application, so it works without an activity.
        if (mActivity != null && showError) {
            L.i(mActivity.getLocalClassName() + "onFailure--" + msg);
            DialogUtil.showShortToast(mActivity, mActivity.getString(R.string.request_failed));
        }
        L.e("连接失败：" + error.getExceptionCode() + ":" + msg);
        onFail(SybedorApplication.getInstance().getString(R.string.request_failed));
    }
}
