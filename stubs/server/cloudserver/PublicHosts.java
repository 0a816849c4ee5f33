// Stub: the public cloud's fixed https hosts (stubs/public-hosts leads their names to this machine), answered over
// TLS on 127.0.0.1:443 with the certificate that build/public-hosts-cert.sh makes: cloud-disk.example (the code's
// PUBLIC_DOMIAN) by the cloud server's replacement through its own routes (its platform config names the plain
// HTTP address of the API) and the public cloud's own endpoints below, the passport's hosts by the Passport
// stand-in. Tests start and stop it per test.
package cloudserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static cloudserver.CloudServer.fail;

public class PublicHosts {
	static final String CLOUD_HOST = "cloud-disk.example";

	private final CloudServer cloud;
	private final Passport passport;
	private HttpsServer server;
	private ExecutorService pool;

	public PublicHosts(CloudServer cloud) throws Exception {
		this.cloud = cloud;
		this.passport = new Passport(Store.loadSeed(new File("stubs/server/seed.json")));
		register(cloud, cloud.store(), passport);
	}

	/**
	 * The public cloud's endpoints (forms with a passport sign-in token): the session of the admin of the company the
	 * account set up (810002 while it has none), a company set up with the account as its admin, the account's
	 * real-name state (this one answers 10000, with data.type 0 while the account is not verified).
	 */
	private static void register(CloudServer srv, Store st, Passport passport) {
		srv.open("/account/ksyunlogin", r -> {
			Store.User admin = st.cloudAdmin(passport.signedIn(r.s("token")).username);
			if (admin == null) throw fail(810002, "the account has no company yet");
			return AccountApi.signIn(st, admin, r);
		});
		srv.open("/account/ksyuninitkingfile", r -> {
			Passport.Account a = passport.signedIn(r.s("token"));
			String ident = r.s("domain_ident"), name = r.s("domain_name");
			if (st.cloudAdmin(a.username) != null) throw fail(810003, "the account has a company already");
			if (ident == null || ident.trim().isEmpty() || name == null || name.trim().isEmpty()) throw fail(1003, "company ident and name needed");
			if (st.domain(ident) != null) throw fail(810005, "company ident " + ident + " is taken");
			return new JSONObject().fluentPut("token", AccountApi.signIn(st, st.newDomain(ident, name, a.username, a.mobile), r).get("token"));
		});
		srv.open("/account/basicinfo", r -> {
			throw fail(10000, "ok").data(new JSONObject().fluentPut("type", passport.signedIn(r.s("token")).realName ? 1 : 0));
		});
	}

	public Passport passport() {
		return passport;
	}

	/** Listens on 127.0.0.1:443 with the key and certificate of this key store. */
	public void start(File keyStore, char[] password) throws Exception {
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(keyStore, password), password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		pool = Executors.newCachedThreadPool();
		server.setExecutor(pool);
		server.createContext("/", ex -> {
			if (CLOUD_HOST.equals(CloudServer.host(ex))) {
				cloud.handle(ex);
			} else {
				passport.handle(ex);
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}
}
