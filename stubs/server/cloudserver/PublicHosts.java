// Stub: the public cloud's fixed https hosts (stubs/public-hosts leads their names to this machine), answered over
// TLS on 127.0.0.1:443 with the certificate that build/public-hosts-cert.sh makes: cloud-disk.example (the code's
// PUBLIC_DOMIAN) by the cloud server's replacement through its own routes (its platform config names the plain
// HTTP address of the API), the passport's hosts by the Passport stand-in. Tests start and stop it per test.
package cloudserver;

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

public class PublicHosts {
	static final String CLOUD_HOST = "cloud-disk.example";

	private final CloudServer cloud;
	private final Passport passport;
	private HttpsServer server;
	private ExecutorService pool;

	public PublicHosts(CloudServer cloud) throws Exception {
		this.cloud = cloud;
		this.passport = new Passport(Store.loadSeed(new File("stubs/server/seed.json")));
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
