package cn.ks.yun.android.home;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.ixdetor.android.utils.SPUtils;
import cn.ks.yun.android.PublicCloudTestCase;

/** Public cloud: a domain user logs in as in the private build, at the API that the platform config named; the other login is the admin's, and back. */
public class PublicLoginJobTest extends PublicCloudTestCase {

	@Test
	public void domainUserLogsInAtPlatformApi() {
		launch();
		click(next(LoginManageActivity.class), R.id.txt_login);
		click(next(LoginActivity.class), R.id.layout_login_other);
		click(next(LoginAdminActivity.class), R.id.ksyun_login);
		submitLogin(next(LoginActivity.class), "bob", "bob123");

		next(IndexActivity.class);
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(1, SPUtils.get(app, "login_type", 0));
		assertEquals("bob", SPUtils.get(app, "account", ""));
		assertEquals("http://" + address(), SPUtils.get(app, "api_url", ""));
	}
}
