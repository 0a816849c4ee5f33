// Stub: the cloud-server replacement's file endpoints: paged listings of the private space (cage)
// and the shared roots, file info, search, folder create, rename, archive (delete) and move jobs,
// subscribe, lock, history, share roles and grants, links and inside links. See CloudServer.
package cloudserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static cloudserver.CloudServer.fail;

final class FileApi {
	private static final int PAGE = 50;
	private static final Set<Integer> ROLES = Set.of(Store.ROLE_READ, Store.ROLE_MANAGER, Store.ROLE_VISITOR,
			Store.ROLE_EDITOR, Store.ROLE_CREATOR, Store.ROLE_FULL);
	private static final String IMAGE = ",jpg,jpeg,png,gif,bmp,webp,", DOC = ",doc,docx,xls,xlsx,ppt,pptx,pdf,txt,wps,et,dps,rtf,csv,html,htm,xml,",
			AUDIO = ",mp3,wav,wma,aac,ogg,flac,m4a,amr,", VIDEO = ",mp4,avi,mkv,mov,wmv,flv,3gp,rmvb,rm,";

	private FileApi() {
	}

	static void register(CloudServer srv, Store st) {
		String v1 = "/api/v1/xfile", v2 = "/api/v2/xfile";
		pages(srv, st, v2 + "/dir/cage/page/list", false, false, false);
		pages(srv, st, v2 + "/dir/share/root/list", true, true, false);
		pages(srv, st, v2 + "/dir/share/page/list", true, false, false);
		pages(srv, st, v2 + "/dir/cage/dir/page/list", false, false, true);
		pages(srv, st, v2 + "/dir/share/dir/page/list", true, false, true);

		srv.on(v1 + "/info", r -> st.xf(readable(st, r, r.l("xid")), r.user));

		srv.on(v1 + "/global/search", r -> {
			String name = r.s("name") == null ? "" : r.s("name").toLowerCase();
			List<Store.Node> found = new ArrayList<>();
			List<Store.Node> todo = new ArrayList<>(r.i("isShare") == 1 ? st.children(st.shareHome) : List.of(st.node(r.user.cageHome)));
			while (!todo.isEmpty()) {
				Store.Node n = todo.remove(todo.size() - 1);
				if (st.role(r.user, n) <= 0) continue;
				todo.addAll(st.children(n));
				if (n.xid != r.user.cageHome && n.name.toLowerCase().contains(name) && mime(n, r.i("mime"))) found.add(n);
			}
			found.sort(st.order(r.i("sortBy"), r.i("order")));
			int start = Math.max(0, r.i("start")), count = r.i("offset") > 0 ? r.i("offset") : PAGE;
			JSONArray records = new JSONArray();
			for (Store.Node n : found.subList(Math.min(start, found.size()), Math.min(start + count, found.size())))
				records.add(st.xf(n, r.user));
			return new JSONObject(true).fluentPut("total", found.size()).fluentPut("records", records);
		});

		srv.on(v1 + "/dir/cage/create", r -> {
			Store.Node parent = folder(st, r, r.l("xid") == 0 ? r.user.cageHome : r.l("xid"), false);
			return created(st.folder(parent, name(st, parent, r.s("name")), false, r.user.xid));
		});
		srv.on(v1 + "/dir/share/create", r -> {
			Store.Node parent = folder(st, r, r.l("xid"), true);
			if (parent == st.shareHome) throw fail(3013, "shared roots are created with their members");
			if (!Store.canWrite(st.role(r.user, parent))) throw fail(1005, "no write permission");
			Store.Node n = st.folder(parent, name(st, parent, r.s("name")), true, r.user.xid);
			st.event(r.user, 101, n, parent, null);
			return created(n);
		});
		srv.on(v1 + "/dir/share/root/create", r -> {
			if (!r.user.admin && !mayCreateRoot(st, r.user)) throw fail(3013, "not allowed to create shared roots");
			Store.Node n = st.folder(st.shareHome, name(st, st.shareHome, r.s("name")), true, r.user.xid);
			n.perms.put(r.user.xid, Store.ROLE_FULL);
			JSONArray perm = r.body.getJSONArray("perm");
			for (int i = 0; perm != null && i < perm.size(); i++) {
				JSONObject p = perm.getJSONObject(i);
				if (p.getIntValue("role") != -1 && p.getLongValue("user_xid") != r.user.xid)
					n.perms.put(p.getLongValue("user_xid"), role(st, p));
			}
			st.event(r.user, 101, n, st.shareHome, null);
			return created(n);
		});

		for (String space : new String[] {"cage", "share"}) {
			boolean share = space.equals("share");
			srv.on(v1 + "/" + space + "/rename", r -> {
				Store.Node n = writable(st, r, r.l("xid"), share);
				Store.Node parent = st.parent(n);
				String old = n.name;
				n.name = old.equalsIgnoreCase(r.s("name")) ? r.s("name") : name(st, parent, r.s("name"));
				n.mtime = Store.now();
				st.event(r.user, 103, n, parent, new JSONObject().fluentPut("old", old));
				return null;
			});
			srv.on(v1 + "/" + space + "/archive", r -> {
				archive(st, r, new long[] {r.l("xid")}, share);
				return null;
			});
			srv.on(v2 + "/" + space + "/batch/archive", r -> job(st, r, archive(st, r, xids(r), share)));
			srv.on(v2 + "/" + space + "/batch/move", r -> job(st, r, move(st, r, xids(r), r.l("dstXid"), share)));
			srv.on(v2 + "/" + space + "/batch/archive/check", r -> check(st, r));
			srv.on(v2 + "/" + space + "/batch/move/check", r -> check(st, r));
		}

		srv.on(v1 + "/subscribe", r -> {
			readable(st, r, r.l("xid")).subscribers.add(r.user.xid);
			return null;
		});
		srv.on(v1 + "/unsubscribe", r -> {
			if (!readable(st, r, r.l("xid")).subscribers.remove(r.user.xid)) throw fail(4070, "not subscribed");
			return null;
		});

		srv.on(v1 + "/lock", r -> {
			Store.Node n = readable(st, r, r.l("xid"));
			if (!Store.canWrite(st.role(r.user, n))) throw fail(1005, "no write permission");
			if (n.lockedBy != 0 && n.lockedBy != r.user.xid && !(r.i("status") == 0 && r.user.admin)) throw fail(4058, "locked by another user");
			n.lockedBy = r.i("status") == 1 ? r.user.xid : 0;
			return null;
		});
		srv.on(v1 + "/lock/status", r -> {
			Store.Node n = readable(st, r, r.l("xid"));
			return new JSONObject(true).fluentPut("locked", n.lockedBy != 0 ? 1 : 0).fluentPut("user_xid", n.lockedBy);
		});

		srv.on(v1 + "/file/history/list", r -> {
			Store.Node n = readable(st, r, r.l("xid"));
			JSONArray list = new JSONArray();
			for (Store.Version v : n.versions)
				list.add(0, new JSONObject(true).fluentPut("file_xid", n.xid).fluentPut("file_version", v.ver).fluentPut("ctime", v.ctime)
						.fluentPut("who", v.who).fluentPut("user_xid", v.userXid).fluentPut("remark", v.remark).fluentPut("xsize", v.size));
			return list;
		});
		srv.on(v1 + "/file/history/remark", r -> {
			Store.Node n = readable(st, r, r.l("xid"));
			if (!Store.canWrite(st.role(r.user, n))) throw fail(1005, "no write permission");
			Store.Version v = n.version(r.l("fileVer"));
			if (v == null) throw fail(4003, "no such version");
			v.remark = r.s("remark") == null ? "" : r.s("remark");
			return null;
		});

		srv.on(v1 + "/dir/share/role/list", r -> {
			Store.Node n = readable(st, r, r.l("xid"));
			if (!n.share) throw fail(1004, "not a shared folder");
			JSONObject roles = new JSONObject(true);
			List<Store.Node> chain = new ArrayList<>();
			for (Store.Node p = n; p != null && p != st.shareHome; p = st.parent(p)) chain.add(0, p);
			for (Store.Node p : chain) for (var e : p.perms.entrySet()) roles.put(String.valueOf(e.getKey()), e.getValue());
			JSONArray list = new JSONArray();
			for (String key : roles.keySet()) {
				int role = roles.getIntValue(key);
				long x = Long.parseLong(key);
				if (role <= 0) continue;
				Store.User u = st.users.get(x);
				String name = u != null ? u.staffName : st.depts.get(x).name;
				list.add(new JSONObject(true).fluentPut("xid", n.xid).fluentPut("user_xid", x).fluentPut("name", name)
						.fluentPut("role", role).fluentPut("xtype", u != null ? 0 : 1));
			}
			return list;
		});
		srv.on(v1 + "/dir/share/role/validate", r -> {
			grantable(st, r, r.l("xid"));
			long x = r.l("userXid");
			if (!st.users.containsKey(x) && !st.depts.containsKey(x)) throw fail(4003, "no such member");
			if (!ROLES.contains(r.i("role"))) throw fail(4012, "role not allowed");
			return null;
		});
		srv.on(v1 + "/dir/share/role/grant", r -> grant(st, r, false));
		srv.on(v1 + "/dir/share/role/deep/grant", r -> grant(st, r, true));

		srv.on(v1 + "/link/create", r -> {
			Store.Node n = readable(st, r, r.l("xid"));
			Store.Link link = new Store.Link();
			link.xid = n.xid;
			link.password = r.s("password") == null ? "" : r.s("password");
			link.maxCount = r.i("maxCount");
			link.expires = r.l("age") > 0 ? Store.now() + r.l("age") : 0;
			String code = Store.random().substring(0, 12);
			st.links.put(code, link);
			return new JSONObject().fluentPut("link", code);
		});
		srv.on(v1 + "/insidelink/create", r -> {
			String code = Store.random().substring(0, 12);
			st.insideLinks.put(code, readable(st, r, r.l("xid")).xid);
			return new JSONObject().fluentPut("inside_link", code);
		});
		srv.on(v1 + "/insidelink/verify", r -> {
			Long xid = st.insideLinks.get(r.s("insidelink"));
			if (xid == null) throw fail(1005, "no such link");
			return new JSONObject().fluentPut("inside_link_xid", readable(st, r, xid).xid);
		});

		srv.on("/api/v1/logger/collect/download", r -> {
			Store.Node n = readable(st, r, r.l("xid"));
			st.downloads.add(new long[] {r.user.xid, n.xid, r.l("fileVer"), Store.now()});
			return null;
		});
	}

