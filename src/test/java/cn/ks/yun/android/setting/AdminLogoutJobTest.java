package cn.ks.yun.android.setting;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.ixdetor.android.utils.SPUtils;
import cn.ks.yun.android.PublicCloudTestCase;
import cn.ks.yun.android.home.IndexActivity;
import cn.ks.yun.android.home.LoginAdminActivity;

/** Public cloud: an admin logs out from the settings to the admin login, where a later start goes too. */
public class AdminLogoutJobTest extends PublicCloudTestCase {

	@Test
	public void adminLogsOutToAdminLogin() {
		signIn("alice_cloud", "Alice123");
		IndexActivity index = next(IndexActivity.class);
		settle();
		logOut(index);

		next(LoginAdminActivity.class);
		Context app = RuntimeEnvironment.getApplication();
		assertEquals("", SPUtils.get(app, "token", ""));
		launch();
		next(LoginAdminActivity.class);
	}
}
