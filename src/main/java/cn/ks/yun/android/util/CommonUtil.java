package cn.ks.yun.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import cn.ks.yun.android.R;
import cn.ks.yun.android.SybedorApplication;
import cn.ixdetor.android.utils.UriUtility;
import cn.sybedor.android.utils.ContextUtils;
import cn.sybedor.android.utils.Util;

import java.util.List;
import java.util.regex.Pattern;

/**
 * App-wide helpers: the client's identity, sizes, text checks and the download "drop" animation.
 */
public class CommonUtil {
	private static final Pattern CHINESE = Pattern.compile("[\u4e00-\u9fa5]");
	private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

	public interface OnAnimationFinishListener {
		void onFinished();
	}

	/**
	 * The User-Agent every request carries: it names the device and the app version.
	 */
	public static String getUserAgent(Context context) {
		return UriUtility.getUserAgent(context);
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * The app's versionName.
	 */
	public static String getVersion(Context context) {
		return ContextUtils.getAppVersion(context);
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	public static String convertStorage(long size) {
		return Util.convertStorage(size);
	}

	public static int dip2px(Context context, int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Free bytes on the external storage.
	 */
	public static long getAvailaleSize() {
		return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
	}

	/**
	 * Whether the top activity of the app's front task is the named one (its full name, or its
	 * name inside the app's package as Activity.getLocalClassName gives it).
	 */
	public static boolean isForeground(Context context, String className) {
		if (TextUtils.isEmpty(className)) {
			return false;
		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
			return false;
		}
		String top = tasks.get(0).topActivity.getClassName();
		return top.equals(className) || top.endsWith("." + className);
	}

	/**
	 * The text with every occurrence of key (ignoring case) in the highlight colour.
	 */
	public static CharSequence highlight(String text, String key) {
		SpannableString result = new SpannableString(text);
		if (TextUtils.isEmpty(key)) {
			return result;
		}
		int color = SybedorApplication.getInstance().getResources().getColor(R.color.text_highlight);
		String lower = text.toLowerCase();
		String lowerKey = key.toLowerCase();
		for (int i = lower.indexOf(lowerKey); i >= 0; i = lower.indexOf(lowerKey, i + lowerKey.length())) {
			result.setSpan(new ForegroundColorSpan(color), i, i + lowerKey.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return result;
	}

	public static boolean containCN(String text) {
		return text != null && CHINESE.matcher(text).find();
	}

	/**
	 * An 11-digit mobile number starting with 1.
	 */
	public static boolean isPhoneNum(String text) {
		return text != null && PHONE.matcher(text).matches();
	}

	/**
	 * Moves a view from (fromX, fromY) to (toX, toY) along a parabola: even speed across, falling
	 * faster and faster. The listener hears when it has ended.
	 */
	public static AnimationSet getParabolaAnimation(int fromX, int toX, int fromY, int toY,
			final OnAnimationFinishListener listener) {
		TranslateAnimation across = new TranslateAnimation(fromX, toX, 0, 0);
		across.setInterpolator(new LinearInterpolator());
		TranslateAnimation down = new TranslateAnimation(0, 0, fromY, toY);
		down.setInterpolator(new AccelerateInterpolator());
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(across);
		set.addAnimation(down);
		set.setDuration(600);
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (listener != null) {
					listener.onFinished();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		return set;
	}
}
