package cn.ks.yun.android.home;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.ixdetor.android.URLConstant;
import cn.ixdetor.android.utils.SPUtils;
import cn.ks.yun.android.PublicCloudTestCase;
import cn.ks.yun.android.SybedorApplication;

/** Public cloud: the first start reads the platform config from the public host and the server info from the API it names, then offers the logins. */
public class PublicStartJobTest extends PublicCloudTestCase {

	@Test
	public void firstStartStoresPlatformAndServerInfoThenLoginChoice() {
		launch();
		next(LoginManageActivity.class);

		Context app = RuntimeEnvironment.getApplication();
		String port = String.valueOf(server.getPort());
		assertEquals(URLConstant.PUBLIC_DOMIAN + URLConstant.URI_GET_PLATFORM, SPUtils.get(app, "url", ""));
		assertEquals("127.0.0.1", SPUtils.get(app, "host", ""));
		assertEquals(port, SPUtils.get(app, "common_port", ""));
		assertEquals("/blk/up/", SPUtils.get(app, "upload_path", ""));
		assertEquals("http://127.0.0.1:" + port, SybedorApplication.mDomain);
	}
}
