package cn.ks.yun.android;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Puts folders and files on the cloud server's replacement through its own endpoints, as a user
 * of its domain (a precondition of a test, not the job under test).
 */
public final class ServerFiles {
	private final String address, token;

	/** Logs in over HTTP (its own session, beside the app's). */
	public ServerFiles(AppTestCase test, String user, String password) {
		address = test.address();
		token = post("/api/v1/account/login", new JSONObject().fluentPut("loginTag", user).fluentPut("userPwd", password)
				.fluentPut("domainIdent", test.store().domainIdent)).getString("token");
	}

	/** A new folder in a shared folder; its xid. */
	public long folder(long parent, String name) {
		return post("/api/v1/xfile/dir/share/create", new JSONObject().fluentPut("xid", parent).fluentPut("name", name)).getLongValue("xid");
	}

	/** A new folder in the user's private space (0: its root); its xid. */
	public long privateFolder(long parent, String name) {
		return post("/api/v1/xfile/dir/cage/create", new JSONObject().fluentPut("xid", parent).fluentPut("name", name)).getLongValue("xid");
	}

	/** A new file in a folder, or with {@code version} a new version of the file xid (a tiny upload); its xid. */
	public long file(long xid, String name, byte[] bytes, boolean version) {
		String sha1 = hex("SHA-1", bytes);
		JSONObject block = new JSONObject().fluentPut("s", sha1).fluentPut("w", hex("MD5", bytes)).fluentPut("i", 0).fluentPut("z", bytes.length);
		JSONObject up = post("/api/v1/xfile/file/tiny/upload/" + (version ? "exists" : "create"), new JSONObject().fluentPut("xid", xid)
				.fluentPut("name", name).fluentPut("size", bytes.length).fluentPut("sha1", sha1).fluentPut("blockInfo", new JSONArray().fluentAdd(block)));
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + address + "/blk/up/"
					+ up.getJSONArray("bundle").getJSONObject(0).getString("t")).openConnection();
			c.setRequestMethod("PUT");
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(bytes);
			}
			c.getInputStream().readAllBytes();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return post("/api/v1/xfile/file/tiny/upload/commit", new JSONObject().fluentPut("xid", up.getLongValue("upload_xid"))
				.fluentPut("fileVer", up.getLongValue("upload_version"))).getLongValue("xid");
	}

	/** Answers the request's data; fails on any code but 0. */
	public JSONObject post(String path, JSONObject body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + address + path).openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.fluentPut("token", token).toJSONString().getBytes(StandardCharsets.UTF_8));
			}
			JSONObject answer = JSON.parseObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			if (answer.getIntValue("code") != 0) {
				throw new AssertionError(path + ": " + answer);
			}
			return answer.getJSONObject("data");
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	private static String hex(String algorithm, byte[] bytes) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(bytes)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new AssertionError(e);
		}
	}
}
