// Stub: state of the cloud-server replacement (see CloudServer). One domain seeded from seed.json
// (more are the companies that public-cloud accounts set up):
// users, departments, each user's private space ("cage"), the shared roots with their members and
// roles, the file tree with versions (bytes kept under the data folder), sessions, upload and
// download sessions, links, messages and notices. All in memory; the public read methods are what
// the job tests use to check what the app did.
package cloudserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Store {
	public static final int ROLE_FULL = 286331153, ROLE_CREATOR = 69905, ROLE_EDITOR = 4369,
			ROLE_VISITOR = 273, ROLE_MANAGER = 17, ROLE_READ = 1;
	/** Block size of the transfer protocol (the client's tiny limit). */
	public static final int BLOCK = 4 * 1024 * 1024;

	public static class User {
		public long xid, deptXid, cageHome, quota;
		public int domainId;
		public String name, password, staffName, email, phone;
		/** The public-cloud account (Passport) that signs in as this company admin, if any. */
		public String cloudAccount;
		public boolean admin, dualFactor;
		public String bindKey;
		public final Set<String> devices = new HashSet<>();
		int failures;
		long lockedUntil;
	}

	public static class Dept {
		public long xid, parentXid;
		public int domainId;
		public String name;
	}

	/**
	 * A company: the seeded one, and those that public-cloud accounts set up; its term (expire, -1 for none) in seconds from
	 * its start. The replacement gives none a term: each starts with its term ended (expire 0), and only a test's own call
	 * gives one.
	 */
	public static class Domain {
		public int id;
		public String ident, name;
		public long startTime, expire;
	}

	public static class Version {
		public long ver, size, ctime, userXid;
		public String sha1, who, remark = "";
		public File blob;
	}

	public static class Node {
		public long xid, parentXid, ownerXid, quotaId, ctime, mtime, lockedBy;
		public String name;
		public boolean folder, share, archived;
		public final List<Version> versions = new ArrayList<>();
		/** Member (user or department xid) to role, on shared folders that set them. */
		public final Map<Long, Integer> perms = new LinkedHashMap<>();
		public final Set<Long> subscribers = new HashSet<>();

		public Version current() {
			return versions.isEmpty() ? null : versions.get(versions.size() - 1);
		}

		public Version version(long ver) {
			if (ver <= 0) return current();
			for (Version v : versions) if (v.ver == ver) return v;
			return null;
		}
	}

	public static class Msg {
		public long id, userXid, ctime;
		public int mtype;
		public String sender, content;
		public boolean popped;
	}

	public static class Notice {
		public int id;
		public boolean broadcast;
		public String title, content, issuer;
		public long ctime;
		public final Set<Long> readBy = new HashSet<>();
	}

	static class Session {
		String token;
		long userXid;
		boolean rebindOnly;
	}

	static class Upload {
		String id, name, sha1;
		long xid, parentXid, ver, size, userXid;
		boolean exists;
		final Map<Integer, String[]> expected = new HashMap<>();
		final Map<Integer, File> blocks = new HashMap<>();
	}

	static class Link {
		long xid, expires;
		String password;
		int maxCount, count;
	}

	/** A web page's sign-in by QR code (its key): the user whose app scanned it, then the page's session. */
	static class WebLogin {
		long expires, userXid;
		String token;
	}

	final File dataDir;
	/** The seeded domain. */
	public int domainId;
	public String domainIdent, domainName;
	final Map<Integer, Domain> domains = new LinkedHashMap<>();
	/** The term and quota of a company that a public-cloud account sets up. */
	private final JSONObject newDomain;
	final JSONArray whitelist = new JSONArray(), blacklist = new JSONArray();
	private long nextId = 1000;
	private int nextNotice = 1;
	final Map<Long, User> users = new LinkedHashMap<>();
	final Map<Long, Dept> depts = new LinkedHashMap<>();
	final Map<Long, Node> nodes = new LinkedHashMap<>();
	final List<Msg> messages = new ArrayList<>();
	final List<Notice> notices = new ArrayList<>();
	/** Download log: {user xid, file xid, version, time}. */
	public final List<long[]> downloads = new ArrayList<>();
	final Map<String, Session> sessions = new HashMap<>();
	final Map<String, Upload> uploads = new HashMap<>();
	final Map<String, long[]> tickets = new HashMap<>();
	final Map<String, Link> links = new HashMap<>();
	final Map<String, Long> insideLinks = new HashMap<>();
	final Map<String, Long> jobs = new HashMap<>();
	final Map<String, WebLogin> webLogins = new HashMap<>();
	public Node shareHome;

	Store(File dataDir, JSONObject seed) {
		this.dataDir = dataDir;
		new File(dataDir, "blobs").mkdirs();
		new File(dataDir, "uploads").mkdirs();
		JSONObject d = seed.getJSONObject("domain");
		domainId = d.getIntValue("id");
		domainIdent = d.getString("ident");
		domainName = d.getString("name");
		addDomain(domainId, domainIdent, domainName);
		newDomain = seed.getJSONObject("new_domain");
		shareHome = folder(null, "", true, 0);
		Map<String, Long> keys = new HashMap<>();
		for (Object o : seed.getJSONArray("departments")) {
			JSONObject j = (JSONObject) o;
			Dept dp = new Dept();
			dp.xid = id();
			dp.name = j.getString("name");
			dp.domainId = domainId;
			dp.parentXid = j.containsKey("parent") ? keys.get(j.getString("parent")) : 0;
			depts.put(dp.xid, dp);
			keys.put(j.getString("key"), dp.xid);
		}
		for (Object o : seed.getJSONArray("users")) {
			JSONObject j = (JSONObject) o;
			User u = new User();
			u.xid = id();
			u.name = j.getString("name");
			u.password = j.getString("password");
			u.staffName = j.getString("staff_name");
			u.email = j.getString("email");
			u.phone = j.getString("phone");
			u.deptXid = keys.get(j.getString("dept"));
			u.admin = j.getBooleanValue("admin");
			u.dualFactor = j.getBooleanValue("dual_factor");
			u.quota = j.getLongValue("quota");
			u.domainId = domainId;
			u.cloudAccount = j.getString("cloud_account");
			addUser(u);
			keys.put(u.name, u.xid);
		}
		for (Object o : seed.getJSONArray("whitelist")) whitelist.add(new JSONObject().fluentPut("xid", keys.get(o)));
		for (Object o : seed.getJSONArray("blacklist")) blacklist.add(new JSONObject().fluentPut("xid", keys.get(o)));
		for (Object o : seed.getJSONArray("shares")) {
			JSONObject j = (JSONObject) o;
			Node root = folder(shareHome, j.getString("name"), true, keys.get(j.getString("owner")));
			root.perms.put(root.ownerXid, ROLE_FULL);
			for (Map.Entry<String, Object> m : j.getJSONObject("members").entrySet())
				root.perms.put(keys.get(m.getKey()), (Integer) m.getValue());
		}
		for (Object o : seed.getJSONArray("announces")) {
			JSONObject j = (JSONObject) o;
			notice(false, j.getString("title"), j.getString("content"), j.getString("issuer"));
		}
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	long id() {
		return nextId++;
	}

	static String random() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	// ---- public read methods (for tests) ----

	public User user(String name) {
		for (User u : users.values()) if (u.name.equals(name)) return u;
		return null;
	}

	public Node node(long xid) {
		return nodes.get(xid);
	}

	/** A live node in a user's cage by path ("/docs/a.txt"; "/" is the cage root). */
	public Node find(String userName, String path) {
		return walk(node(user(userName).cageHome), path);
	}

	/** A live node in the shared tree by path, the first segment being the shared root's name. */
	public Node findShared(String path) {
		return walk(shareHome, path);
	}

	public List<Node> children(Node parent) {
		List<Node> list = new ArrayList<>();
		for (Node n : nodes.values()) if (n.parentXid == parent.xid && !n.archived && n != parent) list.add(n);
		return list;
	}

	public byte[] read(Node file) {
		return read(file, 0);
	}

	public byte[] read(Node file, long ver) {
		try {
			return Files.readAllBytes(file.version(ver).blob.toPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public List<Msg> messages(String userName) {
		List<Msg> list = new ArrayList<>();
		long x = user(userName).xid;
		for (Msg m : messages) if (m.userXid == x) list.add(m);
		return list;
	}

	public List<Notice> notices(boolean broadcast) {
		List<Notice> list = new ArrayList<>();
		for (Notice n : notices) if (n.broadcast == broadcast) list.add(n);
		return list;
	}

	public Domain domain(User u) {
		return domains.get(u.domainId);
	}

	public Domain domain(String ident) {
		for (Domain d : domains.values()) if (d.ident.equalsIgnoreCase(ident)) return d;
		return null;
	}

	// ---- model helpers ----

	/** The admin of the company that this public-cloud account set up, or null. */
	User cloudAdmin(String account) {
		for (User u : users.values()) if (account.equals(u.cloudAccount)) return u;
		return null;
	}

	/** A company that a public-cloud account sets up, with the account as its admin (a user named after it). */
	User newDomain(String ident, String name, String account, String phone) {
		User u = new User();
		u.xid = id();
		u.domainId = addDomain((int) id(), ident, name).id;
		u.name = u.staffName = u.cloudAccount = account;
		u.password = random();
		u.email = "";
		u.phone = phone;
		u.admin = true;
		u.quota = newDomain.getLongValue("quota");
		addUser(u);
		return u;
	}

	private Domain addDomain(int id, String ident, String name) {
		Domain d = new Domain();
		d.id = id;
		d.ident = ident;
		d.name = name;
		d.startTime = now();
		domains.put(id, d);
		return d;
	}

	/** A user with its private space ("cage"). */
	private void addUser(User u) {
		u.cageHome = folder(null, "", false, u.xid).xid;
		users.put(u.xid, u);
	}

	private Node walk(Node n, String path) {
		for (String part : path.split("/")) {
			if (part.isEmpty() || n == null) continue;
			Node next = null;
			for (Node c : children(n)) if (c.name.equals(part)) next = c;
			n = next;
		}
		return n;
	}

	Node folder(Node parent, String name, boolean share, long owner) {
		Node n = new Node();
		n.xid = id();
		return add(n, parent, name, true, share, owner);
	}

	Node add(Node n, Node parent, String name, boolean folder, boolean share, long owner) {
		n.parentXid = parent == null ? 0 : parent.xid;
		n.name = name;
		n.folder = folder;
		n.share = share;
		n.ownerXid = owner;
		n.ctime = n.mtime = now();
		n.quotaId = parent == null || parent == shareHome ? n.xid : parent.quotaId;
		nodes.put(n.xid, n);
		return n;
	}

	Node parent(Node n) {
		return nodes.get(n.parentXid);
	}

	Node shareRoot(Node n) {
		while (n != null && n.parentXid != shareHome.xid) n = parent(n);
		return n;
	}

	boolean under(Node n, Node ancestor) {
		for (Node p = n; p != null; p = parent(p)) if (p == ancestor) return true;
		return false;
	}

	Node sibling(Node parent, String name) {
		for (Node c : children(parent)) if (c.name.equalsIgnoreCase(name)) return c;
		return null;
	}

	/** The user's role on a node: full on the own cage, else the nearest grant up to the shared root. */
	public int role(User u, Node n) {
		if (!n.share) return n.ownerXid == u.xid ? ROLE_FULL : 0;
		if (n == shareHome) return ROLE_READ;
		for (Node p = n; p != null && p != shareHome; p = parent(p)) {
			Integer r = p.perms.get(u.xid);
			if (r != null) return r;
			int best = -1;
			for (Dept d = depts.get(u.deptXid); d != null; d = depts.get(d.parentXid)) {
				Integer dr = p.perms.get(d.xid);
				if (dr != null && dr > best) best = dr;
			}
			if (best >= 0) return best;
		}
		return 0;
	}

	static boolean canWrite(int role) {
		return role == ROLE_VISITOR || canDelete(role);
	}

	static boolean canDelete(int role) {
		return role == ROLE_EDITOR || role == ROLE_CREATOR || role == ROLE_FULL;
	}

	static boolean canGrant(int role) {
		return role == ROLE_MANAGER || role == ROLE_CREATOR || role == ROLE_FULL;
	}

	String fullName(Node n) {
		StringBuilder sb = new StringBuilder();
		for (Node p = n; p != null && p.parentXid != 0; p = parent(p)) sb.insert(0, "/" + p.name);
		return sb.length() == 0 ? "/" : sb.toString();
	}

	long used(long quotaId) {
		long sum = 0;
		for (Node n : nodes.values())
			if (n.quotaId == quotaId && !n.archived && !n.folder) sum += n.current().size;
		return sum;
	}

	/** A node as the client's XFile reads it. */
	JSONObject xf(Node n, User u) {
		JSONObject o = new JSONObject(true);
		Version v = n.current();
		o.put("xid", n.xid);
		o.put("name", n.name);
		o.put("parent_xid", n.parentXid);
		o.put("is_share", n.share ? 1 : 0);
		o.put("xtype", n.folder ? 1 : 0);
		o.put("xsize", v == null ? 0 : v.size);
		o.put("file_version", v == null ? 0 : v.ver);
		o.put("sha1", v == null ? "" : v.sha1);
		int dot = n.name.lastIndexOf('.');
		o.put("extname", n.folder || dot < 0 ? "" : n.name.substring(dot + 1).toLowerCase());
		o.put("ctime", n.ctime);
		o.put("mtime", n.mtime);
		o.put("role", role(u, n));
		o.put("status", n.archived ? 1 : 0);
		o.put("quota_id", n.quotaId);
		o.put("full_name", fullName(n));
		o.put("user_xid", n.ownerXid);
		o.put("op_version", n.mtime);
		o.put("used", n.folder ? 0 : v.size);
		o.put("subscribe", n.subscribers.contains(u.xid) ? 1 : 0);
		o.put("locked", n.lockedBy != 0 ? 1 : 0);
		return o;
	}

	Comparator<Node> order(int sortBy, int order) {
		Comparator<Node> c = sortBy == 1 ? Comparator.comparing(n -> n.name.toLowerCase())
				: sortBy == 2 ? Comparator.comparingLong(n -> n.folder ? 0 : n.current().size)
				: Comparator.comparingLong(n -> n.mtime);
		c = c.thenComparingLong(n -> n.xid);
		if (order != 1) c = c.reversed();
		return Comparator.<Node, Boolean>comparing(n -> !n.folder).thenComparing(c);
	}

	/** Members with access to a shared node (users), for messages. */
	Set<Long> audience(Node n) {
		Set<Long> set = new HashSet<>();
		if (n.share) for (User u : users.values()) if (role(u, n) > 0) set.add(u.xid);
		for (Node p = n; p != null; p = parent(p)) set.addAll(p.subscribers);
		return set;
	}

	/** Messages about an event in a shared folder, to everyone else who can see it. */
	void event(User actor, int mtype, Node n, Node parent, JSONObject extra) {
		JSONObject c = new JSONObject(true);
		c.put("xid", n.xid);
		c.put("parent_xid", parent.xid);
		c.put("name", n.name);
		c.put("xtype", n.folder ? 1 : 0);
		c.put("parent_name", parent == shareHome ? "" : parent.name);
		if (!n.folder) c.put("file_version", n.current().ver);
		if (extra != null) c.putAll(extra);
		for (long to : audience(n)) {
			if (to == actor.xid) continue;
			Msg m = new Msg();
			m.id = messages.size() + 1;
			m.userXid = to;
			m.mtype = mtype;
			m.sender = actor.staffName;
			m.content = c.toJSONString();
			m.ctime = now();
			messages.add(m);
		}
	}

	Notice notice(boolean broadcast, String title, String content, String issuer) {
		Notice n = new Notice();
		n.id = nextNotice++;
		n.broadcast = broadcast;
		n.title = title;
		n.content = content;
		n.issuer = issuer;
		n.ctime = now();
		notices.add(n);
		return n;
	}

	File blob(long xid, long ver) {
		return new File(dataDir, "blobs/" + xid + "_" + ver);
	}

	/** SHA-1 and MD5 (lower-case hex) of a slice of a file. */
	static String[] hashes(File f, long offset, long length) throws IOException {
		try (InputStream in = Files.newInputStream(f.toPath())) {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1"), md5 = MessageDigest.getInstance("MD5");
			in.skipNBytes(offset);
			byte[] buf = new byte[65536];
			for (int r; length > 0 && (r = in.read(buf, 0, (int) Math.min(buf.length, length))) > 0; length -= r) {
				sha1.update(buf, 0, r);
				md5.update(buf, 0, r);
			}
			return new String[] {hex(sha1.digest()), hex(md5.digest())};
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] digest) {
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	static JSONObject loadSeed(File f) throws IOException {
		return JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}
}
