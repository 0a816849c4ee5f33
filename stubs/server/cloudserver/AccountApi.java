// Stub: the cloud-server replacement's account, organisation, message and notice endpoints
// (platform config, server info, login and session, password, device binding, QR sign-in of web
// pages, departments, activity messages, company and system notices). See CloudServer.
package cloudserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpsExchange;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static cloudserver.CloudServer.fail;

final class AccountApi {
	private static final int PAGE = 20, MAX_TRIES = 5;

	private AccountApi() {
	}

	static void register(CloudServer srv, Store st) {
		CloudServer.Api platform = r -> {
			// From the public host (TLS, app_model 2) the API is still this server's plain HTTP on the loopback address.
			String host = r.ex instanceof HttpsExchange ? InetAddress.getLoopbackAddress().getHostAddress() : CloudServer.host(r.ex);
			String port = String.valueOf(srv.getPort());
			JSONObject d = new JSONObject(true);
			d.put("api_common_http_host", host);
			d.put("api_common_http_port", port);
			d.put("api_common_https_port", port);
			d.put("media_server", "//" + host + ":" + port);
			d.put("https", "0");
			d.put("product_type", 0);
			d.put("default_domain_ident", st.domainIdent);
			d.put("mobile_logo", "");
			d.put("android_updateurl", PublicServices.updateUrl(r.ex));
			d.put("adconfig", srv.publicServices().adConfig(r.ex));
			return d;
		};
		srv.open("/platform/config", platform);

		srv.open("/api/v2/server/info", r -> {
			String host = "http://" + CloudServer.host(r.ex);
			int port = r.ex.getLocalAddress().getPort();
			JSONObject d = new JSONObject(true);
			d.put("crypto", 0);
			// Strategy "" makes the client poll for messages ("MI" would be the Xiaomi push, which can't be had).
			d.put("push_config", new JSONObject(true).fluentPut("strategy", "").fluentPut("topic_prefix", st.domainIdent + "_"));
			d.put("common", new JSONObject(true).fluentPut("host", host).fluentPut("port", String.valueOf(port)));
			d.put("block", new JSONObject(true)
					.fluentPut("upload", new JSONObject(true).fluentPut("host", host).fluentPut("port", port).fluentPut("path", "/blk/up/"))
					.fluentPut("download", new JSONObject(true).fluentPut("host", host).fluentPut("port", port).fluentPut("path", "/blk/down/")));
			return d;
		});

		srv.open("/api/v1/account/login", r -> {
			long now = Store.now();
			String tag = r.s("loginTag");
			Store.User u = null;
			if (st.domainIdent.equalsIgnoreCase(r.s("domainIdent"))) {
				for (Store.User c : st.users.values()) {
					String key = r.i("loginType") == 1 ? c.email : r.i("loginType") == 2 ? c.phone : c.name;
					if (key != null && key.equalsIgnoreCase(tag)) u = c;
				}
			}
			if (u == null) throw fail(2003, "account, password or domain wrong");
			if (u.lockedUntil > now) throw fail(2014, "too many tries").top("tRestriction", u.lockedUntil - now);
			if (!u.password.equals(r.s("userPwd"))) {
				if (++u.failures >= MAX_TRIES) {
					u.failures = 0;
					u.lockedUntil = now + 3600;
					throw fail(2003, "account, password or domain wrong").top("nRetry", 0);
				}
				throw fail(2003, "account, password or domain wrong").top("nRetry", MAX_TRIES - u.failures);
			}
			Store.Domain domain = st.domain(u);
			// The app's own rule (AccountManager.getAuthenticationExpiredLimit): the term holds while -1 or not yet ended.
			if (domain.expire != -1 && domain.startTime + domain.expire <= now) throw fail(3020, "domain expired");
			u.failures = 0;
			return signIn(st, u, r);
		});

		srv.on("/api/v1/account/auth/refresh_token", r -> {
			st.sessions.remove(r.session.token);
			return new JSONObject().fluentPut("token", session(st, r.user).token);
		});

		srv.on("/api/v1/account/logout", r -> {
			st.sessions.remove(r.session.token);
			return null;
		});

		srv.on("/api/v1/account/info", r -> {
			Store.User u = r.user;
			JSONObject d = new JSONObject(true);
			d.put("xid", u.xid);
			d.put("domain_name", st.domain(u).name);
			d.put("domain_id", u.domainId);
			d.put("share_home", st.shareHome.xid);
			d.put("cage_home", u.cageHome);
			d.put("email", u.email);
			d.put("staff_name", u.staffName);
			d.put("user_name", u.name);
			d.put("is_superuser", u.admin ? 1 : 0);
			d.put("super_type", u.admin ? 1 : 0);
			d.put("df_switch", u.dualFactor ? 1 : 0);
			return d;
		});

		srv.on("/api/v1/account/password/set", r -> {
			if (!r.user.password.equals(r.s("oldPwd"))) throw fail(2010, "old password wrong");
			String pwd = r.s("newPwd");
			if (pwd == null || pwd.length() < 6 || pwd.length() > 20) throw fail(1004, "new password must have 6 to 20 characters");
			if (!pwd.equals(r.s("confirmPwd"))) throw fail(1004, "new passwords differ");
			r.user.password = pwd;
			return null;
		});

		srv.on("/api/v1/account/dual/factor/bind/device/token/email/send", r -> {
			r.user.bindKey = String.format("%06d", new Random().nextInt(1000000));
			return null;
		});

		srv.on("/api/v1/account/dual/factor/device/bind", r -> {
			String key = r.s("bindKey");
			if (r.user.bindKey == null || !r.user.bindKey.equals(key)) throw fail(2022, "bind key invalid");
			for (Store.User o : st.users.values())
				if (o != r.user && o.devices.contains(device(r))) throw fail(2021, "device bound to another account");
			r.user.bindKey = null;
			r.user.devices.add(device(r));
			r.session.rebindOnly = false;
			return null;
		});

		// QR sign-in of a web page: the page gets a key (shown as a QR code) and polls it; an app signed in
		// scans it and authorises it as its user, then notifies the page, whose next poll gets a session.
		srv.open("/api/v1/account/dual/factor/polling/auth", r -> {
			String key = r.s("authKey");
			if (key == null || key.isEmpty()) {
				key = Store.random();
				Store.WebLogin w = new Store.WebLogin();
				w.expires = Store.now() + 300;
				st.webLogins.put(key, w);
			}
			Store.WebLogin w = webLogin(st, key);
			if (w.token != null) st.webLogins.remove(key);
			return new JSONObject(true).fluentPut("authKey", key).fluentPut("token", w.token);
		});

		srv.on("/api/v1/account/dual/factor/auth", r -> {
			Store.WebLogin w = webLogin(st, r.s("authKey"));
			if (w.userXid != 0 && w.userXid != r.user.xid) throw fail(1004, "sign-in code scanned by another user");
			w.userXid = r.user.xid;
			return null;
		});

		srv.on("/api/v1/account/dual/factor/polling/auth/notify", r -> {
			Store.WebLogin w = webLogin(st, r.s("authKey"));
			if (w.userXid != r.user.xid) throw fail(1004, "sign-in code not authorised by this user");
			if (w.token == null) w.token = session(st, r.user).token;
			return null;
		});

		srv.on("/api/v1/org/domain/share/root/xstaff/restriction/detail",
				r -> new JSONObject(true).fluentPut("whitelist", st.whitelist).fluentPut("blacklist", st.blacklist));

		srv.on("/api/v1/org/domain/config/detail", r -> {
			Store.Domain d = st.domain(r.user);
			return new JSONObject(true).fluentPut("domain_id", d.id)
					.fluentPut("limits", new JSONObject(true).fluentPut("start_time", d.startTime).fluentPut("expire", d.expire));
		});

		srv.on("/api/v1/org/staff/space/info", r -> {
			Store.User u = st.users.getOrDefault(r.l("xid"), r.user);
			return new JSONObject(true).fluentPut("xid", u.xid).fluentPut("quota", u.quota).fluentPut("used", st.used(st.node(u.cageHome).quotaId));
		});

		srv.on("/api/v1/org/dept/all", r -> org(st, r.user, ""));
		srv.on("/api/v1/org/dept/mixed/search", r -> org(st, r.user, r.s("keyword") == null ? "" : r.s("keyword").toLowerCase()));

		srv.on("/api/v1/message/pop/list", r -> {
			JSONArray list = new JSONArray();
			List<Store.Msg> mine = newestFirst(st.messages, r.user.xid);
			for (Store.Msg m : mine) {
				if (m.popped || list.size() >= pageMax(r, 50)) continue;
				m.popped = true;
				list.add(msg(m, r.user));
			}
			return list;
		});

		srv.on("/api/v1/message/list", r -> {
			JSONArray list = new JSONArray();
			long hint = r.l("hint");
			int older = 0;
			for (Store.Msg m : newestFirst(st.messages, r.user.xid)) {
				if (hint > 0 && m.id >= hint) {
					list.add(msg(m, r.user));
				} else if (older++ < pageMax(r, PAGE)) {
					list.add(msg(m, r.user));
				}
				m.popped = true;
			}
			return list;
		});

		notices(srv, st, true, "/api/v1/broadcast", "broadcast_id", "broadcastId");
		notices(srv, st, false, "/api/v1/announce", "announce_id", "announceId");
		srv.on("/api/v1/broadcast/create", r -> {
			String title = r.s("title"), content = r.s("content");
			if (title == null || title.isEmpty() || content == null) throw fail(1003, "title and content needed");
			String issuer = r.s("issuer") == null || r.s("issuer").isEmpty() ? r.user.staffName : r.s("issuer");
			return new JSONObject().fluentPut("broadcast_id", st.notice(true, title, content, issuer).id);
		});
	}

