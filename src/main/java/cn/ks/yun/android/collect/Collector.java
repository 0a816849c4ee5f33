/*
 * Forwards page start and end events to the Xiaomi statistics SDK. Each onResume should be paired
 * with an onPause.
 */
package cn.ks.yun.android.collect;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

public class Collector {
	public static void onResume(Context context, String pageCode) {
		// The context is cast, so passing a non-Activity context throws ClassCastException.
		MiStatInterface.recordPageStart((Activity) context, pageCode);
	}
	
	public static void onPause() {
		MiStatInterface.recordPageEnd();
	}
}
