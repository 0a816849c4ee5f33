package cn.ixdetor.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.sybedor.android.prefs.PrefsProvider;

/**
 * The app's settings and session values (server addresses, token, account...), in one preference
 * file that every process reads.
 */
public class SPUtils {
	private static final String FILE_NAME = "sp_config";

	/**
	 * Stores a String, Integer, Long, Boolean or Float as that type; any other value as its text.
	 */
	public static void put(Context context, String key, Object value) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else {
			editor.putString(key, value == null ? null : value.toString());
		}
		editor.commit();
	}

	/**
	 * The stored value as it was put, or def when the key is unset.
	 */
	public static Object get(Context context, String key, Object def) {
		Object value = getPrefs(context).getAll().get(key);
		return value != null ? value : def;
	}

	public static void remove(Context context, String key) {
		getPrefs(context).edit().remove(key).commit();
	}

	private static SharedPreferences getPrefs(Context context) {
		return PrefsProvider.getInstance(context, FILE_NAME);
	}
}
