/*
 * Wraps a SharedPreferences file opened through PrefsProvider in multi-process mode, with one file
 * per account id plus a fixed "common" file. Reads go straight to the file, while writes are
 * collected by a CustomEditor from edit() and stored only on commit.
 */
package cn.sybedor.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.sybedor.android.prefs.PrefsProvider;

/**
 * A preference file of one account (getById), or the one shared by all accounts (getCommon).
 */
public class Preferences {
	/**
	 * Name of the shared file; getById(context, "common") opens the same file as getCommon.
	 */
	private static final String COMMON = "common";

	private final SharedPreferences mPrefs;

	private Preferences(SharedPreferences prefs) {
		mPrefs = prefs;
	}

	public static Preferences getById(Context context, String id) {
		return new Preferences(PrefsProvider.getInstance(context, id));
	}

	public static Preferences getCommon(Context context) {
		return getById(context, COMMON);
	}

	public boolean getBoolean(String key, boolean def) {
		return mPrefs.getBoolean(key, def);
	}

	public int getInt(String key, int def) {
		return mPrefs.getInt(key, def);
	}

	public long getLong(String key, long def) {
		return mPrefs.getLong(key, def);
	}

	public String getString(String key, String def) {
		return mPrefs.getString(key, def);
	}

	public CustomEditor edit() {
		// Each call starts a new editor, so puts made on separate editors are not combined.
		return new CustomEditor(mPrefs.edit());
	}

	public static class CustomEditor {
		private final SharedPreferences.Editor mEditor;

		private CustomEditor(SharedPreferences.Editor editor) {
			mEditor = editor;
		}

		public CustomEditor putBoolean(String key, boolean value) {
			mEditor.putBoolean(key, value);
			return this;
		}

		public CustomEditor putInt(String key, int value) {
			mEditor.putInt(key, value);
			return this;
		}

		public CustomEditor putLong(String key, long value) {
			mEditor.putLong(key, value);
			return this;
		}

		public CustomEditor putString(String key, String value) {
			mEditor.putString(key, value);
			return this;
		}

		public CustomEditor clear() {
			// Under the SharedPreferences rules, a clear in the same editor is applied before its
			// puts, whatever the call order.
			mEditor.clear();
			return this;
		}

		public boolean commit() {
			// Writes synchronously and returns false when the write fails.
			return mEditor.commit();
		}
	}
}
