package cn.ks.yun.android;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short toasts through the context it was made with.
 */
public class ToastUtil {
	private final Context mContext;

	public ToastUtil(Context context) {
		mContext = context;
	}

	public void showToast(String message) {
		Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
	}
}
