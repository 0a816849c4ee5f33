package cn.sybedor.android.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named preference files, shared by every process of the app.
 */
public class PrefsProvider {

	@SuppressWarnings("deprecation")
	public static SharedPreferences getInstance(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
	}
}