	/** A paged listing (first page and /continue): children the user may see, folders first. */
	private static void pages(CloudServer srv, Store st, String path, boolean share, boolean roots, boolean dirsOnly) {
		CloudServer.Api api = r -> {
			String cursor = r.s("cursor");
			long xid = roots ? st.shareHome.xid : r.l("xid") != 0 ? r.l("xid") : share ? st.shareHome.xid : r.user.cageHome;
			int offset = 0;
			if (cursor != null && cursor.contains(":")) {
				xid = Long.parseLong(cursor.substring(0, cursor.indexOf(':')));
				offset = Integer.parseInt(cursor.substring(cursor.indexOf(':') + 1));
			}
			Store.Node dir = readable(st, r, xid);
			if (!dir.folder || dir.share != share) throw fail(1004, "not a folder of this space");
			List<Store.Node> list = new ArrayList<>();
			for (Store.Node c : st.children(dir)) if (st.role(r.user, c) > 0 && (!dirsOnly || c.folder)) list.add(c);
			list.sort(st.order(r.i("sortBy") == 0 ? 3 : r.i("sortBy"), r.i("order") == 0 ? -1 : r.i("order")));
			int end = Math.min(list.size(), offset + PAGE);
			JSONArray result = new JSONArray();
			for (Store.Node c : list.subList(Math.min(offset, end), end)) result.add(st.xf(c, r.user));
			return new JSONObject(true).fluentPut("cursor", dir.xid + ":" + end).fluentPut("has_more", end < list.size()).fluentPut("result", result);
		};
		srv.on(path, api);
		srv.on(path + "/continue", api);
	}

