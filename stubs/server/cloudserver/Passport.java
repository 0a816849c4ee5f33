// Stub: a plain stand-in for the public cloud's sign-in service (passport.example, passport.cloudapp.example,
// signup-service.example), reached through PublicHosts; it does only what the app's calls need.
package cloudserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Passport {

	Passport(JSONObject seed) {
	}

	/** Answers one exchange: JSON, an error as HTTP 400 with {code, message}. */
	void handle(HttpExchange ex) throws IOException {
		try {
			JSONObject error = new JSONObject(true).fluentPut("code", 404).fluentPut("message", "unknown url " + ex.getRequestURI().getPath());
			CloudServer.send(ex, 400, "application/json; charset=utf-8", error.toJSONString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}
}
