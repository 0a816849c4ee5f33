// Stub: the cloud-server replacement's transfer endpoints: upload (tiny and block: create, exists,
// diff, block PUT, confirm, commit, rollback; SHA-1/MD5 checked against the bytes), download
// (prepare, diff, block GET), the image view (stored image scaled), the document view (stored
// document as an HTML page) and the external link page. See CloudServer.
package cloudserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import static cloudserver.CloudServer.fail;

/**
 * Each upload call after create finds its session in the store's uploads map by the request's xid
 * and fileVer, and only for the user who created it. Blocks arrive by PUT at the id/index path
 * that the bundle hands out, and are checked against the hashes the client declared. Commit joins
 * the blocks in index order, and finish rehashes the whole file against the create's size and
 * SHA-1 before moving it into the next version's blob. A zero-size create finishes at once. A
 * download diff maps a random ticket to a file, version and block, which the block GET then reads.
 */
final class TransferApi {
	private static final Set<String> TEXT = Set.of("txt", "csv", "xml", "log", "md", "json"),
			HTML = Set.of("html", "htm"), IMAGES = Set.of("jpg", "jpeg", "png", "gif", "bmp");

	private TransferApi() {
	}

	static void register(CloudServer srv, Store st) {
		srv.on("/api/v1/xfile/file/tiny/upload/create", r -> create(st, r, true, false));
		srv.on("/api/v1/xfile/file/tiny/upload/exists", r -> create(st, r, true, true));
		srv.on("/api/v2/xfile/file/upload/create", r -> create(st, r, false, false));
		srv.on("/api/v2/xfile/file/upload/exists", r -> create(st, r, false, true));

		srv.on("/api/v2/xfile/file/upload/diff", r -> {
			Store.Upload up = upload(st, r);
			JSONArray info = r.body.getJSONArray("blockInfo");
			expect(up, info);
			return new JSONObject(true).fluentPut("stub", up.id).fluentPut("bundle", bundle(up, info));
		});

		srv.raw("/blk/up/", (ex, q) -> {
			String[] p = ex.getRequestURI().getPath().substring("/blk/up/".length()).split("/");
			Store.Upload up = null;
			for (Store.Upload u : st.uploads.values()) if (u.id.equals(p[0])) up = u;
			if (up == null || p.length != 2 || !"PUT".equals(ex.getRequestMethod())) {
				CloudServer.send(ex, 404, "text/plain", "no such upload".getBytes(StandardCharsets.UTF_8));
				return;
			}
			int i = Integer.parseInt(p[1]);
			File f = new File(st.dataDir, "uploads/" + up.id + "_" + i);
			try (InputStream in = ex.getRequestBody(); OutputStream out = new FileOutputStream(f)) {
				in.transferTo(out);
			}
			String[] want = up.expected.get(i), got = Store.hashes(f, 0, f.length());
			if (want != null && !(got[0].equalsIgnoreCase(want[0]) && (want[1] == null || got[1].equalsIgnoreCase(want[1])))) {
				f.delete();
				CloudServer.send(ex, 400, "text/plain", "block hash mismatch".getBytes(StandardCharsets.UTF_8));
				return;
			}
			up.blocks.put(i, f);
			CloudServer.send(ex, 200, "application/json", "{\"code\":0}".getBytes(StandardCharsets.UTF_8));
		});

		srv.on("/api/v2/xfile/file/block/upload/confirm", r -> {
			Store.Upload up = upload(st, r);
			File f = up.blocks.get(r.i("bid"));
			if (f == null) throw fail(4003, "block not uploaded");
			String[] got = Store.hashes(f, 0, f.length());
			if (!got[0].equalsIgnoreCase(r.s("strong")) || (r.s("weak") != null && !got[1].equalsIgnoreCase(r.s("weak")))) {
				up.blocks.remove(r.i("bid")).delete();
				throw fail(1004, "block hash mismatch");
			}
			return null;
		});

		srv.on("/api/v1/xfile/file/tiny/upload/commit", r -> {
			Store.Upload up = upload(st, r);
			if (!up.blocks.containsKey(0)) return new JSONObject().fluentPut("not_committed", new JSONArray().fluentAdd(0));
			Store.Node n = finish(st, r, up, up.blocks.get(0));
			return new JSONObject(true).fluentPut("not_committed", new JSONArray()).fluentPut("xid", n.xid).fluentPut("file_version", n.current().ver);
		});

		srv.on("/api/v2/xfile/file/upload/commit", r -> {
			Store.Upload up = upload(st, r);
			JSONArray missing = new JSONArray();
			for (int i = 0; i <= r.i("blockMax"); i++) if (!up.blocks.containsKey(i)) missing.add(i);
			if (!missing.isEmpty()) return missing;
			File whole = new File(st.dataDir, "uploads/" + up.id);
			try (OutputStream out = new FileOutputStream(whole)) {
				for (int i = 0; i <= r.i("blockMax"); i++) Files.copy(up.blocks.get(i).toPath(), out);
			}
			finish(st, r, up, whole);
			return new JSONArray();
		});

		srv.on("/api/v2/xfile/file/upload/rollback", r -> {
			Store.Upload up = st.uploads.get(r.l("xid") + ":" + r.l("fileVer"));
			if (up != null && up.userXid == r.user.xid) discard(st, up);
			return null;
		});

		srv.on("/api/v2/xfile/file/download/prepare", r -> {
			Store.Version v = version(st, r);
			return new JSONObject(true).fluentPut("xid", r.l("xid")).fluentPut("file_version", v.ver).fluentPut("size", v.size)
					.fluentPut("block_max", v.size == 0 ? -1 : (v.size - 1) / Store.BLOCK);
		});

		srv.on("/api/v2/xfile/file/download/diff", r -> {
			Store.Version v = version(st, r);
			JSONArray bids = r.body.getJSONArray("bids"), bundle = new JSONArray();
			for (int k = 0; bids != null && k < bids.size(); k++) {
				int i = bids.getIntValue(k);
				long offset = (long) i * Store.BLOCK;
				if (i < 0 || offset >= v.size) throw fail(1004, "no block " + i);
				String ticket = Store.random();
				st.tickets.put(ticket, new long[] {r.l("xid"), v.ver, i});
				String[] h = Store.hashes(v.blob, offset, Math.min(Store.BLOCK, v.size - offset));
				bundle.add(new JSONObject(true).fluentPut("i", i).fluentPut("t", ticket).fluentPut("s", h[0]).fluentPut("w", h[1])
						.fluentPut("m", new JSONObject().fluentPut("Accept", "application/octet-stream")));
			}
			return new JSONObject().fluentPut("bundle", bundle);
		});

		srv.raw("/blk/down/", (ex, q) -> {
			long[] t = st.tickets.get(ex.getRequestURI().getPath().substring("/blk/down/".length()));
			Store.Node n = t == null ? null : st.node(t[0]);
			if (n == null || n.version(t[1]) == null) {
				CloudServer.send(ex, 404, "text/plain", "no such block".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Store.Version v = n.version(t[1]);
			byte[] bytes = new byte[(int) Math.min(Store.BLOCK, v.size - t[2] * Store.BLOCK)];
			try (RandomAccessFile f = new RandomAccessFile(v.blob, "r")) {
				f.seek(t[2] * Store.BLOCK);
				f.readFully(bytes);
			}
			CloudServer.send(ex, 200, "application/octet-stream", bytes);
		});

		srv.raw("/image/view", (ex, q) -> {
			Store.Node n = viewable(srv, st, ex, q);
			if (n == null) return;
			BufferedImage img = ImageIO.read(n.current().blob);
			if (img == null) {
				CloudServer.send(ex, 415, "text/plain", "not an image".getBytes(StandardCharsets.UTF_8));
				return;
			}
			int w = q.containsKey("width") ? Integer.parseInt(q.get("width")) : img.getWidth();
			int h = q.containsKey("height") ? Integer.parseInt(q.get("height")) : img.getHeight();
			double scale = Math.min(1, Math.min((double) w / img.getWidth(), (double) h / img.getHeight()));
			boolean png = n.name.toLowerCase().matches(".*\\.(png|gif)");
			BufferedImage out = new BufferedImage(Math.max(1, (int) (img.getWidth() * scale)), Math.max(1, (int) (img.getHeight() * scale)),
					png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			Graphics2D g = out.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(img, 0, 0, out.getWidth(), out.getHeight(), null);
			g.dispose();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ImageIO.write(out, png ? "png" : "jpeg", bytes);
			CloudServer.send(ex, 200, png ? "image/png" : "image/jpeg", bytes.toByteArray());
		});

		srv.raw("/doc/view", (ex, q) -> {
			Store.Node n = viewable(srv, st, ex, q);
			if (n == null) return;
			Store.Version v = n.version(q.containsKey("fileVer") ? Long.parseLong(q.get("fileVer")) : 0);
			if (v == null) v = n.current();
			String ext = n.name.contains(".") ? n.name.substring(n.name.lastIndexOf('.') + 1).toLowerCase() : "";
			byte[] bytes = Files.readAllBytes(v.blob.toPath());
			if (HTML.contains(ext)) {
				CloudServer.send(ex, 200, "text/html; charset=utf-8", bytes);
				return;
			}
			String body = TEXT.contains(ext) ? "<pre style=\"white-space:pre-wrap\">" + escape(new String(bytes, StandardCharsets.UTF_8)) + "</pre>"
					: IMAGES.contains(ext) ? "<img style=\"max-width:100%\" src=\"/image/view?token=" + q.get("token") + "&xid=" + n.xid + "&width=800&height=600\">"
					: "<p>This type of document can't be shown here. Download it to open it.</p>";
			page(ex, 200, n.name, "<p>" + v.size + " bytes, version " + v.ver + ", " + escape(v.who) + "</p>" + body);
		});

		srv.raw("/l/s/", (ex, q) -> {
			Store.Link link = st.links.get(ex.getRequestURI().getPath().substring("/l/s/".length()));
			Store.Node n = link == null ? null : st.node(link.xid);
			if (n == null || n.archived || (link.expires > 0 && link.expires < Store.now()) || (link.maxCount > 0 && link.count >= link.maxCount)) {
				page(ex, 404, "Link", "<p>This link does not exist or has expired.</p>");
			} else if (!link.password.isEmpty() && !link.password.equals(q.get("password"))) {
				page(ex, 403, n.name, "<form method=\"get\">Password: <input name=\"password\" type=\"password\"><input type=\"submit\"></form>");
			} else if (n.folder) {
				StringBuilder sb = new StringBuilder("<ul>");
				for (Store.Node c : st.children(n)) sb.append("<li>").append(escape(c.name)).append("</li>");
				page(ex, 200, n.name, sb.append("</ul>").toString());
			} else {
				link.count++;
				ex.getResponseHeaders().set("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(n.name, StandardCharsets.UTF_8).replace("+", "%20"));
				CloudServer.send(ex, 200, "application/octet-stream", Files.readAllBytes(n.current().blob.toPath()));
			}
		});
	}

	/** Upload create or exists (a new version of the file xid), tiny or block. */
	private static Object create(Store st, CloudServer.Req r, boolean tiny, boolean exists) throws IOException {
		String name = r.s("name");
		long size = r.l("size");
		Store.Node target = null, parent;
		if (exists) {
			target = FileApi.readable(st, r, r.l("xid"));
			if (target.folder) throw fail(1004, "not a file");
			parent = st.parent(target);
			name = target.name;
		} else {
			parent = FileApi.readable(st, r, r.l("xid"));
			if (!parent.folder || parent == st.shareHome) throw fail(1005, "can't upload here");
			Store.Node same = st.sibling(parent, name == null ? "" : name);
			if (same != null && !same.folder)
				throw fail(4010, "file exists").data(new JSONObject().fluentPut(tiny ? "upload_xid" : "xid", same.xid));
			FileApi.name(st, parent, name);
		}
		if (!Store.canWrite(st.role(r.user, exists ? target : parent))) throw fail(1005, "no write permission");
		if (exists && target.lockedBy != 0 && target.lockedBy != r.user.xid) throw fail(4058, "locked by another user");
		if (!parent.share && st.used(parent.quotaId) - (exists ? target.current().size : 0) + size > r.user.quota)
			throw fail(4001, "space is full");
		Store.Upload up = new Store.Upload();
		up.id = Store.random();
		up.xid = exists ? target.xid : st.id();
		up.parentXid = parent.xid;
		up.name = name;
		up.ver = exists ? target.current().ver + 1 : 1;
		up.size = size;
		up.sha1 = r.s("sha1");
		up.userXid = r.user.xid;
		up.exists = exists;
		st.uploads.put(up.xid + ":" + up.ver, up);
		if (size == 0) {
			File empty = new File(st.dataDir, "uploads/" + up.id);
			empty.createNewFile();
			Store.Node n = finish(st, r, up, empty);
			JSONObject created = new JSONObject(true).fluentPut("xid", n.xid).fluentPut("file_version", n.current().ver);
			return tiny ? new JSONObject(true).fluentPut("upload_xid", n.xid).fluentPut("upload_created", created) : created;
		}
		if (!tiny) return new JSONObject(true).fluentPut("xid", up.xid).fluentPut("file_version", up.ver);
		JSONArray info = r.body.getJSONArray("blockInfo");
		expect(up, info);
		return new JSONObject(true).fluentPut("upload_xid", up.xid).fluentPut("upload_version", up.ver).fluentPut("bundle", bundle(up, info));
	}

	private static Store.Upload upload(Store st, CloudServer.Req r) {
		Store.Upload up = st.uploads.get(r.l("xid") + ":" + r.l("fileVer"));
		if (up == null || up.userXid != r.user.xid) throw fail(4035, "upload expired");
		return up;
	}

	/** The SHA-1 (s) and MD5 (w) the client gives for each block, checked when the block arrives. */
	private static void expect(Store.Upload up, JSONArray info) {
		for (int k = 0; info != null && k < info.size(); k++) {
			JSONObject b = info.getJSONObject(k);
			up.expected.put(b.getIntValue("i"), new String[] {b.getString("s"), b.getString("w")});
		}
	}

	/** The blocks still wanted, each with its stub (the PUT path) and headers. */
	private static JSONArray bundle(Store.Upload up, JSONArray info) {
		JSONArray bundle = new JSONArray();
		for (int k = 0; info != null && k < info.size(); k++) {
			int i = info.getJSONObject(k).getIntValue("i");
			if (!up.blocks.containsKey(i))
				bundle.add(new JSONObject(true).fluentPut("i", i).fluentPut("t", up.id + "/" + i)
						.fluentPut("m", new JSONObject().fluentPut("Content-Type", "application/octet-stream")));
		}
		return bundle;
	}

	/** Checks the whole file against the create's size and SHA-1, then stores it as the next version. */
	private static Store.Node finish(Store st, CloudServer.Req r, Store.Upload up, File data) throws IOException {
		String[] h = Store.hashes(data, 0, data.length());
		if (data.length() != up.size || up.sha1 == null || !h[0].equalsIgnoreCase(up.sha1)) {
			data.delete();
			discard(st, up);
			throw fail(1004, "file does not match its size or SHA-1");
		}
		Store.Node parent = st.node(up.parentXid), n = st.node(up.xid);
		if (n == null) {
			n = st.sibling(parent, up.name);
			if (n == null || n.folder) {
				n = new Store.Node();
				n.xid = up.xid;
				st.add(n, parent, up.name, false, parent.share, r.user.xid);
			}
		} else if (n.archived) {
			discard(st, up);
			throw fail(4003, "file was deleted");
		}
		Store.Version v = new Store.Version();
		v.ver = n.versions.isEmpty() ? 1 : n.current().ver + 1;
		v.size = up.size;
		v.sha1 = up.sha1;
		v.ctime = Store.now();
		v.userXid = r.user.xid;
		v.who = r.user.staffName;
		v.blob = st.blob(n.xid, v.ver);
		Files.move(data.toPath(), v.blob.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		n.versions.add(v);
		n.mtime = parent.mtime = v.ctime;
		discard(st, up);
		st.event(r.user, v.ver == 1 ? 107 : 108, n, parent, null);
		return n;
	}

	private static void discard(Store st, Store.Upload up) {
		st.uploads.remove(up.xid + ":" + up.ver);
		for (File f : up.blocks.values()) f.delete();
	}

	private static Store.Version version(Store st, CloudServer.Req r) {
		Store.Node n = FileApi.readable(st, r, r.l("xid"));
		Store.Version v = n.folder ? null : n.version(r.l("fileVer"));
		if (v == null) throw fail(4003, "no such file version");
		return v;
	}

	/** The live node of an image or document view, for the user of the query token; else answers. */
	private static Store.Node viewable(CloudServer srv, Store st, HttpExchange ex, Map<String, String> q) throws IOException {
		Store.User u = srv.userOf(q);
		Store.Node n = q.containsKey("xid") ? st.node(Long.parseLong(q.get("xid"))) : null;
		if (u == null) {
			CloudServer.send(ex, 401, "text/plain", "token invalid".getBytes(StandardCharsets.UTF_8));
		} else if (n == null || n.archived || n.folder || st.role(u, n) <= 0) {
			CloudServer.send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
		} else {
			return n;
		}
		return null;
	}

	static void page(HttpExchange ex, int status, String title, String body) throws IOException {
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
				+ escape(title) + "</title></head><body><h3>" + escape(title) + "</h3>" + body + "</body></html>";
		CloudServer.send(ex, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
