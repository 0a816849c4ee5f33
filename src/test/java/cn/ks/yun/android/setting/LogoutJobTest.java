/*
 * Logs bob out from the settings and checks what is cleared on the device: the stored token, the
 * in-memory token and the cached file rows. It also checks that the server no longer accepts the
 * old token.
 */
package cn.ks.yun.android.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.ixdetor.android.URLConstant;
import cn.ixdetor.android.utils.SPUtils;
import cn.ks.yun.android.AppTestCase;
import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.bean.XFile;
import cn.ks.yun.android.dao.Dao;
import cn.ks.yun.android.home.IndexActivity;
import cn.ks.yun.android.home.LoginActivity;

/** Log out from the settings reached through the "my" tab. */
public class LogoutJobTest extends AppTestCase {

	@Test
	public void logoutEndsSessionClearsDataAndShowsLogin() throws Exception {
		IndexActivity index = loginAs("bob", "bob123");
		Context app = RuntimeEnvironment.getApplication();
		settle();
		// Files must be cached before logout, or the count dropping to zero below would prove
		// nothing.
		assertTrue(count(app) > 0);
		// The token is kept so the server can be asked about it after logout.
		String token = (String) SPUtils.get(app, "token", "");

		logOut(index);

		next(LoginActivity.class);
		assertTrue(index.isFinishing());
		assertEquals("", SPUtils.get(app, "token", ""));
		assertNull(SybedorApplication.mToken);
		assertEquals(0, count(app));
		// The server's logout runs asynchronously, so the member-info request with the old token
		// is polled until it answers with code 2001.
		waitFor("the server's logout", () -> post(URLConstant.URI_GET_MEMBER_INFO, "{\"token\":\"" + token + "\"}").getIntValue("code") == 2001);
	}

	/**
	 * Counts the cached XFile rows, turning the DAO's checked exception into a test failure.
	 */
	private static long count(Context app) {
		try {
			return Dao.getInstance(app).findAll(Selector.from(XFile.class)).size();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