	/** Company (broadcast) or system (announce) notices: list, pop list, read, id list. */
	private static void notices(CloudServer srv, Store st, boolean broadcast, String base, String idKey, String readKey) {
		srv.on(base + "/list", r -> {
			JSONArray list = new JSONArray();
			// A given hint asks for the page after it (the notices older than it); none, for the first page.
			Long hint = r.body.getLong("hint");
			for (Store.Notice n : newestFirst(st.notices(broadcast)))
				if ((hint == null || n.id < hint) && list.size() < pageMax(r, PAGE)) list.add(notice(n, idKey, r.user));
			return list;
		});
		srv.on(base + "/pop/list", r -> {
			JSONArray list = new JSONArray();
			long cursor = r.l("cursor");
			for (Store.Notice n : newestFirst(st.notices(broadcast)))
				if (n.id > cursor && list.size() < PAGE) list.add(notice(n, idKey, r.user));
			return list;
		});
		srv.on(base + "/read", r -> {
			for (Store.Notice n : st.notices(broadcast)) {
				if (n.id == r.l(readKey)) {
					n.readBy.add(r.user.xid);
					return notice(n, idKey, r.user).fluentPut("content", n.content);
				}
			}
			throw fail(4003, "no such notice");
		});
		// The ids of the notices that exist: the client drops the notices it shows that are not among them.
		srv.on(base + "/id/list", r -> {
			JSONArray ids = new JSONArray();
			for (Store.Notice n : st.notices(broadcast)) ids.add(n.id);
			return ids;
		});
	}