	static Store.Node readable(Store st, CloudServer.Req r, long xid) {
		Store.Node n = st.node(xid);
		if (n == null || n.archived) throw fail(4003, "file does not exist");
		if (st.role(r.user, n) <= 0) throw fail(1005, "permission denied");
		return n;
	}

	private static Store.Node folder(Store st, CloudServer.Req r, long xid, boolean share) {
		Store.Node n = readable(st, r, xid);
		if (!n.folder || n.share != share) throw fail(1004, "not a folder of this space");
		return n;
	}

	private static Store.Node writable(Store st, CloudServer.Req r, long xid, boolean share) {
		Store.Node n = readable(st, r, xid);
		if (n.share != share || n.parentXid == 0) throw fail(1004, "not an item of this space");
		if (!Store.canWrite(st.role(r.user, n))) throw fail(1005, "no write permission");
		if (n.lockedBy != 0 && n.lockedBy != r.user.xid) throw fail(4058, "locked by another user");
		return n;
	}

	private static Store.Node grantable(Store st, CloudServer.Req r, long xid) {
		Store.Node n = readable(st, r, xid);
		if (!n.share || !n.folder || n == st.shareHome) throw fail(1004, "not a shared folder");
		if (!Store.canGrant(st.role(r.user, n))) throw fail(1005, "no permission to share");
		return n;
	}

