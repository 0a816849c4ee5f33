// Stub: the public cloud's own services beside the cloud API, reached on its public host (PublicHosts): a plain
// stand-in ad service (the platform config's adconfig, a placeholder image and the ad's page), the update service
// (the newest release it holds, answered against the Version the app sends, and that release's package) and the
// feedback box (the sign checked as the app makes it). State in memory, under the store's lock; see CloudServer.
package cloudserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public class PublicServices {
	/** The ad's title, which its page shows; null: the platform config names no ad. */
	public String ad = "Your team's files on every device";
	/** The newest release held (null: none), the description it gives and its package. */
	public String version, description;
	public byte[] apk;
	/** The feedback received, each as the fields of its form. */
	public final List<Map<String, String>> feedback = new ArrayList<>();

	PublicServices(CloudServer srv) {
		// A plain placeholder: one solid blue panel.
		srv.raw("/ad/image.png", (ex, q) -> CloudServer.sendPlaceholder(ex, 360, 600, new Color(0x1E88E5)));
		srv.raw("/ad/page", (ex, q) -> TransferApi.page(ex, ad == null ? 404 : 200, ad == null ? "No ad" : ad, "<p>A stand-in ad's page.</p>"));

		srv.raw("/update/", (ex, q) -> {
			if (ex.getRequestURI().getPath().endsWith(".apk")) {
				CloudServer.send(ex, apk == null ? 404 : 200, "application/vnd.android.package-archive", apk == null ? new byte[0] : apk);
				return;
			}
			JSONObject answer = new JSONObject(true);
			if (version != null && newer(version, q.get("Version"))) {
				answer.put("result", "ok");
				answer.put("upversion", version);
				answer.put("upgradeinfo", Base64.getEncoder().encodeToString(description.getBytes(StandardCharsets.UTF_8)));
				answer.put("url", base(ex) + "/update/cloud-drive-" + version + ".apk");
			} else {
				answer.put("result", "latest");
			}
			CloudServer.send(ex, 200, "application/json; charset=utf-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
		});

		srv.raw("/feedback/commit", (ex, q) -> {
			Map<String, String> form = CloudServer.pairs(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String sign = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(
					("kingfile" + form.getOrDefault("domain", "") + form.getOrDefault("user", "")).getBytes(StandardCharsets.UTF_8)));
			JSONObject answer = new JSONObject(true);
			if (!sign.equals(form.get("sign"))) {
				answer.fluentPut("code", 1004).fluentPut("msg", "sign invalid");
			} else if (form.getOrDefault("content", "").isBlank()) {
				answer.fluentPut("code", 1003).fluentPut("msg", "content empty");
			} else {
				feedback.add(form);
				answer.fluentPut("code", 0).fluentPut("msg", "ok");
			}
			CloudServer.send(ex, 200, "application/json; charset=utf-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
		});
	}

	/** The platform config's adconfig (its Android part, s41) for this request's host, or null when there is no ad. */
	JSONObject adConfig(HttpExchange ex) {
		return ad == null ? null : new JSONObject(true).fluentPut("s41", new JSONObject(true).fluentPut("img", base(ex) + "/ad/image.png")
				.fluentPut("title", ad).fluentPut("url", base(ex) + "/ad/page"));
	}

	/** The platform config's android_updateurl for this request's host. */
	static String updateUrl(HttpExchange ex) {
		return base(ex) + "/update/check";
	}

	/** Whether version a comes after b, part by part as numbers (3.10 after 3.9; a missing part counts as 0). */
	static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b == null ? new String[0] : b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(part(x, i), part(y, i));
			if (d != 0) return d > 0;
		}
		return false;
	}

	private static int part(String[] parts, int i) {
		return i < parts.length && parts[i].matches("\\d{1,9}") ? Integer.parseInt(parts[i]) : 0;
	}

	/** The scheme and host (with its port) by which the client reached this server. */
	private static String base(HttpExchange ex) {
		return (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host");
	}
}
