// Stub: a plain stand-in for the public cloud's sign-in service (passport.example, passport.cloudapp.example,
// signup-service.example), reached through PublicHosts; it does only what the app's calls need, from its state.
// Accounts are seeded from seed.json's cloud_accounts. A sign-in checks the password; after TRIES failures in a row
// the account needs a captcha (21012) until it signs in; an account with an MFA key is then asked (22211, with a
// checked_token) for its authenticator's code (TOTP over the key). Registering needs the code texted to the mobile,
// whose sending needs a captcha. A captcha's code stays in the state, where a test reads it; its image is a plain
// placeholder. A registered account's mobile is confirmed by that code, which stands for its real-name check.
package cloudserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static cloudserver.CloudServer.fail;

public class Passport {
	private static final int TRIES = 3;
	private static final String IMAGES = "/i/captcha/app/images/";

	public static class Account {
		public String username, password, mobile;
		/** Real-name verified (what the public cloud's basicinfo reports). */
		public boolean realName;
		String mfaKey;
		int failures;
	}

	private final Random random = new Random();
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	/** Sign-in tokens to their account's name; checked_tokens (password passed, MFA code due) likewise. */
	private final Map<String, String> tokens = new HashMap<>(), checked = new HashMap<>();
	/** Captcha ids to their codes, newest last; mobiles to the code last texted there. */
	private final Map<String, String> captchas = new LinkedHashMap<>(), texted = new HashMap<>();

	Passport(JSONObject seed) {
		for (Object o : seed.getJSONArray("cloud_accounts")) {
			JSONObject j = (JSONObject) o;
			Account a = add(j.getString("username"), j.getString("password"), j.getString("mobile"));
			a.realName = j.getBooleanValue("real_name");
			a.mfaKey = j.getString("mfa_key");
		}
	}

	public synchronized Account account(String username) {
		return accounts.get(username);
	}

	/** The code of the captcha shown last. */
	public synchronized String lastCaptcha() {
		String code = null;
		for (String c : captchas.values()) code = c;
		return code;
	}

	/** The code last texted to this mobile. */
	public synchronized String textedCode(String mobile) {
		return texted.get(mobile);
	}

	/** The code that the account's authenticator shows now. */
	public synchronized String mfaCode(String username) {
		return totp(accounts.get(username).mfaKey, System.currentTimeMillis() / 30000);
	}

	/** The account that this sign-in token belongs to; 810001 when none. */
	synchronized Account signedIn(String token) {
		String name = token == null ? null : tokens.get(token);
		if (name == null) throw fail(810001, "login token invalid");
		return accounts.get(name);
	}

	/** Answers one exchange: JSON; an error as HTTP 400 with {code, message, data}. */
	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith(IMAGES)) {
				image(ex, path.substring(IMAGES.length()));
				return;
			}
			JSONObject body = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			JSONObject answer;
			int status = 200;
			try {
				answer = answer(path, "GET".equals(ex.getRequestMethod()), body == null ? new JSONObject() : body, CloudServer.query(ex));
			} catch (CloudServer.Fail f) {
				status = 400;
				answer = new JSONObject(true).fluentPut("code", f.code).fluentPut("message", f.getMessage()).fluentPut("data", f.data);
			}
			CloudServer.send(ex, status, "application/json; charset=utf-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private synchronized JSONObject answer(String path, boolean get, JSONObject b, Map<String, String> query) {
		switch (path) {
			case "/i/passport/app/login_tokens":
				return "mfa.totp".equals(b.getString("auth_method")) ? mfa(b) : login(b);
			case "/i/captcha/app/captchas":
				String id = Store.random();
				captchas.put(id, Integer.toString(1000 + random.nextInt(9000)));
				return new JSONObject().fluentPut("id", id);
			case "/i/passport/app/v2/users":
				if (get) return new JSONObject().fluentPut("total_count", accounts.containsKey(query.get("username")) ? 1 : 0);
				return register(b);
			case "/i/passport/app/register_sms_codes":
				captcha(b);
				texted.put(b.getString("mobile"), String.format("%06d", random.nextInt(1000000)));
				return new JSONObject();
			default:
				throw fail(404, "unknown url " + path);
		}
	}

	private JSONObject login(JSONObject b) {
		Account a = accounts.get(b.getString("username"));
		if (a != null && a.failures >= TRIES) captcha(b);
		if (a == null || !a.password.equals(b.getString("password"))) {
			if (a != null) a.failures++;
			throw fail(20002, "username or password wrong");
		}
		a.failures = 0;
		if (a.mfaKey != null) {
			String token = Store.random();
			checked.put(token, a.username);
			throw fail(22211, "mfa_code required").data(new JSONObject().fluentPut("checked_token", token));
		}
		return token(a);
	}

	private JSONObject mfa(JSONObject b) {
		String name = checked.get(b.getString("checked_token"));
		if (name == null) throw fail(22212, "checked_token invalid or expired");
		Account a = accounts.get(name);
		long step = System.currentTimeMillis() / 30000;
		String code = b.getString("mfa_code");
		// The code of the step before counts too: it may have turned while the user typed.
		if (!totp(a.mfaKey, step).equals(code) && !totp(a.mfaKey, step - 1).equals(code)) throw fail(22213, "mfa_code wrong");
		checked.remove(b.getString("checked_token"));
		return token(a);
	}

	private JSONObject register(JSONObject b) {
		String mobile = b.getString("mobile"), code = texted.get(mobile);
		if (code == null || !code.equals(b.getString("sms_code"))) throw fail(21005, "sms_code wrong");
		if (accounts.containsKey(b.getString("username"))) throw fail(21006, "username taken");
		texted.remove(mobile);
		Account a = add(b.getString("username"), b.getString("password"), mobile);
		a.realName = true;
		return token(a).fluentPut("username", a.username);
	}

	/** Takes the request's captcha once its right code is given: 21012 when it carries none, 10001 when its code is wrong. */
	private void captcha(JSONObject b) {
		if (b.getString("capid") == null) throw fail(21012, "captcha required");
		String code = captchas.get(b.getString("capid"));
		if (code == null || !code.equalsIgnoreCase(b.getString("capcode"))) throw fail(10001, "capcode wrong");
		captchas.remove(b.getString("capid"));
	}

	private Account add(String username, String password, String mobile) {
		Account a = new Account();
		a.username = username;
		a.password = password;
		a.mobile = mobile;
		accounts.put(username, a);
		return a;
	}

	private JSONObject token(Account a) {
		String token = Store.random();
		tokens.put(token, a.username);
		return new JSONObject(true).fluentPut("login_token", token);
	}

	/** A plain placeholder image for a captcha that exists. */
	private synchronized void image(HttpExchange ex, String id) throws IOException {
		if (!captchas.containsKey(id)) {
			CloudServer.send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		CloudServer.sendPlaceholder(ex, 96, 40, Color.LIGHT_GRAY);
	}

	/** A time-based one-time code (RFC 6238: HMAC-SHA1 of the 30 s step, 6 digits). */
	private static String totp(String key, long step) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
			int o = h[h.length - 1] & 15;
			return String.format("%06d", (ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff) % 1000000);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