	private static JSONObject notice(Store.Notice n, String idKey, Store.User u) {
		return new JSONObject(true).fluentPut(idKey, n.id).fluentPut("title", n.title).fluentPut("issuer", n.issuer)
				.fluentPut("ctime", n.ctime).fluentPut("read", n.readBy.contains(u.xid));
	}

	private static List<Store.Notice> newestFirst(List<Store.Notice> list) {
		List<Store.Notice> copy = new ArrayList<>(list);
		copy.sort((a, b) -> b.id - a.id);
		return copy;
	}

	private static List<Store.Msg> newestFirst(List<Store.Msg> all, long userXid) {
		List<Store.Msg> list = new ArrayList<>();
		for (Store.Msg m : all) if (m.userXid == userXid) list.add(0, m);
		return list;
	}

	private static JSONObject msg(Store.Msg m, Store.User u) {
		return new JSONObject(true).fluentPut("msg_id", m.id).fluentPut("id", m.id).fluentPut("user_xid", String.valueOf(u.xid))
				.fluentPut("account", u.name).fluentPut("mtype", m.mtype).fluentPut("sender", m.sender)
				.fluentPut("content", m.content).fluentPut("ctime", m.ctime).fluentPut("device_type", 0);
	}

	private static int pageMax(CloudServer.Req r, int def) {
		return r.i("pageMax") > 0 ? r.i("pageMax") : def;
	}

	/** Departments and staff of the user's company as one tree (xtype 1 department, 0 person), filtered by a keyword. */
	private static JSONArray org(Store st, Store.User me, String keyword) {
		JSONArray list = new JSONArray();
		for (Store.Dept d : st.depts.values())
			if (d.domainId == me.domainId && d.name.toLowerCase().contains(keyword))
				list.add(new JSONObject(true).fluentPut("xid", d.xid).fluentPut("parent_xid", d.parentXid)
						.fluentPut("name", d.name).fluentPut("user_name", "").fluentPut("xtype", 1));
		for (Store.User u : st.users.values())
			if (u.domainId == me.domainId && (u.name + " " + u.staffName + " " + u.email).toLowerCase().contains(keyword))
				list.add(new JSONObject(true).fluentPut("xid", u.xid).fluentPut("parent_xid", u.deptXid)
						.fluentPut("name", u.staffName).fluentPut("user_name", u.name).fluentPut("email", u.email).fluentPut("xtype", 0));
		return list;
	}

	/** A new session of the user; a dual-factor account on a device it has not bound gets one that only rebinds. */
	static JSONObject signIn(Store st, Store.User u, CloudServer.Req r) {
		Store.Session s = session(st, u);
		s.rebindOnly = u.dualFactor && !u.devices.contains(device(r));
		return new JSONObject(true).fluentPut("token", s.token).fluentPut("token_type", s.rebindOnly ? "DualFactorRebind" : "Normal");
	}

	private static Store.Session session(Store st, Store.User u) {
		Store.Session s = new Store.Session();
		s.token = Store.random();
		s.userXid = u.xid;
		st.sessions.put(s.token, s);
		return s;
	}

	/** A web sign-in still waiting, by its key; 1004 when unknown or expired. */
	private static Store.WebLogin webLogin(Store st, String key) {
		Store.WebLogin w = key == null ? null : st.webLogins.get(key);
		if (w == null || w.expires < Store.now()) throw fail(1004, "sign-in code unknown or expired");
		return w;
	}

	/** The device is told apart by the client's User-Agent (it carries the device id). */
	private static String device(CloudServer.Req r) {
		String ua = r.header("User-Agent");
		return ua == null ? "" : ua;
	}
}
