package cn.ks.yun.android.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.HashMap;

public class MarketUtil {
	private static HashMap<String, String> mChannels;

	static {
		mChannels = new HashMap<String, String>();
		mChannels.put("google", "com.android.vending");
		mChannels.put("miui", "com.xiaomi.market");
		mChannels.put("miuimarket", "com.xiaomi.market");
		mChannels.put("miuimarket_pm", "com.xiaomi.market");
		mChannels.put("wandoujia", "com.wandoujia.phoenix2");
		mChannels.put("wandoujia_pm", "com.wandoujia.phoenix2");
		mChannels.put("wandoujiaad", "com.wandoujia.phoenix2");
		mChannels.put("91shichang", "com.dragon.android.pandaspace");
		mChannels.put("91shichang_pm", "com.dragon.android.pandaspace");
		mChannels.put("anzhuoshichang", "com.hiapk.marketpho");
		mChannels.put("anzhuoshichang_pm", "com.hiapk.marketpho");
	}

	public static void goToMarket(Context ctx, String marketName,
			String packagename, int msgId) {
		try {
			Uri uri = Uri.parse("market://details?id=" + packagename);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// NEW_TASK lets the activity be started from a Context that is not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Limits the intent to the app whose package name is passed as marketName. If that app
			// is not installed, startActivity throws ActivityNotFoundException and the toast is
			// shown instead.
			intent.setPackage(marketName);
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(ctx, msgId, Toast.LENGTH_SHORT).show();
		}
	}

}