	/** A valid, free name in a folder: 4002 bad, 4041 too long, 4007 taken. */
	static String name(Store st, Store.Node parent, String name) {
		if (name == null || name.trim().isEmpty() || name.matches(".*[/\\\\:*?\"<>|].*")) throw fail(4002, "bad name");
		if (name.length() > 255) throw fail(4041, "name too long");
		if (st.sibling(parent, name) != null) throw fail(4007, "name already used");
		return name;
	}

	private static JSONObject created(Store.Node n) {
		return new JSONObject(true).fluentPut("xid", n.xid).fluentPut("name", n.name);
	}

	private static boolean mayCreateRoot(Store st, Store.User u) {
		boolean white = st.whitelist.stream().anyMatch(o -> ((JSONObject) o).getLongValue("xid") == u.xid);
		boolean black = st.blacklist.stream().anyMatch(o -> ((JSONObject) o).getLongValue("xid") == u.xid);
		return st.whitelist.isEmpty() ? !black : white;
	}

	private static int role(Store st, JSONObject p) {
		int role = p.getIntValue("role");
		if (role != -1 && role != 0 && !ROLES.contains(role)) throw fail(4012, "role not allowed");
		long x = p.getLongValue("user_xid");
		if (!st.users.containsKey(x) && !st.depts.containsKey(x)) throw fail(4003, "no such member");
		return role;
	}

	private static Object grant(Store st, CloudServer.Req r, boolean deep) {
		Store.Node n = grantable(st, r, r.l("xid"));
		JSONArray perm = r.body.getJSONArray("perm");
		if (perm == null || perm.isEmpty()) throw fail(1003, "perm needed");
		boolean root = n.parentXid == st.shareHome.xid;
		for (int i = 0; i < perm.size(); i++) {
			JSONObject p = perm.getJSONObject(i);
			long x = p.getLongValue("user_xid");
			int role = role(st, p);
			if (root && x == n.ownerXid) throw fail(4012, "the creator's role stays");
			if (role == -1 && root) n.perms.remove(x);
			else n.perms.put(x, Math.max(role, 0));
			if (deep) for (Store.Node d : st.nodes.values()) if (d != n && st.under(d, n)) d.perms.remove(x);
		}
		return null;
	}

