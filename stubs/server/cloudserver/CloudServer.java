// Stub: a small working replacement of the cloud-drive server the app is a client of (the real one
// can't be had). Plain HTTP on the loopback address only; every API answer is HTTP 200 with the
// envelope {"code":..,"msg":..,"data":..}; state in memory (Store), file bytes in the data folder;
// domain, users and shared roots seeded from stubs/server/seed.json (read from the working folder).
// Endpoints: AccountApi (account, org, messages, notices), FileApi (listings, file operations, shares,
// links), TransferApi (upload, download, image and document view), PublicServices (ad, update, feedback);
// PublicHosts adds the public cloud's sign-in and company setup.
// Run: java cloudserver.CloudServer <port> <dataDir> (port 0 = a free port); stops with its process.
package cloudserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class CloudServer {

	/** One JSON endpoint: returns the envelope's data, or throws Fail. */
	interface Api {
		Object call(Req r) throws Exception;
	}

	/** A plain HTTP route (blocks, images, pages): writes its own response. */
	interface Raw {
		void handle(HttpExchange ex, Map<String, String> query) throws Exception;
	}

	/** An error answer: the code the client checks, plus fields it reads beside it. */
	static class Fail extends RuntimeException {
		final int code;
		final JSONObject top = new JSONObject(true);
		Object data;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}

		Fail top(String key, Object value) {
			top.put(key, value);
			return this;
		}

		Fail data(Object data) {
			this.data = data;
			return this;
		}
	}

	static Fail fail(int code, String msg) {
		return new Fail(code, msg);
	}

	/** A JSON request: its body, the caller (once authenticated) and the exchange. */
	static final class Req {
		final HttpExchange ex;
		final JSONObject body;
		Store.User user;
		Store.Session session;

		Req(HttpExchange ex, JSONObject body) {
			this.ex = ex;
			this.body = body;
		}

		long l(String key) {
			return body.getLongValue(key);
		}

		int i(String key) {
			return body.getIntValue(key);
		}

		String s(String key) {
			return body.getString(key);
		}

		String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}
	}

	private static final Set<String> REBIND_OK = Set.of("/api/v1/account/dual/factor/device/bind",
			"/api/v1/account/dual/factor/bind/device/token/email/send");

	private final Store store;
	private final PublicServices publicServices;
	private final int requestedPort;
	private final Map<String, Api> routes = new HashMap<>();
	private final Set<String> open = new HashSet<>();
	private final Map<String, Raw> raws = new LinkedHashMap<>();
	private HttpServer server;
	private ExecutorService pool;

	public CloudServer(int port, File dataDir) throws IOException {
		System.setProperty("java.awt.headless", "true");
		this.requestedPort = port;
		this.store = new Store(dataDir, Store.loadSeed(new File("stubs/server/seed.json")));
		AccountApi.register(this, store);
		FileApi.register(this, store);
		TransferApi.register(this, store);
		this.publicServices = new PublicServices(this);
	}

	public Store store() {
		return store;
	}

	public PublicServices publicServices() {
		return publicServices;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		pool = Executors.newCachedThreadPool();
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		CloudServer s = new CloudServer(Integer.parseInt(args[0]), new File(args[1]));
		s.start();
		System.out.println("cloud server on http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + s.getPort());
		Thread.currentThread().join();
	}

	void on(String path, Api api) {
		routes.put(path, api);
	}

	void open(String path, Api api) {
		routes.put(path, api);
		open.add(path);
	}

	void raw(String prefix, Raw raw) {
		raws.put(prefix, raw);
	}

	/** Answers one exchange (also those that PublicHosts hands on from the public host). */
	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			for (Map.Entry<String, Raw> e : raws.entrySet()) {
				if (path.startsWith(e.getKey())) {
					synchronized (store) {
						e.getValue().handle(ex, query(ex));
					}
					return;
				}
			}
			JSONObject env = new JSONObject(true);
			try {
				String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				// A JSON object, or the form that the public cloud's endpoints take.
				JSONObject body = text.isEmpty() ? new JSONObject() : text.startsWith("{") ? JSON.parseObject(text)
						: new JSONObject(new HashMap<String, Object>(pairs(text)));
				Req r = new Req(ex, body == null ? new JSONObject() : body);
				Api api = routes.get(path);
				if (api == null) throw fail(1002, "unknown url " + path);
				Object data;
				synchronized (store) {
					if (!open.contains(path)) authenticate(r, path);
					data = api.call(r);
				}
				env.put("code", 0);
				env.put("msg", "ok");
				env.put("data", data == null ? new JSONObject() : data);
			} catch (Fail f) {
				env.put("code", f.code);
				env.put("msg", f.getMessage());
				if (f.data != null) env.put("data", f.data);
				env.putAll(f.top);
			} catch (com.alibaba.fastjson.JSONException e) {
				env.put("code", 1003);
				env.put("msg", "bad request: " + e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				env.put("code", 1001);
				env.put("msg", "server error: " + e);
			}
			send(ex, 200, "application/json; charset=utf-8", env.toJSONString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** The token comes in the body, the X-Auth-Token header or the query; unknown gives 2001. */
	private void authenticate(Req r, String path) {
		String token = r.s("token");
		if (token == null || token.isEmpty()) token = r.header("X-Auth-Token");
		if (token == null || token.isEmpty()) token = query(r.ex).get("token");
		r.session = store.sessions.get(token);
		if (r.session == null || (r.session.rebindOnly && !REBIND_OK.contains(path))) throw fail(2001, "token invalid");
		r.user = store.users.get(r.session.userXid);
	}

	/** The user of a query token (images, documents), or null. */
	Store.User userOf(Map<String, String> query) {
		Store.Session s = store.sessions.get(query.get("token"));
		return s == null || s.rebindOnly ? null : store.users.get(s.userXid);
	}

	static Map<String, String> query(HttpExchange ex) {
		return pairs(ex.getRequestURI().getRawQuery());
	}

	/** The name=value pairs of a query or form (url-encoded). */
	static Map<String, String> pairs(String q) {
		Map<String, String> map = new HashMap<>();
		if (q != null) {
			for (String pair : q.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) map.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		}
		return map;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A plain placeholder image: a PNG of one solid colour. */
	static void sendPlaceholder(HttpExchange ex, int width, int height, Color color) throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		send(ex, 200, "image/png", png.toByteArray());
	}

	/** The host the client used to reach this server (its Host header), without the port. */
	static String host(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Host");
		if (h == null || h.isEmpty()) return InetAddress.getLoopbackAddress().getHostAddress();
		return h.startsWith("[") ? h.substring(0, h.indexOf(']') + 1) : h.replaceFirst(":\\d+$", "");
	}
}
