/*
 * Holds the gesture-lock settings of the current user: whether the lock is on, the pattern string,
 * whether the track is shown, the wrong-try count and two flags. getConfig keeps one shared
 * instance and rebuilds it when SybedorApplication.mCurrentUser changes, so each user reads a
 * separate Preferences store. init loads the values once into fields. Each setter updates its
 * field and commits the value to the store at once.
 */
package cn.ks.yun.android.lock.gesturelock;

import android.content.Context;
import android.text.TextUtils;

import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.util.L;
import cn.sybedor.android.utils.Preferences;

public class LockConfig {
	/**
	 * The shared instance, tied to the user stored in its user field.
	 */
	private static LockConfig config = null;
	private String lock_sp_name = "lock";
	private boolean lockOn = false;
	private String lockPassword = null;
	private boolean showTrack = true;
	private int wrongTimes = 0;
	private boolean showGestureLockSuggest = true;
	private boolean needSetGesturePwdAfterLogin = false;
	
	private final String LOCKON_KEY = "l1111";
	private final String LOCKPASSWORD_KEY = "l22222";
	private final String SHOWTRACK_KEY = "l3333";
	private final String WRONGTIMES_KEY = "l4444";
	private final String SHOW_GESTURELOCK_SUGGEST_KEY = "l555555";
	private final String NEED_SET_GESTURE_PWD_AFTER_LOGIN_KEY = "l66666";
	private Preferences sp;
	private String user;

	private LockConfig(Context context) {
		user = SybedorApplication.mCurrentUser;
		// With no current user no store is opened, and every field keeps its default.
		if (!TextUtils.isEmpty(user)) {
			sp = Preferences.getById(context, user);
			init();
		}
	}

	private void init() {
		lockOn = sp.getBoolean(LOCKON_KEY, lockOn);
		String storedPassword = sp.getString(LOCKPASSWORD_KEY, lockPassword);
		L.i("存储的手势密码:" + (TextUtils.isEmpty(storedPassword) ? "" : "***"));
		// An empty stored string becomes null, so callers see one single "no password" value.
		lockPassword = TextUtils.isEmpty(storedPassword) ? null : storedPassword;
		showTrack = sp.getBoolean(SHOWTRACK_KEY, showTrack);
		wrongTimes = sp.getInt(WRONGTIMES_KEY, wrongTimes);
		// A negative stored count is clamped to 0 and written back.
		if (wrongTimes < 0) {
			setWrongTimes(0);
		}
		showGestureLockSuggest = sp.getBoolean(
				SHOW_GESTURELOCK_SUGGEST_KEY, showGestureLockSuggest);
		needSetGesturePwdAfterLogin = sp.getBoolean(NEED_SET_GESTURE_PWD_AFTER_LOGIN_KEY, needSetGesturePwdAfterLogin);
	}

	public static LockConfig getConfig(Context context) {
		String user = SybedorApplication.mCurrentUser;
		// TextUtils.equals treats two nulls as equal, so when no user is set the existing instance
		// is reused.
		if (config == null || !TextUtils.equals(config.user, user)) {
			config = new LockConfig(context);
		}
		return config;
	}

	public String getLockPassword() {
		return lockPassword;
	}

	public void setLockPassword(String lockPassword) {
		this.lockPassword = lockPassword;
		System.out.println("lockPassword:" + (TextUtils.isEmpty(lockPassword) ? "" : "***"));
		Preferences.CustomEditor editor = sp.edit();
		if (TextUtils.isEmpty(lockPassword)) {
		}
		editor.putString(LOCKPASSWORD_KEY, lockPassword).commit();
	}

	public void setLockOn(boolean lockOn) {
		this.lockOn = lockOn;
		sp.edit().putBoolean(LOCKON_KEY, lockOn).commit();
	}

	public boolean isLockOn() {
		return lockOn;
	}

	public boolean isShowTrack() {
		return showTrack;
	}

	public int getWrongTimes() {
		return wrongTimes;
	}

	public void setWrongTimes(int wrongTimes) {
		// A negative count is stored as 0.
		if(wrongTimes<0) wrongTimes = 0;
		this.wrongTimes = wrongTimes;
		sp.edit().putInt(WRONGTIMES_KEY, wrongTimes).commit();
	}
	
	public void setNeedSetGesturePwdAfterLogin(
			boolean needSetGesturePwdAfterLogin) {
		this.needSetGesturePwdAfterLogin = needSetGesturePwdAfterLogin;
		sp.edit().putBoolean(NEED_SET_GESTURE_PWD_AFTER_LOGIN_KEY, needSetGesturePwdAfterLogin).commit();
	}
}