	private static long[] xids(CloudServer.Req r) {
		JSONArray a = r.body.getJSONArray("xids");
		if (a == null || a.isEmpty()) throw fail(1003, "xids needed");
		long[] xids = new long[a.size()];
		for (int i = 0; i < xids.length; i++) xids[i] = a.getLongValue(i);
		return xids;
	}

	/** Deletes (archives) items with their subtrees, after checking them all. */
	private static int archive(Store st, CloudServer.Req r, long[] xids, boolean share) {
		List<Store.Node> list = new ArrayList<>();
		for (long xid : xids) {
			Store.Node n = writable(st, r, xid, share);
			int role = st.role(r.user, n);
			if (!Store.canDelete(role) || (n.parentXid == st.shareHome.xid && role != Store.ROLE_FULL && role != Store.ROLE_CREATOR))
				throw fail(1005, "no delete permission");
			list.add(n);
		}
		for (Store.Node n : list) {
			for (Store.Node d : st.nodes.values()) if (st.under(d, n)) d.archived = true;
			st.parent(n).mtime = Store.now();
		}
		Store.Node first = list.get(0), parent = st.parent(first);
		if (list.size() == 1) st.event(r.user, 105, first, parent, null);
		else st.event(r.user, 110, first, parent, new JSONObject().fluentPut("count", list.size()));
		return list.size();
	}

	/** Moves items into a folder of the same space and quota. */
	private static int move(Store st, CloudServer.Req r, long[] xids, long dstXid, boolean share) {
		Store.Node dst = folder(st, r, dstXid, share);
		if (dst == st.shareHome || !Store.canWrite(st.role(r.user, dst))) throw fail(1005, "no write permission");
		List<Store.Node> list = new ArrayList<>();
		for (long xid : xids) {
			Store.Node n = writable(st, r, xid, share);
			if (n.parentXid == st.shareHome.xid || n.quotaId != dst.quotaId || st.under(dst, n)) throw fail(4004, "cannot move there");
			if (n.parentXid != dst.xid) name(st, dst, n.name);
			list.add(n);
		}
		for (Store.Node n : list) {
			n.parentXid = dst.xid;
			n.mtime = dst.mtime = Store.now();
		}
		if (list.size() == 1) st.event(r.user, 104, list.get(0), dst, null);
		else st.event(r.user, 109, list.get(0), dst, new JSONObject().fluentPut("count", list.size()));
		return list.size();
	}

	/** Batch operations run at once; the job only reports that they are done. */
	private static Object job(Store st, CloudServer.Req r, int count) {
		String job = Store.random();
		st.jobs.put(job, r.user.xid);
		return new JSONObject(true).fluentPut("job", job).fluentPut("count", count);
	}

	private static Object check(Store st, CloudServer.Req r) {
		Long owner = st.jobs.get(r.s("jobId"));
		if (owner == null || owner != r.user.xid) throw fail(4003, "no such job");
		return new JSONObject().fluentPut("status", "completed");
	}

	private static boolean mime(Store.Node n, int mime) {
		if (mime == 99) return n.folder;
		if (mime <= 0) return true;
		String ext = "," + (n.name.contains(".") ? n.name.substring(n.name.lastIndexOf('.') + 1).toLowerCase() : "") + ",";
		String set = mime == 1 ? IMAGE : mime == 2 ? DOC : mime == 3 ? AUDIO : mime == 4 ? VIDEO : "";
		return !n.folder && set.contains(ext);
	}
}
