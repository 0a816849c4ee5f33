package cn.ks.yun.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cloudserver.CloudServer;
import cn.ixdetor.android.utils.SPUtils;
import cn.ks.yun.android.AppTestCase;

/** A later start with a saved token refreshes it and goes straight in; a token the server forgot leads to the login. */
public class LogoJobTest extends AppTestCase {

	@Test
	public void laterStartRefreshesTokenAndShowsIndex() {
		loginAs("bob", "bob123");
		settle();
		Context app = RuntimeEnvironment.getApplication();
		Object token = SPUtils.get(app, "token", "");

		launch();
		next(IndexActivity.class);
		assertNotEquals(token, SPUtils.get(app, "token", ""));
	}

	@Test
	public void unknownTokenLeadsToLogin() throws Exception {
		loginAs("bob", "bob123");
		settle();
		// The server restarts on the same port and knows no session.
		int port = server.getPort();
		server.stop();
		server = new CloudServer(port, temp.newFolder("restarted"));
		server.start();

		LogoActivity logo = launch();
		assertEquals(logo.getString(R.string.need_login), waitForToast());
		next(LoginActivity.class);
	}
}
