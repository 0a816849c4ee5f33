package cn.ks.yun.android;

import org.junit.After;
import org.junit.Before;

import java.io.File;

import cloudserver.Passport;
import cloudserver.PublicHosts;
import cn.ks.yun.android.home.IndexActivity;
import cn.ks.yun.android.home.LoginActivity;
import cn.ks.yun.android.home.LoginAdminActivity;
import cn.ks.yun.android.home.LoginManageActivity;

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

	/** A first start, the admin login chosen, and this cloud account's name and password typed and submitted. */
	protected LoginAdminActivity signIn(String account, String password) {
		launch();
		click(next(LoginManageActivity.class), R.id.txt_admin_login);
		LoginAdminActivity admin = next(LoginAdminActivity.class);
		type(admin, R.id.username, account);
		type(admin, R.id.password, password);
		click(admin, R.id.btn_login);
		return admin;
	}

	/** A first public-cloud start, then a domain user's login from the login choice: the IndexActivity it opens. */
	protected IndexActivity loginToDomain(String user, String password) {
		launch();
		click(next(LoginManageActivity.class), R.id.txt_login);
		submitLogin(next(LoginActivity.class), user, password);
		return next(IndexActivity.class);
	}
}
