package cn.ks.yun.android;

import org.junit.After;
import org.junit.Before;

import java.io.File;

import cloudserver.Passport;
import cloudserver.PublicHosts;
import cn.ks.yun.android.home.IndexActivity;
import cn.ks.yun.android.home.LoginActivity;
import cn.ks.yun.android.home.LoginManageActivity;
import cn.ks.yun.android.setting.SettingActivity;

/**
 * Base of the public-cloud (app_model 2) job tests: the launcher starts the app as the manifest's app_model 2 would,
 * and besides the cloud server's replacement the public hosts answer over TLS on 127.0.0.1:443 ({@link PublicHosts}:
 * pom.xml's argLine leads their names here by stubs/public-hosts and trusts their certificate). The port is bound by
 * one run at a time: run these tests under {@code flock /tmp/port443.lock mvn ...}.
 */
public abstract class PublicCloudTestCase extends FileJobTestCase {
	protected PublicHosts hosts;

	@Before
	public void startPublicHosts() throws Exception {
		// The application has read app_model 1 from the manifest; the launcher and the screens read it from here.
		SybedorApplication.model = 2;
		hosts = new PublicHosts(server);
		hosts.start(new File("target/public-hosts.p12"), System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
	}

	@After
	public void stopPublicHosts() {
		hosts.stop();
	}

	protected Passport passport() {
		return hosts.passport();
	}

	/** A first public-cloud start, then a domain user's login from the login choice: the IndexActivity it opens. */
	protected IndexActivity loginToDomain(String user, String password) {
		launch();
		click(next(LoginManageActivity.class), R.id.txt_login);
		submitLogin(next(LoginActivity.class), user, password);
		return next(IndexActivity.class);
	}

	/** The settings, from the "my" tab. */
	protected SettingActivity openSettings(IndexActivity index) {
		click(index, R.id.mMyBtn);
		click(index, R.id.tv_settings);
		return next(SettingActivity.class);
	}
}
