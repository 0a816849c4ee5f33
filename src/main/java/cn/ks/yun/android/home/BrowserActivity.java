/*
 * Handles an incoming link: it saves the last path segment of the link. If IndexActivity already
 * exists, it sends the user to a login screen or to IndexActivity. Otherwise it restarts through
 * LogoActivity. It shows no screen of its own, and every path ends in finish().
 */
package cn.ks.yun.android.home;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.biz.account.AccountManager;
import cn.ks.yun.android.lock.gesturelock.LockConfig;
import cn.ixdetor.android.utils.SPUtils;
import cn.sybedor.android.utils.Preferences;

import java.util.List;

public class BrowserActivity extends Activity {
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs before the branch, so the link segment is stored even when the app has to
		// start again from LogoActivity.
		parseInsideLink();
		if (SybedorApplication.isIndexActivityExists) {
			doJumpActually();
		} else {
			Intent intent = new Intent(this, LogoActivity.class);
			startActivity(intent);
			finish();
		}
	}

	private void doJumpActually() {
		if (isNotLogined()) {
			Preferences config = Preferences.getCommon(this);
			config.edit().putBoolean("config_logo_firsttime", false).commit();
			jumpToLogin();
		} else {
			boolean lockOn = LockConfig.getConfig(this).isLockOn();
			// When the lock is on, no screen is started here and the activity only finishes.
			if (!lockOn) {
				Intent intent = new Intent(this, IndexActivity.class);
				startActivity(intent);
			}
			finish();
		}
	}

	private boolean isNotLogined() {
		// A missing or empty stored token counts as not logged in.
		String token = (String) SPUtils.get(this, "token", "");
		if (TextUtils.isEmpty(token))
			return true;
		return false;
	}

	/**
	 * jump to login activity depend on the login type.
	 */
	private void jumpToLogin() {
		// When model is 1, the login type is ignored and LoginActivity is always used. Otherwise
		// type 1 maps to LoginActivity, type 2 to LoginAdminActivity, and any other value to
		// LoginManageActivity.
		if (SybedorApplication.model == 1) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else {
			Intent intent;
			int type = AccountManager.getInstance().getLoginType();
			switch (type) {
			case 1:
				intent = new Intent(this, LoginActivity.class);
				break;
			case 2:
				intent = new Intent(this, LoginAdminActivity.class);
				break;
			default:
				intent = new Intent(this, LoginManageActivity.class);
				break;
			}
			startActivity(intent);
		}
		finish();
	}

	private void parseInsideLink() {
		Uri uri = getIntent().getData();
		if(uri != null){
			List<String> paths = uri.getPathSegments();
			if(paths != null && ! paths.isEmpty()){
				// For example, a path of /a/b stores "b". A link with no path segments leaves
				// insideLink unchanged.
				SybedorApplication.insideLink = paths.get(paths.size() - 1);
			}
		}

	}
}
