package cn.ks.yun.android;

import android.content.Context;

import cn.ks.yun.android.util.DialogUtil;

/**
 * Shows short toasts through the context it was made with.
 */
public class ToastUtil {
	private final Context mContext;

	public ToastUtil(Context context) {
		mContext = context;
	}

	public void showToast(String message) {
		DialogUtil.showShortToast(mContext, message);
	}
}
